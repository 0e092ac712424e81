package com.brameto.googlebigquery.jdbc;

import com.brameto.googlebigquery.stubs.BigQueryStandIn;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * More of the driver's jobs, run through DriverManager against the BigQuery stand-in: routines, foreign keys, legacy
 * SQL, cancel, scripts and large results.
 */
public class StandInMoreJobsTest
{
    private static BigQueryStandIn s_standIn;

    @BeforeClass
    public static void startStandIn() throws Exception
    {
        s_standIn = BigQueryStandIn.start(Paths.get("target", "standin"), "standin-project");
    }

    @AfterClass
    public static void stopStandIn()
    {
        s_standIn.stop();
    }

    /** @return The rows left in the result set, each as its values joined by ",". */
    private static List<String> rows(ResultSet in_rs) throws SQLException
    {
        // Each value comes from getString. StringBuilder.append writes a null String as "null",
        // while an empty string adds nothing, which is how "3,null" and "4," differ.
        List<String> rows = new ArrayList<>();
        while (in_rs.next())
        {
            StringBuilder row = new StringBuilder();
            for (int i = 1; i <= in_rs.getMetaData().getColumnCount(); ++i)
            {
                row.append(1 == i ? "" : ",").append(in_rs.getString(i));
            }
            rows.add(row.toString());
        }
        return rows;
    }

    /** @return The values of one column in the rows left in the result set. */
    private static List<String> column(ResultSet in_rs, String in_column) throws SQLException
    {
        // Stops when next() returns false, so the result set ends up after its last row.
        List<String> values = new ArrayList<>();
        while (in_rs.next())
        {
            values.add(in_rs.getString(in_column));
        }
        return values;
    }

    @Test
    public void routinesShowAsFunctionsAndProceduresWithTheirColumns() throws Exception
    {
        try (Connection connection = DriverManager.getConnection(s_standIn.getJdbcUrl());
             Statement statement = connection.createStatement())
        {
            // Creates an SQL function with two arguments, a JavaScript function, and a procedure
            // with one IN and one OUT argument, for the metadata checks below.
            statement.executeUpdate(
                "CREATE FUNCTION standin_dataset.add_one(x INT64, label STRING) RETURNS INT64 AS (x + 1)");
            statement.executeUpdate("CREATE FUNCTION standin_dataset.twice(x FLOAT64) RETURNS FLOAT64 LANGUAGE js"
                + " AS r\"\"\"return x * 2;\"\"\"");
            statement.executeUpdate("CREATE PROCEDURE standin_dataset.count_rows(IN min_id INT64, OUT n INT64) BEGIN"
                + " SET n = (SELECT COUNT(*) FROM standin_dataset.all_types WHERE id >= min_id); END");
            DatabaseMetaData md = connection.getMetaData();

            // "%" lists both functions, in the order add_one then twice.
            assertEquals(Arrays.asList("add_one", "twice"),
                column(md.getFunctions(null, "standin_dataset", "%"), "FUNCTION_NAME"));
            // The driver's FUNCTION_TYPE: 2 when the body (here JavaScript) returns a value.
            ResultSet functions = md.getFunctions("standin-project", "standin_dataset", "twice");
            assertTrue(functions.next());
            // FUNCTION_TYPE is compared as a Short object, so the column's Java type matters as
            // well as its value.
            assertEquals(Short.valueOf((short) 2), functions.getObject("FUNCTION_TYPE"));
            // Null restrictions list every procedure. Only count_rows is expected, so the
            // procedure must report procedureReturnsResult.
            ResultSet procedures = md.getProcedures(null, null, null);
            assertTrue(procedures.next());
            assertEquals("count_rows", procedures.getString("PROCEDURE_NAME"));
            assertEquals(DatabaseMetaData.procedureReturnsResult, procedures.getShort("PROCEDURE_TYPE"));
            assertFalse(procedures.next());

            // One routine (routines.get) and every routine (routines.list) with their arguments.
            ResultSet columns = md.getFunctionColumns("standin-project", "standin_dataset", "add_one", "%");
            // "%" gives both arguments in the order they were declared.
            assertEquals(Arrays.asList("x", "label"), column(columns, "COLUMN_NAME"));
            // An exact column name gives only label, a STRING reported as VARCHAR, at position 2.
            columns = md.getFunctionColumns("standin-project", "standin_dataset", "add_one", "label");
            assertTrue(columns.next());
            assertEquals(Types.VARCHAR, columns.getInt("DATA_TYPE"));
            assertEquals(2, columns.getInt("ORDINAL_POSITION"));
            // The "count%" pattern with no column pattern gives the IN argument first, then the
            // OUT argument.
            columns = md.getProcedureColumns(null, null, "count%", null);
            assertTrue(columns.next());
            assertEquals("min_id", columns.getString("COLUMN_NAME"));
            assertEquals(DatabaseMetaData.procedureColumnIn, columns.getShort("COLUMN_TYPE"));
            assertEquals(Types.BIGINT, columns.getInt("DATA_TYPE"));
            assertTrue(columns.next());
            assertEquals("n", columns.getString("COLUMN_NAME"));
            assertEquals(DatabaseMetaData.procedureColumnOut, columns.getShort("COLUMN_TYPE"));
            assertFalse(columns.next());
        }
    }

    @Test
    public void foreignKeysShowAsImportedExportedAndCrossReferenceKeys() throws Exception
    {
        try (Connection connection = DriverManager.getConnection(s_standIn.getJdbcUrl());
             Statement statement = connection.createStatement())
        {
            // The parent's primary key has two columns, so the foreign key from children also has
            // two.
            statement.executeUpdate("CREATE TABLE standin_dataset.parents (id INT64, part INT64, name STRING,"
                + " PRIMARY KEY (id, part) NOT ENFORCED)");
            statement.executeUpdate("CREATE TABLE standin_dataset.children (id INT64, parent_id INT64,"
                + " parent_part INT64, PRIMARY KEY (id) NOT ENFORCED,"
                + " CONSTRAINT fk_parent FOREIGN KEY (parent_id, parent_part)"
                + " REFERENCES standin_dataset.parents (id, part) NOT ENFORCED)");
            DatabaseMetaData md = connection.getMetaData();
            // Each row joins the primary key's catalog, schema, table and column, the foreign
            // key's catalog, schema, table and column, and KEY_SEQ. A two-column key gives two
            // rows, with KEY_SEQ 1 and 2.
            List<String> keys = Arrays.asList(
                "standin-project,standin_dataset,parents,id,standin-project,standin_dataset,children,parent_id,1",
                "standin-project,standin_dataset,parents,part,standin-project,standin_dataset,children,parent_part,2");
            // The imported keys of children, the exported keys of parents and their cross
            // reference all report the same two rows.
            assertEquals(keys, keys(md.getImportedKeys("standin-project", "standin_dataset", "children")));
            assertEquals(keys, keys(md.getExportedKeys("standin-project", "standin_dataset", "parents")));
            assertEquals(keys, keys(md.getCrossReference("standin-project", "standin_dataset", "parents",
                "standin-project", "standin_dataset", "children")));
            // children is referenced by no table, so it exports no keys.
            assertEquals(Arrays.asList(), keys(md.getExportedKeys("standin-project", "standin_dataset", "children")));
        }
    }

    /** @return The first nine columns of foreign key rows (catalog ... KEY_SEQ), checking their FK_NAME. */
    private static List<String> keys(ResultSet in_rs) throws SQLException
    {
        List<String> keys = new ArrayList<>();
        while (in_rs.next())
        {
            // Every row must belong to the fk_parent constraint. A row from any other constraint
            // fails here.
            assertEquals("fk_parent", in_rs.getString("FK_NAME"));
            StringBuilder key = new StringBuilder(in_rs.getString(1));
            for (int i = 2; i <= 9; ++i)
            {
                key.append(',').append(in_rs.getString(i));
            }
            keys.add(key.toString());
        }
        return keys;
    }

    @Test
    public void legacySqlReadsBracketedTableNames() throws Exception
    {
        // QueryDialect=BIG_QUERY selects legacy SQL, which names tables as
        // [project:dataset.table].
        try (Connection connection = DriverManager.getConnection(s_standIn.getJdbcUrl() + ";QueryDialect=BIG_QUERY");
             ResultSet rs = connection.createStatement().executeQuery(
                 "SELECT id, string_col FROM [standin-project:standin_dataset.all_types] WHERE id < 3 ORDER BY id"))
        {
            // The second string's apostrophe, double quotes and non-ASCII letters come back
            // unchanged.
            assertEquals(Arrays.asList("1,hello", "2,it's \"quoted\" \u00fcn\u00efcode"), rows(rs));
            // A prepared query's LIMIT is replaced for its metadata, also with white space after it.
            PreparedStatement limited = connection.prepareStatement(
                "SELECT id FROM [standin-project:standin_dataset.all_types] ORDER BY id LIMIT 2 ");
            assertEquals(Arrays.asList("1", "2"), rows(limited.executeQuery()));
        }
    }

    @Test
    public void cancelStopsARunningQueryAndTheStatementRunsTheNext() throws Exception
    {
        try (Connection connection = DriverManager.getConnection(s_standIn.getJdbcUrl());
             Statement statement = connection.createStatement())
        {
            // 4^14 combinations of the sample rows: H2 counts them for minutes unless the job is cancelled.
            StringBuilder query = new StringBuilder("SELECT COUNT(*) FROM standin_dataset.all_types t0");
            // Adding every alias's id makes the filter depend on every joined table. t0 plus the
            // 13 aliases the loop adds give 14 tables of 4 rows each, so 4^14 = 268,435,456
            // combinations.
            StringBuilder whereClause = new StringBuilder(" WHERE t0.id");
            for (int i = 1; i < 14; ++i)
            {
                query.append(", standin_dataset.all_types t").append(i);
                whereClause.append(" + t").append(i).append(".id");
            }
            // The cancel runs on another thread because executeQuery blocks this one. After 1.5
            // seconds it cancels the running statement.
            Thread canceller = new Thread(() ->
            {
                try
                {
                    Thread.sleep(1500);
                    statement.cancel();
                }
                catch (InterruptedException | SQLException e)
                {
                    throw new IllegalStateException(e);
                }
            });
            long start = System.nanoTime();
            canceller.start();
            try
            {
                statement.executeQuery(query.append(whereClause).append(" > 0").toString());
                fail("not cancelled");
            }
            catch (SQLException e)
            {
                assertEquals("[Simba][BigQueryJDBCDriver] The query was cancelled.", e.getMessage());
            }
            // Finishing in under 20 seconds shows that the cancel stopped the job rather than the
            // count running to its end.
            assertTrue(TimeUnit.NANOSECONDS.toSeconds(System.nanoTime() - start) < 20);
            // Joined before the statement is reused, so that the cancel cannot reach the next
            // query.
            canceller.join();
            // The cancelled statement still runs the next query.
            assertEquals(Arrays.asList("7"), rows(statement.executeQuery("SELECT 7 AS x")));
        }
    }

    @Test
    public void scriptsGiveEveryResultOfTheirStatements() throws Exception
    {
        try (Connection connection = DriverManager.getConnection(s_standIn.getJdbcUrl());
             Statement statement = connection.createStatement())
        {
            // Two SELECTs: execute gives true for the first result set. getMoreResults gives true
            // for the second, then false with update count -1, which by JDBC means there are no
            // more results.
            assertTrue(statement.execute("SELECT 1 AS a; SELECT 2 AS b"));
            assertEquals(Arrays.asList("1"), column(statement.getResultSet(), "a"));
            assertTrue(statement.getMoreResults());
            assertEquals(Arrays.asList("2"), column(statement.getResultSet(), "b"));
            assertFalse(statement.getMoreResults());
            assertEquals(-1, statement.getUpdateCount());

            statement.executeUpdate("CREATE TABLE standin_dataset.script_rows (id INT64)");
            // The first statement is an INSERT, so execute returns false, with update count 2.
            // Next comes the SELECT's result set, then the DELETE's count of 1. Finally false with
            // -1 marks the end.
            assertFalse(statement.execute("INSERT INTO standin_dataset.script_rows (id) VALUES (1), (2);"
                + " SELECT id FROM standin_dataset.script_rows ORDER BY id;"
                + " DELETE FROM standin_dataset.script_rows WHERE id = 1"));
            assertEquals(2, statement.getUpdateCount());
            assertTrue(statement.getMoreResults());
            assertEquals(Arrays.asList("1", "2"), column(statement.getResultSet(), "id"));
            assertFalse(statement.getMoreResults());
            assertEquals(1, statement.getUpdateCount());
            assertFalse(statement.getMoreResults());
            assertEquals(-1, statement.getUpdateCount());
        }
    }

    @Test
    public void largeResultsAreWrittenToTheirTableAndReadBack() throws Exception
    {
        String url = s_standIn.getJdbcUrl();
        String query = "SELECT id, string_col FROM standin_dataset.all_types WHERE id %s ORDER BY id";
        // LargeResultDataset and LargeResultTable name the table the result is written to:
        // large_results.first_rows.
        try (Connection connection = DriverManager.getConnection(
            url + ";LargeResultsEnabled=1;LargeResultDataset=large_results;LargeResultTable=first_rows"))
        {
            assertEquals(Arrays.asList("1,hello"), rows(connection.createStatement().executeQuery(
                String.format(query, "= 1"))));
        }
        String hiddenTable;
        // Without a named table, the result goes to a temp_table_ table in the dataset searched
        // below. The backslashes make each '_' match literally instead of any one character.
        try (Connection connection = DriverManager.getConnection(url + ";LargeResultsEnabled=1"))
        {
            // Row 3's string is NULL, shown as "null", and row 4's is empty.
            assertEquals(Arrays.asList("3,null", "4,"), rows(connection.createStatement().executeQuery(
                String.format(query, "> 2"))));
            ResultSet tables = connection.getMetaData().getTables(null, "\\_simba\\_jdbc", "temp\\_table\\_%", null);
            assertTrue(tables.next());
            hiddenTable = tables.getString("TABLE_NAME");
            assertFalse(tables.next());
        }
        // A plain connection reads both written tables back, so they outlast the connections that
        // wrote them.
        try (Connection connection = DriverManager.getConnection(url);
             Statement statement = connection.createStatement())
        {
            assertEquals(Arrays.asList("1,hello"), rows(statement.executeQuery(
                "SELECT * FROM large_results.first_rows")));
            assertEquals(Arrays.asList("3,null", "4,"), rows(statement.executeQuery(
                "SELECT * FROM `_simba_jdbc." + hiddenTable + "` ORDER BY id")));
        }
    }
}
