/*
 * Exposes the rows of a BigQuery query as a forward-only result set. Column metadata comes from
 * the response schema, or from a dry-run job's schema. Moving between rows and reading cells go to
 * either the high-throughput handler or the REST handler. Both handlers share one buffer manager,
 * and on each call its isHTAPIReading answer decides which path serves the request. The cursor
 * counts the rows it has moved past against the total reported by the response, and closing the
 * cursor stops and releases the buffer manager.
 */
package com.brameto.googlebigquery.googlebigquery.dataengine;

import com.google.api.services.bigquery.model.Job;
import com.google.api.services.bigquery.model.TableFieldSchema;
import com.google.api.services.bigquery.model.TableSchema;
import com.brameto.googlebigquery.dsi.dataengine.impl.DSISimpleResultSet;
import com.brameto.googlebigquery.dsi.dataengine.utilities.ColumnMetadata;
import com.brameto.googlebigquery.dsi.dataengine.utilities.DataWrapper;
import com.brameto.googlebigquery.dsi.dataengine.utilities.TypeMetadata;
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

public class BQResultSet extends DSISimpleResultSet {
	private final ILogger m_logger;
	private BQBufferManager m_bufferManager;
	private BQRestDataHandler m_restDataHandler;
	private BQHTDataHandler m_HTDataHandler;
	private final BQConnectionOptions m_connectionOptions;

	private final ArrayList<ColumnMetadata> m_columns = new ArrayList<ColumnMetadata>();
	/**
	 * Rows already moved past. It ends iteration once it reaches m_totalRowCount and is reset to 0
	 * when the cursor closes.
	 */
	private long m_currOverallRowNum = 0;
	/**
	 * Total rows reported by the response, or 0 when it reports none, which makes hasMoreRows
	 * false from the start. The dry-run constructor never sets it, so it stays 0 there.
	 */
	private long m_totalRowCount;

	/**
	 * When isExecuteNoResult is true, no buffer manager is created, so only the column metadata
	 * and the row count come from the response.
	 */
	public BQResultSet(ILogger logger, BQConnection connection, IBQResponse response, boolean isExecuteNoResult)
			throws ErrorException {
		LogUtilities.logFunctionEntrance(logger, connection, response, isExecuteNoResult);
		m_logger = logger;

		m_connectionOptions = connection.getSettings();
		m_totalRowCount = (null != response.getTotalRows()) ? response.getTotalRows().longValue() : 0;

		TableSchema tableSchema = response.getSchema();
		// A missing schema or field list fails construction before any column is built.
		if ((null == tableSchema) || (null == tableSchema.getFields())) {
			throw BQDriver.s_BQMessages.createGeneralException(BQMessageKey.RESULT_JOB_TABLE_SCHEMA.name());
		}
		initializeColumns(tableSchema.getFields());

		// Initialize buffer manager if reading from result stream.
		if (!isExecuteNoResult) {
			final String queryResultJobId = response.getJobReference().getJobId();
			// The buffer manager needs the job id to fetch result pages, so a response without one
			// is rejected.
			if (null == queryResultJobId) {
				throw BQDriver.s_BQMessages.createGeneralException(BQMessageKey.EXEC_JOB_GET_ERR.name());
			}
			m_bufferManager = new BQBufferManager(m_logger, connection, queryResultJobId,
					response.getJobReference().getLocation(), response);
		}

		// Get rest data handler.
		m_restDataHandler = new BQRestDataHandler(m_bufferManager, response, m_logger, getWarningListener());

		// Get HighThroughPut data handler if the config is on.
		if (m_connectionOptions.m_forceHTAPI || m_connectionOptions.m_enableHighThroughPutAPI) {
			// The handler is created whenever either option is on. Whether it is actually used is
			// decided later, on each getData and doMoveToNextRow call.
			m_HTDataHandler = new BQHTDataHandler(m_bufferManager, m_logger);
		}
	}

	/**
	 * Builds column metadata only. No buffer manager is created, so m_bufferManager stays null and
	 * the row count stays 0.
	 */
	public BQResultSet(final ILogger logger, BQConnection connection, Job dryRunJob) throws ErrorException {
		LogUtilities.logFunctionEntrance(logger, connection, dryRunJob);
		m_logger = logger;

		m_connectionOptions = connection.getSettings();
		if (null == dryRunJob.getConfiguration()) {
			throw BQDriver.s_BQMessages.createGeneralException(BQMessageKey.RESULT_JOB_TABLE_SCHEMA.name());
		}

		// Get table schema.
		if ((null != dryRunJob.getConfiguration().getDryRun()) && (dryRunJob.getConfiguration().getDryRun())) {
			// The whole statistics, query, schema and fields chain is checked before the field
			// list is read.
			if (null == dryRunJob.getStatistics() || null == dryRunJob.getStatistics().getQuery()
					|| null == dryRunJob.getStatistics().getQuery().getSchema()
					|| null == dryRunJob.getStatistics().getQuery().getSchema().getFields()) {
				throw BQDriver.s_BQMessages.createGeneralException(BQMessageKey.RESULT_JOB_TABLE_SCHEMA.name());
			}

			// If the dry-run flag is absent or false, no columns are built and the column list
			// stays empty.
			initializeColumns(dryRunJob.getStatistics().getQuery().getSchema().getFields());
		}

		// No query response is available for a job, so none is passed.
		m_restDataHandler = new BQRestDataHandler(m_bufferManager, null, m_logger, getWarningListener());
		// Get HighThroughPut data handler if the config is on.
		if (m_connectionOptions.m_forceHTAPI || m_connectionOptions.m_enableHighThroughPutAPI) {
			m_HTDataHandler = new BQHTDataHandler(m_bufferManager, m_logger);
		}
	}

	@Override
	public void close() {
		// Any ErrorException from closing the cursor is swallowed, so close itself never throws
		// it.
		try {
			closeCursor();
		} catch (ErrorException se) {
		}
	}

	@Override
	public boolean getData(int columnNumber, long rowOffset, long rowsRequested, DataWrapper data)
			throws ErrorException {
		LogUtilities.logFunctionEntrance(m_logger, columnNumber, rowOffset, rowsRequested, data);

		// columnNumber is a 0-based index into m_columns, although each column's stored position
		// starts at 1.
		BQColumnMetadata column = (BQColumnMetadata) m_columns.get(columnNumber);
		TypeMetadata typeMetadata = column.getTypeMetadata();
		short dsiType = typeMetadata.getType();

		// The high-throughput path needs both an enabled option and a buffer manager that
		// currently reads through that API. In every other case the REST handler serves the cell.
		if ((m_connectionOptions.m_forceHTAPI || m_connectionOptions.m_enableHighThroughPutAPI)
				&& m_bufferManager.isHTAPIReading()) {
			return m_HTDataHandler.retrieveData(columnNumber, column, m_columns, rowOffset, rowsRequested, data,
					dsiType, typeMetadata);
		} else {
			return m_restDataHandler.retrieveData(columnNumber, column, rowOffset, rowsRequested, data, dsiType,
					typeMetadata);
		}
	}

	// Returns total rows.
	@Override
	public long getRowCount() {
		LogUtilities.logFunctionEntrance(m_logger);
		return m_totalRowCount;
	}

	@Override
	public ArrayList<ColumnMetadata> getSelectColumns() {
		LogUtilities.logFunctionEntrance(m_logger);
		return m_columns;
	}

	private void initializeColumns(List<TableFieldSchema> tableFieldSchema) throws ErrorException {
		LogUtilities.logFunctionEntrance(m_logger, tableFieldSchema);
		// Clearing first means a repeated call replaces the columns instead of appending to them.
		m_columns.clear();

		BQColumnMetadata columnMetadata = null;
		int index = 0;
		for (TableFieldSchema tableField : tableFieldSchema) {
			columnMetadata = new BQColumnMetadata(m_logger, m_connectionOptions.m_projectId, null, null, tableField,
					m_connectionOptions);
			// Positions are 1-based: the first schema field gets 1 and the third gets 3.
			columnMetadata.setPosition(++index);
			m_columns.add(columnMetadata);
		}
	}

	@Override
	public boolean hasMoreRows() {
		LogUtilities.logFunctionEntrance(m_logger);
		return (m_currOverallRowNum < m_totalRowCount);
	}

	@Override
	public boolean hasRowCount() {
		LogUtilities.logFunctionEntrance(m_logger);
		// Always true, because the total comes straight from the response.
		return true;
	}

	@Override
	protected void doCloseCursor() throws ErrorException {
		LogUtilities.logFunctionEntrance(m_logger);
		m_currOverallRowNum = 0;
		// There is no buffer manager for no-result or dry-run sets. Nulling it after cleanup makes
		// a second close do nothing more.
		if (null != m_bufferManager) {
			m_bufferManager.stop();
			m_bufferManager.cleanUp();
			m_bufferManager = null;
		}
	}

	@Override
	protected boolean doMoveToNextRow() throws ErrorException {
		LogUtilities.logFunctionEntrance(m_logger);

		// At the end the buffer manager is stopped so no further pages are fetched. For example,
		// with 3 total rows the fourth call sees the counter at 3 and returns false.
		if (m_currOverallRowNum >= m_totalRowCount) {
			if (null != m_bufferManager) {
				m_bufferManager.stop();
			}
			return false;
		}

		if ((m_connectionOptions.m_forceHTAPI || m_connectionOptions.m_enableHighThroughPutAPI)
				&& m_bufferManager.isHTAPIReading()) {
			// A false return before the counter reaches the total means the stream ended early.
			// The error reports both numbers, for example expecting 10 but retrieved only 7.
			if (!m_HTDataHandler.moveToNextRow()) {
				throw BQDriver.s_BQMessages.createGeneralException(BQMessageKey.RESULT_STREAM_GET_ERR.name(),
						"Expecting " + m_totalRowCount + " rows but retrieved only " + m_currOverallRowNum);
			}
		} else {
			m_restDataHandler.moveToNextRow();
		}
		// The counter is incremented only after a handler has actually moved.
		m_currOverallRowNum++;
		return true;
	}
}
