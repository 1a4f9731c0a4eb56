package com.drabevo.vsuite.android.core.util;

import androidx.databinding.ObservableField;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.math.BigDecimal;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

/**
 * Reads and writes values by dotted path, e.g. "request.additionalData.ksn": each part is a field
 * of the current object (private and inherited ones included) or, when the current object is a
 * Map, a key of it. An ObservableField at the end of a path is read and written through get/set.
 */
public class ReflectionUtil {

    /**
     * Null when any part of the path is missing or null.
     */
    public static Object getFieldValue(Object target, String path) {
        Object current = target;
        for (String name : path.split("\\.")) {
            if (current == null) {
                return null;
            }
            current = getValue(current, name);
        }

        if (current instanceof ObservableField) {
            return ((ObservableField<?>) current).get();
        }
        return current;
    }

    /**
     * Missing or null maps and map-typed fields on the way are created as LinkedHashMaps.
     */
    public static void setFieldValue(Object target, String path, Object value) {
        String[] names = path.split("\\.");
        Object current = target;

        for (int i = 0; i < names.length - 1; i++) {
            Object next = getValue(current, names[i]);
            if (next == null) {
                next = new LinkedHashMap<String, Object>();
                setValue(current, names[i], next);
            }
            current = next;
        }

        setValue(current, names[names.length - 1], value);
    }

    /**
     * All non-static fields of the object and its superclasses by name (a subclass field hides a
     * superclass field of the same name), or the entries of a Map. Null for null.
     */
    public static Map<String, Object> getAllFieldValues(Object target) {
        if (target == null) {
            return null;
        }

        Map<String, Object> values = new LinkedHashMap<>();
        if (target instanceof Map) {
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) target).entrySet()) {
                values.put(String.valueOf(entry.getKey()), entry.getValue());
            }
            return values;
        }

        for (Class<?> type = target.getClass(); type != null && type != Object.class; type = type.getSuperclass()) {
            for (Field field : type.getDeclaredFields()) {
                if (Modifier.isStatic(field.getModifiers()) || field.isSynthetic() || values.containsKey(field.getName())) {
                    continue;
                }
                try {
                    field.setAccessible(true);
                    values.put(field.getName(), field.get(target));
                } catch (Exception e) {
                    LogUtil.w("Cannot read field " + field.getName() + ": " + e.getMessage());
                }
            }
        }
        return values;
    }

    /**
     * Bound values compare by value: equal objects, the same text ("000" and "000"), or equal
     * numbers (2 and 2.0, as JSON numbers come back as Doubles).
     */
    public static boolean equals(Object a, Object b) {
        if (Objects.equals(a, b)) {
            return true;
        }
        if (a == null || b == null) {
            return false;
        }
        if (a.toString().equals(b.toString())) {
            return true;
        }
        if (a instanceof Number && b instanceof Number) {
            try {
                return new BigDecimal(a.toString()).compareTo(new BigDecimal(b.toString())) == 0;
            } catch (NumberFormatException e) {
                return false;
            }
        }
        return false;
    }

    private static Object getValue(Object target, String name) {
        if (target instanceof Map) {
            return ((Map<?, ?>) target).get(name);
        }

        Field field = findField(target.getClass(), name);
        if (field == null) {
            return null;
        }
        try {
            return field.get(target);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    @SuppressWarnings("unchecked")
    private static void setValue(Object target, String name, Object value) {
        if (target instanceof Map) {
            ((Map<String, Object>) target).put(name, value);
            return;
        }

        Field field = findField(target.getClass(), name);
        if (field == null) {
            throw new IllegalArgumentException("No field " + name + " in " + target.getClass().getName());
        }
        try {
            Object current = field.get(target);
            if (current instanceof ObservableField && !(value instanceof ObservableField)) {
                ((ObservableField<Object>) current).set(value);
            } else {
                field.set(target, value);
            }
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    private static Field findField(Class<?> type, String name) {
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            try {
                Field field = c.getDeclaredField(name);
                field.setAccessible(true);
                return field;
            } catch (NoSuchFieldException e) {
                // try the superclass
            }
        }
        return null;
    }
}
