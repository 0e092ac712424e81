package com.brameto.googlebigquery.googlebigquery.dataengine;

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
import java.util.List;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * SQL Executor to handle preparing and executing queries using the BigQuery API
 */
public class BQLegacySQLExecutor extends BQAbstractExecutor
{
    // Regex pattern to identify LIMIT clauses
    private static final String REGEX_LIMIT_CLAUSE_PATTERN = "(\\s(?i)limit\\s+\\d+[\\s;]*$)";


    /**
     * Constructor
     *
     * @param connection
     *      The connection used to talk to the BQ server
     * @param queries
     *      The list of queries that are used to prepare the statements ( Should always be 1 for BQ )
     * @param isPreparedStatement
     *      Whether the SQL query should be prepared or executed
     * @param isLegacy
     *      Used to indicate if the query we are receiving is in legacy sql or not
     *
     * @throws ErrorException
     *      Thrown when an exception occurs
     */
    public BQLegacySQLExecutor(ILogger logger, BQConnection connection, List<String> queries, boolean isPreparedStatement, boolean isLegacy) throws ErrorException
    {
        super(logger, connection, queries);
        // queries.get(0) throws IndexOutOfBoundsException on an empty list. A prepared statement
        // stores an empty placeholder result set; otherwise the LIMIT 0 query runs right away and
        // its schema-only result set is stored.
        LogUtilities.logFunctionEntrance(logger, connection, queries.get(0), isPreparedStatement, isLegacy);

        // If it's not a prepared statement then we have to send a limit 0 request and just cache the schema
        if ( isPreparedStatement )
        {
            // Do nothing and leave it up to getSchema / getMetaDataForParameters to prepare and cache
            m_results.addResultSet(new DSIEmptyResultSet());
        }
        else
        {
            // Perform internal prepare
            internalPrepare();

            // Construct the prepared result set
            BQResultSet resultSet = new BQResultSet(m_logger, m_connection,
                                          m_preparedQueryInfoList.get(0).getQueryResultsResponse(),
                                          true); // prepare because this is being used inside of a prepare statement

            // Cache this prepare result set inside of the statement
            m_results.addResultSet(resultSet);
        }
    }

    // *** COMMON METHODS ***

    /**
     * Execute the query with the given context.
     *
     * @param parameters
     *          Context information containing all the necessary Executor specific
     *          information for executing the query
     * @param warningListener
     *          The listener for warnings generated during API execution
     *
     * @throws BadDefaultParamException
     * @throws ParsingException
     * @throws ExecutingException
     * @throws OperationCanceledException
     * @throws ErrorException
     *
     * @see com.brameto.googlebigquery.dsi.dataengine.interfaces.IExecutor#execute(com.brameto.googlebigquery.dsi.dataengine.utilities.ExecutionContexts,
     *              com.brameto.googlebigquery.support.IWarningListener)
     */
    @Override
    public void execute(ExecutionContexts parameters, IWarningListener warningListener)
        throws BadDefaultParamException,
               ParsingException,
               ExecutingException,
               OperationCanceledException,
               ErrorException
    {
        // Earlier result sets are cleared, so after this call only this run's results are visible.
        LogUtilities.logFunctionEntrance(m_logger, parameters, warningListener);

        // Iterate through the parameter contexts from the appliation
        Iterator<?> contextIterator = parameters.contextIterator();

        // Clear out the existing result sets
        m_results.getResults().clear();

        while (contextIterator.hasNext())
        {
            // The context value itself is not read; each context triggers one full execution of
            // the same query and adds one result set.
            contextIterator.next();

            //Give to parent to deal with it
            super.execute(false);

            // Store the result set in the Executor. The result sets stored in the Executor
            // are used when the application calls SQLMoreResults

            // Construct result set using the back end pass through type
            m_results.addResultSet(new BQResultSet(m_logger,
                                                         m_connection,
                                                      m_executedQueryInfoList.get(0).getQueryResultsResponse(),
                                                      false)); // no prepare required
        }
    }

    /**
     * Returns the metadata for the corresponding parameters for the executor's query.
     *
     * @return m_parameters
     *      The parameters if there are any for the prepared query inside the executor
     */
    @Override
    public ArrayList<ParameterMetadata> getMetadataForParameters()
    {
        // This returns the executor's own list, not a copy.
        LogUtilities.logFunctionEntrance(m_logger);
        // Return the parameters stored inside of the executor
        return m_parameters;
    }

    /**
     * Performs the actual prepare on a query. After this is called the internal
     * prepared query info list will be populated.
     *
     * @throws ErrorException
     *       Thrown when an exception occurs
     */
    @Override
    public void internalPrepare() throws ErrorException{
        // Call LIMIT 0 and cache the schema for responding to getSchema()
        StringBuilder limitQuery = new StringBuilder();
        // Only the first query is used. Running it with LIMIT 0 returns the schema without rows,
        // and the cancel flag and its lock are passed along so the prepare can be cancelled.
        limitQuery.append(m_queries.get(0));

        // Check if the query already ends with a LIMIT clause
        Matcher regexMatcher = Pattern.compile(REGEX_LIMIT_CLAUSE_PATTERN).matcher(limitQuery);

        // If the regex matches a limit clause in the request then replace it
        if ( regexMatcher.find() )
        {
            // A trailing "limit N" preceded by whitespace, in any case and optionally followed by
            // spaces or semicolons, is replaced from the match start, e.g. "SELECT a FROM t LIMIT
            // 10;" becomes "SELECT a FROM t limit 0". A LIMIT followed by OFFSET or other text
            // does not match, so " limit 0" is appended instead.
            limitQuery.replace(regexMatcher.start(), limitQuery.length(), " limit 0");
        }
        else // If no limit exists then just append
        {
            // Append limit clause to query
            limitQuery.append(" limit 0");
        }

        // Create an array of query info objects for the query
        m_preparedQueryInfoList = new Vector<>();

        // Execute the query against the BQ server that is specified in the connection options
        m_preparedQueryInfoList.add(m_client.executeQuery(limitQuery.toString(), m_bqParameters,
                                        m_connectionOptions.m_projectId, m_connectionOptions.m_defaultDataSet,
                                        m_connectionOptions.m_allowLargeResults,
                                        BQConnectionOptions.QueryDialect.BIG_QUERY, m_connectionOptions.m_KMSKeyName,
                                        m_isCancelledFlagLock, m_isCancelledFlag));
    }
}
