package com.brameto.googlebigquery.client.dataengine;

import com.brameto.googlebigquery.client.communication.Message;
import com.brameto.googlebigquery.client.communication.ResponseQueue;
import com.brameto.googlebigquery.client.core.SCConnection;
import com.brameto.googlebigquery.client.core.SCDriver;
import com.brameto.googlebigquery.client.core.SCStatement;
import com.brameto.googlebigquery.client.dataengine.cache.RowCache;
import com.brameto.googlebigquery.client.exceptions.SCMessageKey;
import com.brameto.googlebigquery.client.protocol.IClientProtocol;
import com.brameto.googlebigquery.client.protocol.Razor;
import com.brameto.googlebigquery.client.protocol.ResizableByteBuffer;
import com.brameto.googlebigquery.client.protocol.slick.ResultSetDataSource;
import com.brameto.googlebigquery.dsi.core.impl.DSIEnvironment;
import com.brameto.googlebigquery.dsi.core.utilities.PropertyUtilities;
import com.brameto.googlebigquery.dsi.core.utilities.Variant;
import com.brameto.googlebigquery.dsi.core.utilities.Variants;
import com.brameto.googlebigquery.dsi.core.utilities.impl.future.ConversionConfig;
import com.brameto.googlebigquery.dsi.core.utilities.impl.future.NullJDBCDataSource;
import com.brameto.googlebigquery.dsi.core.utilities.impl.future.SignedIntJDBCDataSource;
import com.brameto.googlebigquery.dsi.core.utilities.impl.future.StringJDBCDataSource;
import com.brameto.googlebigquery.dsi.dataengine.impl.future.DSIMetadataOnlyResultSet;
import com.brameto.googlebigquery.dsi.dataengine.interfaces.IColumn;
import com.brameto.googlebigquery.dsi.dataengine.interfaces.future.IBatchResult;
import com.brameto.googlebigquery.dsi.dataengine.interfaces.future.IDataEngine;
import com.brameto.googlebigquery.dsi.dataengine.interfaces.future.IJDBCDataSource;
import com.brameto.googlebigquery.dsi.dataengine.interfaces.future.IQueryExecutor;
import com.brameto.googlebigquery.dsi.dataengine.interfaces.future.IResultSet;
import com.brameto.googlebigquery.dsi.dataengine.utilities.MetadataColumnFactory;
import com.brameto.googlebigquery.dsi.dataengine.utilities.MetadataSourceID;
import com.brameto.googlebigquery.dsi.dataengine.utilities.OrderType;
import com.brameto.googlebigquery.dsi.dataengine.utilities.TypeUtilities;
import com.brameto.googlebigquery.dsi.exceptions.ConversionFailed;
import com.brameto.googlebigquery.dsi.exceptions.IncorrectTypeException;
import com.brameto.googlebigquery.dsi.exceptions.ParsingException;
import com.brameto.googlebigquery.dsi.utilities.DSIMessageKey;
import com.brameto.googlebigquery.support.ILogger;
import com.brameto.googlebigquery.support.IWarningListener;
import com.brameto.googlebigquery.support.LogUtilities;
import com.brameto.googlebigquery.support.Pair;
import com.brameto.googlebigquery.support.exceptions.ErrorException;
import com.brameto.googlebigquery.support.exceptions.ExceptionType;
import com.brameto.googlebigquery.utilities.JDBCVersion;
import com.brameto.googlebigquery.utilities.MetaDataFactory;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

/**
 * Statement-level object that creates result sets and prepares queries.
 */
public class SCDataEngine implements IDataEngine, com.brameto.googlebigquery.dsi.dataengine.interfaces.IDataEngine
{
	/**
	 * Column constants are 1-based JDBC positions. List indices are the constant minus 1.
	 */
	private static final int TABLES_TYPE_CAT_COL = 6;

	private static final int COLUMNS_SCOPE_CAT_COL = 19;
	private static final int COLUMNS_SOURCE_DATA_TYPE_COL = 22;
	private static final int COLUMNS_IS_AUTO_INCREMENT_COL = 23;
	private static final int COLUMNS_IS_GENERATED_COL = 24;

	private static final int PROCEDURES_PROCEDURE_NAME_COL = 3;
	private static final int PROCEDURES_SPECIFIC_NAME_COL = 9;

	private static final int PROCEDURE_COLUMNS_PROCEDURE_NAME_COL = 3;
	private static final int PROCEDURE_COLUMNS_SPECIFIC_NAME_COL = 20;
	/**
	 * Case-insensitive ordering makes lookups match "table_schem", "TABLE_SCHEM" and so on alike.
	 */
	private static final Set<String> TABLES_POSSIBLE_SCHEMA_COLUMN_NAMES = new TreeSet<String>(String.CASE_INSENSITIVE_ORDER);
	static
	{
		// Names a schema column may have in result sets.
		TABLES_POSSIBLE_SCHEMA_COLUMN_NAMES.add("SCHEMA");
		TABLES_POSSIBLE_SCHEMA_COLUMN_NAMES.add("SCHEMA_NAME");
		TABLES_POSSIBLE_SCHEMA_COLUMN_NAMES.add("TABLE_SCHEMA");
		TABLES_POSSIBLE_SCHEMA_COLUMN_NAMES.add("TABLE_SCHEM");
		TABLES_POSSIBLE_SCHEMA_COLUMN_NAMES.add("TABLE_OWNER");
		TABLES_POSSIBLE_SCHEMA_COLUMN_NAMES.add("OWNER");
	}

	/**
	 * The client statement that owns this Data Engine.
	 */
	private final SCStatement m_statement;

	/**
	 * The client statement's IWarningListener for handling warnings.
	 */
	private final IWarningListener m_warningListener;
	
	/**
	 * The statement's JDBC version.
	 */
	private final JDBCVersion m_jdbcVer;
	
	/**
	 * The statement's logger.
	 */
	private final ILogger m_log;

	/**
	 * Creates a new data engine in the given statement.
	 * @param s The parent statement.
	 */
	public SCDataEngine(SCStatement s)
	{
		m_log = s.getLog();
		LogUtilities.logFunctionEntrance(m_log, s);
		m_statement = s;
		m_warningListener = m_statement.getWarningListener();
		m_jdbcVer = getJDBCVer(m_statement);
	}
	
	private static JDBCVersion getJDBCVer(SCStatement stmt)
	{
		try
		{
			// Property 7 holds the environment's JDBC version.
			int v = stmt.getParentConnection().getParentEnvironment()
					.getProperty(DSIEnvironment.DSI_ENV_JDBC_VERSION)
					.getInt();
			// Only 42 and 43 are accepted. Any other value, or any failure reading the property,
			// surfaces as a RuntimeException and fails the constructor.
			switch (v)
			{
			case 42:
				return JDBCVersion.JDBC42;
			case 43:
				return JDBCVersion.JDBC43;
			default:
				throw new RuntimeException("Unexpected value for " +
						"EnvPropertyKey.DSI_ENV_JDBC_VERSION: " + v);
			}
		}
		catch (Exception e)
		{
			throw new RuntimeException(e);
		}
	}

	//*********************************
	// IDataEngine methods
	// -----------------------------------------------------

	/**
	 * @see IDataEngine#close()
	 */
	public void close()
	{
		LogUtilities.logFunctionEntrance(m_log);
	}

	//*********************************
	// Metadata methods
	// -----------------------------------------------------

	/**
	 * Returns true if an empty result should be returned without asking the
	 * server, because the connection has no catalog or schema support.
	 */
	private boolean shouldFakeEmptyMetadataResult(MetadataSourceID id)
	{
		// Only catalog-only and schema-only requests can be answered empty without the server.
		SCConnection conn = m_statement.getParentConnection();
		switch (id)
		{
		case CATALOG_ONLY:
			return !PropertyUtilities.hasCatalogSupport(conn);

		case SCHEMA_ONLY:
			return !PropertyUtilities.hasSchemaSupport(conn);
			
		default:
			return false;
		}
	}
	
	/**
	 * Sends a >CAT request for the metadata instructed by the given parameters.
	 * @param p The (validated) metadata parameters
	 * @return The response queue on which to receive either the <COLS message
	 *  or an error.
	 */ 
	private ResponseQueue sendCatRequest(IDataEngine.MetadataParameters p)
		throws ErrorException
	{
		List<Variant> vals = processFilters(p.GetID(), p.GetFilterValues());

		// Send >CAT request.
		ResizableByteBuffer catRequestBuffer = new ResizableByteBuffer();
		
		m_statement.getProtocolTools().getProtocol().writeCatMessage(
				catRequestBuffer, m_statement.getHandle(), p.GetID(), vals, 
				p.getEscapeChar(), p.getIdentifierQuoteChar(), 
				p.getFilterAsIdentifier());
		// Flip switches the buffer to reading from the start, which sending requires.
		catRequestBuffer.flip();
		return m_statement.sendRequest(catRequestBuffer, Razor.OpCode.CAT, true);
	}
	
	/**
	 * @see com.brameto.googlebigquery.dsi.dataengine.interfaces.future.IDataEngine#
	 *      		makeNewMetadataResult(IDataEngine.MetadataParameters)
	 */
	public IResultSet makeNewMetadataResult(IDataEngine.MetadataParameters p)
		throws ErrorException
	{
		LogUtilities.logFunctionEntranceOneObj(m_log, p);
		
		// No request is sent. The result has the locally built columns and no rows.
		if (shouldFakeEmptyMetadataResult(p.GetID()))
		{
			return new DSIMetadataOnlyResultSet(
					MetadataColumnFactory.createMetadataColumns(
							m_statement, p.GetID()));
		}

		final ResponseQueue responses = sendCatRequest(p);

		boolean rows = false;

		Message response;
		IClientProtocol protocol = m_statement.getProtocolTools().getProtocol();
		
		Long numRows = null;
		List<SCColumn> columns = null;
		Message rowsMessage = null;
		
		// Reads messages until a ROWS/ROWS_V2 arrives or the default handler reports the stream is
		// done. In the latter case rowsMessage stays null and sorting is skipped below.
		while (!rows)
		{
			response = responses.poll(0);
			switch (response.m_opCode)
			{
				case RESULTSET:	
					numRows = protocol.parseResultSetResponse(response).key();
					break;
				case RESULT:	
					Pair<Boolean, Long> result = protocol.parseResultResponse(
						response);
					// A false key means the server sent a row count, not a result set, which a
					// metadata request can never use.
					if (!result.key())
					{
						throw SCDriver.s_SCExceptionBuilder.createGeneralException(
							SCMessageKey.COMM_PROTOCOL_ERR.name(), "Server " +
							"returned row count result instead of a " +
							"resultset for makeNewMetadataResult.");
					}
					
					numRows = result.value();
					break;
				case COLS:
				case COLS_V2:
				case COLS_V3:
					// Only one column description is accepted per request. A second one is a
					// protocol error, not an overwrite.
					if (columns != null)
					{
						throw SCDriver.s_SCExceptionBuilder.createGeneralException(
							SCMessageKey.COMM_PROTOCOL_ERR.name(), "Got " +
							"multiple <COLS(_V2) responses to a >CAT request.");
					}
					
					columns = protocol.parseColsResponse(response);
					break;
				case ROWS:
				case ROWS_V2:
                    rows = true;
					rowsMessage = response;
					break;
				default:
					rows = protocol.handleDefaultMessages(response, 
							m_warningListener, true);
					break;
			}
		}
		
		// Rows cannot be interpreted without column metadata, so a missing description fails even
		// if rows arrived.
		if (columns == null)
		{
			throw SCDriver.s_SCExceptionBuilder.createGeneralException(
				SCMessageKey.COMM_PROTOCOL_ERR.name(), "Received no <COLS(_V2) " +
				"response to a >CAT request.");
		}
		
		WarningListenerProxy proxy = new WarningListenerProxy();
		
		RowCache cache = new RowCache(m_statement, proxy, responses, 
				rowsMessage);
		// The sorted path bypasses wrapResultDataSourceForCatalogFunctionIfNeeded, so its columns
		// are never adjusted here.
		if (rowsMessage != null && needToBeSorted(p.GetID(), p.getOrderType()))
		{

			return new SCSortedMetadataResultSet(m_statement, 
								columns, cache, numRows, proxy,
								p.GetID(), p.getOrderType(), m_jdbcVer);
		}
		else
		{
			IResultDataSource cds = new ResultSetDataSource(m_statement, proxy,
					columns);
			cds = wrapResultDataSourceForCatalogFunctionIfNeeded(cds, proxy, 
					m_statement.getConversionConfig(), p.GetID(), m_jdbcVer);
			return new SCResultSet(cache, cds, proxy, numRows);
		}
	}

	/**
	 * @see com.brameto.googlebigquery.dsi.dataengine.interfaces.future.IDataEngine#
	 * 		prepareQuery(PrepareParameters)
	 */
	public IQueryExecutor prepareQuery(IDataEngine.PrepareParameters params)
		throws ParsingException, ErrorException
	{
		LogUtilities.logFunctionEntrance(m_log, params);
		return new SCQueryExecutor(params, m_statement);
	}

	/**
	 * Executes a batch of queries at once.
	 * 
	 * @see IDataEngine#executeBatch(List)
	 */
	public IBatchResult executeBatch(List<String> statements)
		throws ErrorException
	{
		LogUtilities.logFunctionEntrance(m_log, statements);
		
		// Checked before anything is written, so a server without BATCHEXEC gets
		// FEATURE_NOT_IMPLEMENTED and no request is sent.
		if (!m_statement.getProtocolTools().supportsOpCode(Razor.OpCode.BATCHEXEC))
		{
			throw SCDriver.s_DSIMessages.createGeneralException(
					DSIMessageKey.NOT_IMPLEMENTED.name(), 
					ExceptionType.FEATURE_NOT_IMPLEMENTED);
		}
		

		final IClientProtocol protocol = m_statement.getProtocolTools().getProtocol();
		
		ResizableByteBuffer buffer = new ResizableByteBuffer();
		
		LogUtilities.logTrace("number of queries: " + statements.size() + 
				"statement handle: " + m_statement.getHandle(), m_log);
		
		protocol.writeBatchExecMessage(buffer, m_statement.getHandle(), statements);
		buffer.flip();
		ResponseQueue queue = m_statement.sendRequest(buffer, Razor.OpCode.BATCHEXEC, true);

		IBatchResult result = new ResponseQueue.DefaultLoop<IBatchResult>()
		{
			@Override
			protected IBatchResult conditionTrue(Message m)
					throws ErrorException
			{
				return protocol.parseBatchResultResponse(m);
			}
		}.loop(queue, Razor.OpCode.BATCHRESULT, protocol,
				m_statement.getWarningListener());

		// A null result means the loop ended without a BATCHRESULT message.
		if (result == null)
		{
			throw SCDriver.s_SCExceptionBuilder.createGeneralException(
			SCMessageKey.COMM_PROTOCOL_ERR.name(), ">BATCHEXEC did not return a <BATCHRESULT");
		}
		return result;
	}
	
	/**
	 * Returns true if a result set of this type should be sorted before being returned to the client.
	 * 
	 * @param id the MetadataSourceID to check
	 * @param orderType the requested ordering
	 * @return true if a result set of the given type should be sorted before being returned.
	 */
	private boolean needToBeSorted(MetadataSourceID id, OrderType orderType)
	{
		// NONE skips sorting for every id. Otherwise only ids not listed below are sorted, such as
		// SCHEMA_ONLY, PROCEDURES, PROCEDURE_COLUMNS, STATISTICS, TYPE_INFO, PRIMARY_KEYS and
		// COLUMN_PRIVILEGES.
		if (orderType ==  OrderType.NONE)
		{
			return false;
		}
		switch (id)
		{
			case CATALOG_ONLY:
			case SPECIAL_COLUMNS:
			case COLUMNS:
			case FOREIGN_KEYS:
			case TABLES:
			case TABLE_PRIVILEGES:
			case CATALOG_SCHEMA_ONLY:
			case TABLETYPE_ONLY:
			case ATTRIBUTES:
			case SUPERTABLES:
			case SUPERTYPES:
			case UDT:
			case FUNCTIONS_JDBC4:
			case FUNCTION_COLUMNS_JDBC4:
			case PSEUDO_COLUMNS_JDBC41:
				return false;

			default:
				return true;
		}
	}
	
	/**
	 * Filters the provided filter values into the appropriate list of filter parameters for the metadata table of
	 * the given type.
	 * 
	 * For the most part all filters are just converted into strings and sent to the server; however, some metadata tables
	 * require some of their filter values to be converted into numbers (ie GetTypeInfo).
	 * 
	 * @param id the type of metadata table being queried
	 * @param filters the filters passed in the API call
	 * @return a list of dsi Variants containing the filter values
	 */
	private List<Variant> processFilters(MetadataSourceID id,
										 List<String> filters)
	{
		List<Variant> result = new ArrayList<Variant>();
		switch (id)
		{
			// Some tables base their metadata queries on numeric columns or required filter length, first
			// check if it needs the special treatment below.
			case SPECIAL_COLUMNS:
				// The size asserts only run with assertions enabled. Short.valueOf throws
				// NumberFormatException for text that is not numeric or lies outside
				// -32768..32767.
				assert 6 == filters.size();
				result.add(Variants.makeInt16(Short.valueOf(filters.get(0)).shortValue()));
				result.add(Variants.makeWString(filters.get(1)));
				result.add(Variants.makeWString(filters.get(2)));
				result.add(Variants.makeWString(filters.get(3)));
				result.add(Variants.makeInt16(Short.valueOf(filters.get(4)).shortValue()));
				result.add(Variants.makeInt16(Short.valueOf(filters.get(5)).shortValue()));
				break;
			case STATISTICS:
				assert 5 == filters.size();
				result.add(Variants.makeWString(filters.get(0)));
				result.add(Variants.makeWString(filters.get(1)));
				result.add(Variants.makeWString(filters.get(2)));
				// Only the first character is sent, as an unsigned 16-bit value. An empty string
				// makes charAt(0) throw.
				result.add(Variants.makeUInt16(filters.get(3).charAt(0)));
				result.add(Variants.makeUInt16(filters.get(4).charAt(0)));
				break;
			// typeinfo table expects a single integer filter
			case TYPE_INFO:
				assert 1 == filters.size();
				result.add(Variants.makeInt16(Short.valueOf(filters.get(0)).shortValue()));
				break;
			// The rest of the tables based on string filter values
			default:
				// Filters are passed through in order with no conversion. An empty list sends no
				// filter values.
				for (String str: filters)
				{
					result.add(Variants.makeWString(str));
				}
		}
		return result;
	}

	//*********************************
	// Old IDataEngine methods
	// -----------------------------------------------------

	/**
	 * @see com.brameto.googlebigquery.dsi.dataengine.interfaces.IDataEngine#makeNewMetadataResult(com.brameto.googlebigquery.dsi.dataengine.utilities.MetadataSourceID, java.util.ArrayList, java.lang.String, java.lang.String, boolean, com.brameto.googlebigquery.dsi.dataengine.utilities.OrderType)
	 */
	public com.brameto.googlebigquery.dsi.dataengine.interfaces.IResultSet makeNewMetadataResult(MetadataSourceID id, ArrayList<String> arr, String catName, String schemaName, boolean schemaIsPattern, OrderType ord)
		throws ErrorException
	{
		// Always throws. The old-interface entry points are not served by this engine, and the
		// same holds for the methods below.
		throw new RuntimeException("Should never be called!");
	}

	/**
	 * @see com.brameto.googlebigquery.dsi.dataengine.interfaces.IDataEngine#makeNewMetadataResult(com.brameto.googlebigquery.dsi.dataengine.utilities.MetadataSourceID, java.util.ArrayList, java.lang.String, java.lang.String, boolean)
	 */
	public com.brameto.googlebigquery.dsi.dataengine.interfaces.IResultSet makeNewMetadataResult(MetadataSourceID id, ArrayList<String> arr, String catName, String schemaName, boolean schemaIsPattern)
		throws ErrorException
	{
		throw new RuntimeException("Should never be called!");
	}
	
	/**
	 * @see com.brameto.googlebigquery.dsi.dataengine.interfaces.IDataEngine#prepare(java.lang.String)
	 */
	public com.brameto.googlebigquery.dsi.dataengine.interfaces.IQueryExecutor prepare(String query)
			throws ParsingException, ErrorException
	{
		throw new RuntimeException("Should never be called!");
	}
	
	/**
	 * @see com.brameto.googlebigquery.dsi.dataengine.interfaces.IDataEngine#prepareBatch(java.util.List)
	 */
	public com.brameto.googlebigquery.dsi.dataengine.interfaces.IQueryExecutor prepareBatch(List<String> qs)
			throws ParsingException, ErrorException
	{
		throw new RuntimeException("Should never be called!");
	}

	/**
	 * @see com.brameto.googlebigquery.dsi.dataengine.interfaces.IDataEngine#setDirectExecute()
	 */
	public void setDirectExecute()
	{
		throw new RuntimeException("Should never be called!");
	}

	/* (non-Javadoc)
	 * @see com.brameto.googlebigquery.dsi.dataengine.interfaces.IDataEngine#setMetadataNeeded(boolean)
	 */
	public void setMetadataNeeded(boolean b)
	{
		throw new RuntimeException("Should never be called!");
	}
	
	/**
	 * Wraps the given data source in another data source that adjusts the
	 * columns of catalog function results and maps data type fields to the
	 * JDBC mapped data types when applicable.
	 * <p/>
	 * This method must NOT be called on any result set that is always
	 * source-filtered after being retrieved from the server.
	 * 
	 * @param toPossiblyWrap The data source to (possibly) wrap.
	 * @param listener Used to preserve the list of warnings.
	 * @param config Used to construct new conversion configs.
	 * @param id The metadata source id.
	 * @param jdbcVer The JDBC version used to build column metadata.
	 * @return The data source possibly wrapped or the original data source.
	 */
	static IResultDataSource wrapResultDataSourceForCatalogFunctionIfNeeded(
			final IResultDataSource toPossiblyWrap, IWarningListener listener, 
			ConversionConfig config, MetadataSourceID id, JDBCVersion jdbcVer)
		throws ErrorException
	{
		// Get a modifiable copy of the metadata columns and data sources
		List<SCColumn> columnMetadata = 
			new ArrayList<SCColumn>(toPossiblyWrap.getSelectColumns());
		List<IJDBCDataSource> sourceCopy = 
			new ArrayList<IJDBCDataSource>(columnMetadata.size());
		// sourceCopy.get(i) must always belong to columnMetadata.get(i). Every insert, remove,
		// swap or trim below is applied to both lists at the same index to keep that pairing.
		for (int i = 0; i < columnMetadata.size(); i++)
		{
			sourceCopy.add(toPossiblyWrap.getSqlDataSource(i));
		}
		
		switch (id)
		{
		case CATALOG_ONLY:
			assert !columnMetadata.isEmpty() : "CATALOG_ONLY result must have " +
					"at least 1 column!";
			// The result is left unchanged unless a second column with a schema-like name exists
			// to drop.
			if (columnMetadata.size() > 1 && 
					TABLES_POSSIBLE_SCHEMA_COLUMN_NAMES.contains(
					columnMetadata.get(1).getName()))
			{
				// Remove the schema column (column 1) for CatalogFunction.
				columnMetadata = 
					columnMetadata.subList(0, 1);
				sourceCopy = 
						sourceCopy.subList(0, 1);
			}
			else
			{
				return toPossiblyWrap;
			}
			break;
			
		case SCHEMA_ONLY:
		case CATALOG_SCHEMA_ONLY:
			assert columnMetadata.size() >= 2 : 
				id + " result must have at least 2 columns!";

			boolean needToResetCW = false;
			// The schema column is expected first. If the first column's name is not a known
			// schema name, the first two columns are assumed to be in catalog, schema order and
			// are swapped.
			if (!TABLES_POSSIBLE_SCHEMA_COLUMN_NAMES.contains(
					columnMetadata.get(0).getName()))
			{
				// Swap the first 2 columns.
				swap(columnMetadata, 0, 1);
				swap(sourceCopy, 0, 1);
				
				// CW must be reset since the first 2 columns get swapped.
				needToResetCW = true;
			}
			
			// Truncates to the first two columns, dropping TABLE_NAME and anything after it.
			if ((columnMetadata.size() > 2) && "TABLE_NAME".equalsIgnoreCase(
					columnMetadata.get(2).getName()))
			{
				// Remove column 3 (index 2).
				columnMetadata = 
					columnMetadata.subList(0, 2);
				sourceCopy = 
						sourceCopy.subList(0, 2);
	
				needToResetCW = true;
			}
			
			if (!needToResetCW)
			{
				return toPossiblyWrap;
			}
			break;
			
		case TABLETYPE_ONLY:
			if (columnMetadata.size() > 1 &&
				TABLES_POSSIBLE_SCHEMA_COLUMN_NAMES.contains( 
					columnMetadata.get(1).getName()))
			{
				// Removes the same positions from both lists so each column stays paired with its
				// source. With columns c0..c4, the loop leaves c3, c4 and the remove(1) below
				// drops c4, so only c3 is kept. These lists are ArrayList copies, not subList
				// views, so remove is allowed.
				for (int i = 0; i < 3; i++)
				{
					columnMetadata.remove(0);
					sourceCopy.remove(0);
				}
				columnMetadata.remove(1);
				sourceCopy.remove(1);
			}
			else
			{
				return toPossiblyWrap;
			}
			break;
			
		case TABLES:
			// Positions are 1-based, so TYPE_CAT is looked up at index 5.
			if (columnMetadata.size() < TABLES_TYPE_CAT_COL || !"TYPE_CAT".equalsIgnoreCase(
					columnMetadata.get(TABLES_TYPE_CAT_COL - 1).getName()))
			{
				List<IColumn> fColumns = 
					MetaDataFactory.createTablesMetaData();
				
				// Inserting each column at index 5, walking the factory list backwards, puts
				// factory columns 5..n-1 at positions 5..n-1 in their original order. Every added
				// column reads as null through NullJDBCDataSource.
				for (int i = fColumns.size() - 1; i >= TABLES_TYPE_CAT_COL - 1; i--)
				{
					columnMetadata.add(
							// insert col rather than append
							TABLES_TYPE_CAT_COL - 1,
							new SCColumn(fColumns.get(i)));
					sourceCopy.add(
							TABLES_TYPE_CAT_COL - 1,
							NullJDBCDataSource.INSTANCE);
				}
			}
			else
			{
				return toPossiblyWrap;
			}
			
			break;

		case PROCEDURES:
		{
			if (columnMetadata.size() >= 
					PROCEDURES_SPECIFIC_NAME_COL && columnMetadata.get(
					PROCEDURES_SPECIFIC_NAME_COL - 1).getName().equalsIgnoreCase(
							"SPECIFIC_NAME"))
			{
				// SPECIFIC_NAME already exists.
				return toPossiblyWrap;
			}
			
			List<IColumn> procMetaData = MetaDataFactory.createProceduresMetaData(jdbcVer);
			columnMetadata.add(PROCEDURES_SPECIFIC_NAME_COL - 1, 
					new SCColumn(procMetaData.get(PROCEDURES_SPECIFIC_NAME_COL - 1)));
			
			// SPECIFIC_NAME is identical to PROCEDURE_NAME so just add it twice.
			sourceCopy.add(PROCEDURES_SPECIFIC_NAME_COL - 1, 
					sourceCopy.get(PROCEDURES_PROCEDURE_NAME_COL - 1));
			break;
		}
		
		case PROCEDURE_COLUMNS:
		{
			if (columnMetadata.size() >= 
					PROCEDURE_COLUMNS_SPECIFIC_NAME_COL && columnMetadata.get(
					PROCEDURE_COLUMNS_SPECIFIC_NAME_COL - 1).getName().equalsIgnoreCase(
							"SPECIFIC_NAME"))
			{
				// SPECIFIC_NAME already exists.
				return toPossiblyWrap;
			}
			
			List<IColumn> procMetaData = MetaDataFactory.createProcedureColumnsMetaData(jdbcVer);
			columnMetadata.add(PROCEDURE_COLUMNS_SPECIFIC_NAME_COL - 1, 
					new SCColumn(procMetaData.get(PROCEDURE_COLUMNS_SPECIFIC_NAME_COL - 1)));
			
			// SPECIFIC_NAME is identical to PROCEDURE_NAME so just add it twice.
			sourceCopy.add(PROCEDURE_COLUMNS_SPECIFIC_NAME_COL - 1, 
					sourceCopy.get(PROCEDURE_COLUMNS_PROCEDURE_NAME_COL - 1));
			break;
		}
		
		case COLUMNS:
		{
			List<IColumn> cols = 
				MetaDataFactory.createColumnsMetaData(jdbcVer);
			boolean columnsAdded = false;

			// Add SCOPE_CATALOG through SOURCE_DATA_TYPE if missing, inserting
			// from the last one.
			if (columnMetadata.size() < COLUMNS_SCOPE_CAT_COL || !columnMetadata.get(
					COLUMNS_SCOPE_CAT_COL - 1).getName().equalsIgnoreCase("SCOPE_CATALOG"))
			{
				// Inserting at the same index from the highest source index down leaves cols 18,
				// 19, 20 and 21 (SCOPE_CATALOG through SOURCE_DATA_TYPE) at positions 18–21 in
				// factory order, all reading null. This must run before the two checks below,
				// because their 1-based positions 23 and 24 only line up after these four are
				// present.
				for (int i = COLUMNS_SOURCE_DATA_TYPE_COL - 1; i >= COLUMNS_SCOPE_CAT_COL - 1; i--)
				{
					columnMetadata.add(COLUMNS_SCOPE_CAT_COL - 1, 
	                                    new SCColumn(cols.get(i)));
					sourceCopy.add(COLUMNS_SCOPE_CAT_COL - 1, 
	                                    NullJDBCDataSource.INSTANCE);
				}
				columnsAdded = true;
			}

			// Add IS_AUTOINCREMENT if missing.
			if (columnMetadata.size() < COLUMNS_IS_AUTO_INCREMENT_COL || !columnMetadata.get(
					COLUMNS_IS_AUTO_INCREMENT_COL - 1).getName().equalsIgnoreCase("IS_AUTOINCREMENT"))
			{
				columnMetadata.add(COLUMNS_IS_AUTO_INCREMENT_COL - 1,
	                                new SCColumn(cols.get(COLUMNS_IS_AUTO_INCREMENT_COL - 1)));
				sourceCopy.add(COLUMNS_IS_AUTO_INCREMENT_COL - 1, 
	                                new EmptyStringSource(listener, config));
				columnsAdded = true;
			}

			// Add IS_GENERATEDCOLUMN if missing.
			if (columnMetadata.size() < COLUMNS_IS_GENERATED_COL || !columnMetadata.get(
					COLUMNS_IS_GENERATED_COL - 1).getName().equalsIgnoreCase("IS_GENERATEDCOLUMN"))
			{
				columnMetadata.add(COLUMNS_IS_GENERATED_COL - 1, 
	                                new SCColumn(cols.get(COLUMNS_IS_GENERATED_COL - 1)));
				sourceCopy.add(COLUMNS_IS_GENERATED_COL - 1, 
	                                new EmptyStringSource(listener, config));
				columnsAdded = true;
			}

			if (!columnsAdded)
			{
				return toPossiblyWrap;
			}
			break;
		}
			
		// These cases below do not require changes.
		case FOREIGN_KEYS:
		case TABLE_PRIVILEGES:
		case ATTRIBUTES:
		case SUPERTABLES:
		case SUPERTYPES:
		case UDT:
		case FUNCTIONS_JDBC4:
		case FUNCTION_COLUMNS_JDBC4:
		case PSEUDO_COLUMNS_JDBC41:
		case STATISTICS:
		case COLUMN_PRIVILEGES:
			return toPossiblyWrap;

		// These are always wrapped; their data type field is mapped where
		// they have one.
		case SPECIAL_COLUMNS:
		case TYPE_INFO:
		case PRIMARY_KEYS:
			break;

		// Any id not listed above is rejected instead of being passed through silently.
		default:
			throw new IllegalArgumentException("Unexpected metadata table ID "
					+ id);
		}
		
		// note that columns with non-JDBC mapped data types are not necessarily
		// modified here (e.g. CATALOG_SCHEMA_ONLY).
		final int dataTypeColIndex = getDataTypeColIndex(id);
		// The index is 1-based and 0 means no mapping. It is applied after the column edits. For
		// COLUMNS (5) and PROCEDURE_COLUMNS (6) this is safe because the inserts happen at
		// positions 9 and up, so the DATA_TYPE position does not move.
		if (dataTypeColIndex > 0)
		{
			// modify data type field.
			IJDBCDataSource oldDataSource = sourceCopy.get(dataTypeColIndex - 1);
			IJDBCDataSource newDataSource = new DataTypeMappingSource(oldDataSource, listener, config);
			sourceCopy.set(dataTypeColIndex - 1, newDataSource);
		}

		// Put the new metadata and data sources into a new wrapper.
		final List<SCColumn> m_columns = columnMetadata;
		// The wrapper changes only the column list and data sources. Row position, chunk loading,
		// close and clear all go to the wrapped source.
		final IJDBCDataSource[] m_dataSources = 
			sourceCopy.toArray(new IJDBCDataSource[sourceCopy.size()]);

		return new IResultDataSource()
		{
			public void setCurrentRow(int currentRow) throws ErrorException
			{
				toPossiblyWrap.setCurrentRow(currentRow);
			}

			public void loadChunk(Message rowsMessage, long chunkSize)
				throws ErrorException
			{
				toPossiblyWrap.loadChunk(rowsMessage, chunkSize);
			}

			public SCStatement getStatement()
			{
				return toPossiblyWrap.getStatement();
			}

			public IJDBCDataSource getSqlDataSource(int colIndex)
					throws ErrorException
			{
				return m_dataSources[colIndex];
			}

			public List<SCColumn> getSelectColumns()
			{
				return m_columns;
			}

			public int getNumRows()
			{
				return toPossiblyWrap.getNumRows();
			}

			public int getCurrentRow()
			{
				return toPossiblyWrap.getCurrentRow();
			}

			public void close()
			{
				toPossiblyWrap.close();
			}

			public void clear()
			{
				toPossiblyWrap.clear();
			}
		};
	}

	/**
	 * @param id a metadata table id
	 * @return this metadata table's data type column index (1-based) or 0 if
	 *         no such column is mapped
	 */
	private static int getDataTypeColIndex(MetadataSourceID id)
	{
		int index = 0;
		switch (id)
		{
		// DATA_TYPE column
		case SPECIAL_COLUMNS:
			index = 3;
			break;
		case COLUMNS:
		case ATTRIBUTES:
		case UDT:
			index = 5;
			break;
		case TYPE_INFO:
			index = 2;
			break;
		case PROCEDURE_COLUMNS:
			index = 6;
			break;
		}

		return index;
	}

	/**
	 * Swaps the elements of the given list at the given indices.
	 * 
	 * @param toModify The list whose elements to swap.
	 * @param index1 The first index.
	 * @param index2 The second index.
	 */
	private static <T> void swap(List<T> toModify, int index1, int index2)
	{
		T temp = toModify.get(index1);
		toModify.set(index1, toModify.get(index2));
		toModify.set(index2, temp);
	}
	
	/**
	 * This data source returns the mapped data type of the wrapped data source.
	 *
	 */
	private static class DataTypeMappingSource extends SignedIntJDBCDataSource
	{
		private final IJDBCDataSource m_wrapped;
		
		/**
		 * Base constructor.
		 * @param wrapped Must return the raw data type when getInt is called.
		 * @param listener Used to preserve the list of warnings.
		 * @param config Used to construct new conversion configs.
		 */
		public DataTypeMappingSource(IJDBCDataSource wrapped, 
								   IWarningListener listener, 
								   ConversionConfig config)
		{
			super(listener, config);
			m_wrapped = wrapped;
		}

		@Override
		public int getInt() throws ErrorException, SQLException
		{
			try
			{
				final int rawDataType;
				try
				{
					// Checked conversion and type failures are rethrown unchecked because getInt
					// does not declare them.
					rawDataType = m_wrapped.getInt();
				}
				catch (ConversionFailed e)
				{
					throw new RuntimeException(e);
				}
				
				// Only a 0 value can stand for SQL NULL here, so wasNull is consulted only then. A
				// null stays null instead of being mapped as type 0.
				if (rawDataType == 0 && m_wrapped.wasNull())
				{
					setWasNull(true);
					return 0;
				}
				else
				{
					setWasNull(false);
				}
	
			    return TypeUtilities.mapDataTypes(rawDataType);
			}
			catch (IncorrectTypeException e)
			{
				throw new RuntimeException(e);
			}
		}
	}
	
	/**
	 * IJDBCDataSource that always returns an empty string.
	 *
	 */
	private static class EmptyStringSource extends StringJDBCDataSource
	{

		/**
		 * @param listener Used to preserve the list of warnings.
		 * @param config Used to construct new conversion configs.
		 */
		public EmptyStringSource(IWarningListener listener,
				ConversionConfig config)
		{
			super(listener, config);
		}

		@Override
		public String get() throws ErrorException
		{
			// Returns an empty string, never null, for every row.
			return "";
		}
		
	}
}
