package com.meldelix.sdk.mobileads.reflection;

public class ReflectionClass
{
    /**
     * @return the class of the given name, or null when it is not present.
     */
    public static Class<?> load(String className)
    {
        try
        {
            return Class.forName(className);
        }
        catch (ClassNotFoundException exception)
        {
            return null;
        }
    }
}
