/*
 * Stand-in for SafeDK's obfuscated utility g (SafeDK runtime): a(object, field) reads a boolean field of an object,
 * such as a URLConnection's "connected", by reflection.
 */
package com.safedk.android.utils;

import java.lang.reflect.Field;

public class g {

    /** The value of the named boolean field of the object (declared by its class or a superclass); false when it cannot be read. */
    public static Boolean a(Object object, String fieldName) {
        for (Class<?> c = object.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field field = c.getDeclaredField(fieldName);
                field.setAccessible(true);
                return field.getBoolean(object);
            } catch (NoSuchFieldException e) {
                // look in the superclass
            } catch (ReflectiveOperationException | RuntimeException e) {
                return false;
            }
        }
        return false;
    }
}
