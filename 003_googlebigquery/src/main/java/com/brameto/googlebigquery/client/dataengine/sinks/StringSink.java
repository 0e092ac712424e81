/*
 * Takes string values either as whole Strings or as Readers. Whole strings are encoded with the
 * charset of the given EncodingType and appended to a binary column. A Reader is kept aside and
 * handed out through getCurrentStream, wrapped in a ReaderPartitioner that uses the same charset.
 * Only one of the two can be pending at a time, because each setter clears the other. serialize
 * compresses the column into the row output, and clear empties it.
 */
package com.brameto.googlebigquery.client.dataengine.sinks;

import com.brameto.googlebigquery.client.dataengine.ConversionDiagnostics;
import com.brameto.googlebigquery.client.dataengine.ReaderPartitioner;
import com.brameto.googlebigquery.client.dataengine.StreamPartitioner;
import com.brameto.googlebigquery.client.protocol.EncodingType;
import com.brameto.googlebigquery.client.protocol.ResizableByteBuffer;
import com.brameto.googlebigquery.client.protocol.slick.column.BinaryColumnContainer;
import com.brameto.googlebigquery.dsi.core.utilities.impl.future.ConversionConfig;
import com.brameto.googlebigquery.dsi.core.utilities.impl.future.StringJDBCDataSink;
import com.brameto.googlebigquery.dsi.exceptions.ConversionFailed;
import com.brameto.googlebigquery.support.exceptions.ErrorException;

import java.io.Reader;
import java.nio.charset.Charset;

/**
 * Sink for string values that writes them to the underlying column container.
 */
public class StringSink extends StringJDBCDataSink implements ClientDataSink {
    /**
     * The current string value to write to m_column on the next addBatch().
     */
    private String m_currentValue = null;

    /**
     * The current stream, exposed through getCurrentStream().
     */
    private Reader m_currentStream = null;

    private final BinaryColumnContainer<Object> m_column;
    private final ConversionDiagnostics m_conversionDiags;
    private final Charset m_charSet;
    
    /**
     * @param type the encoding type expected to be relevant to this data sink. 
     * @param conversionDiags the ConversionDiagnostics for reporting various conversion problems. 
     * @param conversionConfig user best effort conversion configuration
     */
    public StringSink(EncodingType type, ConversionDiagnostics conversionDiags, ConversionConfig conversionConfig) {
        super(conversionDiags.getWarningListener(), conversionConfig);
        
        m_conversionDiags = conversionDiags;
        // The charset is fixed when the sink is built, and both the String encoding in addBatch
        // and the Reader partitioner use it.
        m_charSet = type.getCharset();
        
        m_column = new BinaryColumnContainer<Object>(m_conversionDiags.getLog(), Object.class);
    }

    @Override
    public void addBatch() {
        if (m_currentValue == null) {
            // This branch is also taken after doSetReader, because that setter nulls
            // m_currentValue. A row supplied as a Reader therefore adds a null entry to this
            // column.
            m_column.putNull();
        } else {
            // The string is encoded into bytes with the chosen charset. With UTF-8, for example,
            // "é" becomes two bytes while "e" is one.
            m_column.putBinary(m_currentValue.getBytes(m_charSet));
        }
    }

    @Override
    protected void onOverflow(Object paramValue, String warningTypeName) throws ConversionFailed {
        m_conversionDiags.onOverflow(paramValue, warningTypeName);
    }

    @Override
    protected void onFractionalTruncation(Object paramValue,
            int scale, 
            String warningTypeName) 
        throws ConversionFailed {
        m_conversionDiags.onFractionalTruncation(paramValue, scale, warningTypeName);
    }
    
    @Override
    public void clear() {
        m_column.clear();
    }
    
    @Override
    protected void doSetReader(Reader value) throws ErrorException {
        // The String is cleared so that only the Reader is pending for this row.
        m_currentValue = null;
        m_currentStream = value;
    }

    @Override
    protected void doSetString(String value) throws ErrorException {
        // The Reader is cleared so that getCurrentStream returns null for a row supplied as a
        // plain String.
        m_currentStream = null;
        m_currentValue = value;
    }

    @Override
    public StreamPartitioner getCurrentStream() {
        // Each call creates a new ReaderPartitioner around the same Reader, using the same charset
        // as the String path.
        return (m_currentStream == null) ? null : new ReaderPartitioner(m_currentStream, m_charSet);
    }

    @Override
    public void serialize(ResizableByteBuffer rowOutput) {
        m_column.compress(rowOutput);
    }
}
