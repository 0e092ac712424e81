/*
 * Integration tests that open a JDBC connection to BigQuery with a service-account key and check
 * the primary, imported, exported and cross-reference key metadata the driver returns for a fixed
 * set of test datasets. Most tests go through the DatabaseMetaData of the connection made in
 * setUp. Two tests instead build a separately authenticated BQClient through getBQClient and
 * getConnectionProperties, and call BQMetadataUtils and BQFetchTableConstraintsTask directly.
 * Several tests match rows against an expected list by removing each match, so row order does not
 * matter but a duplicate row fails.
 */
package com.brameto.googlebigquery.googlebigquery.tests.unit;

import com.brameto.googlebigquery.dsi.core.impl.DSILogger;
import com.brameto.googlebigquery.googlebigquery.client.BQClient;
import com.brameto.googlebigquery.googlebigquery.client.authentication.ServiceAccountAuth;
import com.brameto.googlebigquery.googlebigquery.client.metadata.BQFetchTableConstraintsTask;
import com.brameto.googlebigquery.googlebigquery.client.metadata.BQMetadataExecutor;
import com.brameto.googlebigquery.googlebigquery.core.BQConnectionOptions;
import com.brameto.googlebigquery.googlebigquery.core.propertyutils.PrivateServiceConnectUris;
import com.brameto.googlebigquery.googlebigquery.dataengine.metadata.BQMetadataUtils;
import com.brameto.googlebigquery.googlebigquery.dataengine.metadata.BQPrimaryKey;
import com.brameto.googlebigquery.googlebigquery.dataengine.metadata.BQTable;
import com.brameto.googlebigquery.jdbc.DataSource;
import com.brameto.googlebigquery.support.exceptions.ErrorException;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import junit.framework.TestCase;

import org.junit.Test;

public class BQMetadataFunctionsTests extends TestCase {

    /**
     * Connection opened by setUp before each test method and used by every JDBC-level test.
     */
    private Connection m_connection;

    /**
     * Logger shared by the client, the connection options and the metadata utilities built below.
     */
    private DSILogger m_logger = new DSILogger("unit_test_log");

    @Override
    public void setUp() throws Exception {
        final DataSource ds = new DataSource();
        ds.setURL("jdbc:bigquery://googleapis.com:443");
        ds.setProjectId("simba-testing-jdbc");
        ds.setOAuthServiceAcctEmail("service-account@project.example");
        ds.setOAuthPvtKeyFilePath(BQTestProperties.SERVICE_AUTH_KEYPATH_JSON);
        ds.setOAuthType(0);
        m_connection = ds.getConnection();
    }

    @Override
    public void tearDown() {

    }

    /**
     * Builds a BQClient independent of m_connection. The authenticator reads the same key file,
     * the client gets the options from getConnectionProperties, and authenticateAndTest runs
     * before the return, so callers get a client on which that call has already succeeded;
     * failures surface as ErrorException.
     */
    public BQClient getBQClient() throws ErrorException {
        BQClient bqClient = null;
        ServiceAccountAuth authenticator = new ServiceAccountAuth(null, null);
        authenticator.setEmail("service-account@project.example");
        authenticator.readKeyFile(BQTestProperties.SERVICE_AUTH_KEYPATH_JSON);

        bqClient = new BQClient(m_logger, getConnectionProperties());

        bqClient.authenticateAndTest(authenticator, null, null);
        return bqClient;
    }

    /**
     * Fills the public fields of BQConnectionOptions by hand. Each call returns a new instance, so
     * the client and BQMetadataUtils in the tests below hold separate option objects with the same
     * values.
     */
    public BQConnectionOptions getConnectionProperties() {
        BQConnectionOptions connection = new BQConnectionOptions();
        connection.m_projectId = "simba-testing-jdbc";
        connection.m_timeout = 1000l;
        connection.m_baseUrls = new PrivateServiceConnectUris(m_logger);
        connection.m_location = "";
        connection.m_queryProperties = new ArrayList<>();
        connection.m_enableHighThroughPutAPI = false;
        return connection;

    }

    /**
     * Expects the three key columns of pk_table1 in key order. i counts rows from 1, so row 1 must
     * be pkCol1 with KEY_SEQ 1, row 2 must be pkCol2 with KEY_SEQ 2, and so on. Columns follow the
     * JDBC getPrimaryKeys layout: 1 catalog, 2 schema, 3 table, 4 column name, 5 KEY_SEQ, and 6
     * PK_NAME, which must be null.
     */
    @SuppressWarnings("unchecked")
    @Test
    public void testPrimaryKeyAllRestrictions() throws SQLException {
        ResultSet rs = m_connection.getMetaData().getPrimaryKeys("simba-testing-jdbc", "PK_FK_Keys_DataSet", "pk_table1");
        int i = 0;
        // Raw map keyed by Integer row number; the unchecked suppression covers these raw put
        // calls.
        Map pkColumnNames = new HashMap(3);
        pkColumnNames.put(1, "pkCol1");
        pkColumnNames.put(2, "pkCol2");
        pkColumnNames.put(3, "pkCol3");
        while (rs.next()) {
            i++;
            assertEquals(rs.getString(1), "simba-testing-jdbc");
            assertEquals(rs.getString(2), "PK_FK_Keys_DataSet");
            assertEquals(rs.getString(3), "pk_table1");
            assertEquals(rs.getString(4), (String) pkColumnNames.get(i));
            assertEquals(rs.getInt(5), i);
            assertEquals(rs.getString(6), null);
        }
    }

    /**
     * SEN.Integer_Table has no primary key, so the very first call to next must return false.
     */
    @Test
    public void testPrimaryKeyAllRestrictions_TableWithNoPrimaryKey() throws SQLException {
        ResultSet rs = m_connection.getMetaData().getPrimaryKeys("simba-testing-jdbc", "SEN", "Integer_Table");
        assertEquals(rs.next(), false);
    }

    /**
     * Same expectations as testPrimaryKeyAllRestrictions but with a null catalog, so column 1 must
     * still come back filled with the project id rather than null.
     */
    @SuppressWarnings("unchecked")
    @Test
    public void testPrimarywithNullCatalog() throws SQLException {
        ResultSet rs = m_connection.getMetaData().getPrimaryKeys(null, "PK_FK_Keys_DataSet", "pk_table1");
        int i = 0;
        Map pkColumnNames = new HashMap(3);
        pkColumnNames.put(1, "pkCol1");
        pkColumnNames.put(2, "pkCol2");
        pkColumnNames.put(3, "pkCol3");
        while (rs.next()) {
            i++;
            assertEquals(rs.getString(1), "simba-testing-jdbc");
            assertEquals(rs.getString(2), "PK_FK_Keys_DataSet");
            assertEquals(rs.getString(3), "pk_table1");
            assertEquals(rs.getString(4), (String) pkColumnNames.get(i));
            assertEquals(rs.getInt(5), i);
            assertEquals(rs.getString(6), null);
        }
    }

    /**
     * With a null schema the lookup spans datasets, and pk_table1 is expected in both
     * PK_FK_Second_DataSet and PK_FK_Keys_DataSet, so six rows are expected in no fixed order.
     */
    @Test
    public void testPrimarywithNullSchema() throws SQLException {
        ResultSet rs = m_connection.getMetaData().getPrimaryKeys("simba-testing-jdbc", null, "pk_table1");
        List<String[]> expectedKeys = new ArrayList<String[]>();
        expectedKeys.add(new String[] { "simba-testing-jdbc", "PK_FK_Second_DataSet", "pk_table1", "pkCol1", "1" });
        expectedKeys.add(new String[] { "simba-testing-jdbc", "PK_FK_Second_DataSet", "pk_table1", "pkCol2", "2" });
        expectedKeys.add(new String[] { "simba-testing-jdbc", "PK_FK_Second_DataSet", "pk_table1", "pkCol3", "3" });
        expectedKeys.add(new String[] { "simba-testing-jdbc", "PK_FK_Keys_DataSet", "pk_table1", "pkCol1", "1" });
        expectedKeys.add(new String[] { "simba-testing-jdbc", "PK_FK_Keys_DataSet", "pk_table1", "pkCol2", "2" });
        expectedKeys.add(new String[] { "simba-testing-jdbc", "PK_FK_Keys_DataSet", "pk_table1", "pkCol3", "3" });
        while (rs.next()) {
            assertEquals(null, rs.getString(6));
            String[] values = new String[] { rs.getString(1), rs.getString(2), rs.getString(3), rs.getString(4),
                    rs.getString(5) };
            // removeIf drops the expected entry equal to this row and reports whether one was
            // found. For example, the row (project, PK_FK_Keys_DataSet, pk_table1, pkCol2, "2")
            // removes the fifth entry, and an identical second row then finds nothing and fails.
            // KEY_SEQ is compared as the string returned by getString(5).
            boolean retained = expectedKeys.removeIf((Predicate<String[]>) s -> Arrays.equals(s, values));
            if (!Boolean.valueOf(retained)) {
                fail(String.format("Not expected value: %s", Arrays.toString(values)));
            }
        }
    }

    @SuppressWarnings("unchecked")
    @Test
    public void testPrimarywithNullSchemaCatalog() throws SQLException {
        // Both catalog and schema are null here: the catalog must still come back as the project
        // id and both datasets must match, giving the same six rows as the null-schema case.
        ResultSet rs = m_connection.getMetaData().getPrimaryKeys(null, null, "pk_table1");
        List<String[]> expectedKeys = new ArrayList<String[]>();
        expectedKeys.add(new String[] { "simba-testing-jdbc", "PK_FK_Second_DataSet", "pk_table1", "pkCol1", "1" });
        expectedKeys.add(new String[] { "simba-testing-jdbc", "PK_FK_Second_DataSet", "pk_table1", "pkCol2", "2" });
        expectedKeys.add(new String[] { "simba-testing-jdbc", "PK_FK_Second_DataSet", "pk_table1", "pkCol3", "3" });
        expectedKeys.add(new String[] { "simba-testing-jdbc", "PK_FK_Keys_DataSet", "pk_table1", "pkCol1", "1" });
        expectedKeys.add(new String[] { "simba-testing-jdbc", "PK_FK_Keys_DataSet", "pk_table1", "pkCol2", "2" });
        expectedKeys.add(new String[] { "simba-testing-jdbc", "PK_FK_Keys_DataSet", "pk_table1", "pkCol3", "3" });
        while (rs.next()) {
            assertEquals(null, rs.getString(6));
            String[] values = new String[] { rs.getString(1), rs.getString(2), rs.getString(3), rs.getString(4),
                    rs.getString(5) };
            boolean retained = expectedKeys.removeIf((Predicate<String[]>) s -> Arrays.equals(s, values));
            if (!Boolean.valueOf(retained)) {
                fail(String.format("Not expected value: %s", Arrays.toString(values)));
            }
        }
    }

    /**
     * A null table must be rejected with an exception whose message contains the required-table
     * text; no exception, or an exception with another message, falls through to fail.
     */
    @SuppressWarnings("unchecked")
    @Test
    public void testPrimarywithNullTable() throws SQLException {
        String catalog = "simba-testing-jdbc";
        String schema = "PK_FK_Keys_DataSet";
        String table = null;
        try {
            m_connection.getMetaData().getPrimaryKeys(catalog, schema, table);
        } catch (Exception e) {
            if (e.getMessage().contains("Table name is required for listing primary keys"))
                return;
        }
        fail("null table name should throw exception.");
    }

    /**
     * Calls BQMetadataUtils.getPrimaryKeys directly on a BQTable, skipping the JDBC ResultSet. The
     * returned list must hold the same three columns in order, with getSequenceNumber starting at
     * 1, so index i expects i + 1.
     */
    @Test
    public void testMetadataUtilsPrimaryKey() throws SQLException {
        List<BQPrimaryKey> primaryKeys = null;
        try {
            BQMetadataUtils metadataUtils = new BQMetadataUtils(m_logger, getBQClient(), getConnectionProperties());
            primaryKeys = metadataUtils
                    .getPrimaryKeys(new BQTable("simba-testing-jdbc", "PK_FK_Keys_DataSet", "pk_table1", null));
        } catch (Exception e) {
            // Any exception from building the client or from the lookup becomes a test failure
            // carrying its message.
            fail(e.getMessage());
        }

        List pkColumnNames = new ArrayList<String>(3);
        pkColumnNames.add("pkCol1");
        pkColumnNames.add("pkCol2");
        pkColumnNames.add("pkCol3");
        for (int i = 0; i < primaryKeys.size(); i++) {
            assertEquals(primaryKeys.get(i).getCatalogName(), "simba-testing-jdbc");
            assertEquals(primaryKeys.get(i).getSchemaName(), "PK_FK_Keys_DataSet");
            assertEquals(primaryKeys.get(i).getTableName(), "pk_table1");
            assertEquals(primaryKeys.get(i).getColumnName(), (String) pkColumnNames.get(i));
            assertEquals(primaryKeys.get(i).getSequenceNumber(), i + 1);
        }
    }

    /**
     * Runs the same primary-key lookup through a BQFetchTableConstraintsTask built with
     * FetchType.PRIMARYKEY around the metadata utilities, and reads the result straight from
     * getPrimaryKeys with the same ordered expectations.
     */
    @Test
    public void testBQFetchTableConstraintsTask() throws SQLException {
        List<BQPrimaryKey> primaryKeys = null;
        try {
            BQTable table = new BQTable("simba-testing-jdbc", "PK_FK_Keys_DataSet", "pk_table1", null);
            BQMetadataUtils metadataUtils = new BQMetadataUtils(m_logger, getBQClient(), getConnectionProperties());
            BQFetchTableConstraintsTask fetchTableConstraintsTask = new BQFetchTableConstraintsTask(m_logger, metadataUtils,
                    table, BQMetadataExecutor.FetchType.PRIMARYKEY, null);
            primaryKeys = fetchTableConstraintsTask.getPrimaryKeys();
        } catch (Exception e) {
            fail(e.getMessage());
        }

        List pkColumnNames = new ArrayList<String>(3);
        pkColumnNames.add("pkCol1");
        pkColumnNames.add("pkCol2");
        pkColumnNames.add("pkCol3");
        for (int i = 0; i < primaryKeys.size(); i++) {
            assertEquals(primaryKeys.get(i).getCatalogName(), "simba-testing-jdbc");
            assertEquals(primaryKeys.get(i).getSchemaName(), "PK_FK_Keys_DataSet");
            assertEquals(primaryKeys.get(i).getTableName(), "pk_table1");
            assertEquals(primaryKeys.get(i).getColumnName(), (String) pkColumnNames.get(i));
            assertEquals(primaryKeys.get(i).getSequenceNumber(), i + 1);
        }
    }

    /**
     * Integer_Table has no foreign keys, so getImportedKeys must return no rows.
     */
    @Test
    public void testImportedKeyAllRestrictions_TableWithNoForeignKey() throws SQLException {
        ResultSet rs = m_connection.getMetaData().getImportedKeys("simba-testing-jdbc", "SEN", "Integer_Table");
        assertEquals(rs.next(), false);
    }

    /**
     * fk_Package imports its key from pk_table1. Every row must therefore name the primary table
     * in columns 1 to 3 (PKTABLE_CAT, PKTABLE_SCHEM, PKTABLE_NAME). Columns 7 and 8 (FKTABLE_NAME,
     * FKCOLUMN_NAME) are matched against the three expected foreign columns in any order.
     */
    @Test
    public void testImportedKeyAllRestrictions() throws SQLException {
        ResultSet rs = m_connection.getMetaData().getImportedKeys("simba-testing-jdbc", "PK_FK_Keys_DataSet", "fk_Package");
        List<String[]> expectedForeignKeys = new ArrayList<String[]>(
                Arrays.asList(new String[] { "fk_Package", "ID" },
                        new String[] { "fk_Package", "Weight" }, new String[] { "fk_Package", "Size" }));
        while (rs.next()) {
            assertEquals(rs.getString(1), "simba-testing-jdbc");
            assertEquals(rs.getString(2), "PK_FK_Keys_DataSet");
            assertEquals(rs.getString(3), "pk_table1");
            String[] values = new String[] { rs.getString(7), rs.getString(8) };
            boolean retained = expectedForeignKeys.removeIf((Predicate<String[]>) s -> Arrays.equals(s, values));
            if (!Boolean.valueOf(retained)) {
                fail(String.format("Not expected value: %s", Arrays.toString(values)));
            }
        }
        // An empty list means every expected foreign column was returned; a missing column leaves
        // an entry behind and fails here.
        assertEquals(expectedForeignKeys.size(), 0);

    }

    @SuppressWarnings("unchecked")
    public void testCrossReferenceKeyAllRestrictions() throws SQLException {

        String catalog = "simba-testing-jdbc";
        String schema = "PK_FK_Keys_DataSet";
        String table = "pk_table1";
        String catalog1 = "simba-testing-jdbc";
        String schema1 = "PK_FK_Keys_DataSet";
        String table1 = "fk_Package";
        ResultSet rs = m_connection.getMetaData().getCrossReference(catalog, schema, table, catalog1, schema1, table1);
        List<String[]> expectedForeignKeys = new ArrayList<String[]>(
                Arrays.asList(new String[] { "fk_Package", "ID" },
                        new String[] { "fk_Package", "Weight" }, new String[] { "fk_Package", "Size" }));
        while (rs.next()) {
            assertEquals(rs.getString(1), "simba-testing-jdbc");
            assertEquals(rs.getString(2), "PK_FK_Keys_DataSet");
            assertEquals(rs.getString(3), "pk_table1");
            String[] values = new String[] { rs.getString(7), rs.getString(8) };
            boolean retained = expectedForeignKeys.removeIf((Predicate<String[]>) s -> Arrays.equals(s, values));
            if (!Boolean.valueOf(retained)) {
                fail(String.format("Not expected value: %s", Arrays.toString(values)));
            }
        }
        assertEquals(expectedForeignKeys.size(), 0);

    }

    /**
     * pk_table1 is referenced by three foreign tables, fk_Package, fk_table1 and fk_table4, each
     * through three columns. Nine (FKTABLE_NAME, FKCOLUMN_NAME) pairs are therefore expected in
     * any order, and the final size check requires all of them to appear.
     */
    @Test
    public void testExportedKeyAllRestrictions() throws SQLException {
        ResultSet rs = m_connection.getMetaData().getExportedKeys("simba-testing-jdbc", "PK_FK_Keys_DataSet", "pk_table1");
        List<String[]> expectedForeignKeys = new ArrayList<String[]>(Arrays.asList(
                new String[] { "fk_Package", "ID" }, new String[] { "fk_Package", "Weight" },
                new String[] { "fk_Package", "Size" }, new String[] { "fk_table1", "fkCol" },
                new String[] { "fk_table1", "fkCol2" }, new String[] { "fk_table1", "fkCol3" },
                new String[] { "fk_table4", "fkCol1" }, new String[] { "fk_table4", "fkCol2" },
                new String[] { "fk_table4", "fkCol3" }));
        while (rs.next()) {
            assertEquals(rs.getString(1), "simba-testing-jdbc");
            assertEquals(rs.getString(2), "PK_FK_Keys_DataSet");
            assertEquals(rs.getString(3), "pk_table1");
            String[] values = new String[] { rs.getString(7), rs.getString(8) };
            boolean retained = expectedForeignKeys.removeIf((Predicate<String[]>) s -> Arrays.equals(s, values));
            if (!Boolean.valueOf(retained)) {
                fail(String.format("Not expected value: %s", Arrays.toString(values)));
            }
        }
        assertEquals(expectedForeignKeys.size(), 0);

    }

}
