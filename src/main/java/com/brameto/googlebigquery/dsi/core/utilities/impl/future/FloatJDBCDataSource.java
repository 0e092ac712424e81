package com.brameto.googlebigquery.dsi.core.utilities.impl.future;

import com.brameto.googlebigquery.support.IWarningListener;
import com.brameto.googlebigquery.support.exceptions.ErrorException;

import java.sql.SQLException;

/**
 * The source of a REAL (a float) value: the subclass reads it with {@link #getFloat()},
 * which also records whether it is NULL; the other getters convert it.
 */
public abstract class FloatJDBCDataSource extends JDBCDataSource
{
    /**
     * @param in_warningListener  Receives the warnings of the source.
     * @param in_conversionConfig The driver's conversion settings.
     */
    protected FloatJDBCDataSource(IWarningListener in_warningListener, ConversionConfig in_conversionConfig)
    {
        super(in_warningListener, REAL);
    }

    /**
     * Reads the value of the current row and records whether it is NULL.
     *
     * @return The value; 0 for NULL.
     */
    @Override
    public abstract float getFloat() throws ErrorException, SQLException;

    @Override
    protected Float getValue() throws ErrorException, SQLException
    {
        // getFloat must be called before wasNull, because wasNull reports on the last read. For
        // NULL the 0 that was read is discarded and null is returned.
        float value = getFloat();
        return wasNull() ? null : value;
    }
}
