package com.brameto.googlebigquery.client.protocol;

import com.brameto.googlebigquery.dsi.utilities.CppEncodingType;
import com.brameto.googlebigquery.support.exceptions.ErrorException;

/**
 * This class is a helper to convert between razor encoding types and the sdk's encoding types.
 */
public final class EncodingType
{
    /**
     * Static helper only; never instantiated.
     */
    private EncodingType()
    {
        // Do nothing.
    }

    /**
     * Get the default encoding.
     *
     * @return The current default razor encoding.
     */
    public static CppEncodingType getDefaultEncodingType()
    {
        // Always UTF-8, independent of protocol version.
        return CppEncodingType.ENC_UTF8;
    }

    /**
     * Convert a razor encoding constant to its sdk counterpart.
     *
     * @param encodingConstant
     *        Razor encoding constant.
     *
     * @return The corresponding sdk constant.
     *
     * @throws ErrorException
     *         On invalid constants.
     */
    public static CppEncodingType getEncoding(int encodingConstant) throws ErrorException
    {
        // An unknown constant comes back as null and is rejected below instead of being returned
        // to the caller.
        CppEncodingType encoding = CppEncodingType.getEncoding(encodingConstant);

        if (encoding == null)
        {
            throw new RuntimeException("Invalid razor encoding constant " + encodingConstant);
        }

        return encoding;
    }
}
