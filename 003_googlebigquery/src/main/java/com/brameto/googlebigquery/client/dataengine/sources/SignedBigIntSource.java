/*
 * Serves signed BIGINT column values as Java longs, taken from rows decoded out of a wire buffer.
 * One Int64ColumnContainer holds the decoded rows: deserialize fills it, setCurrentRow positions
 * it, and getLong reads the positioned row. getLong dispatches row diagnostics before reading and
 * sets the JDBC wasNull flag afterwards. Overflow and truncation callbacks from the inherited
 * conversion logic are passed on to the column's ConversionDiagnostics.
 */
package com.brameto.googlebigquery.client.dataengine.sources;

import com.brameto.googlebigquery.client.core.SCDriver;
import com.brameto.googlebigquery.client.dataengine.ConversionDiagnostics;
import com.brameto.googlebigquery.client.exceptions.SCMessageKey;
import com.brameto.googlebigquery.client.protocol.slick.column.Int64ColumnContainer;
import com.brameto.googlebigquery.dsi.core.utilities.impl.future.ConversionConfig;
import com.brameto.googlebigquery.dsi.core.utilities.impl.future.SignedBigIntJDBCDataSource;
import com.brameto.googlebigquery.dsi.exceptions.ConversionFailed;
import com.brameto.googlebigquery.support.exceptions.ErrorException;

import java.nio.ByteBuffer;
import java.sql.SQLException;

/**
 * ClientDataSource implementation for converting values of  Types.BIGINT to
 * values that may be fetched as long.
 */
public class SignedBigIntSource extends SignedBigIntJDBCDataSource implements ClientDataSource
{
    /**
     * Per-column conversion context. It provides the warning listener and log at construction and
     * receives overflow and truncation reports later.
     */
    private final ConversionDiagnostics m_conversionDiags;
    private final Int64ColumnContainer m_column;
    private final IColumnDiagnostics m_diagnostics;

    /**
     * @param conversionDiags
     *            Context to use for checking overflow/truncation conditions
     * @param diagnostics
     *            Issues warnings always (other than perf-based warnings)
     * @param conversionConfig
     *            the conversion configuration
     */
    public SignedBigIntSource(
        ConversionDiagnostics conversionDiags,
        IColumnDiagnostics diagnostics,
        ConversionConfig conversionConfig)
    {
        super(conversionDiags.getWarningListener(), conversionConfig);
        m_conversionDiags = conversionDiags;
        // The container shares the context's log and alone tracks row count and current position.
        m_column = new Int64ColumnContainer(true, m_conversionDiags.getLog());
        m_diagnostics = diagnostics;
    }

    @Override
    public int getNumRows()
    {
        return m_column.numRows();
    }

    @Override
    public int getCurrentRow()
    {
        return m_column.getCurrentRow();
    }

    @Override
    public void setCurrentRow(int rowIndex)
    {
        // The assertion accepts an index equal to numRows, one past the last decoded row.
        assert (rowIndex <= m_column.numRows());
        m_column.move(rowIndex);
    }

    @Override
    public void clear()
    {
        m_column.clear();
    }

    @Override
    public void deserialize(
            final int numRows, 
            final ByteBuffer byteBuffer,
            final ILongDataSource longSource) throws ErrorException {
        // BIGINT has no long-data path, so any long data for the chunk is a protocol error and
        // nothing is decoded.
        if (longSource.hasAnyLongData()) 
        {
            throw SCDriver.s_SCExceptionBuilder.createGeneralException(SCMessageKey.COMMUNICATION_ERROR.name(),"Unexpected long data.");
        }
        
        // Decodes numRows rows for this column from the shared buffer.
        m_column.decompress(byteBuffer, numRows);
    }

    @Override
    public long getLong() throws ErrorException, SQLException
    {
        // Row diagnostics are dispatched before the read, so warnings still reach the listener if
        // the read throws.
        m_diagnostics.dispatchDiagnostics(getCurrentRow(), getWarningListener());
        long value = m_column.getInt64();
        // The null check runs only for a value of 0. A row counts as NULL only when the container
        // returns 0 and also reports it null; any nonzero value leaves wasNull false.
        setWasNull((value == 0) && m_column.isNull());
        return value;
    }

    @Override
    protected void onOverflow(Object value, String conversionInfo) throws ConversionFailed
    {
        // Overflow reports are forwarded to the per-column conversion context.
        m_conversionDiags.onOverflow(value, conversionInfo);
    }

    @Override
    protected void onFractionalTruncation(Object value, int scale, String conversionInfo) throws ConversionFailed
    {
        // Fractional truncation reports go to the same conversion context, together with the
        // scale.
        m_conversionDiags.onFractionalTruncation(value, scale, conversionInfo);
    }
}
