/*
 * Stands for a result with no columns and no rows. Every move fails, the row count is known and is
 * zero, and closing frees nothing.
 */
package com.brameto.googlebigquery.dsi.dataengine.impl;

import com.brameto.googlebigquery.dsi.dataengine.utilities.ColumnMetadata;
import com.brameto.googlebigquery.dsi.dataengine.utilities.DataWrapper;

import java.util.ArrayList;
import java.util.List;

/**
 * A result set with no columns and no rows.
 */
public class DSIEmptyResultSet extends DSISimpleResultSet
{
    @Override
    public List<ColumnMetadata> getSelectColumns()
    {
        return new ArrayList<>();
    }

    @Override
    public boolean getData(int in_column, long in_offset, long in_maxLength, DataWrapper out_data)
    {
        // False means no character or binary data remains; out_data is not touched because there
        // is no row to read.
        return false;
    }

    @Override
    public boolean hasRowCount()
    {
        // The count is known without moving the cursor, so callers can report zero at once.
        return true;
    }

    @Override
    public long getRowCount()
    {
        return 0;
    }

    @Override
    public boolean hasMoreRows()
    {
        return false;
    }

    @Override
    public void close()
    {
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
