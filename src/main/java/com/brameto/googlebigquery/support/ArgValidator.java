package com.brameto.googlebigquery.support;

/**
 * Checks of argument values.
 */
public final class ArgValidator
{
    /**
     * Only static checks, so it is never instantiated.
     */
    private ArgValidator()
    {
    }

    /**
     * @param in_value A string.
     * @return True if the string is null or has no characters.
     */
    public static boolean isNullOrEmpty(String in_value)
    {
        // A string of spaces is not empty, so " " gives false.
        return null == in_value || in_value.isEmpty();
    }
}
