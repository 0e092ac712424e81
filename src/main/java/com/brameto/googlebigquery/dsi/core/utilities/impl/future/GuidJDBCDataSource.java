package com.brameto.googlebigquery.dsi.core.utilities.impl.future;

import com.brameto.googlebigquery.support.IWarningListener;
import com.brameto.googlebigquery.support.exceptions.ErrorException;

import java.util.UUID;

/**
 * The source of a GUID value: the subclass reads it with {@link #get()}; getString gives its text
 * form, getObject the UUID.
 */
public abstract class GuidJDBCDataSource extends JDBCDataSource
{
    /**
     * @param in_warningListener  Receives the warnings of the source.
     * @param in_conversionConfig The driver's conversion settings.
     */
    protected GuidJDBCDataSource(IWarningListener in_warningListener, ConversionConfig in_conversionConfig)
    {
        // Only the warning listener goes to the base; the conversion settings are not kept.
        super(in_warningListener, GUID);
    }

    /**
     * Reads the value of the current row and records whether it is NULL (see {@link #returnObject}).
     *
     * @return The value; null for NULL.
     */
    @Override
    public abstract UUID get() throws ErrorException;

    @Override
    protected UUID getValue() throws ErrorException
    {
        // The converting getters start from this UUID, and null stands for NULL.
        return returnObject(get());
    }
}
