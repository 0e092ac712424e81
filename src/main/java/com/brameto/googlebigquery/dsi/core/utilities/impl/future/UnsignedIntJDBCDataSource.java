package com.brameto.googlebigquery.dsi.core.utilities.impl.future;

import com.brameto.googlebigquery.support.IWarningListener;
import com.brameto.googlebigquery.support.exceptions.ErrorException;

import java.sql.SQLException;

/**
 * The source of an unsigned INTEGER (0 to 4294967295, as a long) value: the subclass reads it with {@link #getLong()},
 * which also records whether it is NULL; the other getters convert it.
 */
public abstract class UnsignedIntJDBCDataSource extends JDBCDataSource
{
    /**
     * @param in_warningListener  Receives the warnings of the source.
     * @param in_conversionConfig The driver's conversion settings.
     */
    protected UnsignedIntJDBCDataSource(IWarningListener in_warningListener, ConversionConfig in_conversionConfig)
    {
        super(in_warningListener, INTEGER);
    }

    /**
     * Reads the value of the current row and records whether it is NULL.
     *
     * @return The value; 0 for NULL.
     */
    @Override
    public abstract long getLong() throws ErrorException, SQLException;

    @Override
    protected Long getValue() throws ErrorException, SQLException
    {
        // getLong has to run before wasNull, because it records the NULL state. The 0 it returns
        // for NULL is replaced by null here.
        long value = getLong();
        return wasNull() ? null : value;
    }
}
