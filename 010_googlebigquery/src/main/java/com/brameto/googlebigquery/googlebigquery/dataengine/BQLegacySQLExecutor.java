package com.brameto.googlebigquery.googlebigquery.dataengine;

import com.brameto.googlebigquery.dsi.dataengine.impl.DSIEmptyResultSet;
import com.brameto.googlebigquery.dsi.dataengine.utilities.ExecutionContexts;
import com.brameto.googlebigquery.dsi.dataengine.utilities.ParameterMetadata;
import com.brameto.googlebigquery.dsi.exceptions.BadDefaultParamException;
import com.brameto.googlebigquery.dsi.exceptions.ExecutingException;
import com.brameto.googlebigquery.dsi.exceptions.OperationCanceledException;
import com.brameto.googlebigquery.dsi.exceptions.ParsingException;
import com.brameto.googlebigquery.googlebigquery.BigQuery;
import com.brameto.googlebigquery.googlebigquery.core.BQConnection;
import com.brameto.googlebigquery.support.ILogger;
import com.brameto.googlebigquery.support.IWarningListener;
import com.brameto.googlebigquery.support.LogUtilities;
import com.brameto.googlebigquery.support.exceptions.ErrorException;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A class deriving form BQAbstractExecutor. It helps execute query and LegacySQL is built into it.
 */
public class BQLegacySQLExecutor extends BQAbstractExecutor {
  /**
   * Matches a final LIMIT n clause, case-insensitive, preceded by whitespace and followed only by
   * whitespace or semicolons. In "SELECT a FROM t LIMIT 10;" it matches " LIMIT 10;".
   */
  private static final String REGEX_LIMIT_CLAUSE_PATTERN = "(\\s(?i)limit\\s+\\d+[\\s;]*$)";

  /**
   * The constructor of a LegacySQL object.
   * @param logger Logger to output logs.
   * @param connection BQConnection.
   * @param queries List of queries.
   * @param isemptyrs To indicate in this is query to just execute empty.
   * @param isMetadataNeeded To indicate if result metadata is needed.
   * @throws ErrorException For various error conditions.
   */
  public BQLegacySQLExecutor(ILogger logger, BQConnection connection, List<String> queries,
      boolean isemptyrs, boolean isMetadataNeeded) throws ErrorException {
    super(logger, connection, queries);

    LogUtilities.logFunctionEntrance(logger, connection, queries.get(0), isemptyrs,
        isMetadataNeeded);
    // An empty-result statement never contacts the server. Otherwise the first query is prepared
    // and its result set is built from the prepared query info.
    if (isemptyrs) {
      m_results.addResultSet(new DSIEmptyResultSet());
    } else {
      internalPrepare();
      BQResultSet rs = new BQResultSet(m_logger, m_connection, m_preparedQueryInfoList.get(0), true);
      m_results.addResultSet(rs);
    }
  }

  /**
   * Respond to a generic execute statement. Executes a query against the BQConnection
   * and creates a BQResultHandler with the result.
   *
   * @param contextsInit The execution instance's ExecutionContexts.
   * @param warningListener - The warning listener.
   * @throws BadDefaultParamException error regarding parameters being passed.
   * @throws ParsingException error related to an invalid query being passed.
   * @throws ExecutingException for various query execution errors.
   * @throws OperationCanceledException If operation is cancelled.
   * @throws ErrorException for various fault conditions.
   */
  @Override
  public void execute(ExecutionContexts contextsInit, IWarningListener warningListener)
      throws BadDefaultParamException, ParsingException, ExecutingException,
      OperationCanceledException, ErrorException {
    LogUtilities.logFunctionEntrance(m_logger, contextsInit, warningListener);

    Iterator it = contextsInit.contextIterator();
    // Results from the constructor are dropped so that only executed result sets remain.
    m_results.getResults().clear();
    // One result set is added per execution context. The context value itself is not read.
    while (it.hasNext()) {
      it.next();
      m_executedQueryInfoList = new Vector<>();
      for (final String query : m_queries) {
        m_executionContext.query = query;
        m_executionContext.useDestinationTable = m_connectionOptions.m_largeResultsEnabled;
        // The jobs query path is used only when the query has no parameters and no destination
        // table.
        m_executionContext.useJobsQuery = !m_isParameterized && !m_executionContext.useDestinationTable;
        super.execute();
      }
      // Only the first executed query's info backs the result set.
      m_results.addResultSet(new BQResultSet(m_logger, m_connection, m_executedQueryInfoList.get(0), false));
    }
  }

  @Override
  public ArrayList<ParameterMetadata> getMetadataForParameters() {
    LogUtilities.logFunctionEntrance(m_logger);
    return m_parameters;
  }

  @Override
  public void internalPrepare() throws ErrorException {
    StringBuilder query = new StringBuilder();
    query.append(m_queries.get(0));
    Pattern pattern = Pattern.compile(REGEX_LIMIT_CLAUSE_PATTERN);
    Matcher matcher = pattern.matcher(query);
    // Everything from the match to the end is replaced by BigQuery.LIMIT_0_CLAUSE. If there is no
    // match, the clause is appended.
    if (matcher.find()) {
      query.replace(matcher.start(), query.length(), BigQuery.LIMIT_0_CLAUSE);
    } else {
      query.append(BigQuery.LIMIT_0_CLAUSE);
    }
    m_preparedQueryInfoList = new Vector<>();
    m_executionContext.query = query.toString();
    // Preparation never takes the jobs query path, and only the first query is prepared.
    m_executionContext.useJobsQuery = false;
    m_preparedQueryInfoList.add(m_client.executeQuery(m_executionContext, m_isCancelledFlagLock, m_isCancelledFlag));
  }
}
