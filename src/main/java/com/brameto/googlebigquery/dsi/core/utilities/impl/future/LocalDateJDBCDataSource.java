package com.brameto.googlebigquery.dsi.core.utilities.impl.future;

import com.brameto.googlebigquery.support.IWarningListener;
import com.brameto.googlebigquery.support.exceptions.ErrorException;

import java.time.LocalDate;

/**
 * The source of a DATE value: the subclass reads it with {@link #getLocalDate()}; the other getters
 * convert it (getObject gives a java.sql.Date, getString yyyy-mm-dd).
 */
public abstract class LocalDateJDBCDataSource extends JDBCDataSource
{
    /**
     * @param in_warningListener  Receives the warnings of the source.
     * @param in_conversionConfig The driver's conversion settings.
     */
    protected LocalDateJDBCDataSource(IWarningListener in_warningListener, ConversionConfig in_conversionConfig)
    {
        // DATE is the type code the inherited getters convert from.
        super(in_warningListener, DATE);
    }

    /**
     * Reads the value of the current row.
     *
     * @return The date; null for NULL.
     * @throws ErrorException If the value cannot be read.
     */
    protected abstract LocalDate getLocalDate() throws ErrorException;

    @Override
    protected LocalDate getValue() throws ErrorException
    {
        // Every getter reads through getValue, so getLocalDate is the one place the subclass
        // supplies the date.
        return returnObject(getLocalDate());
    }
}
