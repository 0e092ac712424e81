package com.brameto.googlebigquery.client.protocol;

import java.math.BigInteger;

/**
 * Conversions between the unsigned integers of the Razor protocol and the Java types that hold them: an
 * unsigned value is held in the next wider signed type (a UInt64 in a BigInteger), and is written as the
 * signed type of its own width with the same bits.
 */
public final class NumberUtils
{
    /**
     * 2^64, the number of values of a UInt64.
     */
    private static final BigInteger UINT64_RANGE = BigInteger.ONE.shiftLeft(64);

    /**
     * Holds static conversions only; it is never created.
     */
    private NumberUtils()
    {
    }

    /**
     * @param in_value A UInt8 read as a byte.
     * @return Its value (0 to 255).
     */
    public static short byteToUInt8(byte in_value)
    {
        // The mask drops sign extension: byte -1 gives 255.
        return (short) (in_value & 0xFF);
    }

    /**
     * @param in_value A UInt16 read as a short.
     * @return Its value (0 to 65535).
     */
    public static int shortToUInt16(short in_value)
    {
        return in_value & 0xFFFF;
    }

    /**
     * @param in_value A UInt32 read as an int.
     * @return Its value (0 to 2^32 - 1).
     */
    public static long intToUInt32(int in_value)
    {
        // The L suffix is needed. As an int, 0xFFFFFFFF is -1 and would keep the sign after
        // widening. Here int -1 gives 4294967295.
        return in_value & 0xFFFFFFFFL;
    }

    /**
     * @param in_value A UInt64 read as a long.
     * @return Its value (0 to 2^64 - 1).
     */
    public static BigInteger longToUInt64(long in_value)
    {
        BigInteger value = BigInteger.valueOf(in_value);
        // A negative long has its top bit set, so adding 2^64 gives its unsigned value: -1 gives
        // 2^64 - 1.
        return (0 > in_value) ? value.add(UINT64_RANGE) : value;
    }

    /**
     * @param in_value A UInt8 (0 to 255).
     * @return The byte with its bits.
     */
    public static byte uInt8ToByte(short in_value)
    {
        // The cast keeps the low 8 bits: 255 gives -1. Values outside 0 to 255 are cut without
        // error.
        return (byte) in_value;
    }

    /**
     * @param in_value A UInt16 (0 to 65535).
     * @return The short with its bits.
     */
    public static short uInt16ToShort(int in_value)
    {
        return (short) in_value;
    }

    /**
     * @param in_value A UInt32 (0 to 2^32 - 1).
     * @return The int with its bits.
     */
    public static int uInt32ToInt(long in_value)
    {
        return (int) in_value;
    }

    /**
     * @param in_value A UInt64 (0 to 2^64 - 1).
     * @return The long with its bits.
     */
    public static long uInt64ToLong(BigInteger in_value)
    {
        // longValue keeps the low 64 bits: 2^64 - 1 gives -1.
        return in_value.longValue();
    }
}
