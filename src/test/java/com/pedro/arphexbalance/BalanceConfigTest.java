/*
 * Checks how BalanceConfig.reload turns the file at CONFIG into values: a missing file is written
 * out with defaults, an old layout is rewritten once, bad entries fall back or are clamped, and an
 * unreadable path leaves the defaults in place. Every test starts from defaults because the base
 * class deletes the file and reloads after each one.
 */
package com.pedro.arphexbalance;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;

class BalanceConfigTest extends LoadedModTest {
    @Test
    void aFirstLoadWritesTheDefaultFileWithEveryKey() throws IOException {
        Files.deleteIfExists(CONFIG);
        BalanceConfig.reload();
        final String text = Files.readString(CONFIG);
        // Counts each line holding " = " as one key; the default file is expected to hold 20 of
        // them.
        assertEquals(20, text.lines().filter(line -> line.contains(" = ")).count());
        assertTrue(text.contains("damage_multipliers_enabled = false"));
    }

    @Test
    void anOldFileIsMigratedOnce() throws IOException {
        writeConfig("[health_loss_limit_override]\narachnoid_trisector_health_loss_limit = 19.00\n");
        BalanceConfig.reload();
        final String text = Files.readString(CONFIG);
        assertTrue(text.contains("arachnoid_trisector_health_loss_limit = 22.00"));
        assertTrue(text.contains("vehicle_weapon_damage_enabled = true"));
        // Splitting with limit -1 keeps trailing empty pieces, so pieces minus one is how often
        // the migration marker appears, which must be exactly once.
        assertEquals(1, text.split("Migrated by ArPhEx Balance Patch 1.5.0", -1).length - 1);
        assertEquals(22.0F, BalanceConfig.get().arachnoidTrisectorHealthLossLimit);
    }

    @Test
    void badValuesKeepTheirDefaultsAndNumbersAreClamped() throws IOException {
        // "yes" and "lots" don't parse, so their defaults (true and 5) stay; 10 is above the
        // allowed range and is clamped to 8.
        writeConfig("vehicle_weapon_damage_enabled = yes\ntormentor_multiplier = lots\narachnoid_trisector_multiplier = 10\n");
        final BalanceConfig config = BalanceConfig.get();
        assertTrue(config.vehicleWeaponDamageEnabled);
        assertEquals(5.0F, config.tormentorMultiplier);
        assertEquals(8.0F, config.arachnoidTrisectorMultiplier);
    }

    @Test
    void aFileThatCannotBeReadLeavesTheDefaults() throws IOException {
        writeConfig("damage_multipliers_enabled = true\n");
        assertTrue(BalanceConfig.get().damageMultipliersEnabled);
        Files.delete(CONFIG);
        // A directory where the file should be makes reading fail, so reload is expected to drop
        // the earlier true and fall back to defaults.
        Files.createDirectory(CONFIG);
        BalanceConfig.reload();
        assertFalse(BalanceConfig.get().damageMultipliersEnabled);
        assertTrue(BalanceConfig.get().vehicleWeaponDamageEnabled);
    }
}
