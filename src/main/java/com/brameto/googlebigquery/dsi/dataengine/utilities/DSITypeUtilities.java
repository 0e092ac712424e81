package com.brameto.googlebigquery.dsi.dataengine.utilities;

import java.sql.Types;
import java.util.Arrays;

/**
 * Helpers that put character and binary data into a {@link DataWrapper} a piece at a time.
 */
public final class DSITypeUtilities
{
    private DSITypeUtilities()
    {
    }

    /**
     * Puts the part of a string that starts at the offset into the wrapper; NULL for a null string.
     *
     * @param in_value     The string.
     * @param out_data     The wrapper.
     * @param in_offset    The 0-based offset of the first character to put.
     * @param in_maxLength The most characters to put; a negative value puts all the rest.
     * @return True if characters remain after the ones put.
     */
    public static boolean outputVarCharStringData(String in_value, DataWrapper out_data, long in_offset, long in_maxLength)
    {
        if (null == in_value)
        {
            out_data.setNull(Types.VARCHAR);
            return false;
        }
        // The offset is clamped to [0, length], so an offset past the end puts an empty string
        // rather than throwing. Example: "abcdef" with offset 2 and max 3 puts "cde" (end 5) and
        // returns true.
        int start = (int) Math.min(Math.max(in_offset, 0), in_value.length());
        // The sum is taken in long before the min, so it is cut to the length before the narrowing
        // cast.
        int end = 0 > in_maxLength ? in_value.length() : (int) Math.min(in_value.length(), start + in_maxLength);
        out_data.setVarChar(in_value.substring(start, end));
        return end < in_value.length();
    }

    /**
     * Puts the part of a byte array that starts at the offset into the wrapper; NULL for a null array.
     *
     * @param in_value     The bytes.
     * @param out_data     The wrapper.
     * @param in_offset    The 0-based offset of the first byte to put.
     * @param in_maxLength The most bytes to put; a negative value puts all the rest.
     * @return True if bytes remain after the ones put.
     */
    public static boolean outputVarBinary(byte[] in_value, DataWrapper out_data, long in_offset, long in_maxLength)
    {
        if (null == in_value)
        {
            out_data.setNull(Types.VARBINARY);
            return false;
        }
        // The same clamping as for strings applies here. The range is copied, so later changes to
        // the array do not reach the wrapper.
        int start = (int) Math.min(Math.max(in_offset, 0), in_value.length);
        int end = 0 > in_maxLength ? in_value.length : (int) Math.min(in_value.length, start + in_maxLength);
        out_data.setVarBinary(Arrays.copyOfRange(in_value, start, end));
        return end < in_value.length;
    }
}
