/*
 * Checks that hits on the two bosses from vehicle weapons are replaced with a fixed damage per
 * weapon. A shell hurts a given target only once, and canceled or zero hits don't use it up. The
 * weapon is picked from the shooter's mounted vehicle when there is one, otherwise from the
 * projectile class and its damage values; shots that match nothing keep the raw hit.
 */
package com.pedro.arphexbalance;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.function.BiFunction;
import java.util.function.Function;

import arphex.entity.ArachnoidTrisectorEntity;
import arphex.entity.DiabolosDecimatorEntity;
import com.atsuishio.superbwarfare.entity.projectile.Agm65Entity;
import com.atsuishio.superbwarfare.entity.projectile.CannonShellEntity;
import com.atsuishio.superbwarfare.entity.projectile.MediumRocketEntity;
import com.atsuishio.superbwarfare.entity.projectile.Mk82Entity;
import com.atsuishio.superbwarfare.entity.projectile.ProjectileEntity;
import com.atsuishio.superbwarfare.entity.projectile.SmallCannonShellEntity;
import com.atsuishio.superbwarfare.entity.projectile.SmallRocketEntity;
import com.atsuishio.superbwarfare.entity.projectile.WireGuideMissileEntity;
import com.atsuishio.superbwarfare.entity.vehicle.Bmp2Entity;
import com.atsuishio.superbwarfare.entity.vehicle.BradleyEntity;
import com.atsuishio.superbwarfare.entity.vehicle.Lav150Entity;
import com.atsuishio.superbwarfare.entity.vehicle.LavAdEntity;
import com.atsuishio.superbwarfare.entity.vehicle.M1a2Entity;
import com.atsuishio.superbwarfare.entity.vehicle.Mk42Entity;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.MethodSource;

class VehicleDamageTest extends LoadedModTest {
    /**
     * The raw amount for every table hit; rows that keep their damage expect this value back.
     */
    private static final float HIT = 50.0F;

    /** Cancels hits while active; runs between the durability and the fixed-damage handlers. */
    static final class Canceler {
        /**
         * Static and shared by every test, so it is reset in a finally block; left true, every
         * later hit would be canceled.
         */
        static boolean active;

        @SubscribeEvent
        static void cancel(final LivingDamageEvent event) {
            if (active) {
                event.setCanceled(true);
            }
        }
    }

    /**
     * vehicle is null for a shooter on foot; arachnoid and diabolos are the losses expected on
     * each boss.
     */
    record Shot(String name, Function<Level, Entity> vehicle, BiFunction<Level, Entity, Entity> projectile,
                float arachnoid, float diabolos) {
        @Override
        public String toString() {
            // The name becomes the display name of each parameterized case.
            return name;
        }
    }

    @BeforeAll
    static void registerCanceler() {
        // cancel is static, so the class itself is registered on the bus.
        MinecraftForge.EVENT_BUS.register(Canceler.class);
    }

    @Test
    void aShellFromALav150Deals1Point5OnceATarget() {
        final LivingEntity boss = spawn(new ArachnoidTrisectorEntity(SERVER));
        final LivingEntity gunner = gunner(new Lav150Entity(SERVER));
        final Entity shell = new SmallCannonShellEntity(SERVER, gunner, 45.0F, 0.0F);
        assertEquals(1.5F, hit(boss, shell, gunner, 45.0F));
        // The same shell again deals nothing, and the checkpoint shows only the first hit: 750 -
        // 1.5 = 748.5.
        assertEquals(0.0F, hit(boss, shell, gunner, 45.0F));
        assertEquals(748.5, checkpoint(boss), 1e-3);
    }

    @Test
    void canceledAndZeroHitsLeaveTheShellUnused() {
        final LivingEntity boss = spawn(new ArachnoidTrisectorEntity(SERVER));
        final LivingEntity gunner = gunner(new Lav150Entity(SERVER));
        final Entity shell = new SmallCannonShellEntity(SERVER, gunner, 45.0F, 0.0F);
        Canceler.active = true;
        try {
            // Canceled by Canceler, so the shell is expected to stay unused.
            hit(boss, shell, gunner, 45.0F);
        } finally {
            Canceler.active = false;
        }
        // A zero hit loses nothing either, and the full 1.5 still lands after both.
        assertEquals(0.0F, hit(boss, shell, gunner, 0.0F));
        assertEquals(1.5F, hit(boss, shell, gunner, 45.0F));
    }

    static List<Shot> shots() {
        // With a vehicle, a small shell takes that vehicle's value whatever its numbers; without
        // one, damage and explosion values pick the caliber, so 23.1/2 beside 22.97/2 matches
        // nothing. Heavy shells use their type, and keep 50 from a vehicle outside the table.
        // Bullets split at 30 damage, and a NaN damage falls back to judging the 50 hit.
        return List.of(
                new Shot("Mk82 bomb", null, Mk82Entity::new, 40.0F, 40.0F),
                new Shot("small rocket", null, SmallRocketEntity::new, 1.5F, 1.5F),
                new Shot("medium rocket", null, MediumRocketEntity::new, 12.0F, 10.0F),
                new Shot("AGM-65", null, Agm65Entity::new, 20.0F, 20.0F),
                new Shot("wire guided missile", null, WireGuideMissileEntity::new, 15.0F, 15.0F),
                new Shot("25 mm from a LAV-AD", LavAdEntity::new, smallShell(10.0F, 0.0F), 0.5F, 0.5F),
                new Shot("25 mm from a Bradley", BradleyEntity::new, smallShell(10.0F, 0.0F), 1.75F, 1.75F),
                new Shot("30 mm from a BMP-2", Bmp2Entity::new, smallShell(10.0F, 0.0F), 2.0F, 2.0F),
                new Shot("small shell with the LAV-AD signature", null, smallShell(22.97F, 2.0F), 0.5F, 0.5F),
                new Shot("small shell with a 20 mm signature", null, smallShell(13.0F, 0.0F), 1.5F, 1.5F),
                new Shot("small shell with a 30 mm signature", null, smallShell(60.0F, 0.0F), 2.0F, 2.0F),
                new Shot("unmatched small shell keeps its damage", null, smallShell(23.1F, 2.0F), HIT, HIT),
                new Shot("HE shell from an M1A2", M1a2Entity::new, heavyShell("HE"), 7.0F, 6.0F),
                new Shot("AP shell from an M1A2", M1a2Entity::new, heavyShell("AP"), 15.0F, 15.0F),
                new Shot("shell from a Mk42", Mk42Entity::new, heavyShell("AP"), 12.0F, 10.0F),
                new Shot("heavy shell from an unknown vehicle keeps its damage", Lav150Entity::new, heavyShell("HE"), HIT, HIT),
                new Shot(".50 bullet", null, bullet(30.0F), 0.35F, 0.30F),
                new Shot("light bullet", null, bullet(29.9F), 0.12F, 0.12F),
                new Shot("bullet without a damage value, judged by the hit", null, bullet(Float.NaN), 0.35F, 0.30F));
    }

    @ParameterizedTest
    @MethodSource("shots")
    void eachWeaponDealsItsFixedDamage(final Shot shot) {
        // Rows with no vehicle leave the gunner on foot.
        final LivingEntity gunner = gunner(shot.vehicle() == null ? null : shot.vehicle().apply(SERVER));
        // The gunner is both the projectile's shooter and the causing entity of the hit.
        final Entity projectile = shot.projectile().apply(SERVER, gunner);
        // Each boss is a fresh spawn, so the once-per-target rule doesn't zero the second check
        // with the same projectile.
        assertEquals(shot.arachnoid(), hit(spawn(new ArachnoidTrisectorEntity(SERVER)), projectile, gunner, HIT), 1e-3);
        assertEquals(shot.diabolos(), hit(spawn(new DiabolosDecimatorEntity(SERVER)), projectile, gunner, HIT), 1e-3);
    }

    /**
     * Factories defer construction so each case builds its projectile in SERVER with its own
     * gunner as the shooter.
     */
    private static BiFunction<Level, Entity, Entity> smallShell(final float damage, final float explosionDamage) {
        return (level, shooter) -> new SmallCannonShellEntity(level, shooter, damage, explosionDamage);
    }

    private static BiFunction<Level, Entity, Entity> heavyShell(final String type) {
        return (level, shooter) -> new CannonShellEntity(level, shooter, type);
    }

    private static BiFunction<Level, Entity, Entity> bullet(final float damage) {
        return (level, shooter) -> new ProjectileEntity(level, shooter, damage);
    }
}
