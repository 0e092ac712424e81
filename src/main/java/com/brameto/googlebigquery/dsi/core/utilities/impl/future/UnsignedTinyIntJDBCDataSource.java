package com.brameto.googlebigquery.dsi.core.utilities.impl.future;

import com.brameto.googlebigquery.support.IWarningListener;
import com.brameto.googlebigquery.support.exceptions.ErrorException;

import java.sql.SQLException;

/**
 * The source of an unsigned TINYINT (0 to 255, as a short) value: the subclass reads it with {@link #getShort()},
 * which also records whether it is NULL; the other getters convert it.
 */
public abstract class UnsignedTinyIntJDBCDataSource extends JDBCDataSource
{
    /**
     * @param in_warningListener  Receives the warnings of the source.
     * @param in_conversionConfig The driver's conversion settings.
     */
    protected UnsignedTinyIntJDBCDataSource(IWarningListener in_warningListener, ConversionConfig in_conversionConfig)
    {
        // Reported as TINYINT; 0 to 255 fits in a short.
        super(in_warningListener, TINYINT);
    }

    /**
     * Reads the value of the current row and records whether it is NULL.
     *
     * @return The value; 0 for NULL.
     */
    @Override
    public abstract short getShort() throws ErrorException, SQLException;

    @Override
    protected Short getValue() throws ErrorException, SQLException
    {
        // getShort must run before wasNull, because that read records whether this row's value is
        // NULL. Swapping the two would test the previous read.
        short value = getShort();
        return wasNull() ? null : value;
    }
}
