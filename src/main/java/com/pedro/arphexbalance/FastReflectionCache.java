/*
 * Caches, per runtime class, its zero-argument methods, its fields and a chain of class names,
 * then uses them to call methods and read fields by name. Each ClassValue builds its value lazily
 * on the first lookup for a class and reuses it afterwards. The two maps are immutable copies.
 * Failures during lookup or invocation are swallowed and surface as null.
 */
package com.pedro.arphexbalance;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Per-class cache of zero-argument methods, fields and lower-cased class
 * hierarchy names, used for reflective lookups.
 */
final class FastReflectionCache {
    /**
     * Walks from the class up to Object. The first method seen for a name wins, so a subclass
     * declaration shadows a superclass one, and only the name keys the map.
     */
    private static final ClassValue<Map<String, Method>> ZERO_ARG_METHODS = new ClassValue<Map<String, Method>>() {
        @Override
        protected Map<String, Method> computeValue(final Class<?> type) {
            HashMap<String, Method> methods = new HashMap<>();
            Class<?> current = type;
            while (current != null) {
                // A class whose declared methods cannot be listed is skipped, and the walk
                // continues with its superclass.
                try {
                    for (Method method : current.getDeclaredMethods()) {
                        if (method.getParameterCount() == 0 && !methods.containsKey(method.getName())) {
                            try { method.setAccessible(true); } catch (final Throwable ignored) {}
                            methods.put(method.getName(), method);
                        }
                    }
                } catch (final Throwable ignored) {
                }
                current = current.getSuperclass();
            }
            return Map.copyOf(methods);
        }
    };

    /**
     * Uses the same walk as for methods. Fields are keyed by name, the nearest declaration wins,
     * and static fields are included.
     */
    private static final ClassValue<Map<String, Field>> FIELDS = new ClassValue<Map<String, Field>>() {
        @Override
        protected Map<String, Field> computeValue(final Class<?> type) {
            HashMap<String, Field> fields = new HashMap<>();
            Class<?> current = type;
            while (current != null) {
                try {
                    for (Field field : current.getDeclaredFields()) {
                        if (!fields.containsKey(field.getName())) {
                            try { field.setAccessible(true); } catch (final Throwable ignored) {}
                            fields.put(field.getName(), field);
                        }
                    }
                } catch (final Throwable ignored) {
                }
                current = current.getSuperclass();
            }
            return Map.copyOf(fields);
        }
    };

    /**
     * Example: a class a.B that extends Object yields "a.b java.lang.object".
     */
    private static final ClassValue<String> HIERARCHY = new ClassValue<String>() {
        @Override
        protected String computeValue(final Class<?> type) {
            StringBuilder builder = new StringBuilder(96);
            Class<?> current = type;
            while (current != null) {
                if (builder.length() > 0) {
                    builder.append(' ');
                }
                builder.append(current.getName().toLowerCase(Locale.ROOT));
                current = current.getSuperclass();
            }
            return builder.toString();
        }
    };

    private FastReflectionCache() {
    }

    /**
     * Tries the names in order and returns the result of the first successful call. A name that is
     * absent, or whose call throws, moves on to the next. Null means either that no name worked or
     * that the method itself returned null.
     */
    static Object invokeNoArg(final Object target, final String... names) {
        if (target == null || names == null) {
            return null;
        }
        Map<String, Method> methods = ZERO_ARG_METHODS.get(target.getClass());
        for (String name : names) {
            Method method = methods.get(name);
            if (method != null) {
                try {
                    return method.invoke(target);
                } catch (final ReflectiveOperationException | RuntimeException ignored) {
                }
            }
        }
        return null;
    }

    /**
     * Null covers an absent field, a failed read and a null value alike.
     */
    static Object readField(final Object target, final String fieldName) {
        if (target == null || fieldName == null) {
            return null;
        }
        Field field = FIELDS.get(target.getClass()).get(fieldName);
        if (field == null) {
            return null;
        }
        try {
            return field.get(target);
        } catch (final ReflectiveOperationException | RuntimeException ignored) {
            return null;
        }
    }

    /**
     * Returns an empty string for a null target, so callers can search the result without a null
     * check.
     */
    static String hierarchy(final Object target) {
        return target == null ? "" : HIERARCHY.get(target.getClass());
    }
}
