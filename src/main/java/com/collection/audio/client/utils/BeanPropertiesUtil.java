/*
 * Shallow reflective copy of field values from one object to another.
 */
package com.collection.audio.client.utils;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

public class BeanPropertiesUtil {

    /**
     * 将 source 的各字段值复制到同类型的 target
     */
    public static void copyProperties(Object source, Object target) throws IllegalAccessException {
        // Only fields declared by source's own class are copied, not inherited ones. Values are
        // assigned by reference, and target must have these same fields or set throws.
        for (Field field : source.getClass().getDeclaredFields()) {
            if (Modifier.isStatic(field.getModifiers())) {
                continue;
            }
            field.setAccessible(true);
            field.set(target, field.get(source));
        }
    }
}
