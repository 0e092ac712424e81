package com.brameto.googlebigquery.dsi.dataengine.impl;

import com.brameto.googlebigquery.dsi.dataengine.interfaces.IResultSet;
import com.brameto.googlebigquery.support.IWarningListener;
import com.brameto.googlebigquery.support.exceptions.ErrorException;

/**
 * A base for result sets: keeps the warning listener and leaves moving and closing to the subclass.
 */
public abstract class DSISimpleResultSet implements IResultSet
{
    /**
     * Null until registerWarningListener is called; a later registration replaces the earlier one.
     */
    private IWarningListener m_warningListener;

    @Override
    public void registerWarningListener(IWarningListener in_listener)
    {
        m_warningListener = in_listener;
    }

    /**
     * @return The listener that receives the warnings of the result set; null before one is registered.
     */
    protected IWarningListener getWarningListener()
    {
        return m_warningListener;
    }

    @Override
    public boolean moveToNextRow() throws ErrorException
    {
        // No row index is kept here; the subclass tracks its own position.
        return doMoveToNextRow();
    }

    @Override
    public void closeCursor() throws ErrorException
    {
        doCloseCursor();
    }

    /**
     * @return False when there are no more rows.
     */
    protected abstract boolean doMoveToNextRow() throws ErrorException;

    protected abstract void doCloseCursor() throws ErrorException;
}
