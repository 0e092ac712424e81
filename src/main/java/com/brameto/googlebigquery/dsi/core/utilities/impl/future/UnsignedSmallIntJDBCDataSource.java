package com.brameto.googlebigquery.dsi.core.utilities.impl.future;

import com.brameto.googlebigquery.support.IWarningListener;
import com.brameto.googlebigquery.support.exceptions.ErrorException;

import java.sql.SQLException;

/**
 * The source of an unsigned SMALLINT (0 to 65535, as an int) value: the subclass reads it with {@link #getInt()},
 * which also records whether it is NULL; the other getters convert it.
 */
public abstract class UnsignedSmallIntJDBCDataSource extends JDBCDataSource
{
    /**
     * @param in_warningListener  Receives the warnings of the source.
     * @param in_conversionConfig The driver's conversion settings.
     */
    protected UnsignedSmallIntJDBCDataSource(IWarningListener in_warningListener, ConversionConfig in_conversionConfig)
    {
        // Reported as SMALLINT; 0 to 65535 fits in an int.
        super(in_warningListener, SMALLINT);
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
        // getInt must run before wasNull, because that read records whether this row's value is
        // NULL. Swapping the two would test the state left by the previous read.
        int value = getInt();
        return wasNull() ? null : value;
    }
}
