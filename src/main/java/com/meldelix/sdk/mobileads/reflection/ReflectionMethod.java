/*
 * Finds one method by name and parameter types by reflection and invokes it, turning lookup or
 * invocation failures into logged null or default results. safeReflectionCall is the one-shot
 * entry point: it splits an ordered type-to-argument map into signature and argument arrays and
 * builds a wrapper for the runtime class of object. It then routes through invokeObject or
 * invokeObjectOfType. The typed helpers all reduce to invokeObject plus an isInstance check.
 */
package com.meldelix.sdk.mobileads.reflection;

import android.util.Log;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.LinkedHashMap;

public class ReflectionMethod
{
    public static final String Instantiate = "instantiate";
    private static final String LOG_TAG = ReflectionMethod.class.getSimpleName();
    private final Method mMethod;

    public ReflectionMethod(Class<?> theClass, String methodName, Class<?>... parameterTypes) throws NoSuchMethodException
    {
        if (theClass == null)
        {
            mMethod = null;
            return;
        }

        // getDeclaredMethod sees only methods declared on this exact class, not inherited ones;
        // setAccessible lets private methods be called.
        mMethod = theClass.getDeclaredMethod(methodName, parameterTypes);

        if (mMethod != null)
        {
            mMethod.setAccessible(true);
        }
    }

    /**
     * Do NOT call this from within a loop, because it will run very slowly
     */
    public static <Type> Type safeReflectionCall(Class<Type> type, Object object, String methodName,
            LinkedHashMap<Class<?>, Object> params)
    {
        ReflectionMethod method = null;
        Type result = null;
        Class<?>[] parameterTypes = null;
        Object[] parameters = null;

        // A null map is treated as a call to a no-argument method.
        if (params == null)
        {
            params = new LinkedHashMap<Class<?>, Object>();
        }

        try
        {
            // The map's insertion order defines the parameter order. Keys are unique, so two
            // parameters of the same class cannot both be described. Both arrays are filled from
            // the same iteration order, so type i matches argument i.
            parameterTypes = new Class<?>[params.size()];
            parameterTypes = params.keySet().toArray(parameterTypes);
            // object must be non-null; getClass on null throws NullPointerException.
            method = new ReflectionMethod(object.getClass(), methodName, parameterTypes);

            if (method.hasMethod())
            {
                parameters = new Object[params.size()];
                parameters = params.values().toArray(parameters);

                if (type == null)
                {
                    // No return type requested; invoke and discard the result
                    method.invokeObject(object, parameters);
                }
                else
                {
                    result = method.invokeObjectOfType(object, type, null, parameters);
                }
            }
        }
        catch (NoSuchMethodException exception)
        {
            Log.w(LOG_TAG, "safeReflectionCall failed with message: " +  exception.toString());
        }

        return result;
    }

    public boolean hasMethod()
    {
        return null != mMethod ;
    }

    public Object invokeObject(Object object, Object... params)
    {
        if (mMethod == null)
        {
            return null;
        }

        try
        {
            return mMethod.invoke(object, params);
        }
        catch (InvocationTargetException exception)
        {
            Log.e(LOG_TAG, "error calling method " + this, exception);
        }
        catch (IllegalAccessException exception)
        {
            Log.e(LOG_TAG, "error calling method " + this, exception);
        }

        return null;
    }

    public <Type> Type invokeObjectOfType(Object object, Class<Type> type,
            Type defaultValue, Object... parameters)
    {
        if (mMethod == null)
        {
            return null;
        }

        Object value = invokeObject(object, parameters);

        // A null return passes through as null; only a non-null value of another class yields
        // defaultValue.
        if ((value != null) && !type.isInstance(value))
        {
            return defaultValue;
        }

        return type.cast(value);
    }

    public String invokeString(Object object, String defaultValue, Object... parameters)
    {
        return invokeObjectOfType(object, String.class, defaultValue, parameters);
    }

    public boolean invokeBoolean(Object object, boolean defaultValue, Object... parameters)
    {
        // Passing null as the typed default means a null return and a wrong type both fall back to
        // the primitive default. For example, a method returning Long 5 read with invokeInt gives
        // defaultValue, since a Long is not an Integer.
        Boolean value = invokeObjectOfType(object, Boolean.class, null, parameters);
        return ((value != null) ? value : defaultValue);
    }

    public int invokeInt(Object object, int defaultValue, Object... parameters)
    {
        Integer value = invokeObjectOfType(object, Integer.class, null, parameters);
        return ((value != null) ? value : defaultValue);
    }

    @Override
    public String toString()
    {
        if(mMethod == null)
        {
            return "<null>";
        }
        return mMethod.getName();
    }
}
