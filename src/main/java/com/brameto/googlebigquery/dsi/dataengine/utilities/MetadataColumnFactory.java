package com.brameto.googlebigquery.dsi.dataengine.utilities;

import com.brameto.googlebigquery.dsi.core.interfaces.IStatement;
import com.brameto.googlebigquery.dsi.dataengine.interfaces.IColumn;
import com.brameto.googlebigquery.support.exceptions.ErrorException;

import java.util.ArrayList;
import java.util.List;

/**
 * Makes the columns of the JDBC result of a kind of metadata.
 */
public final class MetadataColumnFactory
{
    private MetadataColumnFactory()
    {
    }

    /**
     * @param in_statement The statement the result is made for; the columns are the same for every
     *                     statement.
     * @param in_id        The kind of metadata.
     * @return The columns of the result, in order.
     * @throws ErrorException If a column cannot be made.
     */
    public static List<IColumn> createMetadataColumns(IStatement in_statement, MetadataSourceID in_id)
        throws ErrorException
    {
        // Copied into a new list because a List<ColumnMetadata> is not a List<IColumn>. The
        // statement plays no part in the result.
        return new ArrayList<>(createMetadataColumns(in_id));
    }

    /**
     * @param in_id The kind of metadata.
     * @return The columns of the result, in order: nullable, named and typed as the kind gives.
     * @throws ErrorException If a column cannot be made.
     */
    public static List<ColumnMetadata> createMetadataColumns(MetadataSourceID in_id) throws ErrorException
    {
        List<ColumnMetadata> columns = new ArrayList<>();
        // An unknown type code in any column makes createTypeMetadata throw, and then no list is
        // returned.
        for (MetadataSourceID.Column column : in_id.getColumns())
        {
            ColumnMetadata metadata = new ColumnMetadata(TypeMetadata.createTypeMetadata(column.m_type));
            metadata.setName(column.m_name);
            metadata.setNullable(Nullable.NULLABLE);
            // Positions are 1-based and follow the kind's column order, so the third column gets
            // 3.
            metadata.setPosition(columns.size() + 1);
            columns.add(metadata);
        }
        return columns;
    }
}
