package com.brameto.googlebigquery.stubs.razor;

import com.brameto.googlebigquery.client.dataengine.SCColumn;
import com.brameto.googlebigquery.dsi.dataengine.utilities.MetadataSourceID;
import com.brameto.googlebigquery.support.exceptions.ErrorException;

import org.h2.tools.SimpleResultSet;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The Razor stand-in's answers to CAT: the kinds of metadata the JDBC methods ask for, read from H2's catalog
 * (INFORMATION_SCHEMA, through H2's DatabaseMetaData, which takes the same arguments, in the filters and types
 * SCDataEngine.processFilters sends), in the columns the kind declares; functions are H2's procedures that
 * return a value; the other kinds (super types, super tables, attributes, client info properties) are empty.
 */
final class RazorCatalog
{
    /** By procedure column type (DatabaseMetaData.procedureColumn*), the function column type. */
    private static final short[] s_functionColumnTypes = {
        DatabaseMetaData.functionColumnUnknown, DatabaseMetaData.functionColumnIn, DatabaseMetaData.functionColumnInOut,
        DatabaseMetaData.functionColumnResult, DatabaseMetaData.functionColumnOut, DatabaseMetaData.functionReturn };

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
            case FOREIGN_KEYS:
                rows = foreignKeys(metadata, in_filters);
                break;
            case PROCEDURES:
                rows = metadata.getProcedures(filter(in_filters, 0), filter(in_filters, 1), filter(in_filters, 2));
                break;
            case PROCEDURE_COLUMNS:
                rows = metadata.getProcedureColumns(filter(in_filters, 0), filter(in_filters, 1),
                    filter(in_filters, 2), filter(in_filters, 3));
                break;
            case FUNCTIONS_JDBC4:
            case FUNCTION_COLUMNS_JDBC4:
                rows = functions(metadata, in_filters, MetadataSourceID.FUNCTION_COLUMNS_JDBC4 == in_id);
                break;
            case STATISTICS:
                // Unique and approximate come as the first letter of the JDBC method's "true" or "false".
                rows = metadata.getIndexInfo(filter(in_filters, 0), filter(in_filters, 1), filter(in_filters, 2),
                    "t".equals(filter(in_filters, 3)), "t".equals(filter(in_filters, 4)));
                break;
            case SPECIAL_COLUMNS:
                // The identifier type (1 best row identifier, 2 version columns), the table, the scope and
                // whether nullable columns count (1).
                rows = "1".equals(filter(in_filters, 0))
                    ? metadata.getBestRowIdentifier(filter(in_filters, 1), filter(in_filters, 2), filter(in_filters, 3),
                        Integer.parseInt(filter(in_filters, 4)), "1".equals(filter(in_filters, 5)))
                    : metadata.getVersionColumns(filter(in_filters, 1), filter(in_filters, 2), filter(in_filters, 3));
                break;
            case TABLE_PRIVILEGES:
                rows = metadata.getTablePrivileges(filter(in_filters, 0), filter(in_filters, 1), filter(in_filters, 2));
                break;
            case COLUMN_PRIVILEGES:
                rows = metadata.getColumnPrivileges(filter(in_filters, 0), filter(in_filters, 1),
                    filter(in_filters, 2), filter(in_filters, 3));
                break;
            case PSEUDO_COLUMNS_JDBC41:
                rows = metadata.getPseudoColumns(filter(in_filters, 0), filter(in_filters, 1), filter(in_filters, 2),
                    filter(in_filters, 3));
                break;
            case UDT:
                rows = metadata.getUDTs(filter(in_filters, 0), filter(in_filters, 1), filter(in_filters, 2),
                    types(filter(in_filters, 3)));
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

    /**
     * The foreign keys the filters ask for: the primary key table's catalog, schema and table, then the foreign
     * key table's; imported keys when only the foreign key table is given, exported keys when only the primary
     * key table is, the cross reference when both are.
     */
    private static ResultSet foreignKeys(DatabaseMetaData in_metadata, List<String> in_filters) throws SQLException
    {
        if (null == filter(in_filters, 2))
        {
            return in_metadata.getImportedKeys(filter(in_filters, 3), filter(in_filters, 4), filter(in_filters, 5));
        }
        if (null == filter(in_filters, 5))
        {
            return in_metadata.getExportedKeys(filter(in_filters, 0), filter(in_filters, 1), filter(in_filters, 2));
        }
        return in_metadata.getCrossReference(filter(in_filters, 0), filter(in_filters, 1), filter(in_filters, 2),
            filter(in_filters, 3), filter(in_filters, 4), filter(in_filters, 5));
    }

    /**
     * The functions the filters ask for (catalog, schema pattern, function pattern and, for their columns, column
     * pattern), or their columns. H2's DatabaseMetaData lists its functions (the routines that return a value) only
     * among the procedures, its getFunctions and getFunctionColumns being empty; so they are read from there, with
     * the function columns' names, their type unknown as to a table and their column types in the function codes.
     */
    private static ResultSet functions(DatabaseMetaData in_metadata, List<String> in_filters, boolean in_columns)
        throws SQLException
    {
        Set<String> functions = new HashSet<>();
        try (ResultSet procedures = in_metadata.getProcedures(filter(in_filters, 0), filter(in_filters, 1),
            filter(in_filters, 2)))
        {
            while (procedures.next())
            {
                if (DatabaseMetaData.procedureReturnsResult == procedures.getShort("PROCEDURE_TYPE"))
                {
                    functions.add(procedures.getString("SPECIFIC_NAME"));
                }
            }
        }
        ResultSet rows = in_columns
            ? in_metadata.getProcedureColumns(filter(in_filters, 0), filter(in_filters, 1), filter(in_filters, 2),
                filter(in_filters, 3))
            : in_metadata.getProcedures(filter(in_filters, 0), filter(in_filters, 1), filter(in_filters, 2));
        ResultSetMetaData found = rows.getMetaData();
        SimpleResultSet result = new SimpleResultSet();
        for (int j = 1; j <= found.getColumnCount(); ++j)
        {
            result.addColumn(found.getColumnLabel(j).replace("PROCEDURE_", "FUNCTION_"), found.getColumnType(j),
                found.getPrecision(j), found.getScale(j));
        }
        while (rows.next())
        {
            if (functions.contains(rows.getString("SPECIFIC_NAME")))
            {
                Object[] row = new Object[found.getColumnCount()];
                for (int j = 1; j <= row.length; ++j)
                {
                    row[j - 1] = rows.getObject(j);
                }
                if (in_columns)
                {
                    row[rows.findColumn("COLUMN_TYPE") - 1] = s_functionColumnTypes[rows.getShort("COLUMN_TYPE")];
                }
                else
                {
                    row[rows.findColumn("PROCEDURE_TYPE") - 1] = (short) DatabaseMetaData.functionResultUnknown;
                }
                result.addRow(row);
            }
        }
        rows.close();
        return result;
    }

    /**
     * @return The data types of a comma-separated list (null for any).
     */
    private static int[] types(String in_list)
    {
        if (null == in_list)
        {
            return null;
        }
        String[] parts = in_list.split(",");
        int[] types = new int[parts.length];
        for (int i = 0; i < parts.length; ++i)
        {
            types[i] = Integer.parseInt(parts[i].trim());
        }
        return types;
    }

    private static String filter(List<String> in_filters, int in_index)
    {
        return in_index < in_filters.size() ? in_filters.get(in_index) : null;
    }
}
