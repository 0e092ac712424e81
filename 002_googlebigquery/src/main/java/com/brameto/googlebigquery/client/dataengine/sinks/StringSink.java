/*
 * Collects string parameter values into a binary column. Each setter records either a String or a
 * Reader, addBatch appends the current string encoded in the given charset (or a null), and
 * serialize compresses the gathered rows into a buffer. A Reader value is not added to the column;
 * getCurrentStream exposes it wrapped in a partitioner. Conversion problems go to the shared
 * diagnostics.
 */
package com.brameto.googlebigquery.client.dataengine.sinks;

import com.brameto.googlebigquery.client.dataengine.ConversionDiagnostics;
import com.brameto.googlebigquery.client.dataengine.ReaderPartitioner;
import com.brameto.googlebigquery.client.dataengine.StreamPartitioner;
import com.brameto.googlebigquery.client.protocol.ResizableByteBuffer;
import com.brameto.googlebigquery.client.protocol.slick.column.BinaryColumnContainer;
import com.brameto.googlebigquery.dsi.core.utilities.impl.future.ConversionConfig;
import com.brameto.googlebigquery.dsi.core.utilities.impl.future.StringJDBCDataSink;
import com.brameto.googlebigquery.dsi.exceptions.ConversionFailed;
import com.brameto.googlebigquery.support.exceptions.ErrorException;

import java.io.Reader;
import java.nio.charset.Charset;
import java.util.Objects;

public class StringSink extends StringJDBCDataSink implements ClientDataSink {
    private String m_currentValue = null;
    private Reader m_currentStream = null;
    private final ConversionDiagnostics m_conversionDiags;
    private final BinaryColumnContainer<Object> m_column;
    private final Charset m_charSet;

    public StringSink(Charset charSet, ConversionDiagnostics conversionDiags, ConversionConfig conversionConfig){
        super(conversionDiags.getWarningListener(), conversionConfig);
        m_conversionDiags = conversionDiags;

        // A null charset fails here with a NullPointerException rather than later in addBatch.
        m_charSet = Objects.requireNonNull(charSet);
        m_column = new BinaryColumnContainer<Object>(m_conversionDiags.getLog(), Object.class);
    }

    @Override
    public void addBatch() {
        // This is also true when a Reader was set last, since doSetReader clears the string, so a
        // streamed value appends a null row.
        if(m_currentValue == null) {
            m_column.putNull();
        }
        else {
            m_column.putBinary(m_currentValue.getBytes(m_charSet));
        }
    }

    @Override
    public void clear() {
        // Drops the gathered rows only; the last string or reader stays set.
        m_column.clear();
    }

    @Override
    public StreamPartitioner getCurrentStream() {
        if(m_currentStream == null) {
            return null;
        }
        // Creates a new partitioner over the same Reader on each call.
        return new ReaderPartitioner(m_currentStream, m_charSet);
    }

    @Override
    public void serialize(ResizableByteBuffer buffer) {
        m_column.compress(buffer);
    }

    @Override
    protected void doSetString(String s) throws ErrorException {
        // Clearing the other slot keeps at most one of the string and the reader set at a time.
        m_currentStream = null;
        m_currentValue = s;
    }

    @Override
    protected void doSetReader(Reader reader) throws ErrorException {
        m_currentValue = null;
        m_currentStream = reader;
    }

    @Override
    protected void onOverflow(Object o, String s) throws ConversionFailed {
        m_conversionDiags.onOverflow(o, s);
    }

    @Override
    protected void onFractionalTruncation(Object o, int i, String s) throws ConversionFailed {
        m_conversionDiags.onFractionalTruncation(o, i, s);

    }
}
