/*
 * Wraps one public constructor found by reflection so callers can create instances without
 * compile-time access to the class. The lookup happens once, in the constructor, and invoke reuses
 * it. A null class gives an empty wrapper whose invoke returns null instead of failing.
 */
package com.meldelix.sdk.mobileads.reflection;

import android.util.Log;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

public class ReflectionConstructor
{
    private static final String LOG_TAG = ReflectionConstructor.class.getSimpleName();
    private final Constructor<?> mConstructor;

    /**
     * getConstructor matches only public constructors with exactly these parameter types. A
     * missing match is rethrown unchecked as IllegalArgumentException, so callers need no
     * checked-exception handler.
     */
    public ReflectionConstructor(Class<?> theClass, Class<?>... parameterTypes)
    {
        if (theClass == null)
        {
            mConstructor = null;
            return;
        }

        try
        {
            mConstructor = theClass.getConstructor(parameterTypes);
        }
        catch (NoSuchMethodException exception)
        {
            throw new IllegalArgumentException(exception);
        }
    }

    public boolean hasConstructor()
    {
        return (mConstructor != null);
    }

    public Object invoke(Object... parameters)
    {
        if (mConstructor == null)
        {
            return null;
        }

        // Each failure is logged and turned into a null return, including an exception thrown
        // inside the target constructor, which arrives wrapped in InvocationTargetException.
        try
        {
            return mConstructor.newInstance(parameters);
        }
        catch (InvocationTargetException exception)
        {
            Log.e(LOG_TAG, "error calling constuctor " + this, exception);
        }
        catch (IllegalAccessException exception)
        {
            Log.e(LOG_TAG, "error calling constuctor " + this, exception);
        }
        catch (IllegalArgumentException exception)
        {
            Log.e(LOG_TAG, "error calling constuctor " + this, exception);
        }
        catch (InstantiationException exception)
        {
            Log.e(LOG_TAG, "error calling constuctor " + this, exception);
        }

        return null;
    }

    @Override
    public String toString()
    {
        if (mConstructor == null)
        {
            return "<null>";
        }

        return mConstructor.getDeclaringClass().getName();
    }
}
