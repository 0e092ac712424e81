package com.brameto.googlebigquery.googlebigquery.dataengine;

import com.google.api.services.bigquery.model.Job;
import com.google.api.services.bigquery.model.TableFieldSchema;
import com.google.api.services.bigquery.model.TableSchema;
import com.brameto.googlebigquery.dsi.dataengine.impl.DSISimpleResultSet;
import com.brameto.googlebigquery.dsi.dataengine.utilities.ColumnMetadata;
import com.brameto.googlebigquery.dsi.dataengine.utilities.DataWrapper;
import com.brameto.googlebigquery.googlebigquery.client.IBQResponse;
import com.brameto.googlebigquery.googlebigquery.core.BQConnection;
import com.brameto.googlebigquery.googlebigquery.core.BQConnectionOptions;
import com.brameto.googlebigquery.googlebigquery.core.BQDriver;
import com.brameto.googlebigquery.googlebigquery.dataengine.metadata.BQColumnMetadata;
import com.brameto.googlebigquery.googlebigquery.exceptions.BQMessageKey;
import com.brameto.googlebigquery.support.ILogger;
import com.brameto.googlebigquery.support.LogUtilities;
import com.brameto.googlebigquery.support.exceptions.ErrorException;

import java.util.ArrayList;
import java.util.List;

/**
 * Result set, mostly a wrapper
 * for the data handler to read in 
 * the data of each row and return.
 * 
 *
 */
public class BQResultSet extends DSISimpleResultSet {
	
	/**
	 * Stays null for dry runs and when the response has no schema. After doCloseCursor it is null
	 * again.
	 */
	private BQBufferManager m_bufferManager;
	
	private final ArrayList<ColumnMetadata> m_columns;
	
	private final BQConnectionOptions m_connectionOptions;
	
	//overall row counting
	private long m_currOverallRowNum;
	
	private IBQDataHandler m_dataHandler;
	
	private final ILogger m_logger;
	
	/**
	 * Drives hasMoreRows and doMoveToNextRow. A null count from the server becomes 0.
	 */
	private long m_totalRowCount;
	
	/**
	 * Parses the server response and makes sure
	 * we have all of the information we need to 
	 * read values
	 * 
	 * @param logger the logger
	 * @param connection SQL connection
	 * @param res the server response
	 * @param dryRunQueryJob 
	 * @throws ErrorException if the response has no job id
	 */
	public BQResultSet(final ILogger logger, final BQConnection connection, final IBQResponse res, final boolean dryRunQueryJob) throws ErrorException { 
		super();
		
		m_columns = new ArrayList<ColumnMetadata>();
		
		m_currOverallRowNum = 0;
		
		//get a reference for logging 
		m_logger  = logger;
		LogUtilities.logFunctionEntrance(m_logger,connection,res,dryRunQueryJob);
		
		m_connectionOptions = connection.getSettings();
		
		//it is possible the server returns null total row count! 
		m_totalRowCount = (null != res.getTotalRows()) ? res.getTotalRows().longValue() : 0;
		
		//need schema for the columns names and types
		final TableSchema schema = res.getSchema();
	
		// Without a schema the constructor stops here: there are no columns, no buffer manager and
		// no data handler.
		if ((null != schema) && (null != schema.getFields())) {
			initializeColumns(schema.getFields());
		}	else {
			// TableSchema is not available.
			//TODO:determine if we need to throw this exception as the bulk query must have returned more control fields.
			return;
		}
		
		// dry run does not call getData so bufer manager doesn't need to be intialized
		if (!dryRunQueryJob) {
			// A dry run skips this block, so a missing job id is only an error when rows will be
			// fetched.
			final String jobId = res.getJobReference().getJobId(); 
			if (null == jobId) {
				throw BQDriver.s_BQMessages.createGeneralException(BQMessageKey.EXEC_JOB_GET_ERR.name());
			}
			// The buffer manager must exist before initializeDataHandler, which checks whether it
			// reads through the high-throughput API.
			m_bufferManager = new BQBufferManager(m_logger, connection, jobId, res.getJobReference().getLocation(), res);
		}
		
		initializeDataHandler(res);
		
	}
	
	/**
	 * Constructor to be used when handling dry run express query
	 * @param logger ILogger
	 * @param connection BQConnection
	 * @param resultJob Job
	 * @throws ErrorException
	 */
	public BQResultSet(final ILogger logger, final BQConnection connection, final Job resultJob) throws ErrorException{
		super();
		
		m_columns = new ArrayList<ColumnMetadata>();
		
		m_currOverallRowNum = 0;
		
		//get a reference for logging 
		m_logger  = logger;
		LogUtilities.logFunctionEntrance(m_logger,connection,resultJob);
		
		m_connectionOptions = connection.getSettings();
		
		if (null == resultJob.getConfiguration()) {
			//result job should have the schema data 
			throw BQDriver.s_BQMessages.createGeneralException(BQMessageKey.RESULT_JOB_TABLE_SCHEMA.name());
		}
		
		//getData is not going to be called for dryRun query, BufferManager does not need to be initialized.
		if ((null != resultJob.getConfiguration().getDryRun()) && resultJob.getConfiguration().getDryRun()) {
			//for the express path, Statistics and query were also expected to be set.
			if (null == resultJob.getStatistics() || null == resultJob.getStatistics().getQuery() || 
					null == resultJob.getStatistics().getQuery().getSchema() || 
					null == resultJob.getStatistics().getQuery().getSchema().getFields()) {
				throw BQDriver.s_BQMessages.createGeneralException(BQMessageKey.RESULT_JOB_TABLE_SCHEMA.name());
			}
			initializeColumns(resultJob.getStatistics().getQuery().getSchema().getFields());
		}
		

		// No response and no buffer manager, so this always selects the REST handler.
		initializeDataHandler(null);
	}		
	
	@Override
	public void close() {
		// Errors from closing the cursor are dropped, so close never throws.
		try {
			closeCursor();
		} catch (ErrorException e) {
			//don't care
		}
	}
	
	@Override
	public boolean getData(final int columnId, final long offset, final long length, final DataWrapper data)
			throws ErrorException {
		LogUtilities.logFunctionEntrance(m_logger,columnId,offset,length,data);
		return m_dataHandler.retrieveData(columnId, offset, length, data);
	}

	
	@Override
	public long getRowCount() {	
		LogUtilities.logFunctionEntrance(m_logger);
		return m_totalRowCount;
	}
	

	@Override
	public ArrayList<ColumnMetadata> getSelectColumns(){
		LogUtilities.logFunctionEntrance(m_logger);
		return m_columns;
	}
	
	@Override
	public boolean hasMoreRows() {
		LogUtilities.logFunctionEntrance(m_logger);
		return m_currOverallRowNum < m_totalRowCount;
	}

	
	@Override
	public boolean hasRowCount() {
		LogUtilities.logFunctionEntrance(m_logger);
		// Always reports a count, even when the server sent none and 0 is used.
		return true;
	}
	
	@Override
	protected void doCloseCursor() throws ErrorException {
		LogUtilities.logFunctionEntrance(m_logger);
		
		// The buffer manager is stopped before cleanUp and then released, so a second close does
		// nothing more.
		m_currOverallRowNum = 0;
		if (null != m_bufferManager) {
			m_bufferManager.stop();
			m_bufferManager.cleanUp();
			m_bufferManager  = null;
		}
	}

	@Override
	protected boolean doMoveToNextRow() throws ErrorException {
		LogUtilities.logFunctionEntrance(m_logger);
		// Reaching the expected count also stops background fetching.
		if (m_currOverallRowNum >= m_totalRowCount) {
			if(null != m_bufferManager) {
				m_bufferManager.stop();
			}
			LogUtilities.logInfo("No more rows.", m_logger);
			return false;
		}
		if (m_dataHandler.moveToNextRow()) {
			++m_currOverallRowNum;
		} else {
			if (m_dataHandler instanceof BQHTDataHandler) {
				// the data ran out before the expected row count was reached
				throw BQDriver.s_BQMessages.createGeneralException(BQMessageKey.RESULT_STREAM_GET_ERR.name(),
						"Expecting " + m_totalRowCount + " rows " + "but retrieved only " + m_currOverallRowNum);
			} 
		}
		
		return true;
	}
	
	private void initializeColumns(List<TableFieldSchema> fieldsList) throws ErrorException {
		LogUtilities.logFunctionEntrance(m_logger, fieldsList);
		m_columns.clear();
		
		int position = 0;
		for (TableFieldSchema col : fieldsList) {
			ColumnMetadata metadata = new BQColumnMetadata(m_logger, m_connectionOptions.m_projectId, null, null, col, m_connectionOptions);
			// Column positions are 1-based.
			metadata.setPosition(++position);
			m_columns.add(metadata);
		}
		
		
	}
	
	
	//intialize the correct data handler based off of the API we are allowed to use as well as whether the
	//buffer manager is reading with the high throughput API for the current query
	private void initializeDataHandler(IBQResponse res) {
		// The high-throughput handler is used only when it is enabled and the buffer manager is
		// actually reading that way. Otherwise the REST handler reads the first-page rows.
		if (m_connectionOptions.m_forceHTAPI || m_connectionOptions.m_enableHighThroughPutAPI) {
			if (null != m_bufferManager && m_bufferManager.isHTAPIReading()) {
				m_dataHandler = new BQHTDataHandler(m_bufferManager, m_columns, m_logger);
			}else {
				logFirstPageRowCount(res);
				m_dataHandler = new BQRestDataHandler(m_bufferManager, res, m_columns, m_logger, getWarningListener());
			}
		} else {
			logFirstPageRowCount(res);
			m_dataHandler = new BQRestDataHandler(m_bufferManager, res, m_columns, m_logger, getWarningListener());
		}
	}
	
	private void logFirstPageRowCount(IBQResponse res) {
		if (null != res) {
			if (null != res.getRows()) {
				LogUtilities.logInfo(res.getRows().size()+" rows retrieved.", m_logger);
			} else if (null != res.getTotalRows() && 0L == res.getTotalRows().longValue()) {
				LogUtilities.logInfo("No rows retrieved.", m_logger);
			}
		}
	}

}
