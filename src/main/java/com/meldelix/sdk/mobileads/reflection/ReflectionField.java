/*
 * Reads and writes one field by reflection; the field is looked up once by name and made
 * accessible so private fields work too. The static helpers build a throwaway wrapper per call and
 * route through the private safeGetFieldValue. That method turns a missing field into a logged
 * warning and a null result, and getObjectOfType checks the value against the requested type.
 */
package com.meldelix.sdk.mobileads.reflection;

import android.util.Log;

import java.lang.reflect.Field;

public class ReflectionField
{
    private static final String LOG_TAG = ReflectionField.class.getSimpleName();
    private final Field mField;

    public ReflectionField(Class<?> theClass, String fieldName) throws NoSuchFieldException
    {
        if (theClass == null)
        {
            mField = null;
            return;
        }

        // getDeclaredField searches only fields declared on this exact class, not inherited ones,
        // and throws NoSuchFieldException when the name is absent.
        mField = theClass.getDeclaredField(fieldName);

        if (mField != null)
        {
            mField.setAccessible(true);
        }
    }

    /**
     * Do NOT call this from a loop, it is slooooow
     * @param type - the expected value type
     * @param object - the object holding the field
     * @param variableName - the field name
     * @param <Type> - the value type
     * @return - the field value, or null
     */
    public static <Type> Type safeGetFieldValue(Class<Type> type, Object object, String variableName)
    {
        // The field is looked up on the runtime class of object, so object must be non-null or
        // getClass throws NullPointerException.
        return safeGetFieldValue(type, object.getClass(), object, variableName);
    }

    public static <Type> Type safeGetStaticFieldValue(Class<Type> type, Class<?> theClass, String variableName)
    {
        return safeGetFieldValue(type, theClass, null, variableName);
    }

    public boolean hasField()
    {
        return null != mField ;
    }

    /**
     * Only value[0] is written, so calling with no values throws ArrayIndexOutOfBoundsException;
     * access failures are only logged.
     */
    public void setObject(Object object, Object... value)
    {
        if (mField == null)
        {
            return;
        }

        try
        {
            mField.set(object, value[0]);
        }
        catch (IllegalAccessException exception)
        {
            Log.e(LOG_TAG, "error setting field " + this, exception);
        }
    }


    public <Type> Type getObjectOfType(Class<Type> type, Object obj, Type defaultValue)
    {
        if (mField == null)
        {
            // An empty wrapper returns null here, not defaultValue.
            return null;
        }

        Object value = null;

        try
        {
            if (obj != null)
            {
                value = mField.get(obj);
            }
            else
            {
                // For a static field, Field.get ignores its argument, so passing the Class object
                // still reads the static value.
                value = mField.get(type);
            }
        }
        catch (IllegalAccessException exception)
        {
            Log.e(LOG_TAG, "error getting field " + this, exception);
        }

        // A null value passes through as null. Only a non-null value of the wrong type yields
        // defaultValue, for example a String field read with Integer.class.
        if ((value != null) && !type.isInstance(value))
        {
            return defaultValue;
        }

        return type.cast(value);
    }

    @Override
    public String toString()
    {
        if (mField == null)
        {
            return "<null>";
        }
        return mField.getName();
    }

    private static <Type> Type safeGetFieldValue(Class<Type> type, Class<?> theClass, Object object, String variableName)
    {
        ReflectionField field = null;
        Type value = null;

        try
        {
            field = new ReflectionField(theClass, variableName);

            if (field.hasField())
            {
                value = field.getObjectOfType(type, object, null);
            }
        }
        catch (NoSuchFieldException exception)
        {
            Log.w(LOG_TAG, "safeGetFieldValue failed with message: " +  exception.toString());
        }

        return value;
    }
}
