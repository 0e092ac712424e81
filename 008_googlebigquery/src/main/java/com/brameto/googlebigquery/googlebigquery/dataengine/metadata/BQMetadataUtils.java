/*
 * Reads BigQuery metadata for datasets, tables, columns and routines through the connection's
 * client and turns the API model objects into the driver's own metadata objects. getColumns first
 * resolves tables with getTables and then asks the client for each table's fields, while
 * getFunctionColumns first resolves routines with getFunctions and then expands their arguments.
 * Both lookups fetch one object directly when schema and name are both given, and otherwise list
 * the whole dataset and filter locally. They filter through a map keyed by the exact name string.
 * Views whose legacy flag conflicts with the configured query dialect are dropped, and column
 * lists then get 1-based positions that restart at each table or function.
 */
package com.brameto.googlebigquery.googlebigquery.dataengine.metadata;

import com.google.api.services.bigquery.model.Argument;
import com.google.api.services.bigquery.model.DatasetList;
import com.google.api.services.bigquery.model.DatasetReference;
import com.google.api.services.bigquery.model.ListRoutinesResponse;
import com.google.api.services.bigquery.model.Routine;
import com.google.api.services.bigquery.model.Table;
import com.google.api.services.bigquery.model.TableFieldSchema;
import com.google.api.services.bigquery.model.TableList;
import com.google.api.services.bigquery.model.TableReference;
import com.brameto.googlebigquery.googlebigquery.client.BQClient;
import com.brameto.googlebigquery.googlebigquery.core.BQConnection;
import com.brameto.googlebigquery.googlebigquery.core.BQConnectionOptions;
import com.brameto.googlebigquery.googlebigquery.core.BQDriver;
import com.brameto.googlebigquery.googlebigquery.exceptions.BQMessageKey;
import com.brameto.googlebigquery.support.ILogger;
import com.brameto.googlebigquery.support.LogUtilities;
import com.brameto.googlebigquery.support.exceptions.ErrorException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * This class deals with all metadata related work like building specific
 * request and converting between Google BigQuery's types and our own.
 */
public class BQMetadataUtils {
    /**
     * Taken from the connection in the constructor; every metadata request in this class goes
     * through this client.
     */
    private final BQClient m_bqClient;
    private final ILogger m_stmt_logger;
    /**
     * Supplies the query dialect used to drop views and the string column length passed to
     * function columns.
     */
    private final BQConnectionOptions m_connectionSettings;
    /**
     * Appended after "routineType:" to build the routine list filter, so each value must match a
     * routine type the listing service accepts.
     */
    private static final String S_FUNCTION = "SCALAR_FUNCTION";
    private static final String S_PROCEDURE = "PROCEDURE";

    /**
     * Constructor to initialize the class.
     *
     * @param stmtLogger The statement logger.
     * @param connection Connection
     */
    public BQMetadataUtils(ILogger stmtLogger, BQConnection connection) {
        m_stmt_logger = stmtLogger;
        m_bqClient = connection.getClient();
        m_connectionSettings = connection.getSettings();
    }

    /**
     * Returns the same list instance, not a copy, when tableType is null or empty; otherwise
     * builds a new list of the tables whose type equals tableType exactly. A table with a null
     * type never matches, because equals is called on tableType. A null list is rejected with
     * NullPointerException.
     */
    private static List<BQTable> filterByType(List<BQTable> tables, String tableType) throws NullPointerException {
        if (null == tables) {
            throw new NullPointerException();
        }

        List<BQTable> filteredTables;
        if (isNullOrEmpty(tableType)) {
            filteredTables = tables;
        } else {
            filteredTables = new ArrayList<>();

            for (BQTable table : tables) {
                if (tableType.equals(table.getTableType())) {
                    filteredTables.add(table);
                }
            }
        }

        return filteredTables;
    }

    /**
     * A string made only of spaces counts as non-empty here, so such a pattern still triggers
     * direct lookups and name filtering.
     */
    public static boolean isNullOrEmpty(String in) {
        return null == in || in.isEmpty();
    }

    private List<BQColumnMetadata> convertColumns(
            final String projectId,
            final String datasetId,
            final String tableId,
            final List<TableFieldSchema> columns) throws ErrorException {
        LogUtilities.logFunctionEntrance(m_stmt_logger);
        // Builds one column object per schema field in the order the API returned them; columns
        // must not be null, which getColumns checks before calling.
        List<BQColumnMetadata> result = new ArrayList<>();

        for (TableFieldSchema aColumn : columns) {
            BQColumnMetadata column =
                    new BQColumnMetadata(projectId, datasetId, tableId, aColumn, m_connectionSettings);
            result.add(column);
        }

        return result;
    }

    /**
     * Gets the schemas for the given projectId
     *
     * @param dataSetList The list of data sets to convert to the schemas.
     * @param projectId The project associated with the schemas.
     */
    protected List<String> convertDatasetsToSchemas(List<DatasetList> dataSetList, String projectId)
            throws ErrorException {
        // Collects dataset ids across every page of the dataset list, in page order; a page with
        // no datasets is skipped rather than treated as an error.
        List<String> result = new ArrayList<>();
        try {
            for (DatasetList dataSetElement : dataSetList) {
                List<DatasetList.Datasets> dataSets = dataSetElement.getDatasets();
                if (null != dataSets) {
                    for (DatasetList.Datasets ds : dataSets) {
                        DatasetReference dsr = ds.getDatasetReference();
                        if (dsr != null) {
                            result.add(dsr.getDatasetId());
                        } else {
                            // A dataset with no reference aborts the whole conversion instead of
                            // returning a partial schema list.
                            throw BQDriver.s_BQMessages.createGeneralException(
                                    BQMessageKey.METADATA_CATALOG_SCHEMA_ERR.name());
                        }
                    }
                }
            }
        } catch (ErrorException errorException) {
            // Rethrown unchanged so that the error raised above is not wrapped a second time by
            // the general handler below.
            throw errorException;
        } catch (Exception exception) {
            // Any other failure, such as a null page list, becomes the same schema error carrying
            // the original exception text as its argument.
            throw BQDriver.s_BQMessages.createGeneralException(
                    BQMessageKey.METADATA_CATALOG_SCHEMA_ERR.name(), new String[]{exception.toString()});
        }

        return result;
    }

    /**
     * Converts TableList to BQS Tables.
     *
     * @param rawTables Table list response to convert.
     * @param tableMap Filled with the tables keyed by table name, if not null.
     * @return List of tables.
     */
    private List<BQTable> convertTables(List<TableList> rawTables, HashMap<String, ArrayList<BQTable>> tableMap) {
        LogUtilities.logFunctionEntrance(m_stmt_logger);
        List<BQTable> result = new ArrayList<>();
        // When the caller passes no map, a local one is filled and discarded, so the loop below
        // does not need separate null handling.
        HashMap<String, ArrayList<BQTable>> tableMapWithCaseTolerance = null != tableMap ? tableMap : new HashMap<>();

        for (TableList tableList : rawTables) {
            List<TableList.Tables> tables = tableList.getTables();
            if (tables != null) {
                for (TableList.Tables currentTable : tables) {
                    boolean legacyViewDialectMatchesConfiguredDialect = true;

                    if (null != currentTable.getView()) {
                        // A null useLegacySql counts as legacy, because only an explicit FALSE
                        // makes the argument false; for example a view with the flag unset is
                        // dropped when the dialect is SQL.
                        legacyViewDialectMatchesConfiguredDialect = verifyViewMatchesSelectedDialect(
                                !Boolean.FALSE.equals(currentTable.getView().getUseLegacySql()));
                    }

                    if (legacyViewDialectMatchesConfiguredDialect) {
                        TableReference tableReference = currentTable.getTableReference();
                        // A missing table reference still yields a table, with null project,
                        // dataset and table ids, rather than skipping the entry.
                        BQTable table = new BQTable(tableReference != null ? tableReference.getProjectId() : null,
                                tableReference != null ? tableReference.getDatasetId() : null
                                , tableReference != null ? tableReference.getTableId() : null, currentTable.getType());

                        result.add(table);

                        ArrayList<BQTable> ceTables;
                        // Tables are grouped by table name, so two tables with the same name in
                        // different datasets end up in one list under that key.
                        if (null == tableMapWithCaseTolerance.get(table.getTableName())) {
                            ceTables = new ArrayList<>();
                            ceTables.add(table);
                        } else {
                            ceTables = tableMapWithCaseTolerance.get(table.getTableName());
                            ceTables.add(table);
                        }

                        tableMapWithCaseTolerance.put(table.getTableName(), ceTables);
                    }
                }
            }
        }

        return result;
    }

    /**
     * Converts ListRoutinesResponse to BQFunction
     *
     * @param listRoutinesResponseList listRoutinesResponse list response to convert.
     * @param tableMap Filled with the functions keyed by function name, if not null.
     *
     * @return List of functions.
     */
    private List<BQFunction> convertRoutines(List<ListRoutinesResponse> listRoutinesResponseList,
                                             HashMap<String, ArrayList<BQFunction>> tableMap, boolean isScalarFunction) {
        LogUtilities.logFunctionEntrance(m_stmt_logger);
        List<BQFunction> result = new ArrayList<>();
        // Uses the same grouping scheme as convertTables, with routines keyed by function name; a
        // null map means a local map is filled and discarded.
        HashMap<String, ArrayList<BQFunction>> tableMapWithCaseTolerance = null != tableMap ? tableMap : new HashMap<>();

        for (ListRoutinesResponse listRoutinesResponse : listRoutinesResponseList) {
            List<Routine> listRoutines = listRoutinesResponse.getRoutines();
            if (listRoutines != null) {
                for (Routine routine : listRoutines) {
                    // Every routine returned is kept, because type filtering already happened in
                    // the list request; the scalar flag comes from the caller, not from the
                    // routine.
                    BQFunction function = new BQFunction(routine, isScalarFunction);
                    result.add(function);

                    ArrayList<BQFunction> functionL;
                    if (null == tableMapWithCaseTolerance.get(function.getFunctionName())) {
                        functionL = new ArrayList<>();
                        functionL.add(function);
                    } else {
                        functionL = tableMapWithCaseTolerance.get(function.getFunctionName());
                        functionL.add(function);
                    }

                    tableMapWithCaseTolerance.put(function.getFunctionName(), functionL);
                }
            }
        }

        return result;
    }

    /**
     * As per ODBC specification Column Position starts with 1.
     *
     * @param columns the list of columns to filed position.
     */
    public void fillColumnPositions(List<BQColumnMetadata> columns) {
        // Requires a non-empty list, since get(0) throws on an empty one; getColumns checks for
        // this before calling. Each row is compared only with the row before it, so the columns of
        // one table must be contiguous. For example, table names A, A, B, A give positions 1, 2,
        // 1, 1.
        BQColumnMetadata column = columns.get(0);
        int position = 1;
        column.setPosition(position);

        for (int i = 1; i < columns.size(); i++) {
            BQColumnMetadata currentColumn = columns.get(i);
            BQColumnMetadata previousColumn = columns.get(i - 1);

            if (currentColumn.getTableName().equals(previousColumn.getTableName())) {
                position++;
                currentColumn.setPosition(position);
            } else {
                position = 1;
                currentColumn.setPosition(position);
            }
        }
    }

    /**
     * As per ODBC specification Function Column Position starts with 1.
     *
     * @param columns the list of columns to filed position.
     */
    public void fillFunctionColumnPositions(List<BQFunctionColumn> columns) {
        // Uses the same numbering scheme as fillColumnPositions, with runs split by function name
        // instead of table name; for example names f, f, g give positions 1, 2, 1. The list must
        // be non-empty and the columns of each function contiguous.
        BQFunctionColumn function = columns.get(0);
        int position = 1;
        function.setColumnPosition(position);

        for (int i = 1; i < columns.size(); i++) {
            BQFunctionColumn currentColumn = columns.get(i);
            BQFunctionColumn previousColumn = columns.get(i - 1);

            if (currentColumn.getFunctionName().equals(previousColumn.getFunctionName())) {
                position++;
                currentColumn.setColumnPosition(position);
            } else {
                position = 1;
                currentColumn.setColumnPosition(position);
            }
        }
    }

    /**
     * Gets columns based on filters.
     *
     * @param projectId  Filter by project id.
     * @param schemaPattern Filter by schema name.
     * @param tablePattern  Filter by table name.
     * @return The list of BQColumns that match the filters
     */
    public List<BQColumnMetadata> getColumns(String projectId, String schemaPattern, String tablePattern)
            throws ErrorException {
        LogUtilities.logFunctionEntrance(m_stmt_logger);

        // Columns are appended table by table, which keeps each table's fields contiguous as the
        // position numbering requires.
        List<BQColumnMetadata> result = new ArrayList<>();

        // retrieving tables based on provided pattern through tables API.
        List<BQTable> tables = getTables(
                projectId,
                schemaPattern,
                tablePattern,
                null);

        // Makes one client call per matched table, so listing a whole dataset costs one request
        // per table; the project id passed in is used, not the table's own project id.
        for (BQTable currentTable : tables) {
            List<TableFieldSchema> columns = m_bqClient.getColumns(
                    projectId,
                    currentTable.getSchemaName(),
                    currentTable.getTableName());

            // A table for which the client returns no field list adds no columns and causes no
            // error.
            if (null != columns) {
                List<BQColumnMetadata> resultColumns = convertColumns(
                        projectId,
                        currentTable.getSchemaName(),
                        currentTable.getTableName(),
                        columns);

                result.addAll(resultColumns);
            }
        }

        // Guarded because fillColumnPositions reads the first element unconditionally.
        if (!result.isEmpty()) {
            fillColumnPositions(result);
        }

        return result;
    }

    /**
     * Gets tables based on filters.
     *
     * @param projectId  Filter by project id.
     * @param schemaPattern Filter by schema name.
     * @param tablePattern  Filter by table name.
     * @param tableType Filter by the table type.
     * @return The list of BQs that match the filters
     * @throws ErrorException ErrorException
     */
    public List<BQTable> getTables(String projectId, String schemaPattern, String tablePattern, String tableType)
            throws ErrorException {
        LogUtilities.logFunctionEntrance(m_stmt_logger);
        List<BQTable> result = new ArrayList<>();
        HashMap<String, ArrayList<BQTable>> tablesMapWithCETolerance = null;

        // With both schema and table name present, a single getTable request replaces listing the
        // dataset. With either one absent, the dataset is listed instead, even when schemaPattern
        // is empty.
        if (!isNullOrEmpty(schemaPattern) && !isNullOrEmpty(tablePattern)) {
            result = new ArrayList<>();
            // use get table if we know schema and table name
            tablesMapWithCETolerance = new HashMap<>();

            // The returned table is used without a null check; a failed lookup surfaces through
            // the client call or the getView access.
            Table table = m_bqClient.getTable(projectId, schemaPattern, tablePattern);
            boolean legacyViewDialectMatchesConfiguredDialect = true;
            // Applies the same dialect check as convertTables, so a direct lookup of a conflicting
            // view yields no result rather than the view.
            if (null != table.getView()) {
                legacyViewDialectMatchesConfiguredDialect =
                        verifyViewMatchesSelectedDialect(!Boolean.FALSE.equals(table.getView().getUseLegacySql()));
            }

            if(legacyViewDialectMatchesConfiguredDialect){
                TableReference tableReference = table.getTableReference();
                BQTable bqTable = new BQTable(tableReference != null ? tableReference.getProjectId() : null,
                        tableReference != null ? tableReference.getDatasetId() : null,
                        tableReference != null ? tableReference.getTableId() : null,
                        table.getType());

                result.add(bqTable);
                ArrayList<BQTable> ceTables;
                if (null == tablesMapWithCETolerance.get(bqTable.getTableName())) {
                    ceTables = new ArrayList<>();
                    ceTables.add(bqTable);
                } else {
                    ceTables = tablesMapWithCETolerance.get(bqTable.getTableName());
                    ceTables.add(bqTable);
                }

                tablesMapWithCETolerance.put(bqTable.getTableName(), ceTables);
            }

        } else {
            // Fetch list of tables.
            tablesMapWithCETolerance = new HashMap<>();
            // All tables of the dataset are fetched and grouped by name here; name filtering
            // happens afterwards.
            List<TableList> tableList = m_bqClient.getTableList(projectId, schemaPattern);
            result = convertTables(tableList, tablesMapWithCETolerance);
        }

        // send only matched tables 'bq' case tolerance table names.
        if (!isNullOrEmpty(tablePattern)) {
            // The pattern is used as an exact map key, with no wildcard handling, so "orders" does
            // not match a table named "Orders". On a match, the result becomes the list stored in
            // the map, not a copy; on no match, the result is empty.
            if (null != tablesMapWithCETolerance && null != tablesMapWithCETolerance.get(tablePattern)) {
                result = tablesMapWithCETolerance.get(tablePattern);
            } else {
                // clear result.
                result = new ArrayList<>();
            }
        }

        // Type filtering runs last, on whatever the name filter left.
        if (!isNullOrEmpty(tableType)) {
            result = filterByType(result, tableType);
        }

        return result;
    }

    /**
     * Gets functions based on filters.
     *
     * @param projectId  Filter by project id.
     * @param schemaPattern Filter by schema name.
     * @param functionPattern  Filter by function name.
     * @param isScalarFunction The type is SCALAR_FUNCTION or PROCEDURE
     * @return The list of BQFunction that match the filters
     * @throws ErrorException ErrorException
     */
    public List<BQFunction> getFunctions(String projectId, String schemaPattern, String functionPattern,
                                         boolean isScalarFunction)
            throws ErrorException {
        LogUtilities.logFunctionEntrance(m_stmt_logger);
        HashMap<String, ArrayList<BQFunction>> functionMapWithCETolerance = null;
        List<BQFunction> result = new ArrayList<>();

        // As in getTables, a direct getFunction call replaces listing only when both schema and
        // function name are given.
        if (!isNullOrEmpty(schemaPattern) && !isNullOrEmpty(functionPattern)) {
            functionMapWithCETolerance = new HashMap<>();

            // Here the routine type is not checked against isScalarFunction; the returned routine
            // is wrapped with the requested flag whatever it is.
            Routine routine = m_bqClient.getFunction(projectId, schemaPattern, functionPattern);
            BQFunction function = new BQFunction(routine, isScalarFunction);
            result.add(function);

            ArrayList<BQFunction> functions;
            if (null == functionMapWithCETolerance.get(function.getFunctionName())) {
                functions = new ArrayList<>();
                functions.add(function);
            } else {
                functions = functionMapWithCETolerance.get(function.getFunctionName());
                functions.add(function);
            }

            functionMapWithCETolerance.put(function.getFunctionName(), functions);
        } else {
            // Builds a filter such as "routineType:SCALAR_FUNCTION" when isScalarFunction is true,
            // or "routineType:PROCEDURE" otherwise.
            StringBuilder filter = new StringBuilder("routineType:");
            if (isScalarFunction) {
                filter.append(S_FUNCTION);
            } else {
                filter.append(S_PROCEDURE);
            }

            functionMapWithCETolerance = new HashMap<>();
            // The listing is narrowed by routine type on the service side, so convertRoutines
            // keeps everything it receives.
            List<ListRoutinesResponse> tableList = m_bqClient.getFunctionList(projectId, schemaPattern,
                    filter.toString());
            result = convertRoutines(tableList, functionMapWithCETolerance, isScalarFunction);
        }

        // send only matched tables 'bq' case tolerance table names.
        if (!isNullOrEmpty(functionPattern)) {
            // Applies the same exact-key name filter as getTables: a literal name match returns
            // that map list, and anything else gives an empty result.
            if (null != functionMapWithCETolerance && null != functionMapWithCETolerance.get(functionPattern)) {
                result = functionMapWithCETolerance.get(functionPattern);
            } else {
                // clear result.
                result = new ArrayList<>();
            }
        }

        return result;
    }

    /**
     * Fetch the list of BQFunctionColumns
     *
     * @param projectId        the project id filter
     * @param schemaPattern    the pattern to filter the result
     * @param functionPattern  the function name pattern
     * @param isScalarFunction the function type, SCALAR_FUNCTION vs PROCEDURE
     * @return List of called BQFunctionColumn
     * @throws ErrorException ErrorException
     */
    public List<BQFunctionColumn> getFunctionColumns(String projectId, String schemaPattern, String functionPattern,
                                                     boolean isScalarFunction)
            throws ErrorException {
        LogUtilities.logFunctionEntrance(m_stmt_logger);
        List<BQFunctionColumn> result = new ArrayList<>();

        List<BQFunction> functions = getFunctions(
                projectId,
                schemaPattern,
                functionPattern,
                isScalarFunction);

        // Each routine argument becomes one function column, carrying its routine and the
        // configured string column length.
        for (BQFunction currentFunction : functions) {
            List<Argument> arguments = currentFunction.getArguments();
            // A routine with no arguments adds no columns.
            if (null != arguments) {
                for (Argument argument : arguments) {
                    BQFunctionColumn column = new BQFunctionColumn(
                            argument,
                            currentFunction.getRoutine(),
                            m_connectionSettings.m_stringColumnLength);
                    result.add(column);
                }
            }
        }

        // Guarded because fillFunctionColumnPositions reads the first element and would throw on
        // an empty list.
        if (!result.isEmpty()) {
            fillFunctionColumnPositions(result);
        }

        return result;
    }

    private boolean verifyViewMatchesSelectedDialect(boolean useLegacySql) {
        boolean onSelectedDialect = true;

        // Only two combinations reject a view: a legacy view under dialect SQL, or a non-legacy
        // view under dialect BIG_QUERY. For any other dialect value the view is kept.
        BQConnectionOptions.QueryDialect m_queryDialect = m_connectionSettings.m_queryDialect;
        if ((useLegacySql && m_queryDialect == BQConnectionOptions.QueryDialect.SQL)
                || (!useLegacySql && m_queryDialect == BQConnectionOptions.QueryDialect.BIG_QUERY)) {
            onSelectedDialect = false;
        }
        return onSelectedDialect;
    }
}
