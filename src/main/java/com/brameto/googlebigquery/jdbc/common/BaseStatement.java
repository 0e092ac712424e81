package com.brameto.googlebigquery.jdbc.common;

import com.brameto.googlebigquery.dsi.core.impl.DSIConnection;
import com.brameto.googlebigquery.dsi.core.impl.DSIStatement;
import com.brameto.googlebigquery.dsi.core.interfaces.IStatement;
import com.brameto.googlebigquery.dsi.core.utilities.Variant;
import com.brameto.googlebigquery.dsi.dataengine.impl.DSIEmptyResultSet;
import com.brameto.googlebigquery.dsi.dataengine.interfaces.IDataEngine;
import com.brameto.googlebigquery.dsi.dataengine.interfaces.IQueryExecutor;
import com.brameto.googlebigquery.dsi.dataengine.interfaces.IResultSet;
import com.brameto.googlebigquery.dsi.dataengine.interfaces.IRowCountResult;
import com.brameto.googlebigquery.dsi.dataengine.impl.DSIErrorResult;
import com.brameto.googlebigquery.dsi.dataengine.interfaces.future.IBatchResult;
import com.brameto.googlebigquery.dsi.dataengine.interfaces.future.IExecution;
import com.brameto.googlebigquery.dsi.dataengine.interfaces.future.IJDBCDataSink;
import com.brameto.googlebigquery.dsi.dataengine.interfaces.future.IOutputConsumer;
import com.brameto.googlebigquery.dsi.dataengine.interfaces.future.IResults;
import com.brameto.googlebigquery.dsi.dataengine.utilities.DataWrapper;
import com.brameto.googlebigquery.dsi.dataengine.utilities.ParameterInputValue;
import com.brameto.googlebigquery.dsi.dataengine.utilities.TypeUtilities;
import com.brameto.googlebigquery.dsi.exceptions.ConversionFailed;
import com.brameto.googlebigquery.dsi.dataengine.utilities.ExecutionContext;
import com.brameto.googlebigquery.dsi.dataengine.utilities.ExecutionContexts;
import com.brameto.googlebigquery.dsi.dataengine.utilities.ExecutionResult;
import com.brameto.googlebigquery.exceptions.ExceptionConverter;
import com.brameto.googlebigquery.exceptions.JDBCMessageKey;
import com.brameto.googlebigquery.support.ILogger;
import com.brameto.googlebigquery.support.LogUtilities;
import com.brameto.googlebigquery.support.exceptions.DiagState;
import com.brameto.googlebigquery.support.exceptions.ErrorException;
import com.brameto.googlebigquery.support.exceptions.ExceptionType;

import java.sql.BatchUpdateException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Pattern;

/**
 * The execution machinery of the JDBC statements: runs a DSI query executor and steps through its results.
 */
public abstract class BaseStatement
{
    /**
     * The kinds of batches.
     */
    public enum BaseBatchType
    {
        /** Several SQL statements, one result each. */
        MULTI_STATEMENT,

        /** One prepared statement with several parameter sets. */
        PARAMETER_SETS
    }

    /** Cancels the statements whose query timeout passes. */
    private static final Timer s_timeoutTimer = new Timer("BigQueryJDBC_query_timeout", true);

    /** An INSERT statement, after any leading comments and whitespace. */
    private static final Pattern INSERT_PATTERN =
        Pattern.compile("^(\\s|--[^\\n]*\\n?|#[^\\n]*\\n?|/\\*.*?\\*/)*INSERT\\b", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    /** The DSI statement the JDBC statement runs on. */
    protected final IStatement m_statement;

    protected final SConnection m_connection;

    protected final ILogger m_logger;

    /**
     * Shared by the DSI statement, the executions and every result set of this statement, so their
     * warnings gather in one list. Each run clears it.
     */
    protected final SWarningListener m_warningListener = new SWarningListener();

    /** The executor of the current statement; null before the first execution. */
    protected IQueryExecutor m_executor;

    /** The query prepared by a data engine of the future interfaces; null while there is none. */
    protected com.brameto.googlebigquery.dsi.dataengine.interfaces.future.IQueryExecutor m_futureExecutor;

    /**
     * Never null: an empty iterator means no results, so hasNext is safe before the first
     * execution.
     */
    private Iterator<ExecutionResult> m_results = Collections.<ExecutionResult>emptyIterator();

    /** The result moveToNextResult took last; null while there is none. */
    private ExecutionResult m_currentResult;

    private ResultSet m_currentResultSet;

    /**
     * -1 while the current result is a result set, or when there is no current result.
     */
    private long m_updateCount = -1;

    private boolean m_isClosed;

    private boolean m_closeOnCompletion;

    /**
     * In seconds; 0 means no timeout.
     */
    private int m_queryTimeout;

    protected BaseStatement(IStatement in_statement, SConnection in_connection)
    {
        m_statement = in_statement;
        m_connection = in_connection;
        m_logger = in_connection.getConnectionLog();
        m_statement.registerWarningListener(m_warningListener);
    }

    /**
     * @throws SQLException If the statement is closed.
     */
    protected void checkIfOpen() throws SQLException
    {
        if (m_isClosed)
        {
            throw newException(JDBCMessageKey.STATEMENT_CLOSED, ExceptionType.DEFAULT);
        }
    }

    protected SQLException newException(JDBCMessageKey in_key, ExceptionType in_type, Object... in_params)
    {
        return ExceptionConverter.getInstance().toSQLException(in_key, m_warningListener, in_type, in_params);
    }

    protected SQLException toSQLException(Exception in_exception)
    {
        return ExceptionConverter.getInstance().toSQLException(in_exception, m_warningListener, m_logger);
    }

    /**
     * @param in_sql A SQL statement.
     * @return True if it is an INSERT.
     */
    protected boolean isInsertStatement(String in_sql)
    {
        return null != in_sql && INSERT_PATTERN.matcher(in_sql).find();
    }

    /**
     * @return A data engine of the DSI statement.
     */
    protected IDataEngine createDataEngine() throws ErrorException
    {
        // prepare calls this, so every prepare gets a new data engine.
        return m_statement.createDataEngine();
    }

    /**
     * Prepares and executes a SQL statement at once.
     *
     * @return True if the first result is a result set.
     */
    protected boolean executeAny(String in_sql) throws SQLException
    {
        checkIfOpen();
        try
        {
            // The previous executor and its results close first, so re-executing never leaves an
            // old result set open.
            closeExecutor();
            prepare(in_sql, true);
            // One parameter set with no inputs: the query runs once.
            runExecutor(Collections.singletonList(new ExecutionContext(Collections.emptyList())));
            // An error as the first result is thrown here as a SQLException.
            return moveToNextResult();
        }
        catch (ErrorException e)
        {
            throw toSQLException(e);
        }
    }

    /**
     * Executes a SQL statement that must not return a result set.
     *
     * @return Its update count.
     */
    protected long executeAnyUpdate(String in_sql) throws SQLException
    {
        if (executeAny(in_sql))
        {
            // The statement has already run by the time its result set is found.
            throw newException(JDBCMessageKey.RESULTSET_RETURNED, ExceptionType.DEFAULT);
        }
        return m_updateCount;
    }

    /**
     * Runs the current executor with the parameter sets, and moves to its first result.
     *
     * @return True if the first result is a result set.
     */
    /**
     * Prepares the query with the statement's data engine: through prepareQuery where the data engine
     * serves the future interfaces, else through prepare.
     *
     * @param in_isExecDirect True where the query runs once, right away.
     */
    protected void prepare(String in_sql, boolean in_isExecDirect) throws ErrorException
    {
        IDataEngine dataEngine = createDataEngine();
        // A data engine of the future interfaces takes precedence. runExecutor then goes by
        // m_futureExecutor being non-null.
        if (dataEngine instanceof com.brameto.googlebigquery.dsi.dataengine.interfaces.future.IDataEngine)
        {
            m_futureExecutor = ((com.brameto.googlebigquery.dsi.dataengine.interfaces.future.IDataEngine) dataEngine)
                .prepareQuery(new com.brameto.googlebigquery.dsi.dataengine.interfaces.future.IDataEngine
                    .PrepareParameters(in_sql, in_isExecDirect));
            return;
        }
        if (in_isExecDirect)
        {
            // Set before prepare, so the data engine knows of it when it prepares.
            dataEngine.setDirectExecute();
        }
        m_executor = dataEngine.prepare(in_sql);
    }

    /**
     * Runs the prepared query with the parameter sets; the results are then read with moveToNextResult
     * or getResultsIterator.
     */
    protected void runExecutor(List<ExecutionContext> in_parameterSets) throws SQLException, ErrorException
    {
        // The old results close and the warnings clear before the new run, so neither mixes with
        // it.
        clearResults();
        m_warningListener.clear();
        TimerTask timeout = null;
        // A positive timeout schedules a cancel on the shared daemon timer.
        if (0 < m_queryTimeout)
        {
            timeout = new TimerTask()
            {
                @Override
                public void run()
                {
                    try
                    {
                        // Runs on the timer thread. Errors are logged, since there is no caller to
                        // throw to.
                        cancelExecution();
                    }
                    catch (ErrorException e)
                    {
                        LogUtilities.logError(e, m_logger);
                    }
                }
            };
            // 1000L keeps the product a long; in int it would overflow above 2,147,483 seconds.
            s_timeoutTimer.schedule(timeout, 1000L * m_queryTimeout);
        }
        try
        {
            if (null != m_futureExecutor)
            {
                runFutureExecutor(in_parameterSets);
                // The finally block still cancels the timer. runFutureExecutor has already set
                // m_results.
                return;
            }
            ExecutionContexts contexts = new ExecutionContexts();
            for (ExecutionContext context : in_parameterSets)
            {
                contexts.addContext(context);
            }
            m_executor.clearCancel();
            m_executor.execute(contexts, m_warningListener);
        }
        finally
        {
            if (null != timeout)
            {
                // The task is cancelled whether the run ends or throws, so a late timer cannot
                // cancel a later execution.
                timeout.cancel();
            }
        }
        // Copied into a new list, so the iterator reads a fixed snapshot of the results.
        m_results = new ArrayList<>(m_executor.getResults().getResults()).iterator();
    }

    /**
     * Writes each parameter set into the data sinks of a new execution, and runs it. Its results are
     * read as they are asked for.
     */
    private void runFutureExecutor(List<ExecutionContext> in_parameterSets) throws SQLException, ErrorException
    {
        // The same timeout, in seconds, also goes to the execution, besides the timer in
        // runExecutor.
        IExecution execution = m_futureExecutor.startNewExecution(
            (long) m_queryTimeout, m_futureExecutor.getMetadataForParameters());
        // With no parameters nothing is written or batched, and the parameter sets are ignored.
        if (0 < m_futureExecutor.getNumParams())
        {
            for (ExecutionContext context : in_parameterSets)
            {
                List<ParameterInputValue> inputs = context.getInputs();
                for (int i = 0; i < inputs.size(); ++i)
                {
                    // Input i goes to sink i; the positions count from 0.
                    IJDBCDataSink sink = (IJDBCDataSink) execution.getSqlDataSink(i);
                    DataWrapper value = inputs.get(i).getData();
                    try
                    {
                        if (value.isNull())
                        {
                            // A null keeps its SQL type for the sink.
                            sink.setNull(value.getType());
                        }
                        else
                        {
                            sink.setObject(value.getObject());
                        }
                    }
                    catch (ConversionFailed e)
                    {
                        // A value the parameter's type cannot take; one with a state of its own (out of range) keeps it.
                        if (DiagState.DIAG_GENERAL_ERROR != e.getDiagState())
                        {
                            throw e;
                        }
                        throw ExceptionConverter.getInstance().createConversionException(e, TypeUtilities.sqlTypeToString(
                            inputs.get(i).getMetadata().getTypeMetadata().getType()), m_warningListener);
                    }
                }
                // One batch entry per parameter set, once all its values are written.
                execution.addBatch();
            }
        }
        OutputConsumer consumer = new OutputConsumer();
        IResults results = execution.execute(consumer);
        // Results are fetched lazily: hasNext fetches at most one and keeps it in m_next until
        // next takes it.
        m_results = new Iterator<ExecutionResult>()
        {
            private ExecutionResult m_next;

            @Override
            public boolean hasNext()
            {
                try
                {
                    // A null from hasNext is read as maybe more; only an explicit FALSE stops
                    // fetching.
                    if (null == m_next && !Boolean.FALSE.equals(results.hasNext()))
                    {
                        m_next = results.next(consumer);
                    }
                }
                catch (ErrorException e)
                {
                    // A fetch error becomes an error result, since hasNext cannot throw a checked
                    // exception. It surfaces when that result is read.
                    m_next = new ExecutionResult(new DSIErrorResult(e), false);
                }
                return null != m_next;
            }

            @Override
            public ExecutionResult next()
            {
                if (!hasNext())
                {
                    throw new NoSuchElementException();
                }
                ExecutionResult next = m_next;
                m_next = null;
                return next;
            }
        };
    }

    /**
     * Runs a batch of SQL statements through the data engine of the future interfaces; each statement
     * gives its row count, or its error.
     */
    protected void runFutureBatch(
        com.brameto.googlebigquery.dsi.dataengine.interfaces.future.IDataEngine in_dataEngine,
        List<String> in_statements) throws ErrorException, SQLException
    {
        clearResults();
        m_warningListener.clear();
        // The batch runs in full, and all its results are read before any is handed out.
        IBatchResult batch = in_dataEngine.executeBatch(in_statements);
        List<ExecutionResult> results = new ArrayList<>();
        try
        {
            for (IBatchResult.ResultType type = batch.next(); IBatchResult.ResultType.NO_MORE_RESULTS != type;
                type = batch.next())
            {
                // One result per statement, in order. An error does not stop the loop, so later
                // statements still report.
                results.add(IBatchResult.ResultType.ERROR == type
                    ? new ExecutionResult(new DSIErrorResult(batch.getError()), false)
                    : new ExecutionResult(new com.brameto.googlebigquery.dsi.dataengine.impl.DSISimpleRowCountResult(
                        batch.getRowCount())));
            }
        }
        finally
        {
            // Closed even if reading a result throws.
            batch.close();
        }
        m_results = results.iterator();
    }

    /**
     * Counts the parameter sets of an execution as the data engine reports their outcomes.
     */
    private static final class OutputConsumer implements IOutputConsumer
    {
        /**
         * Parameter sets count from 1. Success, failure and not executed all move to the next set.
         */
        private int m_nextParameterSet = 1;

        @Override
        public int getNextParameterSet()
        {
            return m_nextParameterSet;
        }

        @Override
        public void notifyParameterSetSucceeded()
        {
            ++m_nextParameterSet;
        }

        @Override
        public void notifyParameterSetFailed()
        {
            ++m_nextParameterSet;
        }

        @Override
        public void notifyParameterSetNotExecuted()
        {
            ++m_nextParameterSet;
        }
    }

    /**
     * Executes the batch of the statement.
     */
    protected abstract void executeAnyBatch() throws SQLException;

    /**
     * @return The results of the last execution, from the first.
     */
    /**
     * @return The results of the last execution not read yet, after the one moveToNextResult took last.
     */
    protected Iterator<ExecutionResult> getResultsIterator()
    {
        if (null == m_currentResult)
        {
            // Nothing has been taken yet, so the rest is returned as it is.
            return m_results;
        }
        // The result moveToNextResult took comes back first, then the rest. m_currentResult is
        // cleared so that result is handed out only once.
        ExecutionResult current = m_currentResult;
        m_currentResult = null;
        return new Iterator<ExecutionResult>()
        {
            private boolean m_isCurrentRead;

            @Override
            public boolean hasNext()
            {
                return !m_isCurrentRead || m_results.hasNext();
            }

            @Override
            public ExecutionResult next()
            {
                if (m_isCurrentRead)
                {
                    return m_results.next();
                }
                m_isCurrentRead = true;
                return current;
            }
        };
    }

    /**
     * Turns the results of a batch into its update counts.
     *
     * @param in_results         The results.
     * @param in_batchStatements The SQL of the batch, to name a statement that returned a result set;
     *                           may be empty.
     * @param in_batchType       The kind of batch.
     * @return One update count per row count result.
     * @throws BatchUpdateException If a result is a result set.
     */
    protected long[] processLargeBatchResults(
        Iterator<ExecutionResult> in_results,
        List<String> in_batchStatements,
        BaseBatchType in_batchType) throws SQLException
    {
        // An error does not stop the loop. The failed entry gets EXECUTE_FAILED (-3), and the
        // first error is thrown after all counts are in. For example, [1, error, 2] throws a
        // BatchUpdateException carrying [1, -3, 2].
        List<Long> counts = new ArrayList<>();
        ErrorException error = null;
        while (in_results.hasNext())
        {
            Object result = in_results.next().getResult();
            if (result instanceof DSIErrorResult)
            {
                // Only the first error is kept, as the cause.
                error = null == error ? ((DSIErrorResult) result).getError() : error;
                counts.add((long) Statement.EXECUTE_FAILED);
                continue;
            }
            if (result instanceof IResultSet
                || result instanceof com.brameto.googlebigquery.dsi.dataengine.interfaces.future.IResultSet)
            {
                // In a multi-statement batch the count so far is the position of the offending
                // statement. Parameter sets share one statement at index 0. An index out of range
                // gives an empty name.
                int index = BaseBatchType.MULTI_STATEMENT == in_batchType ? counts.size() : 0;
                SQLException cause = newException(JDBCMessageKey.BATCH_RESULTSET_RETURNED, ExceptionType.DEFAULT,
                    index < in_batchStatements.size() ? in_batchStatements.get(index) : "");
                // Carries the counts gathered so far; results after the result set are not read.
                throw new BatchUpdateException(cause.getMessage(), cause.getSQLState(), 0,
                    counts.stream().mapToLong(Long::longValue).toArray(), cause);
            }
            counts.add(((IRowCountResult) result).getRowCount());
        }
        long[] updateCounts = counts.stream().mapToLong(Long::longValue).toArray();
        if (null != error)
        {
            SQLException cause = toSQLException(error);
            throw new BatchUpdateException(cause.getMessage(), cause.getSQLState(), cause.getErrorCode(), updateCounts, cause);
        }
        return updateCounts;
    }

    /**
     * @return The update count of the current result; -1 for a result set or after the last result.
     */
    protected long getAnyUpdateCount() throws SQLException
    {
        checkIfOpen();
        return m_updateCount;
    }

    /**
     * @param in_maxRows The most rows a result set gives; 0 for no limit.
     */
    protected void setAnyMaxRows(long in_maxRows) throws SQLException
    {
        checkIfOpen();
        // 0 is allowed and means no limit; only negative values are rejected.
        if (0 > in_maxRows)
        {
            throw newException(JDBCMessageKey.INVALID_ARGUMENT, ExceptionType.DEFAULT, in_maxRows, "maxRows");
        }
        try
        {
            // Stored on the DSI statement. createResultSet reads it back, so it affects result
            // sets created after this call.
            m_statement.setProperty(DSIStatement.DSI_STMT_MAX_ROWS, new Variant(Variant.TYPE_INT64, in_maxRows));
        }
        catch (ErrorException e)
        {
            throw toSQLException(e);
        }
    }

    /**
     * Closes the current result set and moves to the next result.
     *
     * @return True if the next result is a result set.
     */
    protected boolean moveToNextResult() throws SQLException
    {
        // The previous result set closes even when no result follows.
        closeCurrentResultSet();
        // Reset before anything can throw, so a failed move leaves no stale count.
        m_updateCount = -1;
        if (!m_results.hasNext())
        {
            return false;
        }
        // Kept before its type is checked, so getResultsIterator hands back even an error result.
        m_currentResult = m_results.next();
        Object result = m_currentResult.getResult();
        if (result instanceof DSIErrorResult)
        {
            // The results after an error stay readable by a later call.
            throw toSQLException(((DSIErrorResult) result).getError());
        }
        if (result instanceof IResultSet
            || result instanceof com.brameto.googlebigquery.dsi.dataengine.interfaces.future.IResultSet)
        {
            m_currentResultSet = createResultSet(result);
            return true;
        }
        m_updateCount = ((IRowCountResult) result).getRowCount();
        return false;
    }

    /**
     * @return A result set over the rows, which closes the statement with it when closeOnCompletion is set.
     */
    private ResultSet createResultSet(Object in_resultSet) throws SQLException
    {
        long maxRows;
        try
        {
            // Read once per result set, so a later setMaxRows does not change an open one.
            maxRows = m_statement.getProperty(DSIStatement.DSI_STMT_MAX_ROWS).getLong();
        }
        catch (ErrorException e)
        {
            throw toSQLException(e);
        }
        return in_resultSet instanceof IResultSet
            ? new StatementResultSet((IResultSet) in_resultSet, maxRows)
            : new StatementResultSet(
                (com.brameto.googlebigquery.dsi.dataengine.interfaces.future.IResultSet) in_resultSet, maxRows);
    }

    /**
     * A result set of the statement, which closes the statement with it when closeOnCompletion is set.
     */
    private final class StatementResultSet extends SResultSet
    {
        StatementResultSet(IResultSet in_resultSet, long in_maxRows)
        {
            super(in_resultSet, (Statement) BaseStatement.this, m_warningListener, m_logger, in_maxRows);
        }

        StatementResultSet(
            com.brameto.googlebigquery.dsi.dataengine.interfaces.future.IResultSet in_resultSet, long in_maxRows)
        {
            super(in_resultSet, (Statement) BaseStatement.this, m_warningListener, m_logger, in_maxRows);
        }

        @Override
        public void close() throws SQLException
        {
            // A second close does nothing more. Closing the statement closes this set again
            // through clearResults; it is then already closed, so there is no recursion.
            boolean wasOpen = !isClosed();
            super.close();
            // The statement closes only once no results remain after this one.
            if (wasOpen && m_closeOnCompletion && !m_results.hasNext())
            {
                BaseStatement.this.close();
            }
        }
    }

    /**
     * @return The current result set; null when the current result is an update count.
     */
    protected ResultSet getCurrentResultSet()
    {
        return m_currentResultSet;
    }

    /**
     * @return An empty result set, the generated keys of a statement that generates none.
     */
    protected ResultSet createEmptyResultSet()
    {
        // maxRows 0 means no limit. The set is not the current result set, so closing it never
        // closes the statement.
        return new SResultSet(new DSIEmptyResultSet(), (Statement) this, m_warningListener, m_logger, 0);
    }

    private void closeCurrentResultSet() throws SQLException
    {
        ResultSet resultSet = m_currentResultSet;
        // Cleared before closing, so a close reached again through closeOnCompletion finds no
        // result set.
        m_currentResultSet = null;
        if (null != resultSet)
        {
            resultSet.close();
        }
    }

    private void clearResults() throws SQLException
    {
        m_results = Collections.<ExecutionResult>emptyIterator();
        m_currentResult = null;
        // The statement runs again, so the old result set closes without closing the statement.
        boolean closeOnCompletion = m_closeOnCompletion;
        m_closeOnCompletion = false;
        try
        {
            closeCurrentResultSet();
        }
        finally
        {
            // Restored even if closing the old result set throws.
            m_closeOnCompletion = closeOnCompletion;
        }
        m_updateCount = -1;
    }

    /**
     * Closes the results and the executor of the last execution.
     */
    protected void closeExecutor() throws SQLException
    {
        clearResults();
        // Both kinds of executor are closed and dropped, so the next prepare starts from null.
        if (null != m_executor)
        {
            m_executor.close();
            m_executor = null;
        }
        if (null != m_futureExecutor)
        {
            m_futureExecutor.close();
            m_futureExecutor = null;
        }
    }

    /**
     * Cancels the running execution, from another thread.
     */
    public void cancel() throws SQLException
    {
        LogUtilities.logFunctionEntrance(m_logger);
        checkIfOpen();
        try
        {
            cancelExecution();
        }
        catch (ErrorException e)
        {
            throw toSQLException(e);
        }
    }

    /**
     * Cancels the execution: through the DSI connection, which cancels what the statement asked for (a query
     * of the future interfaces, also one that runs while it is prepared, before it has an executor), and
     * through the executor of a query of the other interfaces.
     */
    private void cancelExecution() throws ErrorException
    {
        // Read once into a local, since this runs on another thread or the timer while the owning
        // thread may replace m_executor.
        IQueryExecutor executor = m_executor;
        ((DSIConnection) m_connection.getDSIConnection()).cancel(m_statement);
        // A future-interface query is cancelled only through the connection.
        if (null == m_futureExecutor && null != executor)
        {
            executor.cancelExecute();
        }
    }

    public void close() throws SQLException
    {
        LogUtilities.logFunctionEntrance(m_logger);
        if (m_isClosed)
        {
            return;
        }
        // Set before closing, so a second call, or a close reached again through a result set,
        // returns at once.
        m_isClosed = true;
        try
        {
            closeExecutor();
        }
        finally
        {
            // The DSI statement closes and the connection forgets this statement even if
            // closeExecutor throws.
            m_statement.close();
            m_connection.removeStatement((SStatement) this);
        }
    }

    public boolean isClosed()
    {
        return m_isClosed;
    }

    public void closeOnCompletion() throws SQLException
    {
        checkIfOpen();
        // StatementResultSet reads the flag when it closes, so the flag also applies to a result
        // set already open.
        m_closeOnCompletion = true;
    }

    public boolean isCloseOnCompletion() throws SQLException
    {
        checkIfOpen();
        return m_closeOnCompletion;
    }

    public void setQueryTimeout(int in_seconds) throws SQLException
    {
        checkIfOpen();
        // 0 is allowed and means no timeout.
        if (0 > in_seconds)
        {
            throw newException(JDBCMessageKey.INVALID_ARGUMENT, ExceptionType.DEFAULT, in_seconds, "queryTimeout");
        }
        try
        {
            // The DSI statement gets it too: a data source such as the SC client's hands it to its server.
            m_statement.setProperty(
                DSIStatement.DSI_STMT_QUERY_TIMEOUT, new Variant(Variant.TYPE_UINT64, (long) in_seconds));
        }
        catch (ErrorException e)
        {
            throw toSQLException(e);
        }
        // Stored only after the DSI statement accepted it, so a failure keeps the old value.
        m_queryTimeout = in_seconds;
    }

    public int getQueryTimeout() throws SQLException
    {
        checkIfOpen();
        return m_queryTimeout;
    }
}
