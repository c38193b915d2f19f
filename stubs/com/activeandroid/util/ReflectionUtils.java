/*
 * Stand-in for ActiveAndroid's com.activeandroid.util.ReflectionUtils (the ORM is not served):
 * reflection helpers that the app calls.
 */
package com.activeandroid.util;

import java.lang.reflect.Field;

public final class ReflectionUtils {
    private ReflectionUtils() {
    }

    /**
     * The value of the field declared by type under name on target, read past its access
     * modifier; null when target is null or type declares no such field.
     */
    public static Object getPrivateField(Class<?> type, Object target, String name) {
        if (target == null) {
            return null;
        }
        try {
            Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            return field.get(target);
        } catch (ReflectiveOperationException | RuntimeException e) {
            return null;
        }
    }
}
