/*
 * Checks the optional damage multipliers. They are off by default; when on, they add a capped
 * bonus to hits on bosses and store the health left after each hit as a checkpoint. Hits from
 * vehicle weapons get no bonus.
 */
package com.pedro.arphexbalance;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.IOException;

import arphex.entity.ArachnoidTrisectorEntity;
import arphex.entity.TormentorEntity;
import com.atsuishio.superbwarfare.entity.projectile.SmallCannonShellEntity;
import com.atsuishio.superbwarfare.entity.vehicle.Lav150Entity;
import net.minecraft.world.entity.LivingEntity;
import org.junit.jupiter.api.Test;

class DamageBonusTest extends LoadedModTest {
    private static final String ENABLED = "damage_multipliers_enabled = true\n";

    @Test
    void enabledMultipliersRaiseHitsUpToTheCapAndRecordTheCheckpoint() throws IOException {
        writeConfig(ENABLED);
        // Max health 300, multiplier 5, cap 300 * 0.10 = 30.
        final LivingEntity tormentor = spawn(new TormentorEntity(SERVER));
        final LivingEntity attacker = gunner(null);
        // The losses fit a bonus of (multiplier - 1) times the hit, capped at 30: 5 + min(20, 30)
        // = 25, then 10 + min(40, 30) = 40.
        assertEquals(25.0F, hit(tormentor, attacker, attacker, 5.0F));
        // The checkpoint is the health left after the hit: 300 - 25 = 275, then 275 - 40 = 235.
        assertEquals(275.0, checkpoint(tormentor), 1e-3);
        assertEquals(40.0F, hit(tormentor, attacker, attacker, 10.0F));
        assertEquals(235.0, checkpoint(tormentor), 1e-3);
    }

    @Test
    void multipliersAreOffByDefault() {
        final LivingEntity attacker = gunner(null);
        assertEquals(10.0F, hit(spawn(new TormentorEntity(SERVER)), attacker, attacker, 10.0F));
    }

    @Test
    void aFirstHitOnABossThatHasNotJoinedIsCappedByItsNewMaxHealth() throws IOException {
        writeConfig(ENABLED);
        // Not spawned, so no join has raised its max health before this hit.
        final LivingEntity boss = new ArachnoidTrisectorEntity(SERVER);
        final LivingEntity attacker = gunner(null);
        hit(boss, attacker, attacker, 100.0F);
        // 100 + min(100 * 2, 750 * 0.10); the old max health of 500 would cap the bonus at 50.
        assertEquals(750.0F - 175.0F, boss.getHealth());
    }

    @Test
    void vehicleWeaponHitsAreNotRaised() throws IOException {
        writeConfig(ENABLED);
        final LivingEntity gunner = gunner(new Lav150Entity(SERVER));
        final LivingEntity tormentor = spawn(new TormentorEntity(SERVER));
        // A small shell fired from a Lav150 at this boss keeps its 10, so neither the bonus nor
        // any fixed vehicle damage touches it.
        assertEquals(10.0F, hit(tormentor, new SmallCannonShellEntity(SERVER, gunner, 45.0F, 0.0F), gunner, 10.0F));
    }
}
