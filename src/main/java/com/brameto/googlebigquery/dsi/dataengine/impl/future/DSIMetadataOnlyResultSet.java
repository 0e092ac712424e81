package com.brameto.googlebigquery.dsi.dataengine.impl.future;

import com.brameto.googlebigquery.dsi.core.utilities.impl.future.NullJDBCDataSource;
import com.brameto.googlebigquery.dsi.dataengine.interfaces.IColumn;
import com.brameto.googlebigquery.dsi.dataengine.interfaces.future.IJDBCDataSource;

import java.util.List;

/**
 * A result set that has columns but no rows, e.g. the answer to a metadata request the data source has
 * no data for.
 */
public class DSIMetadataOnlyResultSet extends DSISimpleResultSet
{
    private final List<IColumn> m_columns;

    /**
     * @param in_columns The columns of the result.
     */
    public DSIMetadataOnlyResultSet(List<IColumn> in_columns)
    {
        // The list is kept as given, and getSelectColumns returns that same list.
        m_columns = in_columns;
    }

    @Override
    public List<IColumn> getSelectColumns()
    {
        return m_columns;
    }

    /**
     * @return NULL for every column: there is no row to read.
     */
    @Override
    public IJDBCDataSource getSqlDataSource(int in_index)
    {
        // The same shared source serves any index, since there is no row to read a value from.
        return NullJDBCDataSource.INSTANCE;
    }

    @Override
    public boolean hasRowCount()
    {
        return true;
    }

    @Override
    public long getRowCount()
    {
        return 0;
    }

    @Override
    public boolean supportsHasMoreRows()
    {
        // hasMoreRows can be relied on here; it is always false.
        return true;
    }

    @Override
    public boolean hasMoreRows()
    {
        return false;
    }

    @Override
    protected boolean doMoveToNextRow()
    {
        return false;
    }

    @Override
    protected void doCloseCursor()
    {
    }
}
