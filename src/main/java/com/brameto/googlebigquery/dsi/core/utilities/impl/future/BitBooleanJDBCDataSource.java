package com.brameto.googlebigquery.dsi.core.utilities.impl.future;

import com.brameto.googlebigquery.support.IWarningListener;
import com.brameto.googlebigquery.support.exceptions.ErrorException;

/**
 * The source of a BIT or BOOLEAN value: the subclass reads it with {@link #get()}; the other getters
 * convert it (true is 1, false is 0).
 */
public abstract class BitBooleanJDBCDataSource extends JDBCDataSource
{
    /**
     * @param in_warningListener  Receives the warnings of the source.
     * @param in_conversionConfig The driver's conversion settings.
     */
    protected BitBooleanJDBCDataSource(IWarningListener in_warningListener, ConversionConfig in_conversionConfig)
    {
        // A BIT value is reported under the BOOLEAN type. The conversion settings are not kept.
        super(in_warningListener, BOOLEAN);
    }

    /**
     * Reads the value of the current row and records whether it is NULL (see {@link #returnObject}).
     *
     * @return The value; null for NULL.
     */
    @Override
    public abstract Boolean get() throws ErrorException;

    @Override
    protected Boolean getValue() throws ErrorException
    {
        // The converting getters start from this value, and null stands for NULL.
        return returnObject(get());
    }
}
