/*
 * Gives every test one server level and the loaded mod instance. It also has helpers that write
 * the config, spawn entities, mount shooters, apply hits and read the health checkpoint, so each
 * test can measure what the mod's handlers did to a hit.
 */
package com.pedro.arphexbalance;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraftforge.fml.ModLoader;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;

/**
 * Joins the compiled mod to the stand-in game once per run, as Forge would, and restores the
 * default config after each test.
 */
abstract class LoadedModTest {
    /**
     * Resolved against the working directory, so the tests read and write the config under the
     * folder they run from.
     */
    static final Path CONFIG = Path.of(System.getProperty("user.dir"), "config", "arphex_balance_patch.toml");
    static final Level SERVER = new Level(false);
    static Object mod;

    @BeforeAll
    static synchronized void loadMod() throws Exception {
        // @BeforeAll runs once per test class, so this null check keeps it to a single load for
        // the whole run.
        if (mod == null) {
            // The location that holds the mod's own class is the compiled output that gets loaded.
            mod = ModLoader.load(Path.of(ArPhExBalancePatch.class.getProtectionDomain().getCodeSource().getLocation().toURI()));
        }
    }

    @AfterEach
    void restoreDefaultConfig() throws IOException {
        Files.deleteIfExists(CONFIG);
        BalanceConfig.reload();
    }

    static void writeConfig(final String text) throws IOException {
        Files.createDirectories(CONFIG.getParent());
        Files.writeString(CONFIG, text);
        // Reloads at once, so callers can read BalanceConfig.get() straight after writing.
        BalanceConfig.reload();
    }

    static <T extends LivingEntity> T spawn(final T entity) {
        SERVER.addFreshEntity(entity);
        return entity;
    }

    /** A shooter riding the given vehicle, or none. */
    static LivingEntity gunner(final Entity vehicle) {
        final LivingEntity gunner = new LivingEntity(SERVER, 20.0);
        gunner.startRiding(vehicle);
        return gunner;
    }

    /** Hits the target and returns the health it lost. */
    static float hit(final LivingEntity target, final Entity direct, final Entity cause, final float amount) {
        final float before = target.getHealth();
        target.hurt(new DamageSource(direct, cause), amount);
        // Before minus after: 0 when the hit is canceled, and never more than the health left,
        // since health is clamped at 0.
        return before - target.getHealth();
    }

    static double checkpoint(final Entity entity) {
        // Reads 0.0 while no checkpoint has been stored.
        return entity.getPersistentData().getDouble("health_loss_limit");
    }
}
