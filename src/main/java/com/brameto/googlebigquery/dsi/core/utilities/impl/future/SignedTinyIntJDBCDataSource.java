package com.brameto.googlebigquery.dsi.core.utilities.impl.future;

import com.brameto.googlebigquery.support.IWarningListener;
import com.brameto.googlebigquery.support.exceptions.ErrorException;

import java.sql.SQLException;

/**
 * The source of a signed TINYINT (a byte) value: the subclass reads it with {@link #getByte()},
 * which also records whether it is NULL; the other getters convert it.
 */
public abstract class SignedTinyIntJDBCDataSource extends JDBCDataSource
{
    /**
     * @param in_warningListener  Receives the warnings of the source.
     * @param in_conversionConfig The driver's conversion settings.
     */
    protected SignedTinyIntJDBCDataSource(IWarningListener in_warningListener, ConversionConfig in_conversionConfig)
    {
        super(in_warningListener, TINYINT);
    }

    /**
     * Reads the value of the current row and records whether it is NULL.
     *
     * @return The value; 0 for NULL.
     */
    @Override
    public abstract byte getByte() throws ErrorException, SQLException;

    @Override
    protected Byte getValue() throws ErrorException, SQLException
    {
        // getByte has to run before wasNull, because it records the NULL state. The 0 it returns
        // for NULL is replaced by null here.
        byte value = getByte();
        return wasNull() ? null : value;
    }
}
