/*
 * Raises two specific boss entities to a fixed maximum health and armor base on the logical
 * server. It does this both when the entity joins a level and before damage is handled. Both event
 * handlers call ensureDurability, which picks a target maximum from the entity's balance id, reads
 * current values through ReflectionBridge, and writes attribute base values and health entirely by
 * reflection. Looked-up methods are cached per runtime class in concurrent maps, and the two
 * attribute objects are resolved once under a lock. A persistent boolean marker lets later calls
 * skip work once the maximum already matches.
 */
package com.pedro.arphexbalance;

import static com.pedro.arphexbalance.ArPhExBalancePatch.LOG_PREFIX;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = ArPhExBalancePatch.MOD_ID)
public final class BossDurabilityEvents {
    /**
     * Key in the entity's persistent data. It is written after every application and only
     * short-circuits later calls together with a matching maximum.
     */
    private static final String MARKER = "arphex_balance_173_durability_applied";
    /**
     * Target maximum health values; the entity's balance id selects one in ensureDurability.
     */
    private static final float ARACHNOID_MAX = 750.0f;
    private static final float DIABOLOS_MAX = 900.0f;
    /**
     * Armor base written for both bosses alike.
     */
    private static final double ARMOR_TARGET = 32.0;
    /**
     * Method caches keyed by runtime class. computeIfAbsent stores nothing when the finder returns
     * null, so a failed search is repeated on the next call for that class.
     */
    private static final Map<Class<?>, Method> GET_ATTRIBUTE = new ConcurrentHashMap<>();
    private static final Map<Class<?>, Method> SET_HEALTH = new ConcurrentHashMap<>();
    private static final Map<Class<?>, Method> SET_BASE = new ConcurrentHashMap<>();
    private static final Map<Class<?>, Method> GET_BASE = new ConcurrentHashMap<>();
    /**
     * Filled by resolveAttributes. If lookup failed it stays null, and setAttributeBase then
     * returns false without doing anything.
     */
    private static volatile Object maxHealthAttribute;
    private static volatile Object armorAttribute;
    /**
     * Set after the first resolution attempt whether or not it succeeded, so a failed lookup is
     * never retried.
     */
    private static volatile boolean attributesResolved;

    private BossDurabilityEvents() {
    }

    /**
     * LOWEST priority makes this run after the other join listeners.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onEntityJoin(final EntityJoinLevelEvent event) {
        if (event == null) {
            return;
        }
        final Entity entity = event.getEntity();
        // Client-side copies are skipped, so only server state is changed.
        if (entity == null || !ReflectionBridge.isLogicalServer(entity)) {
            return;
        }
        ensureDurability(entity);
    }

    /**
     * HIGHEST priority runs this before DamageHandler at LOW. A boss that missed the join event
     * therefore gets its durability before the damage bonus reads its maximum health.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onLivingDamage(final LivingDamageEvent event) {
        if (event == null) {
            return;
        }
        final LivingEntity entity = event.getEntity();
        if (entity == null || !ReflectionBridge.isLogicalServer(entity)) {
            return;
        }
        ensureDurability(entity);
    }

    /**
     * Any other id returns at once. A null id also returns, because equals on the string literal
     * handles null.
     */
    static void ensureDurability(final Object target) {
        final String id = ReflectionBridge.balanceTargetId(target);
        final float targetMax;
        if ("arphex:arachnoid_trisector".equals(id)) {
            targetMax = ARACHNOID_MAX;
        } else if ("arphex:diabolos_decimator".equals(id)) {
            targetMax = DIABOLOS_MAX;
        } else {
            return;
        }
        final float currentMax = ReflectionBridge.getMaxHealth(target);
        final float currentHealth = ReflectionBridge.getHealth(target);
        final boolean marked = ReflectionBridge.getPersistentBoolean(target, MARKER);
        // Skips only when the entity is already marked and its maximum is within 0.05 of the
        // target. An unmarked entity, or one whose maximum no longer matches, is processed again.
        if (marked && Float.isFinite(currentMax) && Math.abs(currentMax - targetMax) < 0.05f) {
            return;
        }

        // Must run before the attribute writes because it fills maxHealthAttribute and
        // armorAttribute.
        resolveAttributes();
        final boolean maxChanged = setAttributeBase(target, maxHealthAttribute, targetMax, currentMax);
        if (maxChanged) {
            // Re-reads the maximum after the write. If that value is unreadable or not positive,
            // targetMax is used instead.
            final float newMax = ReflectionBridge.getMaxHealth(target);
            final float safeNewMax = Float.isFinite(newMax) && newMax > 0.0f ? newMax : targetMax;
            // Keep the same health fraction as before the max health change.
            final float ratio = Float.isFinite(currentMax) && currentMax > 0.0f && Float.isFinite(currentHealth)
                ? Math.max(0.0f, Math.min(1.0f, currentHealth / currentMax)) : 1.0f;
            // Example: 150 of 300 health gives a ratio of 0.5, so after raising the maximum to 750
            // the health becomes 375. An unreadable old maximum or health gives a ratio of 1,
            // which means full health. The floor of 1 keeps a living boss from being set to zero.
            setHealth(target, Math.max(1.0f, safeNewMax * ratio));
        }
        // Armor is applied on every pass that reaches here, whether or not the maximum changed.
        setAttributeBase(target, armorAttribute, ARMOR_TARGET, 30.0);
        // The mark is set even if the reflective writes failed, so the early return still also
        // requires the maximum to match.
        ReflectionBridge.putPersistentBoolean(target, MARKER, true);
        // Logs only on the first application, not when an already marked entity is processed
        // again.
        if (!marked) {
            System.out.println(LOG_PREFIX + " BOSS DURABILITY 1.7.3: target=" + id
                + ", maxHealth=" + targetMax + ", armorTarget=" + ARMOR_TARGET + ".");
        }
    }

    /**
     * Synchronized so that concurrent first calls resolve only once. The fields are volatile so
     * readers outside the lock see the result.
     */
    private static synchronized void resolveAttributes() {
        if (attributesResolved) {
            return;
        }
        try {
            final Class<?> attrs = Class.forName("net.minecraft.world.entity.ai.attributes.Attributes");
            // Each field is tried by its first name, then by its second; the result is null if
            // neither can be read.
            maxHealthAttribute = staticField(attrs, "MAX_HEALTH", "f_22276_");
            armorAttribute = staticField(attrs, "ARMOR", "f_22284_");
        } catch (final Throwable ignored) {
            maxHealthAttribute = null;
            armorAttribute = null;
        }
        attributesResolved = true;
    }

    /**
     * Returns the value of the first static field among the names that can be read, or null if
     * none can.
     */
    private static Object staticField(final Class<?> type, final String... names) {
        for (final String name : names) {
            try {
                final Field field = type.getDeclaredField(name);
                field.setAccessible(true);
                return field.get(null);
            } catch (final Throwable ignored) {
            }
        }
        return null;
    }

    /**
     * Returns true when the base already equals target within 0.001 or was written. Returns false
     * when a lookup comes back empty or a call throws. Reading the base first avoids a needless
     * write.
     */
    private static boolean setAttributeBase(final Object holder, final Object attribute,
                                            final double target, final double currentValue) {
        if (holder == null || attribute == null) {
            return false;
        }
        try {
            // The getter is matched by shape, not by name: one parameter that accepts the
            // attribute's class and a return type whose name contains AttributeInstance.
            final Method getAttribute = GET_ATTRIBUTE.computeIfAbsent(holder.getClass(),
                type -> findGetAttribute(type, attribute.getClass()));
            if (getAttribute == null) {
                return false;
            }
            final Object instance = getAttribute.invoke(holder, attribute);
            if (instance == null) {
                return false;
            }
            final Method getBase = GET_BASE.computeIfAbsent(instance.getClass(), BossDurabilityEvents::findGetBase);
            // Stays NaN when there is no getter or it returns a non-number. NaN is not finite, so
            // the value is always written in that case.
            double base = Double.NaN;
            if (getBase != null) {
                final Object value = getBase.invoke(instance);
                if (value instanceof Number n) {
                    base = n.doubleValue();
                }
            }
            if (Double.isFinite(base) && Math.abs(base - target) < 0.001) {
                return true;
            }
            // The setter lookup is keyed by the attribute instance's class and cached separately
            // from the getter lookup.
            final Method setBase = SET_BASE.computeIfAbsent(instance.getClass(), BossDurabilityEvents::findSetBase);
            if (setBase == null) {
                return false;
            }
            setBase.invoke(instance, target);
            return true;
        } catch (final Throwable ignored) {
            return false;
        }
    }

    /**
     * Walks from the holder up through its superclasses and returns the first declared match, so a
     * subclass method wins over an inherited one.
     */
    private static Method findGetAttribute(final Class<?> holder, final Class<?> attribute) {
        Class<?> current = holder;
        while (current != null) {
            for (final Method method : current.getDeclaredMethods()) {
                if (method.getParameterCount() == 1
                    && method.getParameterTypes()[0].isAssignableFrom(attribute)
                    && method.getReturnType().getName().contains("AttributeInstance")) {
                    try {
                        method.setAccessible(true);
                    } catch (final Throwable ignored) {
                    }
                    return method;
                }
            }
            current = current.getSuperclass();
        }
        return null;
    }

    /**
     * Uses two passes. The first looks for a void method taking one double whose name is one of
     * the two listed or contains base. If none is found, the second takes the first void
     * one-double method anywhere in the hierarchy.
     */
    private static Method findSetBase(final Class<?> instance) {
        Class<?> current = instance;
        while (current != null) {
            for (final Method method : current.getDeclaredMethods()) {
                if (method.getParameterCount() == 1
                    && method.getParameterTypes()[0] == double.class
                    && method.getReturnType() == void.class) {
                    final String name = method.getName();
                    if (name.equals("setBaseValue") || name.equals("m_22100_") || name.toLowerCase().contains("base")) {
                        try {
                            method.setAccessible(true);
                        } catch (final Throwable ignored) {
                        }
                        return method;
                    }
                }
            }
            current = current.getSuperclass();
        }
        current = instance;
        while (current != null) {
            for (final Method method : current.getDeclaredMethods()) {
                if (method.getParameterCount() == 1
                    && method.getParameterTypes()[0] == double.class
                    && method.getReturnType() == void.class) {
                    try {
                        method.setAccessible(true);
                    } catch (final Throwable ignored) {
                    }
                    return method;
                }
            }
            current = current.getSuperclass();
        }
        return null;
    }

    /**
     * Returns the first zero-argument double method whose name is one of the two listed or
     * contains base, searching the subclass first.
     */
    private static Method findGetBase(final Class<?> instance) {
        Class<?> current = instance;
        while (current != null) {
            for (final Method method : current.getDeclaredMethods()) {
                if (method.getParameterCount() == 0 && method.getReturnType() == double.class) {
                    final String name = method.getName();
                    if (name.equals("getBaseValue") || name.equals("m_22115_") || name.toLowerCase().contains("base")) {
                        try {
                            method.setAccessible(true);
                        } catch (final Throwable ignored) {
                        }
                        return method;
                    }
                }
            }
            current = current.getSuperclass();
        }
        return null;
    }

    /**
     * Failures are swallowed: health stays unchanged if no setter is found or the call throws.
     */
    private static void setHealth(final Object target, final float health) {
        try {
            final Method method = SET_HEALTH.computeIfAbsent(target.getClass(), BossDurabilityEvents::findSetHealth);
            if (method != null) {
                method.invoke(target, health);
            }
        } catch (final Throwable ignored) {
        }
    }

    /**
     * Matches only the two exact names with a float parameter and void return, searching the
     * subclass first.
     */
    private static Method findSetHealth(final Class<?> type) {
        Class<?> current = type;
        while (current != null) {
            for (final Method method : current.getDeclaredMethods()) {
                if (method.getParameterCount() == 1
                    && method.getParameterTypes()[0] == float.class
                    && method.getReturnType() == void.class) {
                    final String name = method.getName();
                    if (name.equals("setHealth") || name.equals("m_21153_")) {
                        try {
                            method.setAccessible(true);
                        } catch (final Throwable ignored) {
                        }
                        return method;
                    }
                }
            }
            current = current.getSuperclass();
        }
        return null;
    }
}
