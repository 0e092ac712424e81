package com.brameto.googlebigquery.client.protocol.slick;

import com.brameto.googlebigquery.client.communication.Message;
import com.brameto.googlebigquery.client.core.SCDriver;
import com.brameto.googlebigquery.client.core.SCStatement;
import com.brameto.googlebigquery.client.dataengine.IResultDataSource;
import com.brameto.googlebigquery.client.dataengine.SCColumn;
import com.brameto.googlebigquery.client.dataengine.sources.ClientDataSource;
import com.brameto.googlebigquery.client.dataengine.sources.EmptyLongDataSource;
import com.brameto.googlebigquery.client.dataengine.sources.IColumnDiagnostics;
import com.brameto.googlebigquery.client.dataengine.sources.LongDataSource;
import com.brameto.googlebigquery.client.dataengine.sources.OutputDataGenerator;
import com.brameto.googlebigquery.client.exceptions.SCMessageKey;
import com.brameto.googlebigquery.client.protocol.IClientProtocol;
import com.brameto.googlebigquery.client.protocol.ResizableByteBuffer;
import com.brameto.googlebigquery.client.protocol.RowsDiagRecord;
import com.brameto.googlebigquery.client.protocol.slick.column.Int8ColumnContainer;
import com.brameto.googlebigquery.support.IWarningListener;
import com.brameto.googlebigquery.support.exceptions.ErrorException;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * This is the data source for the execution of queries (ResultSets). It handles moving within
 * the data, loading new chunks of data from row messages, and dispatching diagnostics to the
 * warning listeners.
 */
public class ResultSetDataSource extends OutputDataGenerator implements IResultDataSource
{
    /**
     * A comparator to find a row/col index within a list of RowsDiagRecords.
     */
    private static final Comparator<RowsDiagRecord> s_rowsDiagRecordComparator =
                                                 new Comparator<RowsDiagRecord>() {
        // Orders by relative row, then by column. moveToDiagsForRow binary-searches m_diagnostics
        // with this comparator, so that list must already be sorted this way. A column of -1 sorts
        // before every real column (0 and up).
        @Override
        public int compare(RowsDiagRecord recordA, RowsDiagRecord recordB) {
            int result = Long.valueOf(recordA.getRelativeRow()).compareTo(
                                                                    recordB.getRelativeRow());
            if (result != 0)
            {
                return result;
            }

            return Integer.valueOf(recordA.getColumn()).compareTo(recordB.getColumn());
        }
    };

    /**
     * The columns being output in this result set.
     */
    private final List<SCColumn> m_columnMetadata;

    /**
     * All diagnostics returned as part of all row requests.
     */
    private final List<RowsDiagRecord> m_diagnostics = new ArrayList<RowsDiagRecord>();

    /**
     * The index of the first diagnostic record on the next row.
     */
    private int m_diagOffsetForNextRow = 0;

    /**
     * For each column the start of its diagnostic records on the current row.
     */
    private final int[] m_diagOffsetsForCells;

    /**
     * Flag to indicate whether m_diagOffsetsForCells is currently initialized.
     */
    private boolean m_hasCellDiagnostics = false;

    /**
     * If currently using a long data source generator for a chunk, here it is.
     */
    private LongDataSourceGenerator m_lastLongDataSourceGen = null;

    public ResultSetDataSource(
        SCStatement statement,
        IWarningListener warningListener,
        List<SCColumn> columnMetadata) throws ErrorException
    {
        super(statement, warningListener, columnMetadata);
        m_columnMetadata = columnMetadata;
        // Holds one slot per output column. A value of -1 means the column has no diagnostics on
        // the current row.
        m_diagOffsetsForCells = new int[m_columnMetadata.size()];
        clearCellDiagOffsets();
    }

    public List<SCColumn> getColumnMetadata()
    {
        return m_columnMetadata;
    }

    @Override
    protected IColumnDiagnostics getDiagnostics(final int zeroBasedColumn)
    {
        assert zeroBasedColumn >= 0;

        return new IColumnDiagnostics()
        {
            @Override
            public void dispatchDiagnostics(int ignored, IWarningListener warningListener)
            throws ErrorException
            {
                // Otherwise the slot holds the index of this column's first record on the current
                // row.
                if (m_diagOffsetsForCells[zeroBasedColumn] >= 0)
                {
                    // There are diagnostics for this cell.
                    int endIndex = m_diagOffsetsForCells[zeroBasedColumn];
                    // The current row's records end at m_diagOffsetForNextRow. Scanning stops
                    // there or at the first record for another column, so only this cell's records
                    // are dispatched.
                    while (endIndex < m_diagOffsetForNextRow)
                    {
                        final RowsDiagRecord record = m_diagnostics.get(endIndex);
                        if (record.getColumn() != zeroBasedColumn ||
                            record.getRelativeRow() != getCurrentRow())
                        {
                            // This diag is on a different column or row.
                            break;
                        }
                        ++endIndex;
                    }
                    // The row argument passed to this method is not used; the current row decides
                    // which records apply.
                    ResultSetDataSource.this.dispatchDiagnostics(
                        m_diagOffsetsForCells[zeroBasedColumn], endIndex);
                }
            }
        };
    }

    @Override
    public void clear()
    {
        // Returned long data sources belong to the old chunk and are closed before the reference
        // is dropped.
        super.clear();
        if (null != m_lastLongDataSourceGen)
        {
            // We're moving on.
            m_lastLongDataSourceGen.onMovingToNextChunk();
        }
        m_lastLongDataSourceGen = null;
        m_diagnostics.clear();
        m_diagOffsetForNextRow = 0;
        clearCellDiagOffsets();
    }

    private void clearCellDiagOffsets()
    {
        // Uses -1 as the "no diagnostics" marker because 0 is a valid record index.
        Arrays.fill(m_diagOffsetsForCells, -1);
        m_hasCellDiagnostics = false;
        return;
    }

    @Override
    public void setCurrentRow(int rowNumber) throws ErrorException
    {
        // Saving if this is the next row or a different row requires saving the
        // previous row number, which calling super.setCurrentRow below will change.
        // isNext will remember if this is the next row.
        final boolean isNext = rowNumber == getCurrentRow() + 1;
        // If the row is exactly the next one, the diagnostics scan can continue from
        // m_diagOffsetForNextRow. Any other move needs a binary search.
        super.setCurrentRow(rowNumber);

        // Need to dispatch diagnostics for the new current row.
        if (isNext)
        {
            moveToDiagsForNextRow();
        }
        else
        {
            // This case includes any call to absolute/relative/before-first-row etc.
            moveToDiagsForRow(rowNumber);
        }
    }

    /**
     * Given a byte buffer with a serialized slick chunk, read the number of rows
     * in the chunk.
     *
     * @param serializedSlick - The byte buffer containing the serialized chunk
     * @return The number of rows in the serialized chunk.
     */
    private int getNumRowsInSerializedSlickChunk(ByteBuffer serializedSlick)
    {
        // An empty buffer reads as 0 rows. loadChunk rejects this for data but accepts it for
        // flags.
        if (serializedSlick.hasRemaining() == false)
        {
            return 0;
        }
        long rawNumRows = ResizableByteBuffer.getVarUInt32(serializedSlick);
        // The count is read as unsigned 32-bit and must fit in an int.
        assert(rawNumRows >= 0 && rawNumRows <= Integer.MAX_VALUE);
        return (int)rawNumRows;
    }

    @Override
    public void loadChunk(
        Message rowsMsg,
        long rowCountOfFirstRowInChunk) throws ErrorException
    {
        assert(rowsMsg != null);
        clear();

        if(null != m_lastLongDataSourceGen)
        {
            // We're moving on.
            m_lastLongDataSourceGen.onMovingToNextChunk();
            m_lastLongDataSourceGen = null;
        }

        final IClientProtocol.RowsResponseData rowsResponse =
            getStatement().getProtocolTools().getProtocol().parseRowsResponse(
                    rowsMsg, rowCountOfFirstRowInChunk);

        //
        // Load the data
        //
        final int numRows = getNumRowsInSerializedSlickChunk(rowsResponse.DataSlickChunk);
        // A data chunk must hold at least one row.
        if (numRows == 0)
        {
            // An empty data chunk is treated as a protocol error.
            throw SCDriver.s_SCExceptionBuilder.createGeneralException(
                SCMessageKey.COMM_PROTOCOL_ERR.name(),
                "Unexpected empty data slick chunk!");
        }

        //
        // Load the flags
        //
        final LongDataSourceGenerator longDataSourceGenerator;
        final int numFlagRows = getNumRowsInSerializedSlickChunk(rowsResponse.FlagsSlickChunk);
        // With no flag rows, every column gets an EmptyLongDataSource.
        if (numFlagRows == 0)
        {
            longDataSourceGenerator = new EmptyLongDataSourceGenerator(getNumSources());
        }
        else
        {
            // The flags chunk must hold exactly one flag row per data row.
            if (numFlagRows != numRows)
            {
                throw SCDriver.s_SCExceptionBuilder.createGeneralException(
                    SCMessageKey.COMM_PROTOCOL_ERR.name(),
                    "Data chunk had a different number of rows than flags chunk!");
            }
            longDataSourceGenerator = createLongDataSourceGenerator(
                numRows, rowsResponse.FlagsSlickChunk);
            // Only this generator is remembered, so that clear() can close its sources. The empty
            // generator has nothing to close.
            m_lastLongDataSourceGen = longDataSourceGenerator;
        }

        loadChunk(
            numRows,
            rowsResponse.DataSlickChunk,
            longDataSourceGenerator);

        // clear() emptied m_diagnostics above, so the list now holds only this chunk's records.
        m_diagnostics.addAll(rowsResponse.Diagnostics);

        return;
    }

    protected LongDataSourceGenerator createLongDataSourceGenerator(
        int numRows,
        ByteBuffer flagsSlickChunk)
    {
        return new NonEmptyLongDataSourceGenerator(
            getStatement(),
            flagsSlickChunk,
            numRows,
            m_columnMetadata.size(),
            getNumRows());
    }

    /**
     * Move to and then dispatch diagnostics for the specified row.
     * @param row The row number of this row.
     * @throws ErrorException Errors dispatching the diagnostics.
     */
    private void moveToDiagsForRow(int row) throws ErrorException
    {
        // A negative row, such as before-first, resets the scan to the start and dispatches
        // nothing.
        if (row < 0)
        {
            m_diagOffsetForNextRow = 0;
            return;
        }

        // Find the first diagnostic belonging to the requested row.
        final int searchIndex = Collections.binarySearch(
            m_diagnostics,
            new RowsDiagRecord(row, -1, null),
            s_rowsDiagRecordComparator);
        // A negative result is -(insertionPoint + 1). For example, -4 gives index 3, the first
        // record at or after (row, -1).
        m_diagOffsetForNextRow = searchIndex < 0 ? -(searchIndex + 1) : searchIndex;

        // super.setCurrentRow has already set the current row, and the next-row scan compares
        // records against it.
        moveToDiagsForNextRow();

        return;
    }

    /**
     * Move to and then dispatch diagnostics for the next row.
     * @throws ErrorException Errors dispatching the diagnostics.
     */
    private void moveToDiagsForNextRow() throws ErrorException
    {
        // The array is refilled only when the previous row set an offset, so rows without cell
        // diagnostics skip the fill.
        if (m_hasCellDiagnostics)
        {
            clearCellDiagOffsets();
        }

        if (m_diagOffsetForNextRow < m_diagnostics.size())
        {
            final int oldOffset = m_diagOffsetForNextRow;
            int currentColumn = -1;

            while (m_diagOffsetForNextRow < m_diagnostics.size())
            {
                final RowsDiagRecord record = m_diagnostics.get(m_diagOffsetForNextRow);
                // Records are grouped by row, so the first record of another row ends the current
                // row's range.
                if (record.getRelativeRow() != getCurrentRow())
                {
                     // This diagnostic is from the next row.  Stop processing.
                    break;
                }

                // Within a row, columns must ascend. Every column's records must be contiguous so
                // that one start offset per column is enough.
                if (record.getColumn() != currentColumn)
                {
                    // Note this count starts at zero so we must use -1 as the member data
                    // default.
                    assert record.getColumn() > currentColumn;

                    // On the first column change, records from oldOffset up to here are row-level
                    // and are dispatched now. If the row has none, the range is empty.
                    if (currentColumn == -1)
                    {
                        // Dispatch all row-level diagnostics immediately.
                        dispatchDiagnostics(oldOffset, m_diagOffsetForNextRow);
                        // The column must be below the number of output columns, or this index
                        // goes out of bounds.
                        m_diagOffsetsForCells[record.getColumn()] = m_diagOffsetForNextRow;
                        m_hasCellDiagnostics = true;
                    }
                    else
                    {
                        // Store off the cell-level diagnostic offset for later.
                        m_diagOffsetsForCells[record.getColumn()] = m_diagOffsetForNextRow;
                        m_hasCellDiagnostics = true;
                    }
                    currentColumn = record.getColumn();
                }
                // After the loop, m_diagOffsetForNextRow points at the first record of a later
                // row, or at the list size.
                ++m_diagOffsetForNextRow;
            }
        }

        return;
    }

    /**
     * Dispatch all diagnostics from a specified range of diagnostics.
     *
     * @param start The start index for the range of diagnostics.
     *              (From diagnostics list provided by this data source.)
     * @param end The end index for the range of diagnostics.
     *            (From diagnostics list provided by this data source.)
     * @throws ErrorException The first error diagnostic found in the range.
     */
    private void dispatchDiagnostics(int start, int end) throws ErrorException
    {
        assert(start <= end);
        assert(end <= m_diagnostics.size());

        final IWarningListener warningListener = getStatement().getWarningListener();
        ErrorException error = null;
        // Uses != end, so start must not exceed end, as the assert requires.
        for (int diagOffset = start; diagOffset != end; ++diagOffset)
        {
            final RowsDiagRecord record = m_diagnostics.get(diagOffset);

            // Only the first error is kept. Later error records go to postWarning like warnings.
            if (record.getRecord().m_isError && error == null)
            {
                // Save off the first error.
                error = record.getRecord().generateException();
            }
            else
            {
                record.getRecord().postWarning(warningListener);
            }
        }

        // The error is thrown only after every record in the range has been handled, so all
        // warnings are posted first.
        if (error != null)
        {
            throw error;
        }

        return;
    }

    @Override
    public List<SCColumn> getSelectColumns()
    {
        return m_columnMetadata;
    }

    /**
     * Generator to lazy-init long data sources from a serialized chunk.
     */
    protected static interface LongDataSourceGenerator
        extends OutputDataGenerator.LongDataSourceSource
    {
        /**
         * Notification that the result set has moved to the next chunk.
         */
        void onMovingToNextChunk();
    }

    /**
     * Implementation for long data source generation.
     */
    protected static class NonEmptyLongDataSourceGenerator implements LongDataSourceGenerator
    {
        private final SCStatement m_statement;
        private final ByteBuffer m_serializedFlags;
        private final int m_numRows;
        private final int m_numCols;
        private final long m_rowOffset;
        private final Int8ColumnContainer m_flagCol;

        private final List<ClientDataSource.ILongDataSource> m_returnedSources;

        public NonEmptyLongDataSourceGenerator(
            SCStatement statement,
            ByteBuffer serializedFlags,
            int numRows,
            int numCols,
            long rowOffset)
        {
            assert(serializedFlags != null);
            // Empty flags should be handled by empty long data source generator.
            assert(serializedFlags.hasRemaining());
            assert(numCols > 0);
            assert(rowOffset >= 0);

            m_statement = statement;
            m_serializedFlags = serializedFlags;
            m_numCols = numCols;
            m_returnedSources = new ArrayList<ClientDataSource.ILongDataSource>(m_numCols);
            m_rowOffset = rowOffset;
            // One container is reused for every column; it is cleared before each decompress.
            m_flagCol = new Int8ColumnContainer(false/*can't be null*/,
                                                statement.getLog());

            m_numRows = numRows;
        }

        protected int getNumRows()
        {
            return m_numRows;
        }

        @Override
        public ClientDataSource.ILongDataSource getNextLongDataSource()
        {
            // Each call returns one source per column, then null once all columns have been
            // returned.
            if (m_returnedSources.size() == m_numCols)
            {
                return null;
            }

            m_flagCol.clear();
            m_flagCol.decompress(m_serializedFlags, m_numRows);

            // size() is read before add, so the first source gets column index 0, the second 1,
            // and so on.
            m_returnedSources.add(
                new LongDataSource(
                    m_statement,
                    m_returnedSources.size(),
                    m_rowOffset,
                    flagsToBitSet(m_flagCol)));

            // Subclasses may wrap the source. The unwrapped source is the one kept in the list, so
            // it is still closed on chunk change.
            return wrapIfNeeded(m_returnedSources.get(m_returnedSources.size() - 1));
        }

        private static BitSet flagsToBitSet(Int8ColumnContainer col)
        {
            // Sets one bit per chunk row where the flag is non-zero. For example, flags 0, 3, 0
            // set bit 1 only.
            final BitSet bitArray = new BitSet(col.numRows());
            int row = 0;
            while (col.move())
            {
                if (col.getUInt8() != 0)
                {
                    // Mark rows whose flag is set.
                    bitArray.set(row);
                }
                ++row;
            }
            return bitArray;
        }

        @Override
        public void onMovingToNextChunk()
        {
            // All returned sources now out-of-date.
            for (final ClientDataSource.ILongDataSource dataSource : m_returnedSources)
            {
                // Closes every source handed out for this chunk.
                dataSource.close();
            }
        }

        protected ClientDataSource.ILongDataSource wrapIfNeeded(
            ClientDataSource.ILongDataSource longDataSource)
        {
            return longDataSource;
        }
    }

    /**
     * Generator which always returns empty long data sources.
     */
    protected static class EmptyLongDataSourceGenerator implements LongDataSourceGenerator
    {
        private int m_numSourcesToReturn;

        public EmptyLongDataSourceGenerator(int numSources)
        {
            assert(numSources > 0);
            m_numSourcesToReturn = numSources;
        }

        @Override
        public ClientDataSource.ILongDataSource getNextLongDataSource()
        {
            // Returns the shared empty instance numSources times, then null, matching one source
            // per column.
            if (m_numSourcesToReturn == 0)
            {
                return null;
            }

            --m_numSourcesToReturn;
            return EmptyLongDataSource.INSTANCE;
        }

        @Override
        public void onMovingToNextChunk()
        {
        }
    }
}
