package com.brameto.googlebigquery.dataengine.metadata;

import com.google.api.services.bigquery.model.Table;
import com.google.api.services.bigquery.model.TableFieldSchema;
import com.google.api.services.bigquery.model.TableList;
import com.google.api.services.bigquery.model.TableReference;
import com.brameto.dsi.dataengine.utilities.TypeMetadata;
import com.brameto.googlebigquery.client.BQClient;
import com.brameto.googlebigquery.core.BQConnection;
import com.brameto.googlebigquery.utils.BQCoreUtils;
import com.brameto.support.ILogger;
import com.brameto.support.LogUtilities;
import com.brameto.support.exceptions.ErrorException;

import java.util.ArrayList;
import java.util.List;

/**
 * A class for wrapping metadata retrieval functionality. This functionality is
 * useful both for populating the result set and accessing table/column metadata elsewhere,
 * so it is wrapped in a separate class.
 */
public class BQMetadataUtils {

    /**
     * The object for accessing BQ metadata.
     */
    private final BQClient m_bqClient;

    /**
     * The logger object for logging metadata actions.
     */
    private final ILogger m_stmt_logger;

    /**
     * The client is taken from the connection once and reused for every lookup.
     */
    public BQMetadataUtils(ILogger i_logger, BQConnection i_connection) {
        m_stmt_logger = i_logger;
        m_bqClient = i_connection.getClient();
    }

    /**
     * Filter out columns by column name.
     *
     * @param i_columns    The list of columns for filtering.
     * @param i_columnName The column name to filter by.
     * @return The list of columns with the mentioned column name.
     * @throws NullPointerException if columns is null.
     */
    private static List<BQColumnMetadata> filterByColumnName(
        List<BQColumnMetadata> i_columns, final String i_columnName) throws NullPointerException {
        if (null == i_columns) {
            throw new NullPointerException();
        }

        if (isNullOrEmpty(i_columnName)) {
            return i_columns;
        } else {
            List<BQColumnMetadata> selectedCols = new ArrayList<BQColumnMetadata>();

            for (BQColumnMetadata col : i_columns) {
                // Matching is exact and case-sensitive, with no pattern or wildcard support. The
                // same applies to the table name and type filters.
                if (i_columnName.equals(col.getName())) {
                    selectedCols.add(col);
                }
            }

            return selectedCols;
        }
    }

    /**
     * Filter out tables by table name.
     *
     * @param i_tables    The list of tables for filtering.
     * @param i_tableName The table name to filter by.
     * @return The list of tables with the mentioned table name.
     * @throws NullPointerException if tables is null.
     */
    private static List<BQTable> filterByTableName(
        List<BQTable> i_tables, final String i_tableName) throws NullPointerException {
        if (null == i_tables) {
            throw new NullPointerException();
        }

        if (isNullOrEmpty(i_tableName)) {
            return i_tables;
        } else {
            List<BQTable> selectedTables = new ArrayList<BQTable>();

            for (BQTable table : i_tables) {
                if (table.getTableName().equals(i_tableName)) {
                    selectedTables.add(table);
                }
            }

            return selectedTables;
        }
    }

    /**
     * Filter out tables by table type.
     *
     * @param i_tables    The list of tables for filtering.
     * @param i_tableType The table type to filter by.
     * @return The list of tables with the mentioned table type.
     * @throws NullPointerException if tables is null.
     */
    private static List<BQTable> filterByType(
            List<BQTable> i_tables, final String i_tableType) throws NullPointerException {
        if (null == i_tables) {
            throw new NullPointerException();
        }

        if (isNullOrEmpty(i_tableType)) {
            return i_tables;
        } else {
            List<BQTable> selectedTables = new ArrayList<BQTable>();

            for (BQTable table : i_tables) {
                if (i_tableType.equals(table.getTableType())) {
                    selectedTables.add(table);
                }
            }

            return selectedTables;
        }
    }

    /**
     * Check if the string is null or empty.
     *
     * @param i_str The string to check.
     * @return True if string is null or empty.
     */
    public static boolean isNullOrEmpty(final String i_str) {
    	return i_str == null || i_str.isEmpty();
    }

    /**
     * Build BQColumnMetadata from BQColumns.
     *
     * @return The list of column metadata.
     */
    private List<BQColumnMetadata> convertColumns(final String i_catalogName,
    		final String i_schemaName, final String i_tableName,
    		List<TableFieldSchema> i_fieldSchemaList) throws ErrorException {
        LogUtilities.logFunctionEntrance(m_stmt_logger);

        List<BQColumnMetadata> columns = new ArrayList<BQColumnMetadata>();
        // One column per top-level field; subfields of a field are not read. The raw BigQuery type
        // name is kept alongside the converted SQL type.
        for (TableFieldSchema tableFieldSchema : i_fieldSchemaList) {
            TypeMetadata typeMetadata = TypeMetadata.createTypeMetadata(
                BQCoreUtils.bigqueryToSqlTypeConverter(tableFieldSchema.getType()));
            BQColumnMetadata columnMetadata = new BQColumnMetadata(typeMetadata);
            columnMetadata.setCatalogName(i_catalogName);
            columnMetadata.setSchemaName(i_schemaName);
            columnMetadata.setTableName(i_tableName);
            columnMetadata.setName(tableFieldSchema.getName());
            columnMetadata.setbqTypeName(tableFieldSchema.getType());
            // The raw mode string is stored; BQColumnMetadata.getNullable interprets it.
            columnMetadata.setNullable(tableFieldSchema.getMode());
            columns.add(columnMetadata);
        }
        return columns;
    }

    /**
     * Build a list of BQTables from BQ table lists.
     *
     * @return The list of tables.
     */
    private List<BQTable> convertTables(List<TableList> i_tableLists) {
        LogUtilities.logFunctionEntrance(m_stmt_logger);
        List<BQTable> tables = new ArrayList<BQTable>();

        for (TableList tableList : i_tableLists) {
            List<TableList.Tables> tableListTables = tableList.getTables();
            // A TableList can hold no tables list; such a list contributes no rows.
            if(tableListTables != null) {
                for (TableList.Tables table : tableList.getTables()) {
                    TableReference tableReference = table.getTableReference();
                    // A table without a reference is kept, with null project, dataset and table
                    // names, instead of failing the listing.
                    tables.add(new BQTable(tableReference != null ? tableReference.getProjectId() : null,
                        tableReference != null ? tableReference.getDatasetId() : null,
                        tableReference != null ? tableReference.getTableId() : null,
                        table.getType()));
                }
            }
        }

        return tables;
    }

    /**
     * The method fills in the position of each column in table starting with 1.
     *
     * @param i_columns the list of columns to add position to.
     */
    public void fillColumnPositions(List<BQColumnMetadata> i_columns){

        // Without this guard, get(0) would throw on an empty list.
        if (i_columns.isEmpty()) {
            return;
        }
        int col_position = 1;
        i_columns.get(0).setPosition(col_position);
        //Position increments if column's table name is the same as previous, otherwise its reset to the first position
        for (int i = 1; i < i_columns.size(); i++){
            BQColumnMetadata curr = i_columns.get(i);
            BQColumnMetadata prev = i_columns.get(i-1);
            // Numbering depends on each table's columns being adjacent, which getColumns
            // guarantees by appending table by table. For tables A with 3 columns and B with 2,
            // the positions are 1, 2, 3, 1, 2.
            if (curr.getTableName().equals(prev.getTableName())){
                ++col_position;
                curr.setPosition(col_position);
            } else {
                col_position = 1;
                curr.setPosition(col_position);
            }
        }
    }

    /**
     * Prepares columns metadata received from executing GetColumns query for conversion
     * and fetching.
     *
     * @param i_catalogName The catalog name to filter by.
     * @param i_schemaName The schema name to filter by.
     * @param i_tableName The table name to filter by.
     * @param i_columnName The column name to filter by.
     * @return The list of columns metadata.
     */
    public List<BQColumnMetadata> getColumns(final String i_catalogName, final String i_schemaName,
                                              final String i_tableName, final String i_columnName) throws ErrorException{
        LogUtilities.logFunctionEntrance(m_stmt_logger);
        // Table type is passed as null so that columns of every table type are listed.
        List<BQTable> contextTables = getTables(i_catalogName, i_schemaName, i_tableName, null);
        List<BQColumnMetadata> columns = new ArrayList<BQColumnMetadata>();

        for (BQTable contextTable : contextTables) {
            // One client call per table, so the cost grows with the number of matching tables.
            List<TableFieldSchema> fieldSchemas = m_bqClient.getColumns(i_catalogName, contextTable.getSchemaName(), contextTable.getTableName());
            List<BQColumnMetadata> tableColumns = convertColumns(
                i_catalogName, contextTable.getSchemaName(), contextTable.getTableName(), fieldSchemas);
            columns.addAll(tableColumns);
        }

        // Positions must be filled before the column-name filter, otherwise they would count
        // within the filtered result instead of the table.
        fillColumnPositions(columns);
        return filterByColumnName(columns, i_columnName);
    }

    /**
     * Prepare tables metadata received from executing GetTables query for conversion
     * and fetching.
     *
     * @param i_catalogName The catalog name to filter by.
     * @param i_schemaName The schema name to filter by.
     * @param i_tableName The table name to filter by.
     * @param i_tableType The table type to filter by.
     * @return The list of tables.
     */
    public List<BQTable> getTables(final String i_catalogName, final String i_schemaName,
                                    final String i_tableName, final String i_tableType) throws ErrorException{
        LogUtilities.logFunctionEntrance(m_stmt_logger);
        List<TableList> tableLists = new ArrayList<TableList>();
        List<BQTable> contextTables = new ArrayList<BQTable>();

        // With both schema and table given, one getTable call replaces listing the whole dataset.
        // Otherwise the tables are listed and then narrowed by name below.
        if (!isNullOrEmpty(i_schemaName) && !isNullOrEmpty(i_tableName)) {
            // Query from m_bqClient to get context
            Table bqTable = m_bqClient.getTable(i_catalogName, i_schemaName, i_tableName);
            TableReference tableReference = bqTable.getTableReference();
            BQTable table = new BQTable(
                tableReference != null ? tableReference.getProjectId() : null,
                tableReference != null ? tableReference.getDatasetId() : null,
                tableReference != null ? tableReference.getTableId() : null,
                bqTable.getType());
            contextTables.add(table);
        } else {
            // Query from m_bqClient with project and schema name.
            tableLists = m_bqClient.getTableList(i_catalogName, i_schemaName);
            contextTables = convertTables(tableLists);
        }

        contextTables = filterByType(contextTables, i_tableType);
        // Applied to the single-table lookup as well, so the returned table id must equal the
        // requested name exactly.
        return filterByTableName(contextTables, i_tableName);
    }
}
