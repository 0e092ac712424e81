/*
 * Each query text is split into statements, and each statement is translated to H2 SQL and run on
 * a session's own connection or on a fresh connection to the same in-memory database. The
 * connection the constructor opens keeps that database alive until close(). Catalog calls read
 * H2's INFORMATION_SCHEMA and metadata, while routines live only in a map in memory.
 */
package com.brameto.googlebigquery.stubs;

import com.google.api.services.bigquery.model.QueryParameter;
import com.google.api.services.bigquery.model.QueryParameterType;
import com.google.api.services.bigquery.model.Routine;
import com.google.api.services.bigquery.model.RoutineReference;
import com.google.api.services.bigquery.model.TableConstraints;
import com.google.api.services.bigquery.model.TableFieldSchema;
import com.google.api.services.bigquery.model.TableReference;
import com.google.api.services.bigquery.model.TableSchema;
import org.h2.jdbc.JdbcException;

import java.security.SecureRandom;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ParameterMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

/**
 * A stand-in for BigQuery's query engine and catalog, used because Google's servers cannot be reached from the
 * machines that build and test this driver. It keeps the data of the one project it holds in an embedded in-memory H2
 * database (one H2 schema per dataset), runs GoogleSQL translated by {@link BigQuerySqlTranslator}, answers dry runs
 * from H2's statement metadata, runs scripts statement by statement, keeps sessions (each on its own H2 connection,
 * with BEGIN/COMMIT/ROLLBACK TRANSACTION switching its auto-commit), writes a SELECT's result to its destination
 * table, lets a running query be cancelled, keeps the routines CREATE FUNCTION / PROCEDURE make (they are not run)
 * and lists datasets and tables from H2's INFORMATION_SCHEMA. Keys are not enforced, as in BigQuery.
 */
final class QueryEngine implements AutoCloseable {
    private static final Pattern COLUMN_NAME = Pattern.compile("[A-Za-z_][A-Za-z0-9_]*");
    private static final SecureRandom RANDOM = new SecureRandom();

    /** The result of one statement. */
    static final class StatementResult {
        String sql;
        String statementType;
        /** Result columns (SELECT), or the written columns of a dry-run INSERT. */
        TableSchema schema;
        /** Result rows as the REST API writes cells (null for SQL NULL); null when the statement has no result. */
        List<List<String>> rows;
        Long dmlAffectedRows;
        TableReference destinationTable;
        List<QueryParameter> undeclaredParameters;
    }

    /** The result of a query or script. */
    static final class Outcome {
        final List<StatementResult> statements = new ArrayList<>();
        boolean script;
        /** The statement whose result the job shows: the only one, or a script's last (or first SELECT). */
        StatementResult result;
        /** The session the query ran in (created or given), or null. */
        String sessionId;
    }

    /** A query job's text and the settings of its configuration that the engine reads; cancel() stops it. */
    static final class Query {
        String sql;
        String defaultDataset;
        /** Positional parameters, bound to the "?" marks in order (across a script's statements). */
        List<QueryParameter> parameters;
        /** The session to run in, or null. */
        String sessionId;
        /** Whether to run in a new session (its id in the outcome). */
        boolean createSession;
        /**
         * Whether a script's result is its first SELECT (scriptOptions.keyResultStatement FIRST_SELECT, as the driver
         * asks) rather than its last statement (BigQuery's default).
         */
        boolean firstSelect;
        boolean legacySql;
        /** The table the result of a SELECT is written to (WRITE_TRUNCATE), or null. */
        TableReference destinationTable;
        private Statement m_running;
        private volatile boolean m_cancelled;

        /** Stops the query: the H2 statement that runs now, and those that would follow. */
        synchronized void cancel() {
            m_cancelled = true;
            if (null != m_running) {
                try {
                    m_running.cancel();
                } catch (SQLException e) {
                    // the statement ended meanwhile
                }
            }
        }

        /** Notes the H2 statement about to run (null between statements). */
        private synchronized void running(Statement statement) throws GoogleApiException {
            if (m_cancelled) {
                throw cancelled();
            }
            m_running = statement;
        }

        /** @return The error of a job that jobs.cancel stopped, as BigQuery reports it. */
        static GoogleApiException cancelled() {
            return new GoogleApiException(400, "stopped", "Job execution was cancelled: User requested cancellation");
        }
    }

    /** One table or view, as tables.get and tables.list report it. */
    static final class TableInfo {
        String name;
        String type;
        String viewQuery;
        TableSchema schema;
        long numRows;
        TableConstraints constraints;
    }

    private static final class Session {
        final String id;
        final Connection connection;
        boolean inTransaction;

        Session(String id, Connection connection) {
            this.id = id;
            this.connection = connection;
        }
    }

    private final String m_projectId;
    private final String m_url;
    private final org.h2.Driver m_driver = new org.h2.Driver();
    private final Connection m_keepAlive;
    private final BigQuerySqlTranslator m_translator;
    /**
     * Sessions here last until close(), because nothing else removes one from this map; BigQuery
     * ends a session after 24 hours of inactivity or when it is aborted.
     */
    private final Map<String, Session> m_sessions = new ConcurrentHashMap<>();
    /** The routines CREATE FUNCTION / PROCEDURE made, by "dataset.routine". */
    private final Map<String, Routine> m_routines = new TreeMap<>();

    QueryEngine(String projectId) throws SQLException {
        m_projectId = projectId;
        m_translator = new BigQuerySqlTranslator(projectId);
        byte[] name = new byte[6];
        RANDOM.nextBytes(name);
        m_url = "jdbc:h2:mem:bigquery_standin_" + Base64.getUrlEncoder().withoutPadding().encodeToString(name)
            .replace('-', 'x').replace('_', 'y')
            + ";DB_CLOSE_DELAY=-1;DATABASE_TO_UPPER=FALSE;CASE_INSENSITIVE_IDENTIFIERS=TRUE";
        m_keepAlive = open();
        try (Statement s = m_keepAlive.createStatement()) {
            // BigQuery's keys are NOT ENFORCED.
            s.execute("SET REFERENTIAL_INTEGRITY FALSE");
        }
    }

    String getProjectId() {
        return m_projectId;
    }

    private Connection open() throws SQLException {
        Properties props = new Properties();
        props.setProperty("user", "sa");
        props.setProperty("password", "");
        Connection c = m_driver.connect(m_url, props);
        try (Statement s = c.createStatement()) {
            // BigQuery's default time zone is UTC; "key" and "value" are common column names that H2 reserves.
            s.execute("SET TIME ZONE 'UTC'");
            s.execute("SET NON_KEYWORDS KEY, VALUE");
        }
        return c;
    }

    @Override
    public void close() {
        for (Session s : m_sessions.values()) {
            closeQuietly(s.connection);
        }
        m_sessions.clear();
        try (Statement s = m_keepAlive.createStatement()) {
            s.execute("SHUTDOWN");
        } catch (SQLException e) {
            // already gone
        }
        closeQuietly(m_keepAlive);
    }

    private static void closeQuietly(Connection c) {
        try {
            c.close();
        } catch (SQLException e) {
            // nothing to do
        }
    }

    /** @return H2's own message of an error, without the statement text H2 appends. */
    static String h2Message(SQLException e) {
        if (e instanceof JdbcException && null != ((JdbcException) e).getOriginalMessage()) {
            return ((JdbcException) e).getOriginalMessage();
        }
        return e.getMessage();
    }

    // ---------------------------------------------------------------------------------------------------------
    // Queries

    /**
     * Answers a dry run: the statement type, the result schema of a SELECT, one undeclared parameter per "?", the
     * destination table and written columns of an INSERT. Nothing is run.
     */
    Outcome dryRun(String sql, String defaultDataset, String sessionId, boolean legacySql) throws GoogleApiException {
        List<String> statements = m_translator.split(sql);
        if (statements.isEmpty()) {
            throw GoogleApiException.invalidQuery("Syntax error: Unexpected end of script at [1:1]");
        }
        Outcome outcome = new Outcome();
        StatementResult r = new StatementResult();
        r.sql = sql;
        outcome.result = r;
        if (statements.size() > 1) {
            outcome.script = true;
            r.statementType = "SCRIPT";
            for (String s : statements) {
                m_translator.translate(s, legacySql);
            }
            return outcome;
        }
        BigQuerySqlTranslator.Translation tr = m_translator.translate(statements.get(0), legacySql);
        r.statementType = tr.statementType;
        if (tr.isTransactionControl() || null != tr.routine) {
            return outcome;
        }
        Session session = null == sessionId ? null : session(sessionId);
        Connection c = null;
        try {
            c = null != session ? session.connection : open();
            synchronized (c) {
                useDataset(c, defaultDataset);
                try (PreparedStatement ps = c.prepareStatement(tr.h2Statements.get(tr.h2Statements.size() - 1))) {
                    if ("SELECT".equals(tr.statementType)) {
                        ResultSetMetaData md = ps.getMetaData();
                        if (null != md) {
                            r.schema = schemaOf(md);
                        }
                    }
                    ParameterMetaData pmd = ps.getParameterMetaData();
                    List<QueryParameter> params = new ArrayList<>();
                    for (int i = 1; i <= pmd.getParameterCount(); i++) {
                        params.add(new QueryParameter().setParameterType(
                            new QueryParameterType().setType(parameterType(pmd, i))));
                    }
                    if (!params.isEmpty()) {
                        r.undeclaredParameters = params;
                    }
                }
                if (tr.isDml() && null != tr.target) {
                    String dataset = null != tr.target.dataset ? tr.target.dataset : defaultDataset;
                    r.destinationTable = new TableReference().setProjectId(m_projectId)
                        .setDatasetId(dataset).setTableId(tr.target.table);
                    if ("INSERT".equals(tr.statementType) && null != dataset) {
                        r.schema = insertSchema(c, dataset, tr.target.table, tr.insertColumns);
                    }
                }
            }
            return outcome;
        } catch (SQLException e) {
            throw GoogleApiException.invalidQuery(h2Message(e));
        } finally {
            if (null == session && null != c) {
                closeQuietly(c);
            }
        }
    }

    /**
     * @return The statement type a query job reports while it runs (SCRIPT for several statements).
     * @throws GoogleApiException For text the translator cannot read.
     */
    String statementType(String sql, boolean legacySql) throws GoogleApiException {
        List<String> statements = m_translator.split(sql);
        if (statements.isEmpty()) {
            throw GoogleApiException.invalidQuery("Syntax error: Unexpected end of script at [1:1]");
        }
        String type = null;
        for (String s : statements) {
            type = m_translator.translate(s, legacySql).statementType;
        }
        return statements.size() > 1 ? "SCRIPT" : type;
    }

    /**
     * Runs a query or script.
     * @param parameters   Positional parameters, bound to the "?" marks in order (across a script's statements).
     * @param sessionId    The session to run in, or null.
     * @param createSession Whether to run in a new session (its id in the outcome).
     */
    Outcome run(String sql, String defaultDataset, List<QueryParameter> parameters, String sessionId,
                boolean createSession) throws GoogleApiException {
        Query query = new Query();
        query.sql = sql;
        query.defaultDataset = defaultDataset;
        query.parameters = parameters;
        query.sessionId = sessionId;
        query.createSession = createSession;
        return run(query);
    }

    /** Runs a query or script. */
    Outcome run(Query query) throws GoogleApiException {
        String defaultDataset = query.defaultDataset;
        String sessionId = query.sessionId;
        List<String> statements = m_translator.split(query.sql);
        if (statements.isEmpty()) {
            throw GoogleApiException.invalidQuery("Syntax error: Unexpected end of script at [1:1]");
        }
        List<BigQuerySqlTranslator.Translation> translations = new ArrayList<>();
        for (String s : statements) {
            translations.add(m_translator.translate(s, query.legacySql));
        }
        Outcome outcome = new Outcome();
        outcome.script = statements.size() > 1;
        List<QueryParameter> params = null == query.parameters
            ? Collections.<QueryParameter>emptyList() : query.parameters;
        int needed = 0;
        for (BigQuerySqlTranslator.Translation tr : translations) {
            needed += tr.parameterCount;
        }
        if (needed != params.size()) {
            throw GoogleApiException.invalidQuery("Query has " + needed + " positional parameters but "
                + params.size() + " were given");
        }

        Session session = null;
        if (null != sessionId) {
            session = session(sessionId);
        } else if (query.createSession) {
            session = session(createSession());
        }
        outcome.sessionId = null == session ? null : session.id;
        Connection c = null;
        boolean scriptTransaction = false;
        try {
            c = null != session ? session.connection : open();
            synchronized (c) {
                useDataset(c, defaultDataset);
                int paramIndex = 0;
                for (int k = 0; k < statements.size(); k++) {
                    BigQuerySqlTranslator.Translation tr = translations.get(k);
                    StatementResult r = new StatementResult();
                    r.sql = statements.get(k);
                    r.statementType = tr.statementType;
                    query.running(null);
                    if (null != tr.routine) {
                        createRoutine(tr, defaultDataset);
                    } else if (tr.isTransactionControl()) {
                        if (!outcome.script && null == session) {
                            throw GoogleApiException.invalidQuery(
                                "Transaction control statements are supported only in scripts or sessions");
                        }
                        boolean inTransaction = null != session ? session.inTransaction : scriptTransaction;
                        inTransaction = transactionControl(c, tr.statementType, inTransaction);
                        if (null != session) {
                            session.inTransaction = inTransaction;
                        } else {
                            scriptTransaction = inTransaction;
                        }
                    } else {
                        execute(c, tr, params.subList(paramIndex, paramIndex + tr.parameterCount), r, query);
                        paramIndex += tr.parameterCount;
                        if (tr.isDml() && null != tr.target) {
                            r.destinationTable = new TableReference().setProjectId(m_projectId)
                                .setDatasetId(null != tr.target.dataset ? tr.target.dataset : defaultDataset)
                                .setTableId(tr.target.table);
                        }
                    }
                    outcome.statements.add(r);
                }
                if (scriptTransaction) {
                    // A script must commit or roll back the transaction it begins; BigQuery rolls back otherwise.
                    c.rollback();
                    c.setAutoCommit(true);
                    throw GoogleApiException.invalidQuery(
                        "Transaction was not committed or rolled back by the end of the script");
                }
            }
        } catch (SQLException e) {
            if (scriptTransaction) {
                rollbackQuietly(c);
            }
            throw query.m_cancelled ? Query.cancelled() : GoogleApiException.invalidQuery(h2Message(e));
        } catch (GoogleApiException e) {
            if (scriptTransaction) {
                rollbackQuietly(c);
            }
            throw e;
        } finally {
            if (null == session && null != c) {
                closeQuietly(c);
            }
        }
        outcome.result = outcome.statements.get(outcome.statements.size() - 1);
        if (outcome.script && query.firstSelect) {
            for (StatementResult r : outcome.statements) {
                if ("SELECT".equals(r.statementType)) {
                    outcome.result = r;
                    break;
                }
            }
        }
        return outcome;
    }

    private static void rollbackQuietly(Connection c) {
        try {
            c.rollback();
            c.setAutoCommit(true);
        } catch (SQLException e) {
            // nothing to do
        }
    }

    private static boolean transactionControl(Connection c, String statementType, boolean inTransaction)
        throws SQLException, GoogleApiException {
        switch (statementType) {
            case "BEGIN_TRANSACTION":
                if (inTransaction) {
                    throw GoogleApiException.invalidQuery("Transaction is already in progress");
                }
                c.setAutoCommit(false);
                return true;
            case "COMMIT_TRANSACTION":
                if (!inTransaction) {
                    throw GoogleApiException.invalidQuery("COMMIT TRANSACTION without an active transaction");
                }
                c.commit();
                c.setAutoCommit(true);
                return false;
            default:
                if (!inTransaction) {
                    throw GoogleApiException.invalidQuery("ROLLBACK TRANSACTION without an active transaction");
                }
                c.rollback();
                c.setAutoCommit(true);
                return false;
        }
    }

    private void execute(Connection c, BigQuerySqlTranslator.Translation tr, List<QueryParameter> params,
                         StatementResult r, Query query) throws SQLException, GoogleApiException {
        List<String> sqls = tr.h2Statements;
        for (int k = 0; k < sqls.size() - 1; k++) {
            try (Statement s = c.createStatement()) {
                query.running(s);
                s.execute(sqls.get(k));
            }
        }
        String last = sqls.get(sqls.size() - 1);
        // The destination table is always replaced here, since the engine reads no write
        // disposition. BigQuery's default for a query job is WRITE_EMPTY, which fails when the
        // table holds data, and it also offers WRITE_APPEND.
        if (null != query.destinationTable && "SELECT".equals(tr.statementType)) {
            last = writeDestination(c, last, params, query);
            params = Collections.emptyList();
        }
        try (PreparedStatement ps = c.prepareStatement(last)) {
            bind(ps, params);
            query.running(ps);
            if (ps.execute()) {
                try (ResultSet rs = ps.getResultSet()) {
                    r.schema = schemaOf(rs.getMetaData());
                    List<TableFieldSchema> fields = r.schema.getFields();
                    List<List<String>> rows = new ArrayList<>();
                    while (rs.next()) {
                        List<String> row = new ArrayList<>(fields.size());
                        for (int col = 1; col <= fields.size(); col++) {
                            row.add(BigQueryTypes.cellValue(rs, col, fields.get(col - 1).getType()));
                        }
                        rows.add(row);
                    }
                    r.rows = rows;
                }
            } else if (tr.isDml()) {
                r.dmlAffectedRows = (long) ps.getUpdateCount();
            }
        }
    }

    private static void bind(PreparedStatement ps, List<QueryParameter> params)
        throws SQLException, GoogleApiException {
        for (int k = 0; k < params.size(); k++) {
            QueryParameter p = params.get(k);
            String type = null == p.getParameterType() ? null : p.getParameterType().getType();
            String value = null == p.getParameterValue() ? null : p.getParameterValue().getValue();
            BigQueryTypes.bind(ps, k + 1, type, value);
        }
    }

    /**
     * Writes the result of a SELECT to the query's destination table, replacing the table (WRITE_TRUNCATE; the SELECT
     * may read the table it replaces).
     * @return The SELECT that reads the table back, as BigQuery reads a query's result from it.
     */
    private String writeDestination(Connection c, String select, List<QueryParameter> params, Query query)
        throws SQLException, GoogleApiException {
        String dataset = query.destinationTable.getDatasetId();
        String tableId = query.destinationTable.getTableId();
        String staging = "standin_staging_" + Math.abs(RANDOM.nextLong());
        StringBuilder columns = new StringBuilder();
        try (PreparedStatement ps = c.prepareStatement(select)) {
            for (TableFieldSchema f : schemaOf(ps.getMetaData()).getFields()) {
                columns.append(0 == columns.length() ? "\"" : ", \"").append(f.getName()).append('"');
            }
        }
        try (PreparedStatement ps = c.prepareStatement(
            "CREATE TABLE " + quoted(dataset, staging) + " (" + columns + ") AS " + select)) {
            bind(ps, params);
            query.running(ps);
            ps.execute();
        }
        try (Statement s = c.createStatement()) {
            s.execute("DROP TABLE IF EXISTS " + quoted(dataset, tableId));
            s.execute("ALTER TABLE " + quoted(dataset, staging) + " RENAME TO \""
                + tableId.replace("\"", "\"\"") + "\"");
        }
        return "SELECT * FROM " + quoted(dataset, tableId);
    }

    private static String quoted(String dataset, String table) {
        return "\"" + dataset.replace("\"", "\"\"") + "\".\"" + table.replace("\"", "\"\"") + "\"";
    }

    /** @return The result schema: anonymous columns named f0_, f1_, ... as BigQuery names them. */
    private static TableSchema schemaOf(ResultSetMetaData md) throws SQLException {
        List<TableFieldSchema> fields = new ArrayList<>();
        int anonymous = 0;
        for (int col = 1; col <= md.getColumnCount(); col++) {
            String label = md.getColumnLabel(col);
            String name = (null != label && COLUMN_NAME.matcher(label).matches()) ? label : "f" + (anonymous++) + "_";
            String type = BigQueryTypes.fromJdbc(md.getColumnType(col), md.getPrecision(col), md.getScale(col));
            // Every result column is reported NULLABLE here, including one H2 gives as an array,
            // whereas BigQuery reports an ARRAY column with mode REPEATED.
            fields.add(new TableFieldSchema().setName(name).setType(type).setMode("NULLABLE"));
        }
        return new TableSchema().setFields(fields);
    }

    private static String parameterType(ParameterMetaData pmd, int index) {
        try {
            int t = pmd.getParameterType(index);
            if (t == Types.NULL || t == Types.OTHER || t == Types.JAVA_OBJECT) {
                return "STRING";
            }
            return BigQueryTypes.standardSqlName(
                BigQueryTypes.fromJdbc(t, pmd.getPrecision(index), pmd.getScale(index)));
        } catch (SQLException e) {
            return "STRING";
        }
    }

    private TableSchema insertSchema(Connection c, String dataset, String table, List<String> columns)
        throws SQLException {
        TableInfo info = tableInfo(c, dataset, table, false);
        if (null == info) {
            return null;
        }
        if (null == columns) {
            return info.schema;
        }
        List<TableFieldSchema> fields = new ArrayList<>();
        for (String name : columns) {
            for (TableFieldSchema f : info.schema.getFields()) {
                if (f.getName().equalsIgnoreCase(name)) {
                    fields.add(f);
                }
            }
        }
        return new TableSchema().setFields(fields);
    }

    /** Sets the H2 schema that one-part table names resolve in: the default dataset, else PUBLIC. */
    private void useDataset(Connection c, String dataset) throws SQLException, GoogleApiException {
        try (Statement s = c.createStatement()) {
            if (null == dataset || dataset.isEmpty()) {
                s.execute("SET SCHEMA PUBLIC");
            } else {
                if (!datasetExists(c, dataset)) {
                    throw GoogleApiException.notFound("Dataset " + m_projectId + ":" + dataset);
                }
                s.execute("SET SCHEMA \"" + dataset.replace("\"", "\"\"") + "\"");
            }
        }
    }

    private Session session(String sessionId) throws GoogleApiException {
        Session s = m_sessions.get(sessionId);
        if (null == s) {
            throw GoogleApiException.notFound("Session " + sessionId);
        }
        return s;
    }

    /** @return The id of a new session. */
    String createSession() throws GoogleApiException {
        byte[] id = new byte[24];
        RANDOM.nextBytes(id);
        String sessionId = "CgwI" + Base64.getUrlEncoder().withoutPadding().encodeToString(id);
        try {
            m_sessions.put(sessionId, new Session(sessionId, open()));
            return sessionId;
        } catch (SQLException e) {
            throw new GoogleApiException(500, "internalError", h2Message(e), e);
        }
    }

    // ---------------------------------------------------------------------------------------------------------
    // Catalog

    private static final String USER_SCHEMAS =
        "SELECT SCHEMA_NAME FROM INFORMATION_SCHEMA.SCHEMATA"
            + " WHERE UPPER(SCHEMA_NAME) NOT IN ('INFORMATION_SCHEMA', 'PUBLIC') ORDER BY SCHEMA_NAME";

    /** @return The datasets, by name. */
    List<String> datasets() throws GoogleApiException {
        try (Connection c = open(); Statement s = c.createStatement(); ResultSet rs = s.executeQuery(USER_SCHEMAS)) {
            List<String> names = new ArrayList<>();
            while (rs.next()) {
                names.add(rs.getString(1));
            }
            return names;
        } catch (SQLException e) {
            throw new GoogleApiException(500, "internalError", h2Message(e), e);
        }
    }

    boolean datasetExists(String dataset) throws GoogleApiException {
        try (Connection c = open()) {
            return datasetExists(c, dataset);
        } catch (SQLException e) {
            throw new GoogleApiException(500, "internalError", h2Message(e), e);
        }
    }

    private static boolean datasetExists(Connection c, String dataset) throws SQLException {
        if (dataset.equalsIgnoreCase("PUBLIC") || dataset.equalsIgnoreCase("INFORMATION_SCHEMA")) {
            return false;
        }
        try (PreparedStatement ps = c.prepareStatement(
            "SELECT 1 FROM INFORMATION_SCHEMA.SCHEMATA WHERE SCHEMA_NAME = ?")) {
            ps.setString(1, dataset);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next();
            }
        }
    }

    /** Creates a dataset (an H2 schema). @throws GoogleApiException 409 when it exists. */
    void createDataset(String dataset) throws GoogleApiException {
        // Only the pattern is checked here; BigQuery also rejects an ID longer than the 1,024
        // characters the message names.
        if (null == dataset || !COLUMN_NAME.matcher(dataset).matches()) {
            throw GoogleApiException.invalid("Invalid dataset ID \"" + dataset + "\". Dataset IDs must be "
                + "alphanumeric (plus underscores) and must be at most 1024 characters long.");
        }
        try (Connection c = open(); Statement s = c.createStatement()) {
            if (datasetExists(c, dataset)) {
                throw GoogleApiException.alreadyExists("Dataset " + m_projectId + ":" + dataset);
            }
            s.execute("CREATE SCHEMA \"" + dataset + "\"");
        } catch (SQLException e) {
            throw new GoogleApiException(500, "internalError", h2Message(e), e);
        }
    }

    /** Keeps the routine of a CREATE FUNCTION / PROCEDURE, in its dataset or else the default dataset. */
    private void createRoutine(BigQuerySqlTranslator.Translation tr, String defaultDataset) throws GoogleApiException {
        RoutineReference ref = tr.routine.getRoutineReference();
        if (null == ref.getDatasetId()) {
            if (null == defaultDataset) {
                throw GoogleApiException.invalidQuery("Routine name \"" + ref.getRoutineId()
                    + "\" must be qualified with a dataset (dataset.name) or the query must have a default dataset");
            }
            ref.setDatasetId(defaultDataset);
        }
        String key = ref.getDatasetId() + "." + ref.getRoutineId();
        if (!datasetExists(ref.getDatasetId())) {
            throw GoogleApiException.notFound("Dataset " + m_projectId + ":" + ref.getDatasetId());
        }
        long now = System.currentTimeMillis();
        synchronized (m_routines) {
            Routine old = m_routines.get(key);
            if (null != old && !tr.orReplace) {
                if (tr.ifNotExists) {
                    return;
                }
                throw new GoogleApiException(400, "duplicate", "Already Exists: Routine " + m_projectId + ":" + key);
            }
            m_routines.put(key, tr.routine.setCreationTime(null != old ? old.getCreationTime() : now)
                .setLastModifiedTime(now));
        }
    }

    /** @return The routines of a dataset, by id: those of the routine type, or all when it is null. */
    List<Routine> routines(String dataset, String routineType) {
        List<Routine> routines = new ArrayList<>();
        synchronized (m_routines) {
            for (Routine r : m_routines.values()) {
                if (r.getRoutineReference().getDatasetId().equals(dataset)
                    && (null == routineType || routineType.equals(r.getRoutineType()))) {
                    routines.add(r);
                }
            }
        }
        return routines;
    }

    /** @return A routine, or null when there is none of that name. */
    Routine routine(String dataset, String routineId) {
        synchronized (m_routines) {
            return m_routines.get(dataset + "." + routineId);
        }
    }

    /** @return The tables and views of a dataset (no schemas), by name. */
    List<TableInfo> tables(String dataset) throws GoogleApiException {
        try (Connection c = open(); PreparedStatement ps = c.prepareStatement(
            "SELECT TABLE_NAME, TABLE_TYPE FROM INFORMATION_SCHEMA.TABLES WHERE TABLE_SCHEMA = ? ORDER BY TABLE_NAME")) {
            ps.setString(1, dataset);
            List<TableInfo> tables = new ArrayList<>();
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    TableInfo t = new TableInfo();
                    t.name = rs.getString(1);
                    t.type = tableType(rs.getString(2));
                    tables.add(t);
                }
            }
            return tables;
        } catch (SQLException e) {
            throw new GoogleApiException(500, "internalError", h2Message(e), e);
        }
    }

    /** @return A table with its schema, row count and key constraints, or null when it does not exist. */
    TableInfo table(String dataset, String table) throws GoogleApiException {
        try (Connection c = open()) {
            return tableInfo(c, dataset, table, true);
        } catch (SQLException e) {
            throw new GoogleApiException(500, "internalError", h2Message(e), e);
        }
    }

    private static String tableType(String h2Type) {
        return (null != h2Type && h2Type.toUpperCase(Locale.ROOT).contains("VIEW")) ? "VIEW" : "TABLE";
    }

    private TableInfo tableInfo(Connection c, String dataset, String table, boolean details) throws SQLException {
        TableInfo info = new TableInfo();
        try (PreparedStatement ps = c.prepareStatement(
            "SELECT TABLE_NAME, TABLE_TYPE FROM INFORMATION_SCHEMA.TABLES WHERE TABLE_SCHEMA = ? AND TABLE_NAME = ?")) {
            ps.setString(1, dataset);
            ps.setString(2, table);
            try (ResultSet rs = ps.executeQuery()) {
                if (!rs.next()) {
                    return null;
                }
                info.name = rs.getString(1);
                info.type = tableType(rs.getString(2));
            }
        }
        List<TableFieldSchema> fields = new ArrayList<>();
        try (PreparedStatement ps = c.prepareStatement(
            "SELECT COLUMN_NAME, DATA_TYPE, IS_NULLABLE, CHARACTER_MAXIMUM_LENGTH, NUMERIC_PRECISION, NUMERIC_SCALE"
                + " FROM INFORMATION_SCHEMA.COLUMNS WHERE TABLE_SCHEMA = ? AND TABLE_NAME = ? ORDER BY ORDINAL_POSITION")) {
            ps.setString(1, dataset);
            ps.setString(2, info.name);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    long precision = rs.getLong(5);
                    long scale = rs.getLong(6);
                    String type = BigQueryTypes.fromH2DataType(rs.getString(2), precision, scale);
                    TableFieldSchema f = new TableFieldSchema().setName(rs.getString(1)).setType(type)
                        .setMode("NO".equalsIgnoreCase(rs.getString(3)) ? "REQUIRED" : "NULLABLE");
                    long maxLength = rs.getLong(4);
                    if ((type.equals("STRING") || type.equals("BYTES")) && !rs.wasNull() && maxLength > 0
                        && maxLength < 1_000_000_000L) {
                        f.setMaxLength(maxLength);
                    }
                    if ((type.equals("NUMERIC") && !(precision == 38 && scale == 9))
                        || (type.equals("BIGNUMERIC") && !(precision == 76 && scale == 38))) {
                        f.setPrecision(precision).setScale(scale);
                    }
                    fields.add(f);
                }
            }
        }
        info.schema = new TableSchema().setFields(fields);
        if (!details) {
            return info;
        }
        try (Statement s = c.createStatement();
             ResultSet rs = s.executeQuery("SELECT COUNT(*) FROM " + quoted(dataset, info.name))) {
            rs.next();
            info.numRows = rs.getLong(1);
        }
        if ("VIEW".equals(info.type)) {
            try (PreparedStatement ps = c.prepareStatement(
                "SELECT VIEW_DEFINITION FROM INFORMATION_SCHEMA.VIEWS WHERE TABLE_SCHEMA = ? AND TABLE_NAME = ?")) {
                ps.setString(1, dataset);
                ps.setString(2, info.name);
                try (ResultSet rs = ps.executeQuery()) {
                    info.viewQuery = rs.next() ? rs.getString(1) : "";
                }
            }
        }
        info.constraints = constraints(c.getMetaData(), dataset, info.name);
        return info;
    }

    private TableConstraints constraints(DatabaseMetaData md, String dataset, String table) throws SQLException {
        TableConstraints constraints = new TableConstraints();
        boolean any = false;
        Map<Integer, String> keyColumns = new java.util.TreeMap<>();
        try (ResultSet rs = md.getPrimaryKeys(null, dataset, table)) {
            while (rs.next()) {
                keyColumns.put(rs.getInt("KEY_SEQ"), rs.getString("COLUMN_NAME"));
            }
        }
        if (!keyColumns.isEmpty()) {
            constraints.setPrimaryKey(new TableConstraints.PrimaryKey()
                .setColumns(new ArrayList<>(keyColumns.values())));
            any = true;
        }
        Map<String, TableConstraints.ForeignKeys> foreignKeys = new LinkedHashMap<>();
        try (ResultSet rs = md.getImportedKeys(null, dataset, table)) {
            while (rs.next()) {
                String name = rs.getString("FK_NAME");
                TableConstraints.ForeignKeys fk = foreignKeys.get(name);
                if (null == fk) {
                    fk = new TableConstraints.ForeignKeys().setName(name)
                        .setReferencedTable(new TableConstraints.ForeignKeys.ReferencedTable()
                            .setProjectId(m_projectId)
                            .setDatasetId(rs.getString("PKTABLE_SCHEM"))
                            .setTableId(rs.getString("PKTABLE_NAME")))
                        .setColumnReferences(new ArrayList<TableConstraints.ForeignKeys.ColumnReferences>());
                    foreignKeys.put(name, fk);
                }
                fk.getColumnReferences().add(new TableConstraints.ForeignKeys.ColumnReferences()
                    .setReferencingColumn(rs.getString("FKCOLUMN_NAME"))
                    .setReferencedColumn(rs.getString("PKCOLUMN_NAME")));
            }
        }
        if (!foreignKeys.isEmpty()) {
            constraints.setForeignKeys(new ArrayList<>(foreignKeys.values()));
            any = true;
        }
        return any ? constraints : null;
    }
}
