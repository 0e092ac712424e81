package com.brameto.googlebigquery.stubs.razor;

import com.brameto.googlebigquery.client.dataengine.SCColumn;
import com.brameto.googlebigquery.client.dataengine.SCParameterMetadata;
import com.brameto.googlebigquery.client.protocol.Razor;
import com.brameto.googlebigquery.dsi.core.impl.DSIStatement;
import com.brameto.googlebigquery.dsi.dataengine.utilities.DataWrapper;
import com.brameto.googlebigquery.dsi.dataengine.utilities.TypeUtilities;
import com.brameto.googlebigquery.dsi.exceptions.IncorrectTypeException;

import java.io.ByteArrayOutputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.List;

/**
 * A statement handle of a Razor stand-in session: what it prepared in H2, the parameter sets of the execution
 * being sent and the values pushed in streams still to come for them, the statements of a direct execution still to
 * run (one result each, read with NEXT), the open result whose rows FETCH reads and the long values of the rows sent
 * last, which NEED reads.
 */
final class RazorStatement
{
    private final RazorSession m_session;
    private Connection m_database;
    private String m_preparedSql;
    private PreparedStatement m_prepared;
    private List<SCParameterMetadata> m_parameters = Collections.emptyList();
    private final List<List<DataWrapper>> m_parameterSets = new ArrayList<>();

    /** The values pushed in streams still to come, each as its 1-based parameter set and parameter. */
    private final Deque<long[]> m_pushed = new ArrayDeque<>();

    /** The bytes come so far of the pushed value being sent. */
    private final ByteArrayOutputStream m_pushedValue = new ByteArrayOutputStream();

    /** The values of the rows fetched last that go as long data, by row and column; null for those sent inline. */
    private final List<byte[][]> m_longValues = new ArrayList<>();

    private final Deque<String> m_pending = new ArrayDeque<>();
    private Statement m_direct;
    private Statement m_lastRun;
    private ResultSet m_rows;
    private List<SCColumn> m_columns;
    private int[] m_sources;
    private boolean m_hasRow;
    private long m_batchCount;

    /** The errors of the parameter sets of the last batch that failed, by 0-based set; null for one that ran. */
    private final List<SQLException> m_setErrors = new ArrayList<>();
    private int m_maxRows;
    private int m_queryTimeout;

    RazorStatement(RazorSession in_session)
    {
        m_session = in_session;
    }

    /**
     * Applies a statement property that SET gives: 2 the row limit, 3 the query timeout in seconds.
     */
    void setProperty(int in_key, long in_value) throws SQLException
    {
        if (DSIStatement.DSI_STMT_MAX_ROWS == in_key)
        {
            m_maxRows = (int) Math.min(Integer.MAX_VALUE, in_value);
        }
        else if (DSIStatement.DSI_STMT_QUERY_TIMEOUT == in_key)
        {
            m_queryTimeout = (int) Math.min(Integer.MAX_VALUE, in_value);
        }
    }

    /**
     * @return The value of a statement property: 2 the row limit, 3 the query timeout; null for others.
     */
    Long getProperty(int in_key)
    {
        return DSIStatement.DSI_STMT_MAX_ROWS == in_key ? Long.valueOf(m_maxRows)
            : DSIStatement.DSI_STMT_QUERY_TIMEOUT == in_key ? Long.valueOf(m_queryTimeout) : null;
    }

    /**
     * @return The H2 connection the statement runs in: the session's in a transaction, else its own.
     */
    private Connection database() throws SQLException
    {
        if (m_session.isInTransaction())
        {
            return m_session.getDatabase();
        }
        if (null == m_database)
        {
            m_database = m_session.connectDatabase();
        }
        return m_database;
    }

    /**
     * Prepares a query in H2 for execution with EXEC.
     */
    PreparedStatement prepare(String in_sql) throws SQLException
    {
        closeResult();
        m_pending.clear();
        if (null != m_prepared)
        {
            m_prepared.close();
        }
        m_preparedSql = in_sql;
        m_prepared = database().prepareStatement(in_sql);
        m_parameters = RazorCodec.parametersOf(m_prepared.getParameterMetaData());
        return m_prepared;
    }

    List<SCParameterMetadata> getParameters()
    {
        return m_parameters;
    }

    /**
     * Starts a direct execution: the statements of the text, separated by ';', run one after the other.
     */
    void executeDirect(String in_sql)
    {
        closeResult();
        m_parameterSets.clear();
        m_pending.clear();
        m_pending.addAll(RazorCodec.splitStatements(in_sql));
    }

    /**
     * Starts an execution of the prepared query with the number of parameter sets EXEC announces.
     */
    void startExecution(long in_batchCount)
    {
        m_batchCount = in_batchCount;
        m_parameterSets.clear();
        m_pushed.clear();
        m_pushedValue.reset();
    }

    long getBatchCount()
    {
        return m_batchCount;
    }

    /**
     * Adds parameter sets that EXEC or PARAMS sent, with their flags: a parameter flagged as pushed has its value sent
     * in a stream when asked for.
     *
     * @param in_flags The flags of the sets, by set and parameter; empty when no value was pushed.
     */
    void addParameterSets(List<List<DataWrapper>> in_sets, List<List<DataWrapper>> in_flags)
    {
        Short pushed = Razor.ParamSourceState.PARAM_PUSHED.getAsShort();
        for (int i = 0; i < in_flags.size(); ++i)
        {
            for (int j = 0; j < in_flags.get(i).size(); ++j)
            {
                if (pushed.equals(in_flags.get(i).get(j).getObject()))
                {
                    m_pushed.add(new long[] { m_parameterSets.size() + i + 1L, j + 1L });
                }
            }
        }
        m_parameterSets.addAll(in_sets);
    }

    int getParameterSetCount()
    {
        return m_parameterSets.size();
    }

    /**
     * @return The pushed value to ask for next, as its 1-based parameter set and parameter; null when none is left.
     */
    long[] nextPushed()
    {
        return m_pushed.peek();
    }

    /**
     * Takes a chunk of the pushed value asked for; at its end the value goes to its parameter set, as the
     * parameter's type holds it (text in the parameter's encoding).
     */
    void addPushedData(byte[] in_data, boolean in_isEnd) throws SQLException
    {
        m_pushedValue.write(in_data, 0, in_data.length);
        if (!in_isEnd)
        {
            return;
        }
        long[] pushed = m_pushed.poll();
        SCParameterMetadata parameter = m_parameters.get((int) pushed[1] - 1);
        int type = parameter.getTypeMetadata().getType();
        byte[] value = m_pushedValue.toByteArray();
        m_pushedValue.reset();
        try
        {
            m_parameterSets.get((int) pushed[0] - 1).get((int) pushed[1] - 1).setData(type,
                TypeUtilities.isCharacterType(type) ? new String(value, parameter.getEncoding().getCharset()) : value);
        }
        catch (IncorrectTypeException e)
        {
            throw new SQLException(e.getMessage(), "HY000", e);
        }
    }

    /**
     * Runs the prepared query with the parameter sets held: once, or as a batch.
     *
     * @param in_requestId The request doing it, for CANCEL.
     * @return The update counts of a batch; null when the query ran once, its result then being open.
     */
    /**
     * @return The errors of the parameter sets of the last batch, by 0-based set; null for one that ran.
     */
    List<SQLException> getSetErrors()
    {
        return m_setErrors;
    }

    int[] executePrepared(long in_requestId) throws SQLException
    {
        closeResult();
        List<List<DataWrapper>> sets = new ArrayList<>(m_parameterSets);
        m_parameterSets.clear();
        if (m_prepared.getConnection() != database())
        {
            // A transaction began or ended since the query was prepared.
            m_prepared.close();
            m_prepared = database().prepareStatement(m_preparedSql);
        }
        m_prepared.setMaxRows(m_maxRows);
        m_prepared.setQueryTimeout(m_queryTimeout);
        m_session.setRunning(in_requestId, m_prepared);
        m_lastRun = m_prepared;
        try
        {
            m_setErrors.clear();
            if (1 < m_batchCount)
            {
                // Each set on its own, so that one that fails leaves the others their counts.
                int[] counts = new int[sets.size()];
                for (int i = 0; i < counts.length; ++i)
                {
                    RazorCodec.setParameters(m_prepared, sets.get(i));
                    try
                    {
                        counts[i] = m_prepared.executeUpdate();
                        m_setErrors.add(null);
                    }
                    catch (SQLException e)
                    {
                        counts[i] = Statement.EXECUTE_FAILED;
                        m_setErrors.add(e);
                    }
                }
                return counts;
            }
            if (!sets.isEmpty())
            {
                RazorCodec.setParameters(m_prepared, sets.get(0));
            }
            if (m_prepared.execute())
            {
                openResult(m_prepared.getResultSet(), RazorCodec.columnsOf(m_prepared.getResultSet().getMetaData()),
                    null);
            }
            return null;
        }
        finally
        {
            m_session.setRunning(in_requestId, null);
        }
    }

    /**
     * Runs the next statement of a direct execution.
     *
     * @param in_requestId The request doing it, for CANCEL.
     * @return False if none is left; else its result is open (see {@link #hasResultSet()}).
     */
    boolean executeNext(long in_requestId) throws SQLException
    {
        closeResult();
        if (m_pending.isEmpty())
        {
            return false;
        }
        if (null == m_direct || m_direct.getConnection() != database())
        {
            if (null != m_direct)
            {
                m_direct.close();
            }
            m_direct = database().createStatement();
        }
        m_direct.setMaxRows(m_maxRows);
        m_direct.setQueryTimeout(m_queryTimeout);
        m_session.setRunning(in_requestId, m_direct);
        m_lastRun = m_direct;
        try
        {
            if (m_direct.execute(m_pending.poll()))
            {
                openResult(m_direct.getResultSet(), RazorCodec.columnsOf(m_direct.getResultSet().getMetaData()),
                    null);
            }
        }
        finally
        {
            m_session.setRunning(in_requestId, null);
        }
        return true;
    }

    /**
     * @return The update count of the statement that ran last without a result set.
     */
    long getUpdateCount() throws SQLException
    {
        return m_lastRun.getUpdateCount();
    }

    /**
     * Opens a result whose rows FETCH reads.
     *
     * @param in_rows    The rows.
     * @param in_columns The columns sent.
     * @param in_sources For each column sent, the 1-based column of the rows it takes its values from, 0 for
     *                   none; null when they are the same.
     */
    void openResult(ResultSet in_rows, List<SCColumn> in_columns, int[] in_sources) throws SQLException
    {
        closeResult();
        m_rows = in_rows;
        m_columns = in_columns;
        m_sources = in_sources;
        m_hasRow = m_rows.next();
    }

    boolean hasResultSet()
    {
        return null != m_rows;
    }

    List<SCColumn> getColumns()
    {
        return m_columns;
    }

    /**
     * Reads up to the given number of rows of the open result. The values too long to go inline are NULL in them,
     * kept as long data until the next fetch.
     *
     * @return The rows; empty at the end.
     */
    List<List<DataWrapper>> fetch(int in_count) throws SQLException
    {
        List<List<DataWrapper>> rows = new ArrayList<>();
        m_longValues.clear();
        while (null != m_rows && m_hasRow && rows.size() < in_count)
        {
            List<DataWrapper> row = new ArrayList<>(m_columns.size());
            byte[][] longValues = new byte[m_columns.size()][];
            for (int i = 0; i < m_columns.size(); ++i)
            {
                int source = null == m_sources ? i + 1 : m_sources[i];
                DataWrapper value = RazorCodec.readValue(m_rows, source, m_columns.get(i).getTypeMetadata().getType());
                longValues[i] = RazorCodec.takeLongValue(value);
                row.add(value);
            }
            m_longValues.add(longValues);
            rows.add(row);
            m_hasRow = m_rows.next();
        }
        return rows;
    }

    /**
     * @return The values of the rows fetched last that go as long data, by row and column; null for those inline.
     */
    List<byte[][]> getLongValues()
    {
        return m_longValues;
    }

    /**
     * @return True if the open result has rows not fetched yet.
     */
    boolean hasMoreRows()
    {
        return null != m_rows && m_hasRow;
    }

    private void closeResult()
    {
        if (null != m_rows)
        {
            try
            {
                m_rows.close();
            }
            catch (SQLException e)
            {
                // Closing is all that was asked.
            }
            m_rows = null;
        }
    }

    /**
     * Closes what the statement holds in H2.
     */
    void close() throws SQLException
    {
        closeResult();
        if (null != m_prepared)
        {
            m_prepared.close();
        }
        if (null != m_direct)
        {
            m_direct.close();
        }
        if (null != m_database)
        {
            m_database.close();
        }
    }
}
