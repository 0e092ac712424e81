package com.brameto.googlebigquery.dsi.dataengine.impl.future;

import com.brameto.googlebigquery.dsi.dataengine.interfaces.future.IResultSet;
import com.brameto.googlebigquery.support.IWarningListener;
import com.brameto.googlebigquery.support.exceptions.ErrorException;

/**
 * A base for forward-only result sets: keeps the warning listener and the index of the current row,
 * and leaves moving to the next row and freeing the rows to the subclass.
 */
public abstract class DSISimpleResultSet implements IResultSet
{
    private IWarningListener m_warningListener;

    /** The 0-based index of the current row; -1 before the first. */
    private long m_currentRow = -1;

    @Override
    public void registerWarningListener(IWarningListener in_listener)
    {
        // A later registration replaces the earlier listener.
        m_warningListener = in_listener;
    }

    /**
     * @return The listener that receives the warnings of the result set; null before one is registered.
     */
    protected IWarningListener getWarningListener()
    {
        return m_warningListener;
    }

    /**
     * @return The 0-based index of the current row (while {@link #doMoveToNextRow()} runs: of the row it
     *         moves to); -1 before the first.
     */
    protected long getCurrentRowLong()
    {
        return m_currentRow;
    }

    @Override
    public boolean moveToNextRow() throws ErrorException
    {
        // The index goes up before doMoveToNextRow, so the subclass sees the index of the row it
        // moves to. It keeps rising past the last row: with 3 rows, a fourth call leaves it at 3.
        ++m_currentRow;
        return doMoveToNextRow();
    }

    @Override
    public void closeCursor() throws ErrorException
    {
        // The row index is left as it is; only the subclass frees its rows.
        doCloseCursor();
    }

    /**
     * Moves to the row whose index {@link #getCurrentRowLong()} gives.
     *
     * @return False when there are no more rows.
     * @throws ErrorException If the rows cannot be read.
     */
    protected abstract boolean doMoveToNextRow() throws ErrorException;

    /**
     * Frees the rows.
     *
     * @throws ErrorException If they cannot be freed.
     */
    protected abstract void doCloseCursor() throws ErrorException;
}
