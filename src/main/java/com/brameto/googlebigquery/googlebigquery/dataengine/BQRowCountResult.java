package com.brameto.googlebigquery.googlebigquery.dataengine;

import com.brameto.googlebigquery.dsi.dataengine.interfaces.IRowCountResult;

/**
 * The number of rows a DML or DDL statement affected.
 */
public class BQRowCountResult implements IRowCountResult
{
    private final long m_rowCount;

    /**
     * A row count that is not known yet (the statement is prepared, not executed).
     */
    public BQRowCountResult()
    {
        // -1 stands for unknown, the value JDBC getUpdateCount uses for no count.
        this(-1);
    }

    public BQRowCountResult(long in_rowCount)
    {
        m_rowCount = in_rowCount;
    }

    @Override
    public long getRowCount()
    {
        return m_rowCount;
    }
}
