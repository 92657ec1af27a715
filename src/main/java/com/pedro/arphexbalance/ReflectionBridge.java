/*
 * Bridges to game entity objects purely through reflection, so the surrounding code can read
 * entity ids, health and persistent data without compiling against the game's classes. Every
 * lookup tries a list of candidate method or field names in order and returns a neutral fallback
 * instead of throwing. Methods and fields are found once per receiver class and kept in concurrent
 * positive and negative caches shared by all callers. classifyVehicleWeapon combines these lookups
 * to decide whether damage came from a known vehicle weapon: it finds the projectile and its
 * vehicle, then matches their ids against the constant sets.
 */
package com.pedro.arphexbalance;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

final class ReflectionBridge {
    /**
     * Registry ids of vehicles whose small cannon shells count as infantry autocannon fire; the
     * match is by exact id only.
     */
    private static final Set<String> INFANTRY_VEHICLE_IDS = Set.of(
            "superbwarfare:bmp_2", "superbwarfare:bradley", "superbwarfare:lav_150", "superbwarfare:lav_25", "superbwarfare:lav_ad");
    private static final Set<String> TANK_VEHICLE_IDS = Set.of(
            "superbwarfare:m_1a_2", "superbwarfare:t_90a", "superbwarfare:ztz_99a");
    /**
     * Exact ids for air rocket vehicles; isAirRocketVehicle also accepts other vehicles through
     * name substrings.
     */
    private static final Set<String> AIR_ROCKET_VEHICLE_IDS = Set.of(
            "superbwarfare:a_10a", "superbwarfare:ah_6", "superbwarfare:mi_28");
    /**
     * Projectile ids treated as guided missiles even when their class does not extend the missile
     * base class.
     */
    private static final Set<String> GUIDED_MISSILE_IDS = Set.of(
            "superbwarfare:wire_guide_missile", "superbwarfare:agm_65", "superbwarfare:kh_39", "superbwarfare:ru_9m336_missile",
            "superbwarfare:igla_9k38_missile", "superbwarfare:javelin_missile");

    /**
     * Per-class answer of balanceTargetId, including the empty string for classes that match
     * nothing, so the suffix tests run once per class.
     */
    private static final ConcurrentHashMap<Class<?>, String> BALANCE_TARGET_ID_CACHE = new ConcurrentHashMap<>();
    private static final ConcurrentHashMap<MethodKey, Method> METHOD_CACHE = new ConcurrentHashMap<>();
    /**
     * Negative cache: keys whose lookup found nothing are recorded here, so a failed search is
     * never repeated for the same class, name and parameter count.
     */
    private static final Set<MethodKey> MISSING_METHODS = ConcurrentHashMap.newKeySet();
    private static final ConcurrentHashMap<FieldKey, Field> FIELD_CACHE = new ConcurrentHashMap<>();
    private static final Set<FieldKey> MISSING_FIELDS = ConcurrentHashMap.newKeySet();
    /**
     * Keyed by the entity type object returned by getType, so all entities of one type share a
     * single registry lookup.
     */
    private static final ConcurrentHashMap<Object, String> ENTITY_TYPE_ID_CACHE = new ConcurrentHashMap<>();
    private static final ConcurrentHashMap<Class<?>, Boolean> SBW_VEHICLE_CLASS_CACHE = new ConcurrentHashMap<>();
    private static final ConcurrentHashMap<Class<?>, Boolean> GUIDED_MISSILE_CLASS_CACHE = new ConcurrentHashMap<>();
    /**
     * Set together with registryGetKey by initializeRegistryLookup; both stay null when the
     * registry cannot be reached.
     */
    private static volatile Object entityTypeRegistry;
    private static volatile Method registryGetKey;
    /**
     * Written last inside the lock, so a thread that reads true through this volatile flag also
     * sees the two fields above.
     */
    private static volatile boolean registryLookupInitialized;

    private ReflectionBridge() {
    }

    /**
     * Null yields the empty string, which is also the result for any class that matches none of
     * the suffixes.
     */
    static String balanceTargetId(Object target) {
        if (target == null) {
            return "";
        }

        return BALANCE_TARGET_ID_CACHE.computeIfAbsent(target.getClass(), type -> {
            // The match is on the lowercased full class name's ending, e.g. a class ending in
            // ArachnoidTrisectorEntity becomes "arachnoidtrisectorentity" and maps to
            // "arphex:arachnoid_trisector".
            String name = type.getName().toLowerCase(Locale.ROOT);
            if (name.endsWith("arachnoidtrisectorentity")) {
                return "arphex:arachnoid_trisector";
            }

            if (name.endsWith("diabolosdecimatorentity")) {
                return "arphex:diabolos_decimator";
            }

            if (name.endsWith("tormentorentity")) {
                return "arphex:tormentor";
            }

            return "";
        });
    }

    static boolean isLogicalServer(Object entity) {
        Object level = invokeNoArg(entity, "level", "m_9236_");
        if (level != null) {
            // A readable field decides the answer: isClientSide true means this is not the logical
            // server.
            Boolean clientSide = readBooleanField(level, "isClientSide", "f_46443_");
            if (clientSide != null) {
                return !clientSide;
            }
        }

        // Without a level, guess from the current thread's name.
        return Thread.currentThread().getName().toLowerCase(Locale.ROOT).contains("server");
    }

    static String entityId(Object entity) {
        if (entity == null) {
            return "";
        }

        // Without a type object the id falls back to the lowercased class name and nothing is
        // cached.
        Object type = invokeNoArg(entity, "getType", "m_6095_");
        if (type == null) {
            return fallbackClassId(entity);
        }

        String cachedId = ENTITY_TYPE_ID_CACHE.get(type);
        if (cachedId != null) {
            return cachedId;
        }

        String registryId = registryEntityTypeId(type);
        if (registryId.isEmpty()) {
            registryId = fallbackClassId(entity);
        }

        // putIfAbsent means threads racing on the same type may each compute an id, but the cache
        // keeps only the first.
        ENTITY_TYPE_ID_CACHE.putIfAbsent(type, registryId);
        return registryId;
    }

    static float getHealth(Object entity) {
        // NaN marks health that could not be read, so it cannot be mistaken for a real value;
        // getMaxHealth instead falls back to 20.0.
        return invokeNoArg(entity, "getHealth", "m_21223_") instanceof Number number ? number.floatValue() : Float.NaN;
    }

    static float getMaxHealth(Object entity) {
        return invokeNoArg(entity, "getMaxHealth", "m_21233_") instanceof Number number ? number.floatValue() : 20.0F;
    }

    static double getPersistentDouble(Object entity, String key, double fallback) {
        // Persistent data is fetched fresh on every call; when it is missing the caller's fallback
        // is returned.
        Object data = invokeNoArg(entity, "getPersistentData");
        if (data == null) {
            return fallback;
        }

        return invoke(data, new String[]{"getDouble", "m_128459_"}, key) instanceof Number number
                ? number.doubleValue()
                : fallback;
    }

    static boolean putPersistentDouble(Object entity, String key, double value) {
        Object data = invokeNoArg(entity, "getPersistentData");
        // Returns true only when some candidate put method was actually invoked without throwing.
        return data != null && invokeVoid(data, new String[]{"putDouble", "m_128347_"}, key, value);
    }

    static boolean getPersistentBoolean(Object entity, String key) {
        Object data = invokeNoArg(entity, "getPersistentData");
        if (data == null) {
            return false;
        }

        // A missing key, missing data or a non-Boolean result all read as false.
        return invoke(data, new String[]{"getBoolean", "m_128471_"}, key) instanceof Boolean value && value.booleanValue();
    }

    static boolean putPersistentBoolean(Object entity, String key, boolean value) {
        Object data = invokeNoArg(entity, "getPersistentData");
        return data != null && invokeVoid(data, new String[]{"putBoolean", "m_128379_"}, key, value);
    }

    static int runtimeEntityId(Object entity) {
        // When getId cannot be called, the identity hash stands in, so each object still gets a
        // per-instance number.
        return invokeNoArg(entity, "getId", "m_19879_") instanceof Number number ? number.intValue() : System.identityHashCode(entity);
    }

    static WeaponMatch classifyVehicleWeapon(Object entity) {
        Object directEntity = invokeNoArg(entity, "getDirectEntity", "m_7640_");
        Object vehicle = sourceVehicle(entity, directEntity);
        // Both the projectile and a vehicle are required; a hit with no direct entity is never
        // classified.
        if (directEntity == null || vehicle == null) {
            return WeaponMatch.NONE;
        }

        String directId = entityId(directEntity);
        String vehicleId = entityId(vehicle);
        WeaponCategory category = WeaponCategory.NONE;
        // Branches are tested in order and the first match wins. For example,
        // "superbwarfare:cannon_shell" fired from "superbwarfare:t_90a" fails the first test and
        // becomes TANK_SHELL, while the same shell from "superbwarfare:bmp_2" fails every branch
        // unless the shell also qualifies as a guided missile.
        if ("superbwarfare:small_cannon_shell".equals(directId) && INFANTRY_VEHICLE_IDS.contains(vehicleId)) {
            category = WeaponCategory.INFANTRY_AUTOCANNON;
        } else if ("superbwarfare:cannon_shell".equals(directId) && TANK_VEHICLE_IDS.contains(vehicleId)) {
            category = WeaponCategory.TANK_SHELL;
        } else if ("superbwarfare:small_rocket".equals(directId) && isAirRocketVehicle(vehicle, vehicleId)) {
            category = WeaponCategory.AIR_SALVO_ROCKET;
        } else if (isGuidedMissile(directEntity, directId) && isSbwVehicle(vehicle)) {
            category = WeaponCategory.GUIDED_MISSILE;
        }

        // Unmatched hits share the single WeaponMatch.NONE instance rather than a new object.
        return category == WeaponCategory.NONE ? WeaponMatch.NONE : new WeaponMatch(category, directEntity, vehicle, directId, vehicleId);
    }

    // Tries the causing entity, then the projectile's owner, then the projectile itself.
    private static Object sourceVehicle(Object entity, Object directEntity) {
        Object vehicle = vehicleFromEntity(invokeNoArg(entity, "getEntity", "m_7639_"));
        if (vehicle != null) {
            return vehicle;
        }

        vehicle = vehicleFromEntity(invokeNoArg(directEntity, "getOwner", "m_19749_"));
        if (vehicle != null) {
            return vehicle;
        }

        return vehicleFromEntity(directEntity);
    }

    static boolean isSbwVehicle(Object object) {
        // The class test result is cached per concrete class, so the superclass walk runs once per
        // class.
        return object != null && SBW_VEHICLE_CLASS_CACHE.computeIfAbsent(object.getClass(), ReflectionBridge::computeSbwVehicleClass);
    }

    private static boolean computeSbwVehicleClass(Class<?> type) {
        for (Class<?> current = type; current != null; current = current.getSuperclass()) {
            // Superclasses are compared by name, so the vehicle base class never has to be
            // loadable from this code.
            if (current.getName().equals("com.atsuishio.superbwarfare.entity.vehicle.base.VehicleEntity")) {
                return true;
            }
        }

        String name = type.getName();
        // Fallback for classes outside that hierarchy: any class whose package path contains both
        // segments counts as a vehicle.
        return name.contains(".superbwarfare.") && name.contains(".entity.vehicle.");
    }

    private static Object vehicleFromEntity(Object entity) {
        if (entity == null) {
            return null;
        }

        if (isSbwVehicle(entity)) {
            return entity;
        }

        // Walk up the riding chain a bounded number of steps.
        Object current = entity;
        // At most 8 getVehicle steps are taken, and the walk stops when an entity reports no
        // vehicle or itself, so a cyclic or very long riding chain still ends.
        for (int depth = 0; depth < 8 && current != null; depth++) {
            Object next = invokeNoArg(current, "getVehicle", "m_20202_");
            if (next == null || next == current) {
                break;
            }

            if (isSbwVehicle(next)) {
                return next;
            }

            current = next;
        }

        return null;
    }

    private static boolean isGuidedMissile(Object object, String id) {
        if (GUIDED_MISSILE_IDS.contains(id)) {
            return true;
        }

        // Only reached when the id is not in the fixed set; the superclass result is then cached
        // per class.
        return GUIDED_MISSILE_CLASS_CACHE.computeIfAbsent(object.getClass(), ReflectionBridge::computeGuidedMissileClass);
    }

    private static boolean computeGuidedMissileClass(Class<?> type) {
        for (Class<?> current = type; current != null; current = current.getSuperclass()) {
            if (current.getName().equals("com.atsuishio.superbwarfare.entity.projectile.MissileProjectile")) {
                return true;
            }
        }

        return false;
    }

    private static boolean isAirRocketVehicle(Object object, String id) {
        if (AIR_ROCKET_VEHICLE_IDS.contains(id)) {
            return true;
        }

        // The id and simple class name are joined and lowercased before substring tests, e.g. a
        // class named Ah6Entity yields "ah6entity", which contains "ah6". Matching is loose: any
        // id containing "jet" qualifies.
        String description = (id + " " + object.getClass().getSimpleName()).toLowerCase(Locale.ROOT);
        return description.contains("helicopter")
                || description.contains("aircraft")
                || description.contains("fighter")
                || description.contains("jet")
                || description.contains("a10")
                || description.contains("ah6")
                || description.contains("mi28");
    }

    private static String registryEntityTypeId(Object type) {
        // Ensures the registry fields are resolved once before they are read into locals, so a
        // single consistent pair is used below.
        initializeRegistryLookup();

        Object entityTypeRegistry = ReflectionBridge.entityTypeRegistry;
        Method registryGetKey = ReflectionBridge.registryGetKey;
        if (entityTypeRegistry == null || registryGetKey == null) {
            return "";
        }

        try {
            // A null key becomes the text "null", which has no colon and so yields the empty
            // string; callers then fall back to the class name.
            String id = safeToString(registryGetKey.invoke(entityTypeRegistry, type)).toLowerCase(Locale.ROOT);
            return id.contains(":") ? id : "";
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            return "";
        }
    }

    private static void initializeRegistryLookup() {
        if (registryLookupInitialized) {
            return;
        }

        // Double-checked locking: the volatile flag avoids locking once set, and the second check
        // inside the lock stops two threads from both resolving the registry.
        synchronized (ReflectionBridge.class) {
            if (registryLookupInitialized) {
                return;
            }

            try {
                Class<?> registries = Class.forName("net.minecraftforge.registries.ForgeRegistries");
                Object registry = registries.getField("ENTITY_TYPES").get(null);
                // Any single-argument getKey is accepted, found by name and parameter count only.
                Method method = findMethodInHierarchy(registry.getClass(), "getKey", 1);
                if (method != null) {
                    method.setAccessible(true);
                    entityTypeRegistry = registry;
                    registryGetKey = method;
                }
            } catch (ReflectiveOperationException | RuntimeException ignored) {
                // On failure both fields are cleared, yet the flag below is still set, so a failed
                // lookup is never retried and entity ids then come from class names.
                entityTypeRegistry = null;
                registryGetKey = null;
            }

            registryLookupInitialized = true;
        }
    }

    private static String fallbackClassId(Object object) {
        return object.getClass().getName().toLowerCase(Locale.ROOT);
    }

    private static Object invokeNoArg(Object target, String... names) {
        return invoke(target, names);
    }

    // Tries each candidate method name in turn; returns null if none can be invoked.
    private static Object invoke(Object target, String[] names, Object... args) {
        if (target == null) {
            return null;
        }

        for (String name : names) {
            // Only the argument count selects a method, so the arguments must fit the first method
            // found with that name and count.
            Method method = cachedMethod(target.getClass(), name, args.length);
            if (method == null) {
                continue;
            }

            try {
                // A method that exists but throws is skipped, and the next candidate name is
                // tried.
                return method.invoke(target, args);
            } catch (ReflectiveOperationException | RuntimeException ignored) {
            }
        }

        return null;
    }

    /**
     * Same name loop as invoke, but reports success instead of a result, because void methods
     * return null from reflection.
     */
    private static boolean invokeVoid(Object target, String[] names, Object... args) {
        if (target == null) {
            return false;
        }

        for (String name : names) {
            Method method = cachedMethod(target.getClass(), name, args.length);
            if (method == null) {
                continue;
            }

            try {
                method.invoke(target, args);
                return true;
            } catch (ReflectiveOperationException | RuntimeException ignored) {
            }
        }

        return false;
    }

    private static Method cachedMethod(Class<?> type, String name, int parameterCount) {
        MethodKey key = new MethodKey(type, name, parameterCount);
        Method method = METHOD_CACHE.get(key);
        if (method != null) {
            return method;
        }

        // Checked after the positive cache, so a key never present in METHOD_CACHE is searched at
        // most once.
        if (MISSING_METHODS.contains(key)) {
            return null;
        }

        Method found = findMethodInHierarchy(type, name, parameterCount);
        if (found == null) {
            MISSING_METHODS.add(key);
            return null;
        }

        try {
            // Failure to make the method accessible is ignored; the method is cached anyway, and
            // any later access error is caught at call time.
            found.setAccessible(true);
        } catch (RuntimeException ignored) {
        }

        Method existing = METHOD_CACHE.putIfAbsent(key, found);
        // If another thread cached a method first, its instance is returned so that all callers
        // share one Method.
        return existing == null ? found : existing;
    }

    private static Method findMethodInHierarchy(Class<?> type, String name, int parameterCount) {
        for (Class<?> current = type; current != null; current = current.getSuperclass()) {
            // Declared methods of each superclass are searched first so that non-public methods
            // are found; among methods with equal name and count, the first one returned wins.
            for (Method method : current.getDeclaredMethods()) {
                if (method.getName().equals(name) && method.getParameterCount() == parameterCount) {
                    return method;
                }
            }
        }

        // Second pass over public methods, which also covers methods inherited from interfaces
        // that the superclass walk does not visit.
        for (Method method : type.getMethods()) {
            if (method.getName().equals(name) && method.getParameterCount() == parameterCount) {
                return method;
            }
        }

        return null;
    }

    private static Boolean readBooleanField(Object target, String... names) {
        for (String name : names) {
            Field field = cachedField(target.getClass(), name);
            if (field == null) {
                continue;
            }

            try {
                // A value that is not a Boolean, including null, moves on to the next candidate
                // name instead of being returned.
                Object value = field.get(target);
                if (value instanceof Boolean bool) {
                    return bool;
                }
            } catch (ReflectiveOperationException | RuntimeException ignored) {
            }
        }

        return null;
    }

    private static Field cachedField(Class<?> type, String name) {
        FieldKey key = new FieldKey(type, name);
        Field field = FIELD_CACHE.get(key);
        if (field != null) {
            return field;
        }

        if (MISSING_FIELDS.contains(key)) {
            return null;
        }

        // getDeclaredField only sees one class, so the loop climbs superclasses until the field is
        // found or the chain ends.
        Class<?> current = type;
        while (current != null) {
            try {
                Field declared = current.getDeclaredField(name);
                try {
                    declared.setAccessible(true);
                } catch (RuntimeException ignored) {
                }

                Field existing = FIELD_CACHE.putIfAbsent(key, declared);
                return existing == null ? declared : existing;
            } catch (NoSuchFieldException ignored) {
                current = current.getSuperclass();
            }
        }

        // Recorded only after the whole chain has been searched, so later calls for this class and
        // name return null at once.
        MISSING_FIELDS.add(key);
        return null;
    }

    private static String safeToString(Object object) {
        try {
            // Guards against a toString that throws, which would otherwise escape
            // registryEntityTypeId's reflective call path as a runtime error.
            return String.valueOf(object);
        } catch (RuntimeException ignored) {
            return "";
        }
    }

    /**
     * Records supply equals and hashCode over all components, which the concurrent caches need to
     * treat equal keys as one entry.
     */
    private record MethodKey(Class<?> type, String name, int parameterCount) {
    }

    private record FieldKey(Class<?> type, String name) {
    }
}
