package com.brameto.googlebigquery.dsi.core.utilities;

import com.brameto.googlebigquery.support.exceptions.ErrorException;

/**
 * Makes Variants of the types by their Java values.
 */
public final class Variants
{
    private Variants()
    {
    }

    public static Variant makeWString(String in_value)
    {
        // A String goes to the Variant as given, with no trimming or other change.
        return make(Variant.TYPE_WSTRING, in_value);
    }

    public static Variant makeInt16(short in_value)
    {
        return make(Variant.TYPE_INT16, in_value);
    }

    /**
     * char is Java's unsigned 16-bit type, so every value from 0 to 65535 reaches the Variant as
     * it is.
     */
    public static Variant makeUInt16(char in_value)
    {
        return make(Variant.TYPE_UINT16, in_value);
    }

    /**
     * @return The Variant; the Java types of the makers always fit their Variant types.
     */
    private static Variant make(int in_type, Object in_value)
    {
        try
        {
            // An ErrorException here would mean a maker's Java type does not fit its Variant type,
            // so it is rethrown unchecked.
            return new Variant(in_type, in_value);
        }
        catch (ErrorException e)
        {
            throw new IllegalArgumentException(e);
        }
    }
}
