package com.brameto.googlebigquery.dsi.core.utilities.impl.future;

import com.brameto.googlebigquery.support.IWarningListener;
import com.brameto.googlebigquery.support.exceptions.ErrorException;

import java.sql.SQLException;

/**
 * The source of a DOUBLE (a double) value: the subclass reads it with {@link #getDouble()},
 * which also records whether it is NULL; the other getters convert it.
 */
public abstract class DoubleJDBCDataSource extends JDBCDataSource
{
    /**
     * @param in_warningListener  Receives the warnings of the source.
     * @param in_conversionConfig The driver's conversion settings.
     */
    protected DoubleJDBCDataSource(IWarningListener in_warningListener, ConversionConfig in_conversionConfig)
    {
        super(in_warningListener, DOUBLE);
    }

    /**
     * Reads the value of the current row and records whether it is NULL.
     *
     * @return The value; 0 for NULL.
     */
    @Override
    public abstract double getDouble() throws ErrorException, SQLException;

    @Override
    protected Double getValue() throws ErrorException, SQLException
    {
        // getDouble must be called before wasNull, because wasNull reports on the last read. For
        // NULL the 0 that was read is discarded and null is returned.
        double value = getDouble();
        return wasNull() ? null : value;
    }
}
