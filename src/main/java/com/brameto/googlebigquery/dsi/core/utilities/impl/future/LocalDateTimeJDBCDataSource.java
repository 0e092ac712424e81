package com.brameto.googlebigquery.dsi.core.utilities.impl.future;

import com.brameto.googlebigquery.dsi.dataengine.utilities.TypeMetadata;
import com.brameto.googlebigquery.support.IWarningListener;
import com.brameto.googlebigquery.support.exceptions.ErrorException;

import java.sql.SQLException;
import java.time.LocalDateTime;

/**
 * The source of a TIMESTAMP value: the subclass reads it with {@link #getLocalDateTime()}; the other
 * getters convert it (getObject gives a java.sql.Timestamp, getString yyyy-mm-dd hh:mm:ss with the
 * fractional second digits of the type).
 */
public abstract class LocalDateTimeJDBCDataSource extends JDBCDataSource
{
    /** The number of fractional second digits of the type. */
    private final int m_precision;

    /**
     * @param in_warningListener  Receives the warnings of the source.
     * @param in_metadata         The type of the values; its precision is their fractional second digits.
     * @param in_conversionConfig The driver's conversion settings.
     */
    protected LocalDateTimeJDBCDataSource(
        IWarningListener in_warningListener,
        TypeMetadata in_metadata,
        ConversionConfig in_conversionConfig)
    {
        super(in_warningListener, TIMESTAMP);
        // The precision is read once here, so every value of this source is formatted with the
        // same number of fractional second digits.
        m_precision = in_metadata.getPrecision();
    }

    /**
     * Reads the value of the current row.
     *
     * @return The date and time; null for NULL.
     * @throws ErrorException If the value cannot be read.
     */
    protected abstract LocalDateTime getLocalDateTime() throws ErrorException;

    @Override
    protected LocalDateTime getValue() throws ErrorException
    {
        // The read value goes through returnObject, so the NULL state of the row is recorded here
        // rather than in each subclass.
        return returnObject(getLocalDateTime());
    }

    /**
     * @return The date and time as yyyy-mm-dd hh:mm:ss, with as many fractional second digits as the type
     *         has; null for NULL.
     */
    @Override
    public String getString() throws ErrorException, SQLException
    {
        // Reading through getValue instead of getLocalDateTime keeps the NULL state recorded
        // before formatting. A NULL value returns null and is never formatted.
        LocalDateTime value = getValue();
        return null == value ? null : formatTimestamp(value, m_precision);
    }
}
