package com.brameto.googlebigquery.client.dataengine;

import com.brameto.googlebigquery.client.communication.Message;
import com.brameto.googlebigquery.client.dataengine.cache.RowCache;
import com.brameto.googlebigquery.support.exceptions.ErrorException;

/**
 * Result set that reads its rows block by block from a row cache.
 */
public class SCResultSet extends SCBaseResultSet
{
    /**
     * Constructs a SCResultSet around the given result set.
     *
     * @param in_rowCache
     *            The row cache implementation for all subsequent blocks.
     * @param in_dataSource
     *            The result data source holding the current block of data.
     * @param in_warningListener
     *            Listener for warning messages.
     * @param in_startingRowIndex
     *            The starting row number for the result set.
     */
    public SCResultSet(
        RowCache in_rowCache,
        IResultDataSource in_dataSource,
        WarningListenerProxy in_warningListener,
        Long in_startingRowIndex
        ) throws ErrorException
    {
        super(in_startingRowIndex, in_warningListener);
        m_rowCache = in_rowCache;
        m_dataSource = in_dataSource;
    }

    //---------------------------------------------------------------------
    // BaseResultSet Overrides
    //---------------------------------------------------------------------

    @Override
    protected boolean doMoveToNextRow() throws ErrorException
    {
        // Try moving within the current block.
        if (m_dataSource.getNumRows() > 0)
        {
            // If this row is in the current block.
            int nextRow = m_dataSource.getCurrentRow() + 1;
            // For example, a block of 100 rows with current row 99 gives nextRow 100. That is not
            // below 100, so the block is cleared and the next one fetched.
            if (nextRow < m_dataSource.getNumRows())
            {
                m_dataSource.setCurrentRow(nextRow);
                return true;
            }
            // Current block completed.
            m_dataSource.clear();
        }

        // If possible, fetch the next block.
        Message nextResultSet = m_rowCache.getNextMessage();
        // null means there are no more blocks, so the result set ends. A new block is loaded with
        // the row index reached so far, and reading restarts at its row 0.
        if (nextResultSet != null)
        {
            // Load the rows from the next block.
            m_dataSource.loadChunk(nextResultSet, getCurrentRowLong());
            // The next row is the first one.
            m_dataSource.setCurrentRow(0);
            return true;
        }
        // End of result set(s).
        return false;
    }

    @Override
    protected IResultDataSource getDataSource()
    {
        return m_dataSource;
    }

    // Next Row implementation cache.
    private final RowCache m_rowCache;

    // The data source for this result set.
    private final IResultDataSource m_dataSource;

}
