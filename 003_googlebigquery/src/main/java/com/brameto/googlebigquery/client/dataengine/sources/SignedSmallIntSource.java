package com.brameto.googlebigquery.client.dataengine.sources;

import com.brameto.googlebigquery.client.core.SCDriver;
import com.brameto.googlebigquery.client.dataengine.ConversionDiagnostics;
import com.brameto.googlebigquery.client.exceptions.SCMessageKey;
import com.brameto.googlebigquery.client.protocol.slick.column.Int16ColumnContainer;
import com.brameto.googlebigquery.dsi.core.utilities.impl.future.ConversionConfig;
import com.brameto.googlebigquery.dsi.core.utilities.impl.future.SignedSmallIntJDBCDataSource;
import com.brameto.googlebigquery.dsi.exceptions.ConversionFailed;
import com.brameto.googlebigquery.support.exceptions.ErrorException;

import java.nio.ByteBuffer;
import java.sql.SQLException;

/**
 * A data source for a 16 bit integer. This source is optimized in order to not require unboxing and unwrapping path lengths to the actual data.
 */
public class SignedSmallIntSource extends SignedSmallIntJDBCDataSource implements ClientDataSource
{

    /**
     * A helper for performing data conversion upon the retrieval of data
     */
    private final ConversionDiagnostics m_conversionDiags;

    /**
     * The current set of data represented by this column.
     */
    private final Int16ColumnContainer m_column;

    /*
     * A container for the dispatch of diagnostic logic when stepping in the row set.
     */
    private final IColumnDiagnostics m_diagnostics;

    /**
     * Construct a new source.
     *
     * @param conversionDiags   A helper for data conversion while retrieving data.
     * @param diagnostics       A container for diagnostics that should be dispatched when stepping through the row set.
     * @param conversionConfig  A configuration for how data retrieved from the source should be converted, if at all.
     */
    public SignedSmallIntSource(ConversionDiagnostics conversionDiags, IColumnDiagnostics diagnostics, ConversionConfig conversionConfig)
    {
        super(conversionDiags.getWarningListener(), conversionConfig);
        m_conversionDiags = conversionDiags;
        // Created once and reused: every deserialize call decompresses its batch into this same
        // column.
        m_column = new Int16ColumnContainer(true, m_conversionDiags.getLog());
        m_diagnostics = diagnostics;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getNumRows()
    {
        return m_column.numRows();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getCurrentRow()
    {
        return m_column.getCurrentRow();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setCurrentRow(int rowIndex)
    {
        // rowIndex may equal numRows, one past the final row. The check runs only with assertions
        // enabled, so otherwise any index reaches move.
        assert rowIndex <= m_column.numRows();
        m_column.move(rowIndex);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void clear()
    {
        m_column.clear();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void deserialize(int numRows, ByteBuffer source, ILongDataSource longDataSource) throws ErrorException
    {
        // A 16 bit integer column has no long data. If the batch has any, the stream is treated as
        // a communication error, and nothing is consumed from source.
        if (longDataSource.hasAnyLongData())
        {
            throw SCDriver.s_SCExceptionBuilder.createGeneralException(SCMessageKey.COMMUNICATION_ERROR.name(), "Unexpected long data.");
        }

        m_column.decompress(source, numRows);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public short getShort() throws ErrorException, SQLException
    {
        // The row's diagnostics are dispatched first, so they are reported whether or not the
        // value turns out to be null.
        m_diagnostics.dispatchDiagnostics(getCurrentRow(), getWarningListener());

        short result = m_column.getInt16();

        // wasNull can only become true when the value read is 0. Any nonzero short is reported as
        // present without asking the column.
        setWasNull(result == 0 && m_column.isNull());
        return result;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onOverflow(Object value, String targetTypeName) throws ConversionFailed {
        m_conversionDiags.onOverflow(value, targetTypeName);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onFractionalTruncation(Object value, int declaredScale, String typeName) throws ConversionFailed {
        m_conversionDiags.onFractionalTruncation(value, declaredScale, typeName);
    }
}
