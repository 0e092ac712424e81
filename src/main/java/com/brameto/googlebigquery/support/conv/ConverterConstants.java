package com.brameto.googlebigquery.support.conv;

import java.math.BigInteger;

/**
 * The limits of the SQL integer types, as BigIntegers for comparing values that may exceed them.
 */
public final class ConverterConstants
{
    /** The largest INTEGER. */
    public static final BigInteger SIGNED_INT_MAX = BigInteger.valueOf(Integer.MAX_VALUE);

    /** The largest BIGINT. */
    public static final BigInteger SIGNED_BIGINT_MAX = BigInteger.valueOf(Long.MAX_VALUE);

    /**
     * Only constants are held; the private constructor keeps the class from being created.
     */
    private ConverterConstants()
    {
    }
}
