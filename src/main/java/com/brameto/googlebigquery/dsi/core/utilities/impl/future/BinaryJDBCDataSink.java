package com.brameto.googlebigquery.dsi.core.utilities.impl.future;

import com.brameto.googlebigquery.support.IWarningListener;
import com.brameto.googlebigquery.support.exceptions.ErrorException;

import java.io.InputStream;

/**
 * The sink of a binary parameter: takes binary data, handed to {@link #doSet(byte[])}, and binary streams
 * (streams, BLOBs), handed to {@link #doSet(InputStream)} unread.
 */
public abstract class BinaryJDBCDataSink extends JDBCDataSink
{
    private static final String TYPE_NAME = "VARBINARY";

    /**
     * @param in_warningListener  The listener of the statement (the conversion diagnostics go through
     *                            onOverflow and onFractionalTruncation).
     * @param in_conversionConfig The conversion settings of the driver (none changes this conversion).
     */
    protected BinaryJDBCDataSink(IWarningListener in_warningListener, ConversionConfig in_conversionConfig)
    {
        // The listener and the configuration are not kept. The diagnostics go through onOverflow
        // and onFractionalTruncation, which the subclass provides.
        super(TYPE_NAME);
    }

    /**
     * Receives binary data.
     *
     * @param in_value The bytes; null for NULL.
     * @throws ErrorException If the value cannot be kept.
     */
    protected abstract void doSet(byte[] in_value) throws ErrorException;

    /**
     * Receives a binary stream, to be read when the parameter is sent.
     *
     * @param in_value The stream; not null.
     * @throws ErrorException If the value cannot be kept.
     */
    protected abstract void doSet(InputStream in_value) throws ErrorException;

    @Override
    protected void setNullValue() throws ErrorException
    {
        // The cast selects the byte[] overload. A bare null would match both doSet methods and not
        // compile.
        doSet((byte[]) null);
    }

    @Override
    protected void setBinaryValue(byte[] in_value) throws ErrorException
    {
        doSet(in_value);
    }

    @Override
    protected void setBinaryStreamValue(InputStream in_value) throws ErrorException
    {
        // The stream is passed on unread and is read to its end later, whatever length the setter
        // was given.
        doSet(in_value);
    }
}
