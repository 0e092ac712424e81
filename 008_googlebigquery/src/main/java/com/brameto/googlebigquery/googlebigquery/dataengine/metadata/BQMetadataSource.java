package com.brameto.googlebigquery.googlebigquery.dataengine.metadata;

import com.brameto.googlebigquery.dsi.dataengine.filters.IFilter;
import com.brameto.googlebigquery.dsi.dataengine.utilities.DataWrapper;
import com.brameto.googlebigquery.dsi.dataengine.utilities.MetadataSourceColumnTag;
import com.brameto.googlebigquery.googlebigquery.core.BQConnection;
import com.brameto.googlebigquery.support.ILogger;
import com.brameto.googlebigquery.support.LogUtilities;
import com.brameto.googlebigquery.support.exceptions.ErrorException;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * This class is used to provide information that is needed by a driver to
 * expose functions such as getSchemas, getTables, and getColumns.
 */
public abstract class BQMetadataSource implements IFilterableMetadataSource {

    // The source of metadata information.
    protected final BQConnection m_connection;    // The connection.

    protected final ILogger m_logger;

    // Misc
    protected final BQMetadataUtils m_bqMetadataUtils;

    /** Filters */

    // List of filters.
    protected IFilter m_filters[];

    /**
     * Positions of each level's filter in m_filters. The array needs at least five slots before
     * passdownFilters or any fetch runs, because every slot is read or written by these indices. A
     * null slot means that level has no filter.
     */
    protected static final int CATALOG_FILTER_IDX   = 0;
    protected static final int SCHEMA_FILTER_IDX    = 1;
    protected static final int TABLE_FILTER_IDX     = 2;
    protected static final int COLUMN_FILTER_IDX    = 3;
    protected static final int FUNCTION_FILTER_IDX  = 4;



    /** Metadata lists **/

    // List of catalogs
    protected List<String> m_catalogs = new ArrayList<String>();

    // List of columns.
    protected List<BQColumnMetadata> m_columns = null;

    // List of schemas.
    protected List<String> m_schemas = null;

    // List of tables.
    protected List<BQTable> m_tables = null;

    // List of functions.
    protected List<BQFunction> m_functions = null;

    // List of function columns.
    protected List<BQFunctionColumn> m_functionColumns = null;

    // Cached error.
    protected ErrorException m_cachedException;

    // Restriction values by column.
    protected final Map<MetadataSourceColumnTag, String> m_restrictions;


    /** Indices **/
    protected int m_catalogIdx      = 0;
    /**
     * Each index points into its list. A move method advances it and refills the list once it
     * passes the end. m_catalogs starts as an empty list rather than null because
     * moveToNextCatalog treats an empty list as "projects not fetched yet".
     */
    protected int m_columnIdx       = 0;
    protected int m_schemaIdx       = 0;
    protected int m_tableIdx        = 0;
    protected int m_functionIdx     = 0;
    protected int m_functionColumnIdx     = 0;

    /** Fetch progress tracking **/
    protected boolean m_hasStartedCatalogsFetch = false;
    /**
     * Set by the first move call for each level, so later calls advance the index instead of
     * starting over.
     */
    protected boolean m_hasStartedColumnsFetch = false;
    protected boolean m_hasStartedSchemasFetch = false;
    protected boolean m_hasStartedTablesFetch = false;
    protected boolean m_hasStartedFunctionsFetch = false;
    protected boolean m_hasStartedFunctionColumnsFetch = false;
    /**
     * When true, the column and function column fetches read catalog, schema and name straight
     * from m_restrictions without walking tables or functions. The matching move methods then
     * fetch one set and only step through it.
     */
    protected boolean m_haveAllRestrictions = false;

    /**
     * Constructor
     * @param logger
     * @param connection
     * @param restrictions
     * @throws ErrorException
     */
    public BQMetadataSource(
                            ILogger logger,
                            BQConnection connection,
                            Map<MetadataSourceColumnTag,String> restrictions) throws ErrorException {

        LogUtilities.logFunctionEntrance(logger, logger);
        m_logger = logger;
        this.m_connection = connection;
        // The map is kept as passed in, not copied, so changes the caller makes later are seen by
        // every fetch.
        m_restrictions = restrictions;
        m_bqMetadataUtils = new BQMetadataUtils(logger, connection);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void passdownFilters(List<IFilter> filters) throws ErrorException {
        LogUtilities.logFunctionEntrance(m_logger);

        // Sort each passed down filter to the metadata source.
        for (IFilter cur : filters) {
            // A later filter with the same tag replaces an earlier one. Tags other than these five
            // are ignored.
            switch (cur.getColumnTag()) {
                case CATALOG_NAME:
                {
                    m_filters[CATALOG_FILTER_IDX] = cur;
                    break;
                }
                case SCHEMA_NAME:
                {
                    m_filters[SCHEMA_FILTER_IDX] = cur;
                    break;
                }
                case TABLE_NAME:
                {
                    m_filters[TABLE_FILTER_IDX] = cur;
                    break;
                }
                case COLUMN_NAME:
                {
                    m_filters[COLUMN_FILTER_IDX] = cur;
                    break;
                }
                case PROCEDURE_NAME:
                {
                    m_filters[FUNCTION_FILTER_IDX] = cur;
                    break;
                }
            }
        }
    }

    /**********************************
     * Default fetch methods for metadata
     ************************************/
    /**
     * Method used to fetch the next set of columns.
     * @return  true if the next set of columns is available, false if there is no more data.
     * @throws ErrorException
     */
    protected boolean fetchNextSetOfColumns() throws ErrorException{
        LogUtilities.logFunctionEntrance(m_logger);
        // m_columns must already be a list here; moveToNextColumn allocates it before the first
        // call.
        m_columns.clear();
        String catalogName;
        String schemaName;
        String tableName;

        if (m_haveAllRestrictions) {
            catalogName = m_restrictions.get(MetadataSourceColumnTag.CATALOG_NAME);
            schemaName = m_restrictions.get(MetadataSourceColumnTag.SCHEMA_NAME);
            tableName = m_restrictions.get(MetadataSourceColumnTag.TABLE_NAME);
        } else {
            // Steps the table cursor, which pulls in new schemas and catalogs as needed. False
            // means every table of every schema has been visited.
            if (!moveToNextTable()) {
                return false;
            }
            // A non-null restriction wins over the name at the current position, but the cursors
            // still advance as usual.
            if (null != m_restrictions.get(MetadataSourceColumnTag.TABLE_NAME)) {
                tableName = m_restrictions.get(MetadataSourceColumnTag.TABLE_NAME);
            } else {
                tableName = m_tables.get(m_tableIdx).getTableName();
            }
            if (null != m_restrictions.get(MetadataSourceColumnTag.SCHEMA_NAME)) {
                schemaName = m_restrictions.get(MetadataSourceColumnTag.SCHEMA_NAME);
            } else {
                schemaName = m_schemas.get(m_schemaIdx);
            }
            if (null != m_restrictions.get(MetadataSourceColumnTag.CATALOG_NAME)) {
                catalogName = m_restrictions.get(MetadataSourceColumnTag.CATALOG_NAME);
            } else {
                catalogName = m_catalogs.get(m_catalogIdx);
            }
        }

        // Now we have all the restrictions - fetch the columns
        m_columns = m_bqMetadataUtils.getColumns(catalogName, schemaName, tableName);

        // Apply filter (if it exists) on the retrieved columns
        if (null != m_filters[COLUMN_FILTER_IDX] && m_columns.size() > 0) {
            List<BQColumnMetadata> filteredColumns = new ArrayList<BQColumnMetadata>();
            for (BQColumnMetadata column : m_columns) {
                // if column restriction equals column name, we can just use it if it's correct
                String colRestriction = m_restrictions.get(MetadataSourceColumnTag.COLUMN_NAME);
                // A name equal to the restriction is kept without asking the filter. Any other
                // name is kept only if the filter accepts it. An empty result list is never
                // filtered.
                if(null != colRestriction && column.getName().equals(colRestriction)){
                    filteredColumns.add(column);
                }
                else if (doesMetadataPassFilter(column.getName(), m_filters[COLUMN_FILTER_IDX])) {
                    filteredColumns.add(column);
                }
            }
            m_columns = filteredColumns;
        }

        return true;
    }

    // return true if the schema is found and fetched.
    protected boolean fetchNextSetOfSchemas() throws ErrorException{
        LogUtilities.logFunctionEntrance(m_logger);
        m_schemas.clear();
        // Catalogs are advanced here, not in moveToNextSchema, so each call loads the datasets of
        // exactly one project.
        if(!moveToNextCatalog()){
            return false;
        }

        // m_catalogIdx is valid here because moveToNextCatalog just returned true. The project's
        // datasets become its schemas.
        List datasetListInfos = m_connection.getClient().getDatasetLists(m_catalogs.get(m_catalogIdx));
        m_schemas = m_bqMetadataUtils.convertDatasetsToSchemas(datasetListInfos, m_catalogs.get(m_catalogIdx));
        if (null != m_filters[SCHEMA_FILTER_IDX] && m_schemas.size() > 0) {
            List<String> filterRestrictedSchemas = new ArrayList<String>();

            // Apply filter/restrictions (if it exists) to build filtered list of schemas.
            for (String schema : m_schemas) {
                // if schema restriction equals schema name, we can just use it if it's correct
                String schemaRestriction = m_restrictions.get(MetadataSourceColumnTag.SCHEMA_NAME);
                if(null != schemaRestriction && schema.equals(schemaRestriction)){
                    filterRestrictedSchemas.add(schema);
                }
                else if (doesMetadataPassFilter(schema, m_filters[SCHEMA_FILTER_IDX])) {
                    filterRestrictedSchemas.add(schema);
                }
            }
            m_schemas = filterRestrictedSchemas;
        }
        return true;
    }

    /**
     * Method used to fetch the next set of tables.
     * @return  true if the next set of tables is available, false if there is no more data.
     * @throws ErrorException
     */
    protected boolean fetchNextSetOfTables() throws ErrorException{
        LogUtilities.logFunctionEntrance(m_logger);
        m_tables.clear();
        String catalogName = null;
        String schemaName = null;
        // Moving the schema may also move to a new catalog, so both names are read only after this
        // call.
        if(!moveToNextSchema()){
            return false;
        }

        catalogName = m_catalogs.get(m_catalogIdx);
        schemaName = m_schemas.get(m_schemaIdx);

        // Now that the restrictions are correct, fetch the tables.
        m_tables = m_bqMetadataUtils.getTables(catalogName, schemaName, "", "");

        // Same keep rule as for columns: an exact restriction match is kept, otherwise the filter
        // decides.
        if (null != m_filters[TABLE_FILTER_IDX] && m_tables.size() > 0) {
            List<BQTable> cappedTables = new ArrayList<BQTable>();
            // Apply filter (if it exists) to build filtered list of tables.
            for (BQTable table : m_tables) {
                // if table restriction equals table name, we can just use it if it's correct
                String tableRestriction = m_restrictions.get(MetadataSourceColumnTag.TABLE_NAME);
                if(null != tableRestriction && table.getTableName().equals(tableRestriction)){
                    cappedTables.add(table);
                }
                else if (doesMetadataPassFilter(table.getTableName(), m_filters[TABLE_FILTER_IDX])) {
                    cappedTables.add(table);
                }
            }
            m_tables = cappedTables;
        }
        return true;
    }


    /**
     * Method used to fetch the next set of functions.
     * @return  true if the next set of functions is available, false if there is no more data.
     * @throws ErrorException
     */
    protected boolean fetchNextSetOfFunctions(boolean hasProcedure) throws ErrorException{
        LogUtilities.logFunctionEntrance(m_logger);
        m_functions.clear();
        String catalogName = null;
        String schemaName = null;
        // Functions walk schemas the same way tables do. hasProcedure is passed through unchanged
        // to the fetch.
        if(!moveToNextSchema()){
            return false;
        }

        catalogName = m_catalogs.get(m_catalogIdx);
        schemaName = m_schemas.get(m_schemaIdx);

        // Now that the restrictions are correct, fetch the functions.
        m_functions = m_bqMetadataUtils.getFunctions(catalogName, schemaName, "", hasProcedure);

        if (null != m_filters[FUNCTION_FILTER_IDX] && m_functions.size() > 0) {
            List<BQFunction> cappedFunctions = new ArrayList<BQFunction>();
            // Apply filter (if it exists) to build filtered list of functions.
            for (BQFunction function : m_functions) {
                // if function restriction equals function name, we can just use it if it's correct
                String procRestriction = m_restrictions.get(MetadataSourceColumnTag.PROCEDURE_NAME);
                if(null != procRestriction && function.getFunctionName().equals(procRestriction)){
                    cappedFunctions.add(function);
                }
                else if (doesMetadataPassFilter(function.getFunctionName(), m_filters[FUNCTION_FILTER_IDX])) {
                    cappedFunctions.add(function);
                }
            }
            m_functions = cappedFunctions;
        }
        return true;
    }


    /**
     * Method used to fetch the next set of functionColumns.
     * @return  true if the next set of function columns is available, false if there is no more data.
     * @throws ErrorException
     */
    protected boolean fetchNextSetOfFunctionColumns(boolean hasProcedure) throws ErrorException{
        LogUtilities.logFunctionEntrance(m_logger);
        m_functionColumns.clear();
        String catalogName;
        String schemaName;
        String functionName;

        // depending on whether there are all restrictions or not,
        // we have to move to next function column differently
        if (m_haveAllRestrictions) {
            catalogName = m_restrictions.get(MetadataSourceColumnTag.CATALOG_NAME);
            schemaName = m_restrictions.get(MetadataSourceColumnTag.SCHEMA_NAME);
            functionName = m_restrictions.get(MetadataSourceColumnTag.PROCEDURE_NAME);
        } else {
            if(!moveToNextFunction(hasProcedure)){
                return false;
            }

            if (null != m_restrictions.get(MetadataSourceColumnTag.PROCEDURE_NAME)) {
                functionName = m_restrictions.get(MetadataSourceColumnTag.PROCEDURE_NAME);
            } else {
                // m_schemaIdx and m_catalogIdx still point at the schema whose functions
                // moveToNextFunction just loaded, so they match m_functionIdx.
                functionName = m_functions.get(m_functionIdx).getFunctionName();
            }
            if (null != m_restrictions.get(MetadataSourceColumnTag.SCHEMA_NAME)) {
                schemaName = m_restrictions.get(MetadataSourceColumnTag.SCHEMA_NAME);
            } else {
                schemaName = m_schemas.get(m_schemaIdx);
            }
            if (null != m_restrictions.get(MetadataSourceColumnTag.CATALOG_NAME)) {
                catalogName = m_restrictions.get(MetadataSourceColumnTag.CATALOG_NAME);
            } else {
                catalogName = m_catalogs.get(m_catalogIdx);
            }
        }

        // Now we have all the restrictions - fetch the function columns
        m_functionColumns = m_bqMetadataUtils.getFunctionColumns(catalogName, schemaName, functionName, hasProcedure);

        // Function columns share the column filter slot and the COLUMN_NAME restriction with table
        // columns.
        if (null != m_filters[COLUMN_FILTER_IDX] && m_functionColumns.size() > 0) {
            List<BQFunctionColumn> cappedFunctionColumns = new ArrayList<BQFunctionColumn>();
            // Apply filter (if it exists) to build filtered list of function columns.
            for (BQFunctionColumn functionColumn : m_functionColumns) {
                // if column restriction equals column name, we can just use it if it's correct
                String colRestriction = m_restrictions.get(MetadataSourceColumnTag.COLUMN_NAME);
                if(null != colRestriction && functionColumn.getName().equals(colRestriction)){
                    cappedFunctionColumns.add(functionColumn);
                }
                else if (doesMetadataPassFilter(functionColumn.getName(), m_filters[COLUMN_FILTER_IDX])) {
                    cappedFunctionColumns.add(functionColumn);
                }
            }
            m_functionColumns = cappedFunctionColumns;
        }
        return true;
    }




    /**********************************
     * Methods to move to the next metadata object
     **********************************/

    protected boolean moveToNextCatalog() throws ErrorException{
        LogUtilities.logFunctionEntrance(m_logger);
        // An empty list means projects have not been fetched yet. The index stays at 0, so the
        // first call lands on the first project. If no project passes the filter, the list stays
        // empty and the next call fetches again.
        if (m_catalogs.isEmpty()) {
            m_hasStartedCatalogsFetch = true;
            m_catalogs = m_connection.getClient().getProjects();
            if (null != m_filters[CATALOG_FILTER_IDX] && m_catalogs.size() > 0) {
                List<String> cappedCatalogs = new ArrayList<String>();

                // Apply filter/restrictions (if it exists) to build filtered list of catalogs.
                for (String catalog : m_catalogs) {
                    // if catalog restriction equals catalog name, we can just use it if it's correct
                    String catalogRestriction = m_restrictions.get(MetadataSourceColumnTag.CATALOG_NAME);
                    if(null != catalogRestriction && catalog.equals(catalogRestriction)){
                        cappedCatalogs.add(catalog);
                    }
                    else if (null != m_filters[CATALOG_FILTER_IDX] && doesMetadataPassFilter(catalog, m_filters[CATALOG_FILTER_IDX])) {
                        cappedCatalogs.add(catalog);
                    }
                }
                m_catalogIdx = 0;
                m_catalogs = cappedCatalogs;
            }
        } else {
            // Once this passes the last project, the method returns false and the schema walk
            // ends.
            m_catalogIdx++;
        }

        // No need to fetch schemas here since the caller does this logic for us.
        return (m_catalogIdx < m_catalogs.size());
    }


    protected boolean moveToNextColumn() throws ErrorException{
        LogUtilities.logFunctionEntrance(m_logger);
        if(m_haveAllRestrictions){
            // The fetch runs only once. Its return value is not checked, so an empty result just
            // makes this method return false.
            if (!m_hasStartedColumnsFetch) {
                m_columns = new ArrayList<BQColumnMetadata>();
                fetchNextSetOfColumns();
                m_columnIdx = 0;
                m_hasStartedColumnsFetch = true;
            } else {
                m_columnIdx++;
            }
            return (m_columnIdx != m_columns.size());
        }
        else{
            if (!m_hasStartedColumnsFetch) {
                m_columns = new ArrayList<BQColumnMetadata>();
                m_columnIdx = 0;
                m_hasStartedColumnsFetch = true;
            } else {
                m_columnIdx++;
            }
            // moved to the next index, but if it's off the end, we need to fetch a bunch more
            while(m_columnIdx == m_columns.size()){
                if(!fetchNextSetOfColumns()){
                    return false;
                }
                m_columnIdx = 0;
            }
            return true;
        }
    }

    protected boolean moveToNextSchema() throws ErrorException{
        LogUtilities.logFunctionEntrance(m_logger);
        if (!m_hasStartedSchemasFetch) {
            m_schemas = new ArrayList<String>();
            m_schemaIdx = 0;
            m_hasStartedSchemasFetch = true;
        } else {
            m_schemaIdx++;
        }

        // Keep fetching schemas while the index is past the end of the list.
        while(m_schemas.isEmpty() || m_schemaIdx >= m_schemas.size()){
            if(!fetchNextSetOfSchemas()){
                return false;
            }
            m_schemaIdx = 0;
        }
        return true;
    }

    protected boolean moveToNextTable() throws ErrorException{
        LogUtilities.logFunctionEntrance(m_logger);
        if(m_haveAllRestrictions) {
            if (!m_hasStartedTablesFetch) {
                m_tables = new ArrayList<BQTable>();
                m_tableIdx = 0;
                // fetchNextSetOfTables moves the schema cursor itself, so this single call both
                // picks the schema and loads its tables.
                fetchNextSetOfTables();
                m_hasStartedTablesFetch = true;
            }
            else {
                m_tableIdx++;
            }
            return (m_tableIdx < m_tables.size());
        }
        else{
            if (!m_hasStartedTablesFetch) {
                m_tables = new ArrayList<BQTable>();
                m_tableIdx = 0;
                m_hasStartedTablesFetch = true;
            }
            else {
                m_tableIdx++;
            }
            // Schemas whose tables are all filtered out yield empty sets, and the loop moves on to
            // the next schema.
            while(m_tables.isEmpty() || m_tableIdx >= m_tables.size()){
                if(!fetchNextSetOfTables()){
                    return false;
                }
                m_tableIdx = 0;
            }
            return true;
        }
    }

    protected boolean moveToNextFunction(boolean hasProcedure) throws ErrorException{
        LogUtilities.logFunctionEntrance(m_logger);
        if(m_haveAllRestrictions) {
            if (!m_hasStartedFunctionsFetch) {
                m_functions = new ArrayList<BQFunction>();
                m_functionIdx = 0;
                fetchNextSetOfFunctions(hasProcedure);
                m_hasStartedFunctionsFetch = true;
            }
            else {
                m_functionIdx++;
            }
            return (m_functionIdx < m_functions.size());
        }
        else{
            if (!m_hasStartedFunctionsFetch) {
                m_functions = new ArrayList<BQFunction>();
                m_functionIdx = 0;
                m_hasStartedFunctionsFetch = true;
            }
            else {
                m_functionIdx++;
            }
            // Schemas with no functions that pass the filter are skipped in the same way.
            while(m_functions.isEmpty() || m_functionIdx >= m_functions.size()){
                if(!fetchNextSetOfFunctions(hasProcedure)){
                    return false;
                }
                m_functionIdx = 0;
            }
            return true;
        }
    }

    protected boolean moveToNextFunctionColumn(boolean hasProcedure) throws ErrorException{
        LogUtilities.logFunctionEntrance(m_logger);
        if(m_haveAllRestrictions) {
            if (!m_hasStartedFunctionColumnsFetch) {
                m_functionColumns = new ArrayList<BQFunctionColumn>();
                m_functionColumnIdx = 0;
                // Loads one set for the restricted function. An empty result makes the check below
                // return false.
                fetchNextSetOfFunctionColumns(hasProcedure);
                m_hasStartedFunctionColumnsFetch = true;
            }
            else {
                m_functionColumnIdx++;
            }
            return (m_functionColumnIdx < m_functionColumns.size());
        }
        else{
            if (!m_hasStartedFunctionColumnsFetch) {
                m_functionColumns = new ArrayList<BQFunctionColumn>();
                m_functionColumnIdx = 0;
                m_hasStartedFunctionColumnsFetch = true;
            }
            else {
                m_functionColumnIdx++;
            }
            // Functions with no matching parameters are skipped, and the next function is fetched
            // until one yields rows or none remain.
            while(m_functionColumns.isEmpty() || m_functionColumnIdx >= m_functionColumns.size()){
                if(!fetchNextSetOfFunctionColumns(hasProcedure)){
                    return false;
                }
                m_functionColumnIdx = 0;
            }
            return true;
        }
    }


    /************* PRIVATE HELPER FUNCTION ******************/

    // Check whether or not the passed in item satisfies the filter.
    private boolean doesMetadataPassFilter(final String objectName, final IFilter filter) {
        // The assert only takes effect with assertions enabled. Every caller checks the slot for
        // null before calling.
        assert (null != filter);
        DataWrapper dataWrapper = new DataWrapper();
        // The name is wrapped as a VARCHAR value, so the filter compares it as a string.
        dataWrapper.setVarChar(objectName);
        return filter.filter(dataWrapper);
    }
}
