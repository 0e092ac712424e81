package com.brameto.googlebigquery.support.exceptions;

/**
 * Helpers for locating the message bundles of components.
 */
public final class ExceptionUtilities
{
    private ExceptionUtilities()
    {
    }

    /**
     * @param in_class A class.
     * @return The name of the package of the class.
     */
    public static String getPackageName(Class<?> in_class)
    {
        String name = in_class.getName();
        int dot = name.lastIndexOf('.');
        // No dot means the default package, which gives "". E.g. "java.util.Map" gives
        // "java.util", and a nested "a.B$C" gives "a".
        return 0 > dot ? "" : name.substring(0, dot);
    }
}
