package com.brameto.googlebigquery.stubs.razor;

import com.brameto.googlebigquery.client.dataengine.SCColumn;
import com.brameto.googlebigquery.dsi.dataengine.utilities.MetadataSourceID;
import com.brameto.googlebigquery.support.exceptions.ErrorException;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.List;

/**
 * The Razor stand-in's answers to CAT: the kinds of metadata the JDBC methods ask for, read from H2's catalog
 * (INFORMATION_SCHEMA, through H2's DatabaseMetaData, which takes the same arguments), in the columns the kind
 * declares; a kind H2 has no data for is empty.
 */
final class RazorCatalog
{
    private RazorCatalog()
    {
    }

    /**
     * Opens the metadata result on the statement.
     *
     * @param in_filters The arguments of the JDBC method (null for none): patterns where JDBC takes patterns.
     */
    static void open(RazorStatement in_statement, Connection in_database, MetadataSourceID in_id,
        List<String> in_filters) throws SQLException, ErrorException
    {
        DatabaseMetaData metadata = in_database.getMetaData();
        ResultSet rows;
        switch (in_id)
        {
            case CATALOG_ONLY:
                rows = metadata.getCatalogs();
                break;
            case SCHEMA_ONLY:
            case CATALOG_SCHEMA_ONLY:
                rows = metadata.getSchemas(filter(in_filters, 0), filter(in_filters, 1));
                break;
            case TABLETYPE_ONLY:
                rows = metadata.getTableTypes();
                break;
            case TABLES:
                String types = filter(in_filters, 3);
                rows = metadata.getTables(filter(in_filters, 0), filter(in_filters, 1), filter(in_filters, 2),
                    null == types ? null : types.split(","));
                break;
            case COLUMNS:
                rows = metadata.getColumns(filter(in_filters, 0), filter(in_filters, 1), filter(in_filters, 2),
                    filter(in_filters, 3));
                break;
            case PRIMARY_KEYS:
                rows = metadata.getPrimaryKeys(filter(in_filters, 0), filter(in_filters, 1), filter(in_filters, 2));
                break;
            case TYPE_INFO:
                rows = metadata.getTypeInfo();
                break;
            default:
                rows = in_database.createStatement().executeQuery("SELECT 1 WHERE FALSE");
                break;
        }
        List<SCColumn> columns = RazorCodec.columnsOf(in_id.getColumns());
        int[] sources = new int[columns.size()];
        ResultSetMetaData found = rows.getMetaData();
        for (int i = 0; i < sources.length; ++i)
        {
            for (int j = 1; j <= found.getColumnCount() && 0 == sources[i]; ++j)
            {
                if (columns.get(i).getName().equalsIgnoreCase(found.getColumnLabel(j)))
                {
                    sources[i] = j;
                }
            }
        }
        in_statement.openResult(rows, columns, sources);
    }

    private static String filter(List<String> in_filters, int in_index)
    {
        return in_index < in_filters.size() ? in_filters.get(in_index) : null;
    }
}
