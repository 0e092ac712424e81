/*
 * Builds an in-memory, forward-only cursor over metadata rows. The constructor reads the metadata
 * source once and keeps each row that passes every filter, laying its values out in the column
 * order of the metadata kind. It then closes the source and, for JDBC ordering, sorts the rows by
 * the kind's order-by columns. After construction, the cursor methods only step m_current through
 * the stored rows, and getData hands back the stored values, cutting strings by offset and length.
 */
package com.brameto.googlebigquery.dsi.dataengine.impl;

import com.brameto.googlebigquery.dsi.dataengine.filters.IFilter;
import com.brameto.googlebigquery.dsi.dataengine.interfaces.IMetadataSource;
import com.brameto.googlebigquery.dsi.dataengine.utilities.ColumnMetadata;
import com.brameto.googlebigquery.dsi.dataengine.utilities.DSITypeUtilities;
import com.brameto.googlebigquery.dsi.dataengine.utilities.DataWrapper;
import com.brameto.googlebigquery.dsi.dataengine.utilities.MetadataColumnFactory;
import com.brameto.googlebigquery.dsi.dataengine.utilities.MetadataSourceColumnTag;
import com.brameto.googlebigquery.dsi.dataengine.utilities.MetadataSourceID;
import com.brameto.googlebigquery.dsi.dataengine.utilities.OrderType;
import com.brameto.googlebigquery.support.exceptions.ErrorException;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

/**
 * The JDBC result of a metadata request: reads the rows of a metadata source into the columns of its
 * kind, keeps the rows that pass the filters, and orders them.
 */
public class DSIMetadataResultSet extends DSISimpleResultSet
{
    private final List<ColumnMetadata> m_columns = new ArrayList<>();

    /**
     * One array per kept row, indexed by the 0-based position of each column in the metadata kind.
     */
    private final List<DataWrapper[]> m_rows = new ArrayList<>();

    /**
     * 0-based index of the current row: -1 before the first move, and m_rows.size() after
     * doCloseCursor.
     */
    private int m_current = -1;

    /**
     * @param in_id      The kind of metadata, which gives the columns and their order.
     * @param in_source  The source of the rows; it is closed once read.
     * @param in_filters The conditions the rows must pass.
     * @param in_orderBy The order of the rows.
     */
    public DSIMetadataResultSet(
        MetadataSourceID in_id,
        IMetadataSource in_source,
        List<IFilter> in_filters,
        OrderType in_orderBy) throws ErrorException
    {
        List<MetadataSourceID.Column> columns = in_id.getColumns();
        m_columns.addAll(MetadataColumnFactory.createMetadataColumns(in_id));
        try
        {
            while (in_source.moveToNextRow())
            {
                // Caches this row's values by tag, so a column that is both filtered and output is
                // read from the source only once.
                Map<MetadataSourceColumnTag, DataWrapper> values = new EnumMap<>(MetadataSourceColumnTag.class);
                boolean passes = true;
                for (IFilter filter : in_filters)
                {
                    // The && short-circuits: once a filter rejects the row, later filters are not
                    // run and their columns are not read.
                    passes = passes && filter.filter(read(in_source, filter.getColumnTag(), values));
                }
                if (!passes)
                {
                    continue;
                }
                DataWrapper[] row = new DataWrapper[columns.size()];
                for (int i = 0; i < row.length; ++i)
                {
                    MetadataSourceColumnTag tag = columns.get(i).m_tag;
                    // A column with no tag has no value in the source, so it gets a fresh wrapper
                    // that is never filled.
                    row[i] = null == tag ? new DataWrapper() : read(in_source, tag, values);
                }
                m_rows.add(row);
            }
        }
        finally
        {
            // The source is closed on every path, including when reading or a filter throws.
            in_source.close();
        }
        if (OrderType.JDBC == in_orderBy)
        {
            // The order-by entries are 1-based column numbers, hence column - 1 below. For
            // example, {1, 3} sorts by the first column and breaks ties by the third.
            int[] orderBy = in_id.getOrderBy();
            // List.sort is stable, so rows that are equal on every order-by column keep the order
            // the source gave them.
            m_rows.sort((left, right) ->
            {
                for (int column : orderBy)
                {
                    int order = compare(left[column - 1].getObject(), right[column - 1].getObject());
                    if (0 != order)
                    {
                        return order;
                    }
                }
                return 0;
            });
        }
    }

    private static DataWrapper read(
        IMetadataSource in_source,
        MetadataSourceColumnTag in_tag,
        Map<MetadataSourceColumnTag, DataWrapper> in_values) throws ErrorException
    {
        DataWrapper value = in_values.get(in_tag);
        if (null == value)
        {
            value = new DataWrapper();
            // Reads from offset 0 with max length -1, which asks for the whole value.
            in_source.getMetadata(in_tag, 0, -1, value);
            in_values.put(in_tag, value);
        }
        return value;
    }

    @SuppressWarnings({ "unchecked", "rawtypes" })
    private static int compare(Object in_left, Object in_right)
    {
        if (null == in_left || null == in_right)
        {
            // Nulls sort first: null against a non-null gives -1, and two nulls give 0.
            return null == in_left ? (null == in_right ? 0 : -1) : 1;
        }
        if (in_left instanceof Number && in_right instanceof Number)
        {
            // Numbers of different classes compare by their double value, so Integer 2 sorts
            // before Long 10.
            return Double.compare(((Number) in_left).doubleValue(), ((Number) in_right).doubleValue());
        }
        // Values of the same Comparable class use their natural order; any other mix falls back to
        // comparing their toString text.
        if (in_left instanceof Comparable && in_left.getClass() == in_right.getClass())
        {
            return ((Comparable) in_left).compareTo(in_right);
        }
        return in_left.toString().compareTo(in_right.toString());
    }

    @Override
    public List<ColumnMetadata> getSelectColumns()
    {
        return m_columns;
    }

    @Override
    public boolean getData(int in_column, long in_offset, long in_maxLength, DataWrapper out_data)
    {
        // Needs a prior successful move, so that m_current is a valid row index.
        DataWrapper value = m_rows.get(m_current)[in_column];
        if (value.getObject() instanceof String)
        {
            // Strings are cut by offset and max length; the return tells whether characters remain
            // past the part given.
            return DSITypeUtilities.outputVarCharStringData((String) value.getObject(), out_data, in_offset, in_maxLength);
        }
        // Other values are handed over whole, so nothing remains.
        out_data.setData(value);
        return false;
    }

    @Override
    public boolean hasRowCount()
    {
        return true;
    }

    @Override
    public long getRowCount()
    {
        return m_rows.size();
    }

    @Override
    public boolean hasMoreRows()
    {
        return m_current + 1 < m_rows.size();
    }

    @Override
    public void close()
    {
        // With the rows dropped, hasMoreRows gives false and getRowCount gives 0 from then on.
        m_rows.clear();
    }

    @Override
    protected boolean doMoveToNextRow()
    {
        if (!hasMoreRows())
        {
            return false;
        }
        ++m_current;
        return true;
    }

    @Override
    protected void doCloseCursor()
    {
        // Putting the index past the last row makes hasMoreRows false, so later moves return
        // false, while getRowCount still counts the rows.
        m_current = m_rows.size();
    }
}
