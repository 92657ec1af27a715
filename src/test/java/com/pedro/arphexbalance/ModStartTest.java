/*
 * Checks that loading builds the mod instance and that its handlers act on a single hit in order.
 * The boss's max health is raised on its first hit and the hit is recorded as a checkpoint, and a
 * vehicle shell then gets its fixed damage.
 */
package com.pedro.arphexbalance;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;

import arphex.entity.ArachnoidTrisectorEntity;
import com.atsuishio.superbwarfare.entity.projectile.SmallCannonShellEntity;
import com.atsuishio.superbwarfare.entity.vehicle.Lav150Entity;
import net.minecraft.world.entity.LivingEntity;
import org.junit.jupiter.api.Test;

class ModStartTest extends LoadedModTest {
    @Test
    void loadingConstructsTheModAndRegistersItsThreeHandlers() {
        assertInstanceOf(ArPhExBalancePatch.class, mod);
        final LivingEntity boss = new ArachnoidTrisectorEntity(SERVER);
        final LivingEntity gunner = gunner(new Lav150Entity(SERVER));
        // The gunner itself is the direct entity, not a projectile, so this is an ordinary
        // 10-point hit: 750 - 10 = 740.
        hit(boss, gunner, gunner, 10.0F);
        // BossDurabilityEvents raised the max health first, then DamageHandler recorded the checkpoint.
        assertEquals(750.0F, boss.getMaxHealth());
        assertEquals(740.0F, boss.getHealth());
        assertEquals(740.0, checkpoint(boss), 1e-3);
        // VehicleCaliberDamageHandler fixed the shell's damage.
        assertEquals(1.5F, hit(boss, new SmallCannonShellEntity(SERVER, gunner, 45.0F, 0.0F), gunner, 45.0F));
    }
}
