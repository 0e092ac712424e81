package com.brameto.googlebigquery.googlebigquery.dataengine.metadata;

import com.google.api.services.bigquery.model.DatasetReference;
import com.brameto.googlebigquery.dsi.dataengine.filters.IFilter;
import com.brameto.googlebigquery.dsi.dataengine.utilities.DataWrapper;
import com.brameto.googlebigquery.dsi.dataengine.utilities.MetadataSourceColumnTag;
import com.brameto.googlebigquery.googlebigquery.client.metadata.BQMetadataExecutor;
import com.brameto.googlebigquery.googlebigquery.client.metadata.BQMetadataExecutor.FetchType;
import com.brameto.googlebigquery.googlebigquery.client.metadata.BQMetadataResult;
import com.brameto.googlebigquery.googlebigquery.core.BQConnection;
import com.brameto.googlebigquery.support.ILogger;
import com.brameto.googlebigquery.support.LogUtilities;
import com.brameto.googlebigquery.support.exceptions.ErrorException;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The {@link IMetadataSource} that provides the generic metadata functionality
 * for the database.
 */
public abstract class BQMetadataSource
		implements
			IFilterableMetadataSource {

	/**
	 * The index for catalog in {@link #m_filters}.
	 */
	public static final int CATALOG_FILTER_IDX = 0;

	/**
	 * The index for schema in {@link #m_filters}.
	 */
	public static final int SCHEMA_FILTER_IDX = 1;

	/**
	 * The index for table in {@link #m_filters}.
	 */
	public static final int TABLE_FILTER_IDX = 2;

	/**
	 * The index for column in {@link #m_filters}.
	 */
	public static final int COLUMN_FILTER_IDX = 3;
	
	/**
	 * The index for function in {@link #m_filters}.
	 */
	public static final int FUNCTION_FILTER_IDX = 4;

	/**
	 * Check the metadata against the filter.
	 * <p>
	 * This function will pass down the metadata into the {@link IFilter} and
	 * return the filter's result.
	 *
	 * @param in_metadata
	 *            The metadata to be checked.
	 * @param in_filter
	 *            The filter to filter
	 * @return The result of {@link IFilter#filter} for the metadata.
	 */
	public static boolean doesMetadataPassFilter(String in_metadata, IFilter in_filter) {
		assert (null != in_filter);

		// The filter always sees the value as VARCHAR, whatever the column's real type.
		DataWrapper dataWrapper = new DataWrapper();
		dataWrapper.setVarChar(in_metadata);

		return in_filter.filter(dataWrapper);
	}

	/**
	 * The array of filters to filter result set.
	 */
	protected IFilter[] m_filters;

	/**
	 * The restrictions for the metadata search.
	 */
	protected final Map<MetadataSourceColumnTag, String> m_restrictions;

	/**
	 * The list of catalogs.
	 */
	protected List<String> m_catalogs = new ArrayList<>();

	/**
	 * The list of columns.
	 */
	protected List<BQColumnMetadata> m_columns;

	/**
	 * The list of SQL schemas.
	 */
	protected List<DatasetReference> m_schemas;

	/**
	 * The list of SQL tables.
	 */
	protected List<BQTable> m_tables;

	/**
	 * Functions or procedures from the fetched result. Both fetch types fill this one list.
	 */
	protected List<BQFunction> m_functions;

	/**
	 * Function or procedure columns from the fetched result. This is null until
	 * moveToNextFunctionColumn first runs.
	 */
	protected List<BQFunctionColumn> m_functionColumns;
	/**
	 * The current catalog index.
	 */
	protected int m_catalogIdx = 0;

	/**
	 * The current result column index.
	 */
	protected int m_columnIdx = 0;

	/**
	 * The current schema index.
	 */
	protected int m_schemaIdx = 0;

	/**
	 * The current SQL table index.
	 */
	protected int m_tableIdx = 0;

	/**
	 * Current indices into m_functions and m_functionColumns.
	 */
	protected int m_functionIdx = 0;
	protected int m_functionColumnIdx = 0;
	/**
	 * Whether at least 1 metadata fetch has been completed or not.
	 */
	protected boolean m_hasStartedMetadataFetch = false;

	/**
	 * Whether at least 1 catalog fetch has been completed or not.
	 */
	protected boolean m_hasStartedCatalogsFetch = false;

	/**
	 * Whether the columns fetch has started or not.
	 */
	protected boolean m_hasStartedColumnsFetch = false;

	/**
	 * Whether the schemas fetch has started or not.
	 */
	protected boolean m_hasStartedSchemasFetch = false;

	/**
	 * Whether the tables fetch has started or not.
	 */
	protected boolean m_hasStartedTablesFetch = false;

	/**
	 * Whether the functions walk has started. Clearing it restarts the walk from the held result.
	 */
	protected boolean m_hasStartedFunctionsFetch = false;

	/**
	 * Whether the function columns walk has started.
	 */
	protected boolean m_hasStartedFunctionColumnsFetch = false;

	/**
	 * Whether all restrictions are catalog/table/column.
	 */
	protected boolean m_haveAllRestrictions = false;

	/**
	 * The DSI logger.
	 */
	protected final ILogger m_logger;
	
	

	/**
	 * The number of threads used for metadata fetches.
	 */
	private int m_fetchThreadCount = 0;

	/**
	 * The result of the single remote fetch. All list getters read from it.
	 */
	protected BQMetadataResult m_metadataResult;

	/**
	 * The parent connection.
	 */
	protected final BQConnection m_connection;

	/**
	 * Util to do metadata fetch related functionalities.
	 */
	protected final BQMetadataUtils m_bqMetadataUtils;

	/**
	 * The exception caught during the moveToNext method in order to fake the hasMoreRows method.
	 */
	protected ErrorException m_cachedException;


	/**
	 * The constructor for the BQMetadataSource instance.
	 * 
	 * @param in_log
	 *            The logger for the metadata source.
	 * @param in_connection
	 *            The {@link BQConnection} for use by the metadata source.
	 * @param in_restrictions
	 *            The restrictions for the metadata search.
	 * @throws ErrorException
	 *             On error to construct, log, or populate restrictions.
	 */
	public BQMetadataSource(ILogger in_log,
							   BQConnection in_connection,
							   Map<MetadataSourceColumnTag, String> in_restrictions)
			throws ErrorException {
		LogUtilities.logFunctionEntrance(in_log, in_log);

		m_logger = in_log;
		m_connection = in_connection;
		m_restrictions = in_restrictions;

		m_bqMetadataUtils = new BQMetadataUtils(in_log, in_connection);
		// m_columns and m_functionColumns are not created here. They are assigned on the first
		// move of their walk.
		m_schemas = new ArrayList<>();
		m_tables = new ArrayList<>();
		m_functions = new ArrayList<>();
		// The thread count is read once, so later changes to the connection settings do not affect
		// this source.
		m_fetchThreadCount = in_connection.getSettings().m_metadataFetchThreadCount;
		m_metadataResult = new BQMetadataResult();
	}

	@Override
	public void passdownFilters(List<IFilter> in_filter) throws ErrorException {
		LogUtilities.logFunctionEntrance(m_logger);

		// A later filter with the same tag replaces an earlier one. Tags with no slot are ignored.
		// Each slot index must be within the m_filters array the subclass created.
		for (IFilter filter : in_filter) {
		    switch (filter.getColumnTag()) {
		        case CATALOG_NAME:
		            m_filters[CATALOG_FILTER_IDX] = filter;
		            break;
		        case SCHEMA_NAME:
		            m_filters[SCHEMA_FILTER_IDX] = filter;
		            break;
		        case TABLE_NAME:
		            m_filters[TABLE_FILTER_IDX] = filter;
		            break;
		        case COLUMN_NAME:
		            m_filters[COLUMN_FILTER_IDX] = filter;
		            break;
		        case PROCEDURE_NAME:
		            m_filters[FUNCTION_FILTER_IDX] = filter;
		            break;
		        default:
		        	break;
		    }
		}
	}

	/**
	 * Move the cursor to the next result.
	 * 
	 * @return {@code True} if another result exists; {@code False} otherwise.
	 * @throws ErrorException
	 *             On error to fetch catalogs.
	 */
	protected boolean moveToNextCatalog() throws ErrorException {
		LogUtilities.logFunctionEntrance(m_logger);

        // Any moveToNext* call that runs first performs the one remote fetch for this source.
        // After that, every one of them skips the fetch, so a source issues only one fetch type.
        if (!m_hasStartedMetadataFetch) {
			m_metadataResult = executeFetch(FetchType.PROJECT);
			m_catalogs = m_metadataResult.getProjects();

            m_catalogIdx = 0;
        } else {
            ++m_catalogIdx;
        }

        // An empty project list returns false on the first call.
        return m_catalogIdx < m_catalogs.size();
	}

	/**
	 * Move the cursor to the next column.
	 * 
	 * @return {@code True} if another column exists; {@code False} otherwise.
	 * @throws ErrorException
	 *             On error to fetch columns.
	 */
	protected boolean moveToNextColumn() throws ErrorException {
		LogUtilities.logFunctionEntrance(m_logger);
		
		if (!m_hasStartedMetadataFetch) {
			m_metadataResult = executeFetch(FetchType.COLUMN);
		}

		// Clearing m_hasStartedColumnsFetch restarts the walk at index 0 over the held result,
		// without refetching.
		if (!m_hasStartedColumnsFetch) {
			m_columns = new ArrayList<>();
			m_columnIdx = 0;
			m_hasStartedColumnsFetch = true;
			m_columns = m_metadataResult.getColumns();
		} else {
			++m_columnIdx;
		}

		// The == test holds because the index starts at 0 and only ever grows by one.
		if (m_columns.isEmpty()
				|| m_columnIdx == m_columns.size()) {
			return false;
		} else {
			return true;
		}
	}

	/**
	 * Move the cursor to the next schema.
	 * 
	 * @return {@code True} if another schema exists; {@code False}
	 *         otherwise.
	 * @throws ErrorException
	 *             On error to fetch schemas.
	 */
	protected boolean moveToNextSchema() throws ErrorException {
		LogUtilities.logFunctionEntrance(m_logger);

		if (!m_hasStartedMetadataFetch) {
			m_metadataResult = executeFetch(FetchType.DATASET);
		}

		if (!m_hasStartedSchemasFetch) {
            m_schemas = new ArrayList<>();
			m_schemaIdx = 0;
			m_hasStartedSchemasFetch = true;
			m_schemas = m_metadataResult.getDatasets();
        } else {
            m_schemaIdx++;
        }

        if (m_schemas.isEmpty()
                || m_schemaIdx >= m_schemas.size()) {
            return false;
        }

		return true;
	}

	/**
	 * Move the cursor to the next table.
	 * 
	 * @return {@code True} if another table exists; {@code False} otherwise.
	 * @throws ErrorException
	 *             On error to fetch tables.
	 */
	protected boolean moveToNextTable() throws ErrorException {
		LogUtilities.logFunctionEntrance(m_logger);

		if (!m_hasStartedMetadataFetch) {
			m_metadataResult = executeFetch(FetchType.TABLE);
		}

		if (!m_hasStartedTablesFetch) {
			m_tableIdx = 0;
			m_hasStartedTablesFetch = true;
			m_tables = m_metadataResult.getTables();
		} else {
			m_tableIdx++;
		}

		if (m_tables.isEmpty()
				|| m_tableIdx >= m_tables.size()) {
			return false;
		}

		return true;
	}

	
	/**
	 * in_isFunction picks the FUNCTION or PROCEDURE fetch. Either one fills m_functions.
	 */
	protected boolean moveToNextFunction(boolean in_isFunction) throws ErrorException {
		LogUtilities.logFunctionEntrance(m_logger);

		if (!m_hasStartedMetadataFetch) {
			m_metadataResult = executeFetch(in_isFunction ? FetchType.FUNCTION : FetchType.PROCEDURE);
		}

		if (!m_hasStartedFunctionsFetch) {
			m_functions = new ArrayList<>();
			m_functionIdx = 0;
			m_hasStartedFunctionsFetch = true;
			m_functions = m_metadataResult.getFunctions();
		} else {
			m_functionIdx++;
		}

		if (m_functions.isEmpty()
				|| m_functionIdx >= m_functions.size()) {
			return false;
		}

		return true;
	}

	
	protected boolean moveToNextFunctionColumn(boolean in_isFunction) throws ErrorException {
		LogUtilities.logFunctionEntrance(m_logger);

		if (!m_hasStartedMetadataFetch) {
			// in_isFunction picks FUNCTIONCOLUMN or PROCEDURECOLUMN in the same way.
			m_metadataResult = executeFetch(in_isFunction ? FetchType.FUNCTIONCOLUMN : FetchType.PROCEDURECOLUMN);
		}

		if (!m_hasStartedFunctionColumnsFetch) {
			m_functionColumns = new ArrayList<>();
			m_functionColumnIdx = 0;
			m_functionColumns = m_metadataResult.getFunctionColumns();
			m_hasStartedFunctionColumnsFetch = true;
		} else {
			m_functionColumnIdx++;
		}

		if (m_functionColumns.isEmpty()
				|| m_functionColumnIdx >= m_functionColumns.size()) {
			return false;
		}

		return true;
	}
	/**
	 * A new executor is built per fetch from the filters and restrictions as they stand now.
	 * Passdown must therefore happen before the first move.
	 */
	protected BQMetadataResult executeFetch(FetchType in_fetchType) throws ErrorException {
		BQMetadataExecutor executor = new BQMetadataExecutor(m_logger, m_connection.getClient(), m_bqMetadataUtils,
				m_filters, m_restrictions, m_fetchThreadCount);

		BQMetadataResult result = executor.execute(in_fetchType);

		// The flag is set only after execute returns. If the fetch throws, the flag stays false
		// and the next move retries it.
		m_hasStartedMetadataFetch = true;

		return result;
	}
}
