package com.brameto.googlebigquery.dsi.dataengine.impl;

import com.brameto.googlebigquery.dsi.dataengine.interfaces.IRowCountResult;

/**
 * A row count that is given when the result is made.
 */
public class DSISimpleRowCountResult implements IRowCountResult
{
    private final long m_rowCount;

    /**
     * @param in_rowCount The number of rows affected; null when it is not known.
     */
    public DSISimpleRowCountResult(Long in_rowCount)
    {
        // An unknown count is stored as -1, so getRowCount never has to return null.
        m_rowCount = null == in_rowCount ? -1 : in_rowCount;
    }

    @Override
    public long getRowCount()
    {
        return m_rowCount;
    }
}
