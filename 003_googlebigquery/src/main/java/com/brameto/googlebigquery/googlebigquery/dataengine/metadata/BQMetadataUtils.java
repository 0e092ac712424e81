/*
 * Turns BigQuery API metadata (dataset lists, table lists, single tables, field schemas, table
 * constraints and routines) into the driver's own metadata objects, such as BQTable,
 * BQColumnMetadata, BQPrimaryKey, BQForeignKey, BQFunction and BQFunctionColumn. Each public
 * lookup fetches raw data through the shared BQClient, converts it, then narrows the result by
 * exact name and, for tables, by type. Table and routine results are grouped in name-to-list maps
 * so that a requested name can be picked out after a whole listing has been converted. Views whose
 * legacy SQL flag conflicts with the configured query dialect are dropped. Export foreign keys
 * come from an INFORMATION_SCHEMA query run as a job, not from table constraints.
 */
package com.brameto.googlebigquery.googlebigquery.dataengine.metadata;

import com.google.api.services.bigquery.model.Argument;
import com.google.api.services.bigquery.model.DatasetList;
import com.google.api.services.bigquery.model.DatasetReference;
import com.google.api.services.bigquery.model.ListRoutinesResponse;
import com.google.api.services.bigquery.model.Routine;
import com.google.api.services.bigquery.model.Table;
import com.google.api.services.bigquery.model.TableCell;
import com.google.api.services.bigquery.model.TableConstraints;
import com.google.api.services.bigquery.model.TableFieldSchema;
import com.google.api.services.bigquery.model.TableList;
import com.google.api.services.bigquery.model.TableReference;
import com.google.api.services.bigquery.model.TableRow;
import com.brameto.googlebigquery.googlebigquery.BQExecutionContext;
import com.brameto.googlebigquery.googlebigquery.client.BQClient;
import com.brameto.googlebigquery.googlebigquery.client.BQQueryResponse;
import com.brameto.googlebigquery.googlebigquery.client.IBQResponse;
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
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Utility class for metadata retrieval.
 */
public class BQMetadataUtils
{
    // Reference to the BQClient to retrieve data.
    private final BQClient m_bqClient;

    // Reference logger for the statement.
    private final ILogger m_stmt_logger;

    // Reference to all the connection settings.
    private final BQConnectionOptions m_connectionSettings;

  /**
   * Routine type value appended to the "routineType:" list filter in getFunctions when scalar
   * functions are requested.
   */
  private final static String S_FUNCTION = "SCALAR_FUNCTION";

  /**
   * Routine type value used in the same filter when isScalar is false.
   */
  private final static String S_PROCEDURE = "PROCEDURE";

  /**
   * getExportForeignKeys fills the nine %s slots in this order: project and dataset for
   * KEY_COLUMN_USAGE, project and dataset for TABLE_CONSTRAINTS, the primary key table name as a
   * string literal, project and dataset for CONSTRAINT_COLUMN_USAGE, then project and region for
   * the region-wide KEY_COLUMN_USAGE view. Each row has eleven columns: five describe the primary
   * key column, three name the referencing constraint, and three give the foreign key table,
   * column and ordinal, matched to the primary key column through POSITION_IN_UNIQUE_CONSTRAINT.
   */
  private final static String S_Export_Foreign_Key_Query =
      "with pk_constraint as (\r\n" +
          " select key_column_usage.constraint_catalog as pk_project, key_column_usage.constraint_schema as pk_dataset, key_column_usage.table_name as pk_table, key_column_usage.column_name as pk_column, key_column_usage.ordinal_position as pk_column_ordinal_position\r\n" +
          " from `%s`.`%s`.INFORMATION_SCHEMA.KEY_COLUMN_USAGE key_column_usage\r\n" +
          " inner join `%s`.`%s`.INFORMATION_SCHEMA.TABLE_CONSTRAINTS table_constraints\r\n" +
          " on table_constraints.table_name = key_column_usage.table_name and table_constraints.constraint_name = key_column_usage.constraint_name and table_constraints.constraint_schema = key_column_usage.constraint_schema\r\n" +
          " where table_constraints.CONSTRAINT_TYPE = 'PRIMARY KEY' and TRIM(table_constraints.table_name) = '%s'),\r\n" +
          "pk_references as (\r\n" +
          "select pk_constraint.*, constraints_column_usage.constraint_catalog as fk_constraint_catalog,constraints_column_usage.constraint_schema as fk_constraint_schema, constraints_column_usage.constraint_name as fk_constraint_name\r\n" +
          " from pk_constraint join `%s`.`%s`.INFORMATION_SCHEMA.CONSTRAINT_COLUMN_USAGE constraints_column_usage\r\n" +
          " on pk_constraint.pk_table = constraints_column_usage.table_name and pk_constraint.pk_column = constraints_column_usage.column_name and pk_constraint.pk_dataset = constraints_column_usage.TABLE_SCHEMA)\r\n" +
          "select pk_references.*, key_column_usage.table_name as fk_table_name,  key_column_usage.column_name as fk_column_name, key_column_usage.ordinal_position as fk_column_ordinal_position\r\n" +
          "from `%s.region-%s`.INFORMATION_SCHEMA.KEY_COLUMN_USAGE key_column_usage\r\n" +
          "join pk_references\r\n" +
          "on pk_references.fk_constraint_name = key_column_usage.constraint_name\r\n" +
          "  and pk_references.fk_constraint_schema = key_column_usage.constraint_schema\r\n" +
          "  and pk_references.pk_column_ordinal_position = key_column_usage.POSITION_IN_UNIQUE_CONSTRAINT\r\n" +
          "order by pk_table, pk_column_ordinal_position, pk_column ";

  /**
   * Takes the client and settings from the live connection; the logger is used for entry logging
   * and is also handed to each BQColumnMetadata built here.
   */
  public BQMetadataUtils(ILogger stmt_logger, BQConnection connection)
  {

    m_stmt_logger = stmt_logger;
    m_bqClient = connection.getClient();

    m_connectionSettings = connection.getSettings();
  }

  /**
   * Builds the helper from a client and settings supplied directly, without a BQConnection.
   */
  public BQMetadataUtils(ILogger stmt_logger, BQClient client, BQConnectionOptions settings)
  {

    m_stmt_logger = stmt_logger;
    m_bqClient = client;
    m_connectionSettings = settings;
  }

    /**
     * Filter the list of tables by table type and return the filtered
     * list.
     *
     * @param tables The tables to filter.
     * @param tableType The set of types to filter for. If empty,
     * no filtering occurs and the tables are returned.
     *
     * @return The filtered tables.
     */
    private static List<BQTable> filterByType(List<BQTable> tables,
        String tableType) throws NullPointerException
    {
        // A null list is rejected even when no type filter is given.
        if (null == tables)
        {
            throw new NullPointerException();
        }

        // A null or empty type means no filtering, and the caller gets back the same list
        // instance, not a copy.
        if (isNullOrEmpty(tableType))
        {
            return tables;
        }

        List<BQTable> filteredTables = new ArrayList<BQTable>();

        for (BQTable table : tables)
        {
            // Exact, case-sensitive match, so a table whose type is null never matches a non-empty
            // filter.
            if (tableType.equals(table.getTableType()))
            {
                filteredTables.add(table);
            }
        }

        return filteredTables;
    }

    public static boolean isNullOrEmpty(String value)
    {
        // A string of only spaces counts as non-empty here.
        return (null == value || value.isEmpty());
    }

    /**
     * Escapes a value that is placed between backticks in the generated query. Backslashes are
     * doubled first so that the backslash added before each backtick is not itself doubled: a`b
     * becomes a\`b, and a\b becomes a\\b.
     */
    private static String escapeQuotedIdentifier(String value)
    {
        return value.replace("\\", "\\\\").replace("`", "\\`");
    }

    /**
     * Same scheme for a value inside single quotes: backslashes are doubled first, then each quote
     * gets a backslash, so it's becomes it\'s.
     */
    private static String escapeStringLiteral(String value)
    {
        return value.replace("\\", "\\\\").replace("'", "\\'");
    }

    /**
     * Helper method.
     * @param tableColumns the list of TableFieldSchema to be converted.
     * @return the list of BQColumnMetatdata.
     */
    private List<BQColumnMetadata> convertColumns(String catalogName, String schemaName,
        String tableName, List<TableFieldSchema> tableColumns) throws ErrorException
    {
        LogUtilities.logFunctionEntrance(m_stmt_logger);
        List<BQColumnMetadata> columns = new ArrayList<BQColumnMetadata>();
        // Builds one BQColumnMetadata per field, in schema order; fillColumnPositions later
        // numbers them in this order. A null tableColumns would throw here, which is why
        // getColumns checks for null first.
        for (TableFieldSchema schema : tableColumns)
        {
            BQColumnMetadata column = new BQColumnMetadata(m_stmt_logger,
                catalogName, schemaName, tableName, schema, m_connectionSettings);
            columns.add(column);
        }
        return columns;
    }

    /**
     * Extract the DatasetReference's from a list of DatatestList.
     *
     * @param dataset the Dataset list.
     * @return the list of DatasetReference.
     */
    public static List<DatasetReference> convertDatasetListToDatasetReferences(List<DatasetList> dataset) throws ErrorException
    {
        // Flattens every page of dataset results into one list of references, keeping their order.
        List<DatasetReference> catalogSchemas = new ArrayList<DatasetReference>();

        try {
          for (DatasetList datasetList : dataset) {
            List<DatasetList.Datasets> datasets = datasetList.getDatasets();
            // A page without datasets is skipped and is not treated as an error.
            if (null == datasets) {
              continue;
            }
            for (DatasetList.Datasets datasetItem : datasets) {
              DatasetReference datasetReference = datasetItem.getDatasetReference();
              // A dataset entry without a reference aborts the whole conversion with
              // METADATA_CATALOG_SCHEMA_ERR, and nothing gathered so far is returned.
              if (datasetReference != null) {
                catalogSchemas.add(datasetReference);
              } else {
                throw BQDriver.s_BQMessages.createGeneralException(
                    BQMessageKey.METADATA_CATALOG_SCHEMA_ERR.name());
              }
            }
          }
        }catch (ErrorException e) {
          // Rethrows the driver's own error unchanged so that the generic handler below does not
          // wrap it a second time.
          throw e;
        } catch (Exception e) {
          // Any other failure, such as the NullPointerException from a null input list, is wrapped
          // under the same message key with the exception text as its parameter.
          throw BQDriver.s_BQMessages.createGeneralException(
              BQMessageKey.METADATA_CATALOG_SCHEMA_ERR.name(), new String[] {e.toString()});
        }

        return catalogSchemas;
    }

    /**
     * Converts the list of TableList representation
     * to internal representation.
     * @param tables the list of TableList to be converted.
     * @param bqTableNameToBQTable filled with the tables by their names.
     * @return the list of BQTable.
     */
    private List<BQTable> convertTables(List<TableList> tables, Map<String, ArrayList<BQTable>> bqTableNameToBQTable)
    {
        LogUtilities.logFunctionEntrance(m_stmt_logger);
        List<BQTable> allTables = new ArrayList<BQTable>();
        for (TableList tableAttributes : tables)
        {
            String tableName;
            List<TableList.Tables> tableList = tableAttributes.getTables();
            BQTable bqTable;
            if (null == tableList)
            {
                continue;
            }

            for (TableList.Tables tableItem : tableList)
            {
                // A view is kept only when its SQL flavour agrees with the configured dialect;
                // entries without a view always pass.
                boolean legacyViewDialectMatchesConfiguredDialect = true;
                if (null != tableItem.getView()) {
                    // A null useLegacySql counts as legacy, because only an explicit FALSE makes
                    // the argument false.
                    legacyViewDialectMatchesConfiguredDialect = verifyViewMatchesSelectedDialect(!Boolean.FALSE.equals(tableItem.getView().getUseLegacySql()));
                }
                if (!legacyViewDialectMatchesConfiguredDialect) {
                    continue;
                }
                TableReference tableReference = tableItem.getTableReference();
                // A missing reference leaves project, dataset and table id null, so such an entry
                // is grouped under a null name, which HashMap accepts as a key.
                bqTable = new BQTable(tableReference != null ? tableReference.getProjectId(): null,
                                          tableReference != null ? tableReference.getDatasetId(): null,
                                              tableReference != null ? tableReference.getTableId(): null,
                                                tableItem.getType() );

                allTables.add(bqTable);
                tableName = bqTable.getTableName();
                ArrayList<BQTable> bqTableforOneName = new ArrayList<BQTable>();
                // Tables with the same name in different datasets collect in one list in encounter
                // order; for example, orders in ds1 and then in ds2 gives orders -> [ds1.orders,
                // ds2.orders].
                if(null == bqTableNameToBQTable.get(tableName))
                {
                    bqTableforOneName.add(bqTable);
                } else {
                    bqTableforOneName = bqTableNameToBQTable.get(tableName);
                    bqTableforOneName.add(bqTable);
                }
                // For an existing name this stores the same list again; for a new name it records
                // the fresh one-element list.
                bqTableNameToBQTable.put(tableName, bqTableforOneName);
            }
        }
        return allTables;
    }

    /**
     * Works like convertTables but for routines. Every routine on every non-null page becomes a
     * BQFunction built with the caller's scalar flag and is also grouped by name in the caller's
     * map, so getFunctions can look up one name. No dialect check is made here.
     */
    private List<BQFunction> convertRoutines(List<ListRoutinesResponse> routines,
        HashMap<String, ArrayList<BQFunction>> functionNameToBQFunction, boolean scalar_function)
    {
      LogUtilities.logFunctionEntrance(m_stmt_logger);
      List<BQFunction> allFunctions = new ArrayList<BQFunction>();
      for (ListRoutinesResponse routineAttrs : routines) {
          String functionName;
          List<Routine> routineList = routineAttrs.getRoutines();
          BQFunction bqFunction;
          if (null == routineList) {
              continue;
          }

          for (Routine routine : routineList) {
              bqFunction = new BQFunction(routine, scalar_function);
              allFunctions.add(bqFunction);
              functionName = bqFunction.getFunctionName();
              ArrayList<BQFunction> bqFunctionforOneName = new ArrayList<BQFunction>();
              if (null == functionNameToBQFunction.get(functionName)) {
                  bqFunctionforOneName.add(bqFunction);
              } else {
                  bqFunctionforOneName = functionNameToBQFunction.get(functionName);
                  bqFunctionforOneName.add(bqFunction);
              }
              functionNameToBQFunction.put(functionName, bqFunctionforOneName);
          }
      }

      return allFunctions;
    }

    /**
     * Gives each column its 1-based position within its table, restarting at 1 whenever the table
     * name differs from the previous column's. Columns must be grouped by table: t1,t1,t2,t2 gives
     * 1,2,1,2, while t1,t2,t1 gives 1,1,1. The list must be non-empty because element 0 is read
     * unconditionally.
     */
    public void fillColumnPositions(List<BQColumnMetadata> columns) {
        int position = 1;
        columns.get(0).setPosition(position);
        for (int i = 1; i < columns.size(); i++) {
            BQColumnMetadata curCol = columns.get(i);
            BQColumnMetadata preCol = columns.get(i - 1);
            if (curCol.getTableName().equals(preCol.getTableName())) {
                position++;
                curCol.setPosition(position);
            } else {
                position = 1;
                curCol.setPosition(position);
            }
        }
    }

    /**
     * Uses the same numbering for function arguments, keyed on function name: arguments x, y, z of
     * one routine get 1, 2, 3. It also needs a non-empty list.
     */
    public void fillFunctionColumnPositions(List<BQFunctionColumn> columns) {
    int position = 1;
    columns.get(0).setColumnPosition(position);
    for (int i = 1; i < columns.size(); i++) {
      BQFunctionColumn curColumn = columns.get(i);
      BQFunctionColumn preColumn = columns.get(i - 1);
      if (curColumn.getFunctionName().equals(preColumn.getFunctionName())) {
        position++;
        curColumn.setColumnPosition(position);
      } else {
        position = 1;
        curColumn.setColumnPosition(position);
      }
    }
  }
    /**
     * Get the column metadata for the specified table.
     */
    public List<BQColumnMetadata> getColumns(BQTable table) throws ErrorException
    {
        LogUtilities.logFunctionEntrance(m_stmt_logger);

        List<BQColumnMetadata> returnResult = new ArrayList<BQColumnMetadata>();

        // Fetches the field schema of one table; a null result gives an empty list rather than an
        // error.
        List<TableFieldSchema> results = m_bqClient.getColumns(
                                             table.getCatalogName(),
                                             table.getSchemaName(),
                                             table.getTableName());
        // Check for null before converting
        if (null != results)
        {
            // Do the conversion
            returnResult.addAll(convertColumns(
                table.getCatalogName(), table.getSchemaName(),
                    table.getTableName(), results));
        }
        
        // This guard is needed because fillColumnPositions reads the first element.
        if (!returnResult.isEmpty())
        {
        	fillColumnPositions(returnResult);
        }
        
        return returnResult;
    }

  /**
   * Reads the primary key from the table's constraints and emits one BQPrimaryKey per key column,
   * numbered from 1 in constraint order; for example, columns [id, region] give id=1 and region=2.
   * A table without constraints or without a primary key yields an empty list.
   */
  public List<BQPrimaryKey> getPrimaryKeys(BQTable table)
      throws ErrorException {

    LogUtilities.logFunctionEntrance(m_stmt_logger);

    List<BQPrimaryKey> returnResult = new ArrayList<BQPrimaryKey>();

    TableConstraints tableConstraints = m_bqClient.getTableConstraints(table.getCatalogName(),
        table.getSchemaName(), table.getTableName());

    if (tableConstraints != null
        && tableConstraints.getPrimaryKey() != null) {
      TableConstraints.PrimaryKey primaryKey = tableConstraints.getPrimaryKey();

      for (int i = 0; i < primaryKey.getColumns().size(); i++) {
        returnResult.add(new BQPrimaryKey(table.getCatalogName(),
            table.getSchemaName(),
            table.getTableName(),
            primaryKey.getColumns().get(i), i+1));
      }
    }
    return returnResult;
  }

  /**
   * Emits one BQForeignKey per column reference of each foreign key and passes the 0-based
   * reference index, so a two-column key produces entries 0 and 1. A table without foreign key
   * constraints gives an empty list.
   */
  public List<BQForeignKey> getForeignKeys(BQTable table)
      throws ErrorException {
    LogUtilities.logFunctionEntrance(m_stmt_logger);
    List<BQForeignKey> returnResult = new ArrayList<BQForeignKey>();
    TableConstraints tableConstraints = m_bqClient.getTableConstraints(table.getCatalogName(),
        table.getSchemaName(), table.getTableName());

    if (tableConstraints != null
        && tableConstraints.getForeignKeys() != null) {
      List<TableConstraints.ForeignKeys> foreignKeys = tableConstraints.getForeignKeys();

      for (TableConstraints.ForeignKeys foreignKey : foreignKeys) {
        for (int i = 0; i < foreignKey.getColumnReferences().size(); i++) {
          returnResult.add(new BQForeignKey(table, foreignKey, i));
        }
      }
    }
    return returnResult;
  }

    /**
     * Finds foreign keys in other tables that point at this table's primary key by running
     * S_Export_Foreign_Key_Query as a query. The table's location is needed because the last part
     * of the query reads the region-wide INFORMATION_SCHEMA view, which reaches referencing tables
     * in other datasets of the same project and region.
     */
    public List<BQForeignKey> getExportForeignKeys(BQTable table)
        throws ErrorException {
        LogUtilities.logFunctionEntrance(m_stmt_logger);

        // Catalog, schema and table name must all be present, since each is spliced into the
        // query; otherwise METADATA_FUNCTION_NOT_FOUND_ERR is raised before any client call is
        // made.
        if (null == table || isNullOrEmpty(table.getCatalogName()) || isNullOrEmpty(table.getSchemaName()) || isNullOrEmpty(table.getTableName())) {
            throw BQDriver.s_BQMessages.createGeneralException(
                BQMessageKey.METADATA_FUNCTION_NOT_FOUND_ERR.name(),
                new String[] {"Driver did not get correct information for primary key table."});
        }
        // This extra metadata call fetches the table only to learn its location.
        Table info = m_bqClient.getTable(table.getCatalogName(), table.getSchemaName(), table.getTableName());
        if (null == info || null == info.getLocation()) {
            throw BQDriver.s_BQMessages.createGeneralException(
                BQMessageKey.METADATA_FUNCTION_NOT_FOUND_ERR.name(),
                new String[] {"Driver could not get dataset region."});
        }
        String region = info.getLocation();
        List<BQForeignKey> bqForeignKeys = new ArrayList<BQForeignKey>();

        // A fresh context built from the connection settings runs the query through the jobs query
        // path without a destination table.
        BQExecutionContext context = new BQExecutionContext(m_connectionSettings);
        context.useDestinationTable = false;
        context.useJobsQuery = true;
        // Identifiers are escaped for backtick quoting, and the table name is escaped for the
        // single-quoted literal, matching where each one lands in the query.
        String catalogName = escapeQuotedIdentifier(table.getCatalogName());
        String schemaName = escapeQuotedIdentifier(table.getSchemaName());
        context.query = String.format(S_Export_Foreign_Key_Query, catalogName, schemaName,
                                      catalogName, schemaName, escapeStringLiteral(table.getTableName()),
                                      catalogName, schemaName, catalogName, escapeQuotedIdentifier(region));

        // Both the lock and the cancel flag are created per call and are not stored anywhere in
        // this class.
        Object stateLock = new Object();
        AtomicBoolean isCanceled = new AtomicBoolean(false);
        IBQResponse response = m_bqClient.executeQuery(context, stateLock, isCanceled);
        // Anything other than a BQQueryResponse, including null, is treated as a malformed
        // INFORMATION_SCHEMA result.
        if (null == response || !(response instanceof BQQueryResponse)) {

            throw BQDriver.s_BQMessages.createGeneralException(
                BQMessageKey.METADATA_FUNCTION_NOT_FOUND_ERR.name(),
                new String[] {"information schema response is not correct."});
        } else {
            BQQueryResponse queryResponse = (BQQueryResponse) response;
            // No rows means no table references this primary key, so an empty list is returned.
            if (null == queryResponse.getRows()) {
                return bqForeignKeys;
            }
            for (int i =0; i < queryResponse.getRows().size(); i++) {
                List<TableCell> tableCells = queryResponse.getRows().get(i).getF();

                // Each row must have exactly the eleven columns the query selects; any other shape
                // aborts the whole lookup.
                if (null == tableCells || tableCells.size() != 11) {
                    throw BQDriver.s_BQMessages.createGeneralException(
                        BQMessageKey.METADATA_FUNCTION_NOT_FOUND_ERR.name(),
                        new String[] {"information schema response is not correct."});
                }
                // Cells 0 to 3 are the primary key's project, dataset, table and column; cell 4,
                // the primary key ordinal, is not read. A null cell becomes an empty string.
                String PKCatalogName= tableCells.get(0).getV() != null ? tableCells.get(0).getV().toString() : "";
                String PKSchemaName= tableCells.get(1).getV() != null ? tableCells.get(1).getV().toString() : "";
                String PKTableName= tableCells.get(2).getV() != null ? tableCells.get(2).getV().toString() : "";
                String PKColumnName= tableCells.get(3).getV() != null ? tableCells.get(3).getV().toString() : "";

                // Cells 5 and 6 are the referencing constraint's project and dataset, and cell 7
                // is its constraint name.
                String FKCatalogName = tableCells.get(5).getV() != null ? tableCells.get(5).getV().toString() : "";
                String FKSchemaName = tableCells.get(6).getV() != null ? tableCells.get(6).getV().toString() : "";
                String FKName = tableCells.get(7).getV() != null ? tableCells.get(7).getV().toString() : "";
                // The constraint name is split on dots and kept only when it has exactly two
                // parts, taking the second: ds.fk_orders gives fk_orders, while an empty name, a
                // name without a dot or a name with three parts gives null.
                String[] FKNameArray = FKName.split("\\.");
                FKName = FKNameArray != null ? (FKNameArray.length == 2 ? FKNameArray[1] : null) : null;

                // Cells 8 and 9 name the foreign key table and column.
                String FKTableName = tableCells.get(8).getV() != null ? tableCells.get(8).getV().toString() : "";
                String FKColumnName = tableCells.get(9).getV() != null ? tableCells.get(9).getV().toString() : "";
                // Cell 10, the foreign key column's ordinal, becomes the key sequence; null gives
                // 0, and a non-numeric value throws NumberFormatException.
                int keySequence =tableCells.get(10).getV() != null ? Integer.parseInt(tableCells.get(10).getV().toString()) : 0;

                // Adds one result per row, in the query's order of primary key table and then
                // primary key column position.
                bqForeignKeys.add(new BQForeignKey().setPKCatalogName(PKCatalogName).setPKSchemaName(PKSchemaName).setPKTableName(PKTableName)
                                        .setPKColumnName(PKColumnName).setFKCatalogName(FKCatalogName).setFKSchemaName(FKSchemaName)
                                        .setForeignKeyName(FKName).setFKTableName(FKTableName).setFKColumnName(FKColumnName)
                                        .setKeySequence(keySequence));
           }

        }
        return bqForeignKeys;
    }

    /**
     * Get the table metadata for the specified table.
     */
    public List<BQTable> getTables(String catalog, String schema, String table, String tableType) throws ErrorException
    {
        LogUtilities.logFunctionEntrance(m_stmt_logger);

        List<TableList> tableLists;
        List<BQTable> allBQTables;

        Map<String, ArrayList<BQTable>> bqTableNameToBQTable = null;

        // Without a schema, the client lists tables for the catalog alone, and everything it
        // returns is indexed by name; a table name given without a schema is then matched across
        // that whole listing.
        if (isNullOrEmpty(schema))
        {
            tableLists = m_bqClient.getTableList(catalog);
            bqTableNameToBQTable = new HashMap<String, ArrayList<BQTable>>();
            allBQTables = convertTables(tableLists, bqTableNameToBQTable);
        }
        else
        {
            // When schema and table are both given, only that one table is fetched, and a name map
            // is still built so the shared name lookup below works the same way.
            if (!isNullOrEmpty(table))
            {
                allBQTables = new ArrayList<BQTable>();
                bqTableNameToBQTable = new HashMap<String, ArrayList<BQTable>>();
                Table tableObject = m_bqClient.getTable(catalog, schema, table);
                boolean legacyViewDialectMatchesConfiguredDialect = true;
                // This is the same dialect check as in convertTables; a mismatching view leaves
                // the map empty, so the lookup below returns an empty list.
                if (null != tableObject.getView()) {
                    legacyViewDialectMatchesConfiguredDialect = verifyViewMatchesSelectedDialect(!Boolean.FALSE.equals(tableObject.getView().getUseLegacySql()));
                }
                if (legacyViewDialectMatchesConfiguredDialect) {
                    TableReference tableReference = tableObject.getTableReference();
                    BQTable bqTable = new BQTable(tableReference != null ? tableReference.getProjectId() : null,
                                                      tableReference != null ? tableReference.getDatasetId(): null,
                                                         tableReference != null ? tableReference.getTableId(): null,
                                                               tableObject.getType() );
                    allBQTables.add(bqTable);
                    String tableName = bqTable.getTableName();
                    ArrayList<BQTable> bqTableforOneName = new ArrayList<BQTable>();
                    if (null == bqTableNameToBQTable.get(tableName)) {
                        bqTableforOneName.add(bqTable);
                    } else {
                        bqTableforOneName = bqTableNameToBQTable.get(tableName);
                        bqTableforOneName.add(bqTable);
                    }
                    bqTableNameToBQTable.put(tableName, bqTableforOneName);
                }
            }
            else
            {
                // With a schema but no table, the dataset is listed and the name map is discarded;
                // bqTableNameToBQTable stays null, which the lookup below never reaches because it
                // runs only when a table name is given.
                tableLists = m_bqClient.getTableList(catalog, schema);
                allBQTables = convertTables(tableLists, new HashMap<String, ArrayList<BQTable>>());
            }
        }

        if (!isNullOrEmpty(table))
        {
            // Exact, case-sensitive name match: with schema empty and table orders, two datasets
            // each holding orders give both BQTables, and no match gives an empty list.
            if (null != bqTableNameToBQTable && null != bqTableNameToBQTable.get(table))
            {
                allBQTables = bqTableNameToBQTable.get(table);
            }
            else
            {
                allBQTables = new ArrayList<BQTable>();
            }
        }

        // The type filter applies last, to whatever the name step left.
        if (!isNullOrEmpty(tableType))
        {
            return filterByType(allBQTables, tableType);
        }
        else
        {
            return allBQTables;
        }
    }

    /**
     * Get the function metadata for the specified function.
     */
    public List<BQFunction> getFunctions(String catalog, String schema, String function, boolean isScalar) throws ErrorException
    {
        LogUtilities.logFunctionEntrance(m_stmt_logger);

        List<ListRoutinesResponse> routinesResponses;
        List<BQFunction> allBQFunctions;
        HashMap<String, ArrayList<BQFunction>> functionNameToBQFunction = new HashMap<String, ArrayList<BQFunction>>();

        // A missing schema or function name falls back to listing routines of the requested kind,
        // using the filter routineType:SCALAR_FUNCTION for scalar functions and
        // routineType:PROCEDURE otherwise.
        if (isNullOrEmpty(schema) || isNullOrEmpty(function)){
          String filter = "routineType:";
          if (isScalar) {
            filter += S_FUNCTION;
          } else {
            filter += S_PROCEDURE;
          }
          routinesResponses = m_bqClient.getFunctionList(catalog, schema, filter);
          allBQFunctions = convertRoutines(routinesResponses, functionNameToBQFunction, isScalar);
        } else {
            // When schema and function name are both given, the one routine is fetched directly
            // and indexed under the name its BQFunction reports.
            Routine routine = m_bqClient.getFunction(catalog, schema, function);

            allBQFunctions = new ArrayList<BQFunction>();
            BQFunction bqFunction = new BQFunction(routine, isScalar);
            allBQFunctions.add(bqFunction);
            String functionName = bqFunction.getFunctionName();
            ArrayList<BQFunction> bqFunctionforOneName = new ArrayList<BQFunction>();
            if (null == functionNameToBQFunction.get(functionName)) {
                bqFunctionforOneName.add(bqFunction);
            } else {
                bqFunctionforOneName = functionNameToBQFunction.get(functionName);
                bqFunctionforOneName.add(bqFunction);
            }
            functionNameToBQFunction.put(functionName, bqFunctionforOneName);
        }

        if (!isNullOrEmpty(function))
        {
            // Keeps only routines whose name equals the requested one exactly, otherwise an empty
            // list; with schema empty and function f, every listed routine named f is returned.
            if (null != functionNameToBQFunction && null != functionNameToBQFunction.get(function))
            {
                allBQFunctions = functionNameToBQFunction.get(function);
            }
            else
            {
                allBQFunctions = new ArrayList<BQFunction>();
            }
        }

        return allBQFunctions;
    }

    /**
     * Get the function column metadata for the specified function.
     */
  public List<BQFunctionColumn> getFunctionColumns(BQFunction function)
      throws ErrorException {
    LogUtilities.logFunctionEntrance(m_stmt_logger);

    List<BQFunctionColumn> returnResult = new ArrayList<BQFunctionColumn>();

    // Arguments come from the BQFunction, and each becomes a BQFunctionColumn built with its
    // routine and the configured string column length; a null argument list gives an empty result.
    List<Argument> results = function.getArguments();
    // Check for null before converting
    if (null != results) {
      // Do the conversion
      for (Argument iArgument : results) {
        returnResult.add(new BQFunctionColumn(iArgument,function.getRoutine(), m_connectionSettings.m_stringColumnLength));
      }
    }

    // Positions are filled only for a non-empty list, since fillFunctionColumnPositions reads the
    // first element.
    if (!returnResult.isEmpty()) {
      fillFunctionColumnPositions(returnResult);
    }

    return returnResult;
  }

  // Returns false when the view's legacy SQL flag conflicts with the configured query dialect.
  private boolean verifyViewMatchesSelectedDialect(boolean legacyViewDialect) {
    boolean legacyViewDialectMatchesConfiguredDialect = true;
    BQConnectionOptions.QueryDialect currentDialect = m_connectionSettings.m_queryDialect;
    // Only two pairings count as mismatches: a legacy view under the SQL dialect, and a non-legacy
    // view under the BIG_QUERY dialect. For example, a legacy view returns false under SQL and
    // true under BIG_QUERY, and any other dialect value accepts every view.
    if ((legacyViewDialect && currentDialect == BQConnectionOptions.QueryDialect.SQL) ||
        (!legacyViewDialect && currentDialect == BQConnectionOptions.QueryDialect.BIG_QUERY)) {
      legacyViewDialectMatchesConfiguredDialect = false;
    }
    return legacyViewDialectMatchesConfiguredDialect;
  }
}
