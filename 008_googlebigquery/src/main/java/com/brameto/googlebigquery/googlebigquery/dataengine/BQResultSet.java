package com.brameto.googlebigquery.googlebigquery.dataengine;

import com.google.api.services.bigquery.model.GetQueryResultsResponse;
import com.google.api.services.bigquery.model.Job;
import com.google.api.services.bigquery.model.TableFieldSchema;
import com.google.api.services.bigquery.model.TableSchema;
import com.brameto.googlebigquery.dsi.dataengine.impl.DSISimpleResultSet;
import com.brameto.googlebigquery.dsi.dataengine.utilities.ColumnMetadata;
import com.brameto.googlebigquery.dsi.dataengine.utilities.DataWrapper;
import com.brameto.googlebigquery.dsi.dataengine.utilities.TypeMetadata;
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
 *
 * <p>
 * Implements IResultSet by wrapping the results.
 * </p>
 */
public class BQResultSet extends DSISimpleResultSet
{

   /**
    * Active buffer to retrieve result data from.
    */
   private GetQueryResultsResponse m_bqResults = null;

   /**
    * The index of the current row.
    */
   private long m_currOverallRowNum = 0;

   /**
    * The total number of rows received by the API
    */
   private long m_totalRowCount;

   /**
    * Buffer manager for the aggregate set of buffers associated with the
    * returned results.
    */
   private BQBufferManager m_bufferManager;

   /**
    * Logger to use.
    */
   private final ILogger m_logger;

   /**
    * The connection options for the current set of connection options.
    */
   private final BQConnectionOptions m_connectionOptions;

   /**
    * Collection of columns in the current results set.
    */
   private final ArrayList<ColumnMetadata> m_columns = new ArrayList<ColumnMetadata>();

   /**
    * Data handler for Rest API.
    */
   private BQRestDataHandler m_restDataHandler;

   /**
    * Data handler for High Through Put API.
    */
   private BQHTDataHandler m_HTDataHandler;

   /**
    * Constructor, no active buffer established.
    * 
    * @param logger
    *           Logger to use.
    * 
    * @param connection
    *           Active connection.
    * 
    * @param p_results
    *           first buffer of query results.
    *
    * @param p_isSmallResultSet
    *           Flag that indicates if the results are small enough to be
    *           retrieved inline.
    * 
    * @throws ErrorException
    */
   public BQResultSet(final ILogger logger, BQConnection connection, final GetQueryResultsResponse p_results, boolean p_isSmallResultSet)
         throws ErrorException
   {
      LogUtilities.logFunctionEntrance(logger, connection, p_results, p_isSmallResultSet);
      m_logger = logger;
      m_connectionOptions = connection.getSettings();
      /*
       * Check to see if values are returned.
       */
      m_totalRowCount = (null != p_results.getTotalRows()) ? p_results.getTotalRows().longValue() : 0;

      TableSchema schema = p_results.getSchema();
      if (null != schema && null != schema.getFields())
      {
         initializeColumns(schema.getFields());
      }
      else
      {
         throw BQDriver.s_BQMessages.createGeneralException(BQMessageKey.RESULT_JOB_TABLE_SCHEMA.name());
      }
      // Exactly one of m_bufferManager and m_bqResults is set. Small results are read only from
      // this first response. Large results are paged through the job by the buffer manager.
      if (!p_isSmallResultSet)
      {
         // Larger results are read through a buffer manager for the job.
         String jobId = p_results.getJobReference().getJobId();
         // The buffer manager cannot page results without a job id.
         if (null == jobId)
         {
            throw BQDriver.s_BQMessages.createGeneralException(BQMessageKey.EXEC_JOB_GET_ERR.name());
         }
         m_bufferManager = new BQBufferManager(this.m_logger, connection, jobId, p_results.getJobReference().getLocation());
      }
      else
      {
         m_bqResults = p_results;
      }
      m_restDataHandler = new BQRestDataHandler(m_bufferManager, m_bqResults, m_logger, this.getWarningListener());
      // The high-throughput handler exists only when one of these options is set. Reads check the
      // same options before using it.
      if (m_connectionOptions.m_forceHTAPI || m_connectionOptions.m_enableHighThroughPutAPI)
      {
         m_HTDataHandler = new BQHTDataHandler(m_bufferManager, m_logger);
      }
   }

   /**
    * Constructor from a job; for a dry run the columns are read from the
    * query statistics.
    *
    * @param logger
    *           Logger to use.
    *
    * @param connection
    *           Active connection.
    *
    * @param job
    *           Big Query Job object
    *
    * @throws ErrorException
    */
   public BQResultSet(final ILogger logger, BQConnection connection, Job job) throws ErrorException
   {
      // This constructor has no buffer manager and no buffer. m_totalRowCount stays 0, so no row
      // is ever read. A job that is not a dry run gets no columns.
      LogUtilities.logFunctionEntrance(logger, connection, job);
      m_logger = logger;
      m_connectionOptions = connection.getSettings();
      // A job without configuration has no schema to read.
      if (null == job.getConfiguration())
      {
         throw BQDriver.s_BQMessages.createGeneralException(BQMessageKey.RESULT_JOB_TABLE_SCHEMA.name());
      }
      if (null != job.getConfiguration().getDryRun() && job.getConfiguration().getDryRun())
      {
         TableSchema schema = null;
         if (null != job.getStatistics() && null != job.getStatistics().getQuery()
               && null != job.getStatistics().getQuery().getSchema())
         {
            schema = job.getStatistics().getQuery().getSchema();
         }
         if (null != schema && null != schema.getFields())
         {
            initializeColumns(schema.getFields());
         }
         else
         {
            throw BQDriver.s_BQMessages.createGeneralException(BQMessageKey.RESULT_JOB_TABLE_SCHEMA.name());
         }
      }
      m_restDataHandler = new BQRestDataHandler(m_bufferManager, m_bqResults, m_logger, this.getWarningListener());
      if (m_connectionOptions.m_forceHTAPI || m_connectionOptions.m_enableHighThroughPutAPI)
      {
         m_HTDataHandler = new BQHTDataHandler(m_bufferManager, m_logger);
      }
   }

   /**
    * Closes the result set by closing its cursor.
    */
   @Override
   public void close()
   {
      try
      {
         // Errors on close are swallowed so that close never throws.
         closeCursor();
      }
      catch (ErrorException e)
      {
         // Errors on close are ignored.
         return;
      }
   }

   /**
    * Gets the data of the column
    * 
    * @param p_columnIndex
    *           the column number to be retrieved
    * @param p_writeOffset
    *           the offset of the write
    * @param p_length
    *           the length of the column
    * @param p_out
    *           data wrapper to place data into
    * @return the result of the data handler; false if the value is null
    */
   @Override
   public boolean getData(int p_columnIndex, long p_writeOffset, long p_length, DataWrapper p_out) throws ErrorException
   {
      LogUtilities.logFunctionEntrance(m_logger, p_columnIndex, p_writeOffset, p_length, p_out);

      boolean isNull = false;
      // Get the column's type.
      BQColumnMetadata colMetadata = (BQColumnMetadata)m_columns.get(p_columnIndex);
      TypeMetadata typeMetadata = colMetadata.getTypeMetadata();
      short parsedColType = typeMetadata.getType();

      // This routing must match doMoveToNextRow. Values are read from whichever handler advanced
      // the row.
      if ((m_connectionOptions.m_forceHTAPI || m_connectionOptions.m_enableHighThroughPutAPI) && null != m_bufferManager
            && m_bufferManager.isHTAPIReading())
      {
         isNull = m_HTDataHandler.retrieveData(p_columnIndex, colMetadata, m_columns, p_writeOffset, p_length, p_out, parsedColType,
               typeMetadata);
      }
      else
      {
         isNull = m_restDataHandler.retrieveData(p_columnIndex, colMetadata, p_writeOffset, p_length, p_out, parsedColType,
    	         typeMetadata);
      }
      return isNull;
   }

	/**
	 * Returns the number of rows associated with the query results.
	 */
	@Override
	public long getRowCount() {
		LogUtilities.logFunctionEntrance(m_logger);
		return m_totalRowCount;
	}

   /**
    * Returns the column associated with the query results.
    */
	@Override
	public ArrayList<ColumnMetadata> getSelectColumns() {
		LogUtilities.logFunctionEntrance(m_logger);
		return m_columns;
	}

	/**
	 * Checks if there are more rows to move to.
	 */
	@Override
	public boolean hasMoreRows() {
		LogUtilities.logFunctionEntrance(m_logger);

		// Bounded by totalRows from the first response, not by the rows actually buffered.
		return m_currOverallRowNum < m_totalRowCount;
	}

	/**
	 * Check if the result set has a row count.
	 */
	@Override
	public boolean hasRowCount() {
		LogUtilities.logFunctionEntrance(m_logger);
		return true;
	}

	/**
	 * Closes the cursor of the result set.
	 */
	@Override
	protected void doCloseCursor() throws ErrorException {
		LogUtilities.logFunctionEntrance(m_logger);

		m_currOverallRowNum = 0;
		m_bqResults = null;
		if (null != m_bufferManager) {
			// The buffer manager is stopped before cleanUp, then dropped so later calls skip it.
			m_bufferManager.stop();
			m_bufferManager.cleanUp();
			m_bufferManager = null;
		}
	}

	/**
	 * Moves the cursor to the next row of the result set.
	 */
	@Override
	protected boolean doMoveToNextRow() throws ErrorException {
		LogUtilities.logFunctionEntrance(m_logger);
		// At the end of the rows, fetching is stopped but the manager is kept. It is cleaned up
		// when the cursor closes.
		if (m_currOverallRowNum >= m_totalRowCount) {
			// We are done return false and discard the buffers
			if (null != m_bufferManager) {
				m_bufferManager.stop();
			}
			return false;
		}
		// Fetch the buffer data handler if using high throughput API
		if ((m_connectionOptions.m_forceHTAPI || m_connectionOptions.m_enableHighThroughPutAPI)
				&& null != m_bufferManager && m_bufferManager.isHTAPIReading()) {
			// check for proper number of values returned
			if (!m_HTDataHandler.moveToNextRow()) {
				// The high-throughput stream ended early, e.g. "Expecting 100 rows but retrieved
				// only 40".
				throw BQDriver.s_BQMessages.createGeneralException(BQMessageKey.RESULT_STREAM_GET_ERR.name(),
						"Expecting " + m_totalRowCount + " rows but retrieved only " + m_currOverallRowNum);
			}
		} else {
			// The return value is ignored because the REST handler always returns true.
			m_restDataHandler.moveToNextRow();
		}
		// Counted only after a successful move, so the count equals the number of rows delivered.
		++m_currOverallRowNum;
		return true;
	}

   /**
    * Called by constructor, this sets up column-binding for the results
    * exporter, retaining all columns from the response.
    * 
    * @param retrievedColumns
    *           list of all columns in the returned results.
    */
   private void initializeColumns(final List<TableFieldSchema> retrievedColumns) throws ErrorException
   {
      LogUtilities.logFunctionEntrance(m_logger, retrievedColumns);

      // Clearing first keeps a repeated call from duplicating columns.
      m_columns.clear();

      int position = 0;
      for (TableFieldSchema field : retrievedColumns)
      {
         BQColumnMetadata column = new BQColumnMetadata(m_connectionOptions.m_projectId, null, null, field, m_connectionOptions);
         // Positions start at 1, so the first schema field gets position 1.
         position++;
         column.setPosition(position);
         m_columns.add(column);
      }
   }
}
