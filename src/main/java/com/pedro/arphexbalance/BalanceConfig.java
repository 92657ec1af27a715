/*
 * Loads the patch's balance settings from a TOML-like file in the working directory's config
 * folder and holds them as one immutable snapshot. On the first run, reload creates the file with
 * default contents; on later runs it migrates the existing file. It then parses the key/value
 * lines and clamps each number into a fixed range, and any failure falls back to built-in
 * defaults. get returns the cached snapshot and loads it lazily on first use. The instance lookups
 * map an entity id, plus a WeaponCategory for vehicle weapons, to the matching multiplier,
 * health-loss limit or per-projectile damage.
 */
package com.pedro.arphexbalance;

import static com.pedro.arphexbalance.ArPhExBalancePatch.LOG_PREFIX;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Parses a tiny subset of TOML used by this patch.
 */
final class BalanceConfig {
    /**
     * Resolved against the JVM's working directory ("user.dir", or "." if that property is unset),
     * so the file's location follows where the process was started.
     */
    private static final Path CONFIG_PATH = Path.of(System.getProperty("user.dir", "."), "config", "arphex_balance_patch.toml");
    /**
     * Latest snapshot, replaced as a whole by reload and null until the first load; volatile so
     * another thread sees the new reference once it is assigned.
     */
    private static volatile BalanceConfig current;

    final boolean enabled;
    final boolean healthLossLimitFixEnabled;
    /**
     * Per-entity health-loss limits, clamped by read to 1..500.
     */
    final float arachnoidTrisectorHealthLossLimit;
    final float diabolosDecimatorHealthLossLimit;

    final boolean vehicleWeaponDamageEnabled;
    final boolean suppressDuplicateProjectileDamage;
    /**
     * Exact per-projectile damage for each weapon category, clamped to 0..500 and returned through
     * vehicleWeaponDamage.
     */
    final float arachnoidInfantryAutocannonDamage;
    final float arachnoidGuidedMissileDamage;
    final float arachnoidTankShellDamage;
    final float arachnoidAirSalvoRocketDamage;
    final float diabolosInfantryAutocannonDamage;
    final float diabolosGuidedMissileDamage;
    final float diabolosTankShellDamage;
    final float diabolosAirSalvoRocketDamage;

    final boolean damageMultipliersEnabled;
    /**
     * Clamped to 1..8, so a configured value below 1 becomes 1; maxBonusPercentOfMaxHealth is
     * clamped to 0..0.25.
     */
    final float arachnoidTrisectorMultiplier;
    final float diabolosDecimatorMultiplier;
    final float tormentorMultiplier;
    final float maxBonusPercentOfMaxHealth;
    final boolean debugLogging;

    private BalanceConfig(boolean enabled,
                          boolean healthLossLimitFixEnabled,
                          float arachnoidTrisectorHealthLossLimit, float diabolosDecimatorHealthLossLimit,
                          boolean vehicleWeaponDamageEnabled, boolean suppressDuplicateProjectileDamage,
                          float arachnoidInfantryAutocannonDamage, float arachnoidGuidedMissileDamage,
                          float arachnoidTankShellDamage, float arachnoidAirSalvoRocketDamage,
                          float diabolosInfantryAutocannonDamage, float diabolosGuidedMissileDamage,
                          float diabolosTankShellDamage, float diabolosAirSalvoRocketDamage,
                          boolean damageMultipliersEnabled,
                          float arachnoidTrisectorMultiplier, float diabolosDecimatorMultiplier,
                          float tormentorMultiplier, float maxBonusPercentOfMaxHealth, boolean debugLogging) {
        this.enabled = enabled;
        this.healthLossLimitFixEnabled = healthLossLimitFixEnabled;
        this.arachnoidTrisectorHealthLossLimit = arachnoidTrisectorHealthLossLimit;
        this.diabolosDecimatorHealthLossLimit = diabolosDecimatorHealthLossLimit;
        this.vehicleWeaponDamageEnabled = vehicleWeaponDamageEnabled;
        this.suppressDuplicateProjectileDamage = suppressDuplicateProjectileDamage;
        this.arachnoidInfantryAutocannonDamage = arachnoidInfantryAutocannonDamage;
        this.arachnoidGuidedMissileDamage = arachnoidGuidedMissileDamage;
        this.arachnoidTankShellDamage = arachnoidTankShellDamage;
        this.arachnoidAirSalvoRocketDamage = arachnoidAirSalvoRocketDamage;
        this.diabolosInfantryAutocannonDamage = diabolosInfantryAutocannonDamage;
        this.diabolosGuidedMissileDamage = diabolosGuidedMissileDamage;
        this.diabolosTankShellDamage = diabolosTankShellDamage;
        this.diabolosAirSalvoRocketDamage = diabolosAirSalvoRocketDamage;
        this.damageMultipliersEnabled = damageMultipliersEnabled;
        this.arachnoidTrisectorMultiplier = arachnoidTrisectorMultiplier;
        this.diabolosDecimatorMultiplier = diabolosDecimatorMultiplier;
        this.tormentorMultiplier = tormentorMultiplier;
        this.maxBonusPercentOfMaxHealth = maxBonusPercentOfMaxHealth;
        this.debugLogging = debugLogging;
    }

    /**
     * Reads the volatile field once into a local, so the null check and the return see the same
     * snapshot. Concurrent first calls each run reload, one after another, because reload is
     * synchronized.
     */
    static BalanceConfig get() {
        BalanceConfig value = current;
        if (value != null) {
            return value;
        }
        // When reload returns normally it has assigned current on both its success and its catch
        // path, so the following read is non-null.
        reload();
        return current;
    }

    /**
     * Synchronized so two reloads never write or migrate the file at the same time. Order matters
     * here: the directory must exist before the file is written, and migration must finish before
     * read so the parsed map includes any appended section.
     */
    static synchronized void reload() {
        try {
            Files.createDirectories(CONFIG_PATH.getParent());
            if (Files.notExists(CONFIG_PATH)) {
                // CREATE_NEW fails if the file appeared after the notExists check; that exception
                // is caught below, and defaults are used for this load.
                Files.writeString(CONFIG_PATH, defaultFileContents(), StandardCharsets.UTF_8, StandardOpenOption.CREATE_NEW);
            } else {
                ensureV130Config(CONFIG_PATH);
            }
            current = read(CONFIG_PATH);
            // The summary reports only the limiter and vehicle-weapon settings; the multipliers
            // and the debug flag are not logged.
            System.out.println(LOG_PREFIX + " Config 1.5.0: limiterOverride=" + current.healthLossLimitFixEnabled
                    + ", trisectorBase=" + format(current.arachnoidTrisectorHealthLossLimit)
                    + ", diabolosBase=" + format(current.diabolosDecimatorHealthLossLimit)
                    + ", vehicleWeaponRules=" + current.vehicleWeaponDamageEnabled
                    + ", duplicateSuppression=" + current.suppressDuplicateProjectileDamage + ".");
        } catch (Exception exception) {
            // Any exception here, such as missing permissions, an unreadable file or a CREATE_NEW
            // collision, leaves the patch running on the same values defaultFileContents would
            // have written.
            current = defaults();
            System.err.println(LOG_PREFIX + " Could not read config; using safe defaults. " + exception.getClass().getSimpleName() + ": " + exception.getMessage());
        }
    }

    /**
     * Unknown ids get 1.0, a neutral multiplier. entityId must be non-null, because switching on a
     * null String throws NullPointerException.
     */
    float multiplierForEntityId(String entityId) {
        return switch (entityId) {
            case "arphex:arachnoid_trisector" -> arachnoidTrisectorMultiplier;
            case "arphex:diabolos_decimator" -> diabolosDecimatorMultiplier;
            case "arphex:tormentor" -> tormentorMultiplier;
            default -> 1.0F;
        };
    }

    /**
     * Positive infinity for any other entity means no limit. hasHealthLossLimiter lists the same
     * two ids, so both methods must be edited together.
     */
    float healthLossLimitForEntityId(String entityId) {
        return switch (entityId) {
            case "arphex:arachnoid_trisector" -> arachnoidTrisectorHealthLossLimit;
            case "arphex:diabolos_decimator" -> diabolosDecimatorHealthLossLimit;
            default -> Float.POSITIVE_INFINITY;
        };
    }

    boolean hasHealthLossLimiter(String entityId) {
        return entityId.equals("arphex:arachnoid_trisector") || entityId.equals("arphex:diabolos_decimator");
    }

    /**
     * NaN is the result when no value is configured: any entity other than the two listed, or any
     * category outside the four handled ones. NaN compares false against everything, so it can
     * only be detected with Float.isNaN.
     */
    float vehicleWeaponDamage(String entityId, WeaponCategory category) {
        if (entityId.equals("arphex:arachnoid_trisector")) {
            return switch (category) {
                case INFANTRY_AUTOCANNON -> arachnoidInfantryAutocannonDamage;
                case GUIDED_MISSILE -> arachnoidGuidedMissileDamage;
                case TANK_SHELL -> arachnoidTankShellDamage;
                case AIR_SALVO_ROCKET -> arachnoidAirSalvoRocketDamage;
                default -> Float.NaN;
            };
        }
        if (entityId.equals("arphex:diabolos_decimator")) {
            return switch (category) {
                case INFANTRY_AUTOCANNON -> diabolosInfantryAutocannonDamage;
                case GUIDED_MISSILE -> diabolosGuidedMissileDamage;
                case TANK_SHELL -> diabolosTankShellDamage;
                case AIR_SALVO_ROCKET -> diabolosAirSalvoRocketDamage;
                default -> Float.NaN;
            };
        }
        return Float.NaN;
    }

    /**
     * Each key falls back to the matching defaults() field when it is absent or unparsable, so a
     * partial file still yields a complete config. Out-of-range values are clamped rather than
     * rejected. For example, arachnoid_trisector_multiplier = 12 becomes 8.0, and a health-loss
     * limit of 0 becomes 1.0.
     */
    private static BalanceConfig read(Path path) throws IOException {
        Map<String, String> map = parse(path);
        BalanceConfig d = defaults();
        // The argument order must match the constructor's parameter list exactly; many neighbours
        // share a type, so a swap compiles silently.
        return new BalanceConfig(
                parseBoolean(map, "enabled", d.enabled),
                parseBoolean(map, "health_loss_limit_fix_enabled", d.healthLossLimitFixEnabled),
                bounded(map, "arachnoid_trisector_health_loss_limit", d.arachnoidTrisectorHealthLossLimit, 1.0F, 500.0F),
                bounded(map, "diabolos_decimator_health_loss_limit", d.diabolosDecimatorHealthLossLimit, 1.0F, 500.0F),
                parseBoolean(map, "vehicle_weapon_damage_enabled", d.vehicleWeaponDamageEnabled),
                parseBoolean(map, "suppress_duplicate_projectile_damage", d.suppressDuplicateProjectileDamage),
                bounded(map, "arachnoid_infantry_autocannon_damage", d.arachnoidInfantryAutocannonDamage, 0.0F, 500.0F),
                bounded(map, "arachnoid_guided_missile_damage", d.arachnoidGuidedMissileDamage, 0.0F, 500.0F),
                bounded(map, "arachnoid_tank_shell_damage", d.arachnoidTankShellDamage, 0.0F, 500.0F),
                bounded(map, "arachnoid_air_salvo_rocket_damage", d.arachnoidAirSalvoRocketDamage, 0.0F, 500.0F),
                bounded(map, "diabolos_infantry_autocannon_damage", d.diabolosInfantryAutocannonDamage, 0.0F, 500.0F),
                bounded(map, "diabolos_guided_missile_damage", d.diabolosGuidedMissileDamage, 0.0F, 500.0F),
                bounded(map, "diabolos_tank_shell_damage", d.diabolosTankShellDamage, 0.0F, 500.0F),
                bounded(map, "diabolos_air_salvo_rocket_damage", d.diabolosAirSalvoRocketDamage, 0.0F, 500.0F),
                parseBoolean(map, "damage_multipliers_enabled", d.damageMultipliersEnabled),
                bounded(map, "arachnoid_trisector_multiplier", d.arachnoidTrisectorMultiplier, 1.0F, 8.0F),
                bounded(map, "diabolos_decimator_multiplier", d.diabolosDecimatorMultiplier, 1.0F, 8.0F),
                bounded(map, "tormentor_multiplier", d.tormentorMultiplier, 1.0F, 8.0F),
                bounded(map, "max_bonus_percent_of_max_health", d.maxBonusPercentOfMaxHealth, 0.0F, 0.25F),
                parseBoolean(map, "debug_logging", d.debugLogging)
        );
    }

    /**
     * A minimal line parser that skips section headers, comments, blank lines and lines without
     * '='. Keys are therefore global, and the section a key sits under does not matter.
     */
    private static Map<String, String> parse(Path path) throws IOException {
        Map<String, String> map = new HashMap<>();
        for (String raw : Files.readAllLines(path, StandardCharsets.UTF_8)) {
            String line = raw.trim();
            if (line.isEmpty() || line.startsWith("#") || line.startsWith("[") || !line.contains("=")) {
                continue;
            }
            // Splits at the first '=', so a value may itself contain '='. Keys are lowercased with
            // the ROOT locale; values keep their case.
            int separator = line.indexOf('=');
            String key = line.substring(0, separator).trim().toLowerCase(Locale.ROOT);
            String value = line.substring(separator + 1).trim();
            // Everything from the first '#' onward is dropped, even inside quotes; for example,
            // enabled = false # off yields "false".
            int comment = value.indexOf('#');
            if (comment >= 0) {
                value = value.substring(0, comment).trim();
            }
            // Quotes are stripped rather than parsed, so "22.5" and 22.5 read the same.
            value = value.replace("\"", "");
            // A repeated key overwrites the earlier one, so the last occurrence in the file wins.
            map.put(key, value);
        }
        return map;
    }

    /**
     * Updates an older file in place. It runs on every reload of an existing file, but each step
     * is guarded, so repeated runs change nothing after the first.
     */
    private static void ensureV130Config(Path path) throws IOException {
        String configuration = Files.readString(path, StandardCharsets.UTF_8);
        // A plain substring check: the key appearing anywhere, even inside a comment, counts as
        // present and blocks the append.
        if (!configuration.contains("vehicle_weapon_damage_enabled")) {
            configuration += "\n" + vehicleWeaponSection();
        }
        // The marker line appended below makes this step run once. Only the exact text "= 19.00"
        // is rewritten, so a user value such as 19.0 or 19.50 is left alone.
        if (!configuration.contains("Migrated by ArPhEx Balance Patch 1.5.0")) {
            configuration = configuration.replace(
                    "arachnoid_trisector_health_loss_limit = 19.00",
                    "arachnoid_trisector_health_loss_limit = 22.00");
            configuration += "\n# Migrated by ArPhEx Balance Patch 1.5.0. Only the exact old 19.00 default was changed.\n";
        }
        // The file is rewritten on every call, even when neither step changed anything.
        Files.writeString(path, configuration, StandardCharsets.UTF_8, StandardOpenOption.TRUNCATE_EXISTING, StandardOpenOption.WRITE);
    }

    /**
     * Clamps to the range. For a value of 600 with range 0..500, min(500, 600) = 500 and then
     * max(0, 500) = 500; a value of -3 becomes 0.
     */
    private static float bounded(Map<String, String> map, String key, float fallback, float min, float max) {
        float value = parseFloat(map, key, fallback);
        return Math.max(min, Math.min(max, value));
    }

    /**
     * Float.parseFloat also accepts forms such as 1e2 or a trailing f or d suffix. Anything it
     * rejects, including an empty value, returns the fallback.
     */
    private static float parseFloat(Map<String, String> map, String key, float fallback) {
        String value = map.get(key);
        if (value == null) {
            return fallback;
        }
        try {
            return Float.parseFloat(value);
        } catch (NumberFormatException ignored) {
            return fallback;
        }
    }

    /**
     * Only true and false, in any letter case, are accepted. Values such as yes, 1 or on return
     * the fallback rather than being treated as false.
     */
    private static boolean parseBoolean(Map<String, String> map, String key, boolean fallback) {
        String value = map.get(key);
        if (value == null) {
            return fallback;
        }
        if (value.equalsIgnoreCase("true")) {
            return true;
        }
        if (value.equalsIgnoreCase("false")) {
            return false;
        }
        return fallback;
    }

    private static String format(float value) {
        // The ROOT locale keeps '.' as the decimal separator in the log whatever the system locale
        // is.
        return String.format(Locale.ROOT, "%.2f", value);
    }

    /**
     * Built-in values, identical to the numbers in defaultFileContents. They are used when the
     * file cannot be read and as per-key fallbacks in read, so keep the two in step.
     */
    private static BalanceConfig defaults() {
        return new BalanceConfig(
                true, true,
                22.00F, 28.00F,
                true, true,
                22.00F, 28.00F, 27.00F, 25.00F,
                24.00F, 30.00F, 28.00F, 26.00F,
                false,
                3.00F, 3.50F, 5.00F,
                0.10F,
                false
        );
    }

    /**
     * Text written on the first run. The section headers are for readers only, since parse ignores
     * them.
     */
    private static String defaultFileContents() {
        return "# ArPhEx Balance Patch 1.5.0\n\n"
                + "[general]\n"
                + "enabled = true\n"
                + "debug_logging = false\n\n"
                + "[health_loss_limit_override]\n"
                + "health_loss_limit_fix_enabled = true\n"
                + "arachnoid_trisector_health_loss_limit = 22.00\n"
                + "diabolos_decimator_health_loss_limit = 28.00\n\n"
                + vehicleWeaponSection()
                + "\n[damage_bonus]\n"
                + "# Optional old multiplier system. Vehicle weapon values above are final and ignore this section.\n"
                + "damage_multipliers_enabled = false\n"
                + "arachnoid_trisector_multiplier = 3.00\n"
                + "diabolos_decimator_multiplier = 3.50\n"
                + "tormentor_multiplier = 5.00\n"
                + "max_bonus_percent_of_max_health = 0.10\n";
    }

    /**
     * Shared by first-run file creation and by the migration that appends this section to files
     * lacking the vehicle_weapon_damage_enabled key.
     */
    private static String vehicleWeaponSection() {
        return "[vehicle_weapon_damage]\n"
                + "vehicle_weapon_damage_enabled = true\n\n"
                + "# Prevents a projectile's direct hit and explosion from both receiving the full configured value.\n"
                + "suppress_duplicate_projectile_damage = true\n\n"
                + "# Arachnoid Trisector: exact retained damage per projectile.\n"
                + "arachnoid_infantry_autocannon_damage = 22.00\n"
                + "arachnoid_guided_missile_damage = 28.00\n"
                + "arachnoid_tank_shell_damage = 27.00\n"
                + "arachnoid_air_salvo_rocket_damage = 25.00\n\n"
                + "# Diabolos Decimator: exact retained damage per projectile.\n"
                + "diabolos_infantry_autocannon_damage = 24.00\n"
                + "diabolos_guided_missile_damage = 30.00\n"
                + "diabolos_tank_shell_damage = 28.00\n"
                + "diabolos_air_salvo_rocket_damage = 26.00\n";
    }
}
