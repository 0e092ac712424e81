package com.brameto.googlebigquery.dsi.core.utilities.impl.future;

import com.brameto.googlebigquery.support.IWarningListener;
import com.brameto.googlebigquery.support.exceptions.ErrorException;

import java.sql.SQLException;

/**
 * The source of a signed INTEGER (an int) value: the subclass reads it with {@link #getInt()},
 * which also records whether it is NULL; the other getters convert it.
 */
public abstract class SignedIntJDBCDataSource extends JDBCDataSource
{
    /**
     * @param in_warningListener  Receives the warnings of the source.
     * @param in_conversionConfig The driver's conversion settings.
     */
    protected SignedIntJDBCDataSource(IWarningListener in_warningListener, ConversionConfig in_conversionConfig)
    {
        super(in_warningListener, INTEGER);
    }

    /**
     * Reads the value of the current row and records whether it is NULL.
     *
     * @return The value; 0 for NULL.
     */
    @Override
    public abstract int getInt() throws ErrorException, SQLException;

    @Override
    protected Integer getValue() throws ErrorException, SQLException
    {
        // getInt has to run before wasNull, because it records the NULL state. The 0 it returns
        // for NULL is replaced by null here.
        int value = getInt();
        return wasNull() ? null : value;
    }
}
