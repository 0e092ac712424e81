package com.brameto.googlebigquery.client.protocol;

import java.nio.ByteBuffer;

/**
 * This class is to decode/modify/encode ZigZag encoded
 * Google Protocol Buffer varints.
 * https://developers.google.com/protocol-buffers/docs/encoding#signed-integers
 *
 */

public class RazorVarint
{

    /**
     * The resulting nonnegative 64 bit long integer represents the argument provided.
     * See https://developers.google.com/protocol-buffers/docs/encoding#types
     *
     * @param n The argument, representing a negative or nonnegative integer.
     * @return  The return value, representing a nonnegative integer.
     */
    public static long DeSign(long n)
    {
        // Operator precedence makes this (-n >> 63) ^ (-n << 1), the ZigZag map of -n: 0→0, 1→1,
        // -1→2, 2→3, -2→4. Long.MIN_VALUE negates to itself and maps to all ones, which PutVarUns
        // writes in its ten-byte form.
        return -n >> 63L ^ (-n << 1L);
    }

    /**
     * The resulting nonnegative 32 bit integer represents the argument provided.
     * See https://developers.google.com/protocol-buffers/docs/encoding#types
     *
     * @param n The argument, representing a negative or nonnegative integer.
     * @return  The return value, representing a nonnegative integer.
     */
    public static int DeSign(int n)
    {
        // This is the same map at 32 bits: 1→1, -1→2, 2→3.
        return -n >> 31 ^ (-n << 1);
    }

    /**
     * The resulting  negative or nonnegative 64 bit long integer represents the argument provided.
     * See https://developers.google.com/protocol-buffers/docs/encoding#types
     *
     * @param n The argument, representing a negative or nonnegative integer.
     * @return  The return value, representing a negative or nonnegative integer.
     */
    public static long EnSign(long n)
    {
        // Inverse of DeSign: 1→1, 2→-1, 3→2, and all ones gives back Long.MIN_VALUE.
        return -((n >>> 1L) ^ -(n & 1L));
    }

    /**
     * The resulting  negative or nonnegative 32 bit integer represents the argument provided.
     * See https://developers.google.com/protocol-buffers/docs/encoding#types
     *
     * @param n The argument, representing a negative or nonnegative integer.
     * @return  The return value, representing a negative or nonnegative integer.
     */
    public static int EnSign(int n)
    {
        return -((n >>> 1) ^ -(n & 1));

    }

    /**
     * Inserts a signed 64 bit long integer into the specified
     * byte buffer as a variable-length literal encoded with
     * fixed statistical probabilities.
     *
     * @param ba
     *            Returned Byte buffer to which the long integer encoded length is appended
     * @param n
     *            Signed 64 bit long integer to encode
     */
    public static void PutVarLong(ByteBuffer ba, long n)
    {
        // Read the value back with GetVarLong, since the 32-bit readers stop after five bytes.
        PutVarUns(ba, DeSign(n));
    }

    /**
     * Inserts a signed 32 bit (Java) integer into the specified
     * byte buffer as a variable-length literal encoded with
     * fixed statistical probabilities.
     *
     * @param ba
     *            Returned Byte buffer to which the int encoded length is appended
     * @param n
     *            Signed 32 bit (Java) integer to encode
     */
    public static void PutVarInt(ByteBuffer ba, int n)
    {
        PutVarUns(ba, DeSign(n));
    }

    /**
     * @param ba
     *            Byte buffer one from which the long integer with encoded length is read
     * @return
     *            Returned signed 64 bit long integer, remaining byte buffer is decoded by correct passed offset.
     */
    public static long GetVarLong(ByteBuffer ba)
    {
        return EnSign(GetVarUnsLong(ba));
    }

    /**
     * @param ba
     *            Byte buffer one from which the 32 bit (Java) integer with encoded length is read
     * @return
     *            Returned signed 32 bit (Java) integer, remaining byte buffer is decoded by correct passed offset.
     */
    public static int GetVarInt(ByteBuffer ba)
    {
        return EnSign(GetVarUnsInt(ba));
    }

    /**
     * Stores an unsigned 64 bit long integer into the specified byte buffer.
     *
     * @param ba
     *            The byte buffer where unsigned long integer is stored.
     * @param x
     *            The data to store
     */
    public static void PutVarUns(ByteBuffer ba, long x)
    {
        // Output is big-endian 7-bit groups, each held in bits 1-7 of a byte. Bit 0 is 0 on every
        // byte except the last, where it is 1. Values 0 and 1 are written bare as a single byte.
        // For example, 300 gives 0x04 (group 2, more follows) then 0x59 (group 44, last).
        if ((x & ~1) == 0)
            ba.put((byte) x);
        else
        {
            // Bit 63 does not fit in the nine groups below, so it gets its own leading byte 0x02
            // (payload 1), making ten bytes in all.
            if ((x & 0x8000000000000000L) != 0)
                ba.put((byte) 2);
            // A group is written only if some bit at or above it is set, so leading zero groups
            // are skipped and the first byte of a multi-byte encoding is even and at least 2. The
            // (byte) cast keeps only the group's 7 bits.
            if ((x & ~((1L << 56) - 1)) != 0)
                ba.put((byte) ((((x >>> 56) << 1) | 0)));
            if ((x & ~((1L << 49) - 1)) != 0)
                ba.put((byte) ((((x >>> 49) << 1) | 0)));
            if ((x & ~((1L << 42) - 1)) != 0)
                ba.put((byte) ((((x >>> 42) << 1) | 0)));
            if ((x & ~((1L << 35) - 1)) != 0)
                ba.put((byte) ((((x >>> 35) << 1) | 0)));
            if ((x & ~((1L << 28) - 1)) != 0)
                ba.put((byte) ((((x >>> 28) << 1) | 0)));
            if ((x & ~((1L << 21) - 1)) != 0)
                ba.put((byte) ((((x >>> 21) << 1) | 0)));
            if ((x & ~((1L << 14) - 1)) != 0)
                ba.put((byte) ((((x >>> 14) << 1) | 0)));
            if ((x & ~((1L << 7) - 1)) != 0)
                ba.put((byte) ((((x >>> 7) << 1) | 0)));
            ba.put((byte) ((((x << 1) | 1))));
        }
    }

    /**
     * Stores an unsigned 32 bit (Java) integer into the specified
     * byte buffer.
     *
     * @param ba
     *            The byte buffer where unsigned int is stored.
     * @param x
     *            The data to store
     */
    public static void PutVarUns(ByteBuffer ba, int x)
    {
        // Same format in at most five bytes. A negative int counts as unsigned and uses all five.
        if ((x & (~1)) == 0)
            ba.put((byte) x);
        else
        {
            if ((x & (~((1 << 28) - 1))) != 0) //0xf0000000
                ba.put((byte) ((((x >>> 28) << 1) | 0)));
            if ((x & (~((1 << 21) - 1))) != 0) //0x1fffff
                ba.put((byte) ((((x >>> 21) << 1) | 0)));
            if ((x & (~((1 << 14) - 1))) != 0) //0x3fff
                ba.put((byte) ((((x >>> 14) << 1) | 0)));
            if ((x & (~((1 << 7) - 1))) != 0) //0x7f
                ba.put((byte) ((((x >>> 7) << 1) | 0)));
            ba.put((byte) ((((x << 1) | 1))));
        }
    }

    /**
     * Extracts an unsigned 64 bit long integer from the specified byte buffer and returning it.
     *
     * @param ba
     *            The source byte buffer where unsigned long integer is retrieved.
     *
     * @return
     *            Unsigned long integer, representing split byte arrays.
     */
    public static long GetVarUnsLong(ByteBuffer ba)
    {
        // A first byte of 0 or 1 can only come from the bare form, since multi-byte encodings
        // start with an even byte of at least 2. Without this check, 0x01 would decode as 0.
        long x = ((int) ba.get() & 0xFF);
        if ((x == 0) || (x == 1))
        {
            return x;
        }
        long sign = 0;
        // Each step shifts in the next byte. That byte's bit 7 lands on the previous byte's bit 0,
        // which is 0 for a continuation, so the groups join without overlap. ByteBuffer.get throws
        // BufferUnderflowException if the input is cut short.
        if ((x & 1) == 0)
            x = (x << 7) | ((int) ba.get() & 0xFF);
        if ((x & 1) == 0)
            x = (x << 7) | ((int) ba.get() & 0xFF);
        if ((x & 1) == 0)
            x = (x << 7) | ((int) ba.get() & 0xFF);
        if ((x & 1) == 0)
            x = (x << 7) | ((int) ba.get() & 0xFF);
        if ((x & 1) == 0)
            x = (x << 7) | ((int) ba.get() & 0xFF);
        if ((x & 1) == 0)
            x = (x << 7) | ((int) ba.get() & 0xFF);
        if ((x & 1) == 0)
            x = (x << 7) | ((int) ba.get() & 0xFF);
        if ((x & 1) == 0)
            x = (x << 7) | ((int) ba.get() & 0xFF);
        // A tenth byte only follows the 0x02 lead byte. Its bit 63 has been shifted out of x, so
        // it is restored here.
        if ((x & 1) == 0)
        {
            x = (x << 7) | ((int) ba.get() & 0xFF);
            sign = 0x8000000000000000L;
        }
        // Drops the marker bit. For example, 0x04 0x59 gives (4 << 7) | 0x59 = 601, and 601 >>> 1
        // = 300.
        return sign | (x >>> 1);
    }

    /**
     * Extracts an unsigned 32 bit (Java) integer from the specified
     * byte buffer.
     *
     * @param ba
     *            The source byte buffer where unsigned int is stored.
     *
     * @return
     *            Unsigned 32 bit (Java) integer, representing split byte arrays.
     */
    public static int GetVarUnsInt(ByteBuffer ba)
    {
        // Reads at most five bytes, matching PutVarUns(int). The long holds up to 36 bits, and the
        // cast keeps the low 32.
        long x = ((int) ba.get() & 0xFF);
        if ((x == 0) || (x == 1))
        {
            return (int) x;
        }
        if ((x & 1) == 0)
            x = (x << 7) | ((int) ba.get() & 0xFF);
        if ((x & 1) == 0)
            x = (x << 7) | ((int) ba.get() & 0xFF);
        if ((x & 1) == 0)
            x = (x << 7) | ((int) ba.get() & 0xFF);
        if ((x & 1) == 0)
            x = (x << 7) | ((int) ba.get() & 0xFF);
        return (int) (x >>> 1);
    }

}
