package com.brameto.googlebigquery.dsi.core.utilities.impl.future;

import com.brameto.googlebigquery.support.IWarningListener;
import com.brameto.googlebigquery.support.exceptions.ErrorException;

import java.math.BigDecimal;

/**
 * The source of a DECIMAL or NUMERIC value: the subclass reads it with {@link #get()}; the other
 * getters convert it.
 */
public abstract class DecimalJDBCDataSource extends JDBCDataSource
{
    /**
     * @param in_warningListener  Receives the warnings of the source.
     * @param in_conversionConfig The driver's conversion settings.
     */
    protected DecimalJDBCDataSource(IWarningListener in_warningListener, ConversionConfig in_conversionConfig)
    {
        // NUMERIC values are reported under the DECIMAL type. The conversion settings are not
        // kept.
        super(in_warningListener, DECIMAL);
    }

    /**
     * Reads the value of the current row and records whether it is NULL (see {@link #returnObject}).
     *
     * @return The value; null for NULL.
     */
    @Override
    public abstract BigDecimal get() throws ErrorException;

    @Override
    protected BigDecimal getValue() throws ErrorException
    {
        // The converting getters start from this value, and null stands for NULL.
        return returnObject(get());
    }
}
