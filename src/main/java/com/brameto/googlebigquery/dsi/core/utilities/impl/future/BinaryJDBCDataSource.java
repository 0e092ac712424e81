package com.brameto.googlebigquery.dsi.core.utilities.impl.future;

import com.brameto.googlebigquery.support.IWarningListener;
import com.brameto.googlebigquery.support.exceptions.ErrorException;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.sql.SQLException;

/**
 * The source of a BINARY or VARBINARY value: the subclass reads it with {@link #get()} (and may
 * stream it with {@link #getAsInputStream()}); the other getters convert it, text as hexadecimal digits.
 */
public abstract class BinaryJDBCDataSource extends JDBCDataSource
{
    /**
     * @param in_warningListener  Receives the warnings of the source.
     * @param in_conversionConfig The driver's conversion settings.
     */
    protected BinaryJDBCDataSource(IWarningListener in_warningListener, ConversionConfig in_conversionConfig)
    {
        // Only the warning listener goes to the base; the conversion settings are not kept.
        super(in_warningListener, VARBINARY);
    }

    /**
     * Reads the value of the current row and records whether it is NULL (see {@link #returnObject}).
     *
     * @return The value; null for NULL.
     */
    @Override
    public abstract byte[] get() throws ErrorException;

    @Override
    protected byte[] getValue() throws ErrorException
    {
        // The converting getters of the base start from this value, and null stands for NULL.
        return returnObject(get());
    }

    /**
     * @return The bytes of the value; null for NULL.
     */
    @Override
    public InputStream getAsInputStream() throws ErrorException
    {
        // Each call calls get() again and wraps a fresh stream over the bytes. NULL gives a null
        // stream, not an empty one.
        byte[] value = get();
        return null == value ? null : new ByteArrayInputStream(value);
    }

    @Override
    public InputStream getBinaryStream() throws ErrorException, SQLException
    {
        // getBinaryStream and getAsInputStream give the same kind of stream over the value.
        return getAsInputStream();
    }
}
