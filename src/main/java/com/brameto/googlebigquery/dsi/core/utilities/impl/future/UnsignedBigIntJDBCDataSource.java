package com.brameto.googlebigquery.dsi.core.utilities.impl.future;

import com.brameto.googlebigquery.support.IWarningListener;
import com.brameto.googlebigquery.support.exceptions.ErrorException;

import java.math.BigInteger;

/**
 * The source of an unsigned BIGINT value (0 to 2^64 - 1): the subclass reads its 64 bits with
 * {@link #doGet()}; the getters read them as the unsigned number (getObject gives a BigInteger, getLong
 * fails above Long.MAX_VALUE).
 */
public abstract class UnsignedBigIntJDBCDataSource extends JDBCDataSource
{
    /**
     * @param in_warningListener  Receives the warnings of the source.
     * @param in_conversionConfig The driver's conversion settings.
     */
    protected UnsignedBigIntJDBCDataSource(IWarningListener in_warningListener, ConversionConfig in_conversionConfig)
    {
        super(in_warningListener, BIGINT);
    }

    /**
     * Reads the value of the current row and records whether it is NULL.
     *
     * @return The 64 bits of the unsigned value; 0 for NULL.
     * @throws ErrorException If the value cannot be read.
     */
    protected abstract long doGet() throws ErrorException;

    @Override
    protected BigInteger getValue() throws ErrorException
    {
        long value = doGet();
        // doGet has to run before wasNull, because it records the NULL state.
        // Long.toUnsignedString reads the bits as unsigned, so -1 gives 18446744073709551615 and
        // the result is never negative.
        return wasNull() ? null : new BigInteger(Long.toUnsignedString(value));
    }
}
