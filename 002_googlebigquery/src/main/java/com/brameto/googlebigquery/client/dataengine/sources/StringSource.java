/*
 * Supplies a column of character data through the JDBC string data source base. Row storage,
 * cursor, deserialization and charset decoding are delegated to a StringSourceHelper built with
 * the column's charset. Overflow and fractional truncation reports go to the column's
 * ConversionDiagnostics.
 */
package com.brameto.googlebigquery.client.dataengine.sources;

import com.brameto.googlebigquery.client.dataengine.ConversionDiagnostics;
import com.brameto.googlebigquery.dsi.core.utilities.impl.future.ConversionConfig;
import com.brameto.googlebigquery.dsi.core.utilities.impl.future.StringJDBCDataSource;
import com.brameto.googlebigquery.dsi.exceptions.ConversionFailed;
import com.brameto.googlebigquery.support.exceptions.ErrorException;

import java.io.Reader;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;

public class StringSource extends StringJDBCDataSource
                          implements ClientDataSource
{

    /**
     * Holds the column label, warning listener and log that the constructor and conversion
     * callbacks draw on.
     */
    private final ConversionDiagnostics m_conversionDiags;
    private final StringSourceHelper m_helper;

    public StringSource(final Charset in_charSet,
                        final ConversionDiagnostics in_conversionDiagnostics,
                        final IColumnDiagnostics in_columnDiagnostics,
                        final ConversionConfig in_conversionConfig)
    {
        // The base class gets the warning listener taken from the conversion diagnostics, and get
        // and getAsReader later pass that same listener to the helper.
        super(in_conversionDiagnostics.getWarningListener(), in_conversionConfig);
        m_conversionDiags = in_conversionDiagnostics;

        m_helper = new StringSourceHelper(m_conversionDiags.getLog(),
                                          in_columnDiagnostics,
                                          in_charSet);
    }

    @Override
    public int getNumRows()
    {
        return m_helper.getNumRows();
    }

    @Override
    public int getCurrentRow()
    {
        return m_helper.getCurrentRow();
    }

    @Override
    public void setCurrentRow(final int in_rowId)
    {
        // Skips the helper call when the row is unchanged.
        if(in_rowId != getCurrentRow())
        {
            m_helper.setCurrentRow(in_rowId);
        }
    }

    @Override
    public void clear()
    {
        m_helper.clear();
    }

    @Override
    public void deserialize(final int in_numRows,
                            final ByteBuffer in_deserializeBuf,
                            final ILongDataSource in_longDataSource) throws ErrorException
    {
        m_helper.deserialize(in_numRows, in_deserializeBuf, in_longDataSource);
    }

    @Override
    public String get() throws ErrorException
    {
        // The helper first sends pending diagnostics to the listener, then reads long data fully
        // through a Reader in the column charset, or else decodes the inline bytes.
        return returnObject(m_helper.getString(getWarningListener()));
    }

    @Override
    public Reader getAsReader() throws ErrorException
    {
        // Long data is streamed through an InputStreamReader; an inline null value gives a null
        // Reader instead of an empty one.
        return returnObject(m_helper.getAsReader(getWarningListener()));
    }

    @Override
    protected void onOverflow(final Object in_value,
                              final String in_message) throws ConversionFailed
    {
        // Forwards to the diagnostics object, which decides whether to warn or throw
        // ConversionFailed.
        m_conversionDiags.onOverflow(in_value, in_message);
    }

    @Override
    protected void onFractionalTruncation(final Object in_value,
                                          final int in_scale,
                                          final String in_message) throws ConversionFailed
    {
        m_conversionDiags.onFractionalTruncation(in_value, in_scale, in_message);
    }
}
