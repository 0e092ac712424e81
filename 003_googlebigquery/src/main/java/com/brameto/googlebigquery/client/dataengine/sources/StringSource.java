package com.brameto.googlebigquery.client.dataengine.sources;

import com.brameto.googlebigquery.client.dataengine.ConversionDiagnostics;
import com.brameto.googlebigquery.client.protocol.EncodingType;
import com.brameto.googlebigquery.dsi.core.utilities.impl.future.ConversionConfig;
import com.brameto.googlebigquery.dsi.core.utilities.impl.future.StringJDBCDataSource;
import com.brameto.googlebigquery.dsi.exceptions.ConversionFailed;
import com.brameto.googlebigquery.support.exceptions.ErrorException;

import java.io.Reader;
import java.nio.ByteBuffer;

/**
 * Represents a binary data source for character data. Binary data is treated - re-interpreted - based on configured
 * encoding of the source.
 */
public class StringSource extends StringJDBCDataSource implements ClientDataSource
{
    /**
     * A helper for performing data conversion upon the retrieval of data
     */
    private final ConversionDiagnostics m_conversionDiags;

    /**
     * A helper for dealing with string data.
     */
    private final StringSourceHelper m_helper;

    /**
     * Construct a new source.
     *
     * @param encoding          The encoding of the string data
     * @param conversionDiags   A helper for data conversion while retrieving data.
     * @param diagnostics       A container for diagnostics that should be dispatched when stepping through the row set.
     * @param conversionConfig  A configuration for how data retrieved from the source should be converted, if at all.
     */
    public StringSource(EncodingType encoding, ConversionDiagnostics conversionDiags, IColumnDiagnostics diagnostics, ConversionConfig conversionConfig)
    {
        super(conversionDiags.getWarningListener(), conversionConfig);
        m_conversionDiags = conversionDiags;
        // The charset is fixed here from the encoding. All row state and decoding live in the
        // helper, which this source only forwards to.
        m_helper = new StringSourceHelper(m_conversionDiags.getLog(), diagnostics, encoding.getCharset());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getNumRows()
    {
        return m_helper.getNumRows();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getCurrentRow()
    {
        return m_helper.getCurrentRow();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setCurrentRow(int rowIndex)
    {
        // The helper is left alone when the row is unchanged, so repeated positioning on the same
        // row does not touch its state.
        if (rowIndex != getCurrentRow())
        {
            m_helper.setCurrentRow(rowIndex);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void clear()
    {
        m_helper.clear();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void deserialize(int numRows, ByteBuffer source, ILongDataSource longDataSource) throws ErrorException
    {
        // Unlike the integer sources, long data is accepted here and handed to the helper with the
        // row bytes.
        m_helper.deserialize(numRows, source, longDataSource);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String get() throws ErrorException
    {
        // The helper dispatches the row's diagnostics itself, so this method does not dispatch
        // them again.
        return returnObject(m_helper.getString(getWarningListener()));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Reader getAsReader() throws ErrorException
    {
        // For long data the returned Reader reads the underlying stream lazily, so decoding
        // happens as the caller reads.
        return returnObject(m_helper.getAsReader(getWarningListener()));
    }

    /**
     * Overflow and truncation reports go to the same conversion diagnostics the integer sources
     * use.
     */
    @Override
    protected void onOverflow(Object value, String targetTypeName) throws ConversionFailed {
        m_conversionDiags.onOverflow(value, targetTypeName);
    }

    @Override
    protected void onFractionalTruncation(Object value, int declaredScale, String typeName) throws ConversionFailed {
        m_conversionDiags.onFractionalTruncation(value, declaredScale, typeName);
    }
}
