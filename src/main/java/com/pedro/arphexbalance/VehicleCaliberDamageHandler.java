/*
 * Replaces the damage an arachnoid or diabolos target takes from a recognized vehicle-weapon
 * projectile with a fixed amount chosen by weapon category. The damage listener checks the target
 * profile, server side and config first. It then builds a context from the damage source by
 * finding the projectile, its owner and a vehicle reached through riding chains, and classifies
 * the shot by type-name substrings, the owner vehicle's type or, as a fallback, damage values. A
 * per-target persistent flag on the projectile zeroes any repeat hit of the same shot on the same
 * target, and two concurrent sets limit each log line to one print per key.
 */
package com.pedro.arphexbalance;

import static com.pedro.arphexbalance.ArPhExBalancePatch.LOG_PREFIX;

import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Fixed per-shot vehicle damage rule. No totals, no cooldowns, no health limits.
 *
 * <p>This handler runs at the very end of LivingDamageEvent. Once a real SBW projectile is
 * recognized, its accepted Forge damage is replaced by a deterministic per-shot value. The
 * projectile receives one permanent marker per target so the same shot cannot be applied to
 * that target twice.</p>
 */
@Mod.EventBusSubscriber(modid = ArPhExBalancePatch.MOD_ID, bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class VehicleCaliberDamageHandler {
    /**
     * Compared exactly against ReflectionBridge.balanceTargetId; any other id gives
     * TargetProfile.NONE and the event is left untouched.
     */
    private static final String ARACHNOID_ID = "arphex:arachnoid_trisector";
    private static final String DIABOLOS_ID = "arphex:diabolos_decimator";
    /**
     * Holds "PROFILE:CATEGORY" keys already logged; Set.add both tests and records, so each pair
     * prints once per run even when events come from several threads.
     */
    private static final Set<String> ANNOUNCED = ConcurrentHashMap.newKeySet();
    /**
     * Holds keys of unclassified shots already logged; small cannon keys hold both damage values
     * and heavy shell keys hold the owner type string.
     */
    private static final Set<String> ANNOUNCED_UNKNOWN = ConcurrentHashMap.newKeySet();

    private VehicleCaliberDamageHandler() {
    }

    /**
     * Only DIABOLOS changes a fixed value (.50 machine gun, tank HE, artillery), and ARACHNOID
     * gets the default number in each of those cases.
     */
    enum TargetProfile {
        NONE("none"),
        ARACHNOID("arachnoid"),
        DIABOLOS("diabolos");

        final String logName;

        TargetProfile(String logName) {
            this.logName = logName;
        }
    }

    enum WeaponCategory {
        NONE("unclassified"),
        CANNON_20MM("cannon_20mm"),
        CANNON_25MM("cannon_25mm"),
        CANNON_30MM("cannon_30mm"),
        LAV_AD_AA_25MM("lav_ad_aa_25mm"),
        MACHINE_GUN_LIGHT("machine_gun_5_8_7_62"),
        MACHINE_GUN_50("machine_gun_50"),
        SMALL_ROCKET("small_rocket"),
        LOCK_ON_MISSILE("lock_on_missile"),
        GUIDED_MISSILE("guided_missile"),
        TANK_AP("tank_ap"),
        TANK_HE("tank_he"),
        ARTILLERY("artillery"),
        MK82_BOMB("mk82_bomb");

        final String logName;

        WeaponCategory(String logName) {
            this.logName = logName;
        }
    }

    /**
     * LOWEST priority with receiveCanceled makes this run after other listeners, and the cancel
     * state is checked here by reflection so canceled events still return unchanged.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST, receiveCanceled = true)
    public static void applyFixedVehicleDamage(LivingDamageEvent event) {
        if (event == null || Boolean.TRUE.equals(invokeNoArg(event, "isCanceled"))) {
            return;
        }
        LivingEntity target = event.getEntity();
        TargetProfile profile = targetProfile(target);
        // The profile is checked before the server side and config, so damage to any other entity
        // costs only one id lookup.
        if (profile == TargetProfile.NONE
                || !ReflectionBridge.isLogicalServer(target)) {
            return;
        }
        BalanceConfig config = BalanceConfig.get();
        if (!config.enabled || !config.vehicleWeaponDamageEnabled) {
            return;
        }
        float original = event.getAmount();
        // Non-finite or non-positive damage is left as is, so an amount already set to 0 by an
        // earlier listener is not raised to the fixed value.
        if (!Float.isFinite(original) || original <= 0.0F) {
            return;
        }
        // The real amount is passed so the bullet fallback in classify can use it, and a NONE
        // category keeps the accepted damage.
        WeaponContext context = context(event.getSource(), original);
        if (context.category == WeaponCategory.NONE) {
            return;
        }
        if (context.projectile != null) {
            // Because the key holds the target's runtime id, one projectile can hit several
            // targets but is applied only once per target.
            String key = "arphex_balance_v170_fixed_" + ReflectionBridge.runtimeEntityId(target);
            // The flag is stored on the projectile entity, so a second damage event for the same
            // projectile and target gets 0.
            if (ReflectionBridge.getPersistentBoolean(context.projectile, key)) {
                // Another hook already applied and recorded this exact projectile-target pair.
                event.setAmount(0.0F);
                return;
            }
            // The mark is written before the new amount is set, so any later event for this pair
            // is zeroed.
            ReflectionBridge.putPersistentBoolean(context.projectile, key, true);
        }
        // For example, a tank HE shell gives 6.0 on the diabolos and 7.0 on the arachnoid,
        // whatever the accepted amount was.
        float fixed = fixedDamage(profile, context.category);
        if (!Float.isFinite(fixed) || fixed < 0.0F) {
            return;
        }
        // Final assignment: this single number replaces the damage the target takes from this shot.
        event.setAmount(fixed);
        // Runs after setAmount so DamageHandler receives the final assigned value.
        DamageHandler.synchronizeHealthLossCheckpoint(target, fixed);
        announce(profile, context, original, fixed);
    }

    /** Whether the damage source comes from a recognized SBW vehicle weapon. */
    static boolean isRecognizedVehicleDamage(Object source) {
        // A NaN amount turns off the amount-based bullet fallback, so a bullet whose getDamage
        // cannot be read is not recognized here.
        return context(source, Float.NaN).category != WeaponCategory.NONE;
    }

    /**
     * The category alone picks the value, except in three cases where DIABOLOS gets a lower
     * number. NONE gives NaN, which the caller's finiteness check rejects.
     */
    static float fixedDamage(TargetProfile profile, WeaponCategory category) {
        return switch (category) {
            case CANNON_20MM -> 1.5F;
            case CANNON_25MM -> 1.75F;
            case CANNON_30MM -> 2.0F;
            case LAV_AD_AA_25MM -> 0.5F;
            case MACHINE_GUN_LIGHT -> 0.12F;
            case MACHINE_GUN_50 -> profile == TargetProfile.DIABOLOS ? 0.30F : 0.35F;
            case SMALL_ROCKET -> 1.5F;
            case LOCK_ON_MISSILE -> 20.0F;
            case GUIDED_MISSILE -> 15.0F;
            case TANK_AP -> 15.0F;
            case TANK_HE -> profile == TargetProfile.DIABOLOS ? 6.0F : 7.0F;
            case ARTILLERY -> profile == TargetProfile.DIABOLOS ? 10.0F : 12.0F;
            case MK82_BOMB -> 40.0F;
            case NONE -> Float.NaN;
        };
    }

    /** Classifies a projectile by its type, the firing vehicle's type and, as fallback, its damage values. */
    static WeaponCategory classify(Object projectile, Object owner, float amount) {
        if (projectile == null) {
            return WeaponCategory.NONE;
        }
        String projectileType = hierarchy(projectile);
        String ownerType = hierarchy(owner);
        // Any projectile outside this package is NONE whatever its owner.
        if (!projectileType.contains("com.atsuishio.superbwarfare.entity.projectile")) {
            return WeaponCategory.NONE;
        }
        if (projectileType.contains("mk82entity")) {
            return WeaponCategory.MK82_BOMB;
        }
        if (projectileType.contains("smallrocketentity")) {
            return WeaponCategory.SMALL_ROCKET;
        }
        if (projectileType.contains("mediumrocketentity")) {
            return WeaponCategory.ARTILLERY;
        }
        if (projectileType.contains("agm65entity")
                || projectileType.contains("kh39entity")
                || projectileType.contains("iglamissileentity")
                || projectileType.contains("ru9m336missileentity")
                || projectileType.contains("javelinmissileentity")) {
            return WeaponCategory.LOCK_ON_MISSILE;
        }
        if (projectileType.contains("wireguidemissileentity")) {
            return WeaponCategory.GUIDED_MISSILE;
        }
        // This must come before the "cannonshellentity" check, because that substring is also
        // inside "smallcannonshellentity" and would send small shells to the tank or artillery
        // rules.
        if (projectileType.contains("smallcannonshellentity")) {
            // A match on the owner vehicle wins over the damage-value fallback below.
            if (ownerType.contains("lavadentity")) {
                return WeaponCategory.LAV_AD_AA_25MM;
            }
            if (ownerType.contains("ah6entity") || ownerType.contains("lav150entity")) {
                return WeaponCategory.CANNON_20MM;
            }
            if (ownerType.contains("bradleyentity") || ownerType.contains("lav25entity")) {
                return WeaponCategory.CANNON_25MM;
            }
            if (ownerType.contains("a10entity")
                    || ownerType.contains("bmp2entity")
                    || ownerType.contains("hpj11entity")
                    || ownerType.contains("mi28entity")
                    || ownerType.contains("yx100entity")) {
                return WeaponCategory.CANNON_30MM;
            }
            // Damage values are matched within 0.05. For example, 23 with explosion 2 gives the
            // LAV AD category, 45 or 13 gives 20mm, and 35, 25 or 60 gives 30mm. A value such as
            // 24.0, or an unreadable one (NaN), matches none of them, so it is logged once and
            // keeps its damage.
            float projectileDamage = number(invokeNoArg(projectile, "getDamageValue", "m_7139_"), Float.NaN);
            float explosionDamage = number(invokeNoArg(projectile, "getExplosionDamageValue"), Float.NaN);
            if (near(projectileDamage, 23.0F) && near(explosionDamage, 2.0F)) {
                return WeaponCategory.LAV_AD_AA_25MM;
            }
            if (near(projectileDamage, 45.0F) || near(projectileDamage, 13.0F)) {
                return WeaponCategory.CANNON_20MM;
            }
            if (near(projectileDamage, 35.0F) || near(projectileDamage, 25.0F) || near(projectileDamage, 60.0F)) {
                return WeaponCategory.CANNON_30MM;
            }
            announceUnknown("small_cannon:" + projectileDamage + ":" + explosionDamage,
                    "small cannon shell could not be tied to a vehicle; original accepted damage was preserved");
            return WeaponCategory.NONE;
        }
        if (projectileType.contains("cannonshellentity")) {
            // The artillery owner check runs before the tank check.
            if (isArtilleryVehicle(ownerType)) {
                return WeaponCategory.ARTILLERY;
            }
            if (isTankVehicle(ownerType)) {
                // Any type whose uppercase text contains "HE" is high explosive. Everything else
                // is AP, including a null field, which becomes "NULL".
                String shellType = String.valueOf(readField(projectile, "type")).toUpperCase(Locale.ROOT);
                return shellType.contains("HE") ? WeaponCategory.TANK_HE : WeaponCategory.TANK_AP;
            }
            announceUnknown("heavy_shell:" + ownerType,
                    "heavy cannon shell came from an unknown vehicle; original accepted damage was preserved");
            return WeaponCategory.NONE;
        }
        // Bullets with getDamage of 30 or more count as .50 and below that as light. When
        // getDamage cannot be read, the event amount is used with a threshold of 10, so an amount
        // of 12 gives MACHINE_GUN_50. With both unreadable the result is NONE.
        if (projectileType.contains("projectileentity")) {
            float bulletDamage = number(invokeNoArg(projectile, "getDamage"), Float.NaN);
            if (Float.isFinite(bulletDamage)) {
                return bulletDamage >= 30.0F ? WeaponCategory.MACHINE_GUN_50 : WeaponCategory.MACHINE_GUN_LIGHT;
            }
            if (Float.isFinite(amount)) {
                return amount >= 10.0F ? WeaponCategory.MACHINE_GUN_50 : WeaponCategory.MACHINE_GUN_LIGHT;
            }
        }
        return WeaponCategory.NONE;
    }

    static TargetProfile targetProfile(Object target) {
        String id = ReflectionBridge.balanceTargetId(target);
        if (ARACHNOID_ID.equals(id)) {
            return TargetProfile.ARACHNOID;
        }
        if (DIABOLOS_ID.equals(id)) {
            return TargetProfile.DIABOLOS;
        }
        return TargetProfile.NONE;
    }

    private static WeaponContext context(Object source, float amount) {
        // A null source, or a source with no recognized projectile, gives the shared NONE context.
        if (source == null) {
            return WeaponContext.NONE;
        }
        Object direct = invokeNoArg(source, "getDirectEntity", "m_7640_");
        Object cause = invokeNoArg(source, "getEntity", "m_7639_");
        // The direct entity is preferred, and the cause entity is used only when the direct entity
        // is not such a projectile.
        Object projectile = isSbwProjectile(direct) ? direct : (isSbwProjectile(cause) ? cause : null);
        if (projectile == null) {
            return WeaponContext.NONE;
        }
        // Three accessor names are tried in turn, and when none gives an owner, the event's cause
        // entity is used.
        Object owner = invokeNoArg(projectile, "getOwner", "m_19749_", "getShooter");
        if (owner == null) {
            owner = cause;
        }
        // The search starts from the owner, such as a shooter riding a vehicle, and then from the
        // projectile itself.
        Object vehicle = findVehicle(owner);
        if (vehicle == null) {
            vehicle = findVehicle(projectile);
        }
        WeaponCategory category = classify(projectile, vehicle, amount);
        return category == WeaponCategory.NONE
                ? WeaponContext.NONE
                : new WeaponContext(category, projectile, owner, vehicle);
    }

    private static boolean isSbwProjectile(Object candidate) {
        return hierarchy(candidate).contains("com.atsuishio.superbwarfare.entity.projectile");
    }

    /**
     * Walks up at most five getVehicle links and stops at the first entity recognized as a vehicle
     * by ReflectionBridge or by package name. Returns null when the chain ends first or an entity
     * returns itself.
     */
    private static Object findVehicle(Object root) {
        Object current = root;
        for (int depth = 0; depth < 5 && current != null; depth++) {
            String type = hierarchy(current);
            if (ReflectionBridge.isSbwVehicle(current)
                    || type.contains("com.atsuishio.superbwarfare.entity.vehicle")) {
                return current;
            }
            Object next = invokeNoArg(current, "getVehicle", "m_20202_");
            if (next == null || next == current) {
                break;
            }
            current = next;
        }
        return null;
    }

    /**
     * yx100entity also appears in the 30mm owner list, but that list applies only to small cannon
     * shells and this one only to heavy shells.
     */
    private static boolean isTankVehicle(String ownerType) {
        return ownerType.contains("m1a2entity")
                || ownerType.contains("t90aentity")
                || ownerType.contains("ztz99aentity")
                || ownerType.contains("yx100entity");
    }

    private static boolean isArtilleryVehicle(String ownerType) {
        return ownerType.contains("bl132entity")
                || ownerType.contains("mk42entity")
                || ownerType.contains("mle1934entity")
                || ownerType.contains("plz05entity")
                || ownerType.contains("artilleryentity")
                || ownerType.contains("type63entity")
                || ownerType.contains("sodayopickuprocketentity");
    }

    /**
     * Prints once per profile and category pair, showing the accepted and assigned amounts.
     */
    private static void announce(TargetProfile profile, WeaponContext context, float original, float fixed) {
        String key = profile.name() + ':' + context.category.name();
        if (!ANNOUNCED.add(key)) {
            return;
        }
        System.out.println(String.format(
                Locale.ROOT,
                LOG_PREFIX + " 1.7.0 FIXED PROJECTILE DAMAGE: target=%s, category=%s, accepted=%.2f, assigned=%.2f. No health limit, salvo window or global budget.",
                profile.logName, context.category.logName, original, fixed));
    }

    private static void announceUnknown(String key, String reason) {
        if (ANNOUNCED_UNKNOWN.add(key)) {
            System.out.println(LOG_PREFIX + " 1.7.0 UNCLASSIFIED: " + reason + '.');
        }
    }

    private static Object invokeNoArg(Object target, String... names) {
        return FastReflectionCache.invokeNoArg(target, names);
    }

    private static Object readField(Object target, String name) {
        return FastReflectionCache.readField(target, name);
    }

    /**
     * Any Number is converted, and null or a non-number gives the fallback.
     */
    private static float number(Object value, float fallback) {
        return value instanceof Number number ? number.floatValue() : fallback;
    }

    private static boolean near(float actual, float expected) {
        // NaN or infinite values never match, and the tolerance is an absolute 0.05.
        return Float.isFinite(actual) && Math.abs(actual - expected) <= 0.05F;
    }

    private static String hierarchy(Object target) {
        return FastReflectionCache.hierarchy(target);
    }

    private record WeaponContext(WeaponCategory category, Object projectile, Object owner, Object vehicle) {
        /**
         * A shared empty context with null entities; callers test its category.
         */
        static final WeaponContext NONE = new WeaponContext(WeaponCategory.NONE, null, null, null);
    }
}
