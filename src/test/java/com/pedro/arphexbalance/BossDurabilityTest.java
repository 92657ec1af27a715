/*
 * Checks what joining does to boss max health and armor: joins on a server level raise the first
 * two bosses, while client levels and the third boss are left alone. A max health changed after
 * the join is expected to be set back on the boss's next hit.
 */
package com.pedro.arphexbalance;

import static org.junit.jupiter.api.Assertions.assertEquals;

import arphex.entity.ArachnoidTrisectorEntity;
import arphex.entity.DiabolosDecimatorEntity;
import arphex.entity.TormentorEntity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.Level;
import org.junit.jupiter.api.Test;

class BossDurabilityTest extends LoadedModTest {
    @Test
    void joiningBossesGetTheirMaxHealthAndArmor() {
        final LivingEntity arachnoid = new ArachnoidTrisectorEntity(SERVER);
        // Half health before joining: 250 of 500 becomes 375 of 750, so the current health keeps
        // its fraction of the max.
        arachnoid.setHealth(arachnoid.getMaxHealth() / 2.0F);
        spawn(arachnoid);
        assertEquals(750.0F, arachnoid.getMaxHealth());
        assertEquals(375.0F, arachnoid.getHealth());
        assertEquals(32.0, arachnoid.getAttribute(Attributes.ARMOR).getValue());
        assertEquals(900.0F, spawn(new DiabolosDecimatorEntity(SERVER)).getMaxHealth());
    }

    @Test
    void clientLevelsAndOtherEntitiesAreLeftAlone() {
        // true makes a client level, where joining leaves the boss at 500.
        final Level client = new Level(true);
        final LivingEntity clientBoss = new ArachnoidTrisectorEntity(client);
        client.addFreshEntity(clientBoss);
        final LivingEntity tormentor = spawn(new TormentorEntity(SERVER));
        assertEquals(500.0F, clientBoss.getMaxHealth());
        assertEquals(300.0F, tormentor.getMaxHealth());
        assertEquals(0.0, tormentor.getAttribute(Attributes.ARMOR).getValue());
    }

    @Test
    void aMarkedBossWhoseMaxHealthWasChangedIsSetBackOnTheNextHit() {
        final LivingEntity boss = spawn(new DiabolosDecimatorEntity(SERVER));
        // Lowers max health after the join; a 1-point hit from a gunner on foot is then expected
        // to restore 900.
        boss.getAttribute(Attributes.MAX_HEALTH).setBaseValue(100.0);
        final LivingEntity attacker = gunner(null);
        hit(boss, attacker, attacker, 1.0F);
        assertEquals(900.0F, boss.getMaxHealth());
    }
}
