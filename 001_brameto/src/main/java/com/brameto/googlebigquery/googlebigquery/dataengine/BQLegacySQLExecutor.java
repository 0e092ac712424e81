/*
 * Builds and runs legacy SQL queries against BigQuery and wraps each resulting job in a
 * BQResultSet held in m_results. Unless only preparing, the constructor calls internalPrepare,
 * which rewrites the query to end in " limit 0" and sends it through m_client, so columns are
 * known before any real run. execute then drops those results and, for each execution context,
 * runs the inherited execute and wraps the job it leaves in m_executedJob.
 */
package com.brameto.googlebigquery.googlebigquery.dataengine;

import com.google.api.services.bigquery.model.Job;
import com.brameto.googlebigquery.dsi.dataengine.impl.DSIEmptyResultSet;
import com.brameto.googlebigquery.dsi.dataengine.utilities.ExecutionContexts;
import com.brameto.googlebigquery.dsi.dataengine.utilities.ParameterMetadata;
import com.brameto.googlebigquery.dsi.exceptions.BadDefaultParamException;
import com.brameto.googlebigquery.dsi.exceptions.ExecutingException;
import com.brameto.googlebigquery.dsi.exceptions.OperationCanceledException;
import com.brameto.googlebigquery.dsi.exceptions.ParsingException;
import com.brameto.googlebigquery.googlebigquery.core.BQConnection;
import com.brameto.googlebigquery.googlebigquery.core.BQConnectionOptions;
import com.brameto.googlebigquery.support.ILogger;
import com.brameto.googlebigquery.support.IWarningListener;
import com.brameto.googlebigquery.support.LogUtilities;
import com.brameto.googlebigquery.support.exceptions.ErrorException;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BQLegacySQLExecutor extends BQAbstractExecutor
{
	/**
	 * Regex pattern for LIMIT clause
	 */
  private static final String REGEX_LIMIT_CLAUSE_PATTERN = "(\\s(?i)limit\\s\\d+[\\s;]*$)";
 
	/************* Constructors *************/

	/**
	 * Creates an executor for legacy SQL queries.
	 */
	public BQLegacySQLExecutor(ILogger in_logger, BQConnection in_Connection, String in_query, boolean in_prepareOnly, boolean in_isSamplingEnabled) throws ErrorException
	{
		super(in_logger, in_Connection, in_query);

		LogUtilities.logFunctionEntrance(in_logger, in_Connection, in_query, in_prepareOnly, in_isSamplingEnabled);

		// Prepare-only mode makes no server call and exposes an empty result set in place of
		// column metadata.
		if (in_prepareOnly)
		{
			m_results.addResultSet(new DSIEmptyResultSet());
		}
		else
		{
			// The " limit 0" suffix that internalPrepare appends is what BQResultSet looks for to
			// skip creating a buffer manager, so only the schema is read here.
			BQResultSet res = new BQResultSet(m_logger, m_connection, internalPrepare());
			m_results.addResultSet(res);
		}
	}
	
	/*************** Public Methods ***************/
	
	@Override
	public void execute(ExecutionContexts in_executionContext, IWarningListener in_warningListener)
			throws BadDefaultParamException, ParsingException, ExecutingException,
			OperationCanceledException, ErrorException
	{
		LogUtilities.logFunctionEntrance(m_logger, in_executionContext, in_warningListener);

		Iterator it = in_executionContext.contextIterator();
		//Clear previous results
		m_results.getResults().clear();
		//Execute with each parameter and add resultset for it
		while (it.hasNext())
		{
			// The context value itself is not read; the iterator only sets how many times the
			// query runs.
			it.next();
			super.execute();

			// m_executedJob is read after the inherited execute call, so each result set wraps the
			// job of that iteration.
			m_results.addResultSet(new BQResultSet(m_logger, m_connection, m_executedJob));
		}
	}
	
	@Override
	public ArrayList<ParameterMetadata> getMetadataForParameters()
	{
		LogUtilities.logFunctionEntrance(m_logger);
		// Returns the inherited list itself, so callers see and share the executor's own parameter
		// list.
		return m_parameters;
	}
  
  @Override
  public Job internalPrepare() throws ErrorException
  {
  	// apply limit 0 to the query
  	StringBuilder query = new StringBuilder();
    query.append(m_query);
    
    Job result = new Job();

    Pattern limitPattern = Pattern.compile(REGEX_LIMIT_CLAUSE_PATTERN);
    Matcher m = limitPattern.matcher(query);
    // Example: "SELECT a FROM t LIMIT 10" becomes "SELECT a FROM t limit 0" because everything
    // from the match start is replaced, while "SELECT a FROM t" with no match just gets " limit 0"
    // appended.
    if (m.find())
    {
      query.replace(m.start(), query.length(), " limit 0");
    }
    else
    {
      query.append(" limit 0");
    }
    // The cancel lock and flag are passed through so a cancel raised on another thread can reach
    // this prepare call.
    result = m_client.executeQuery(query.toString(), m_bqParameters, m_connectionOptions.m_projectId, m_connectionOptions.m_allowLargeResults, 
                                   BQConnectionOptions.QueryDialect.BIG_QUERY, m_isCancelledFlagLock, m_isCancelledFlag);
      return result;
  }
}
