package com.brameto.googlebigquery.googlebigquery.core;

import com.google.api.services.bigquery.model.ConnectionProperty;
import com.google.api.services.bigquery.model.DatasetReference;
import com.brameto.googlebigquery.googlebigquery.core.propertyutils.PrivateServiceConnectUris;

import java.util.ArrayList;
import java.util.List;

/**
 * The settings of a connection, read by BQConnection from the connection's keys.
 */
public class BQConnectionOptions
{
    /**
     * The SQL dialect of the queries: standard SQL, or legacy BigQuery SQL.
     */
    public enum QueryDialect
    {
        /**
         * The default dialect of m_queryDialect.
         */
        SQL,
        BIG_QUERY
    }

    /**
     * The ways of authenticating; the ordinal is the OAuthType setting.
     */
    public enum OAuthMechanism
    {
        /**
         * The order is the OAuthType setting: 0 is SERVICE_ACCOUNT, 1 USER_ACCOUNT, 2 TOKEN.
         * Reordering the constants changes what each setting selects.
         */
        SERVICE_ACCOUNT,
        USER_ACCOUNT,
        TOKEN
    }

    /**
     * The HTTP proxy the connection goes through.
     */
    public static class ProxySettings
    {
        /**
         * Starts empty rather than null. hasHost treats null and empty alike, as no host.
         */
        public String m_host = "";
        public int m_port;
        public String m_uid;
        public String m_pwd;

        public boolean hasHost()
        {
            return null != m_host && !m_host.isEmpty();
        }

        public boolean hasPort()
        {
            // A zero or negative port counts as not set.
            return 0 < m_port;
        }

        public boolean hasUsername()
        {
            // Null and empty count alike, as no user name.
            return null != m_uid && !m_uid.isEmpty();
        }

        public boolean hasPassword()
        {
            return null != m_pwd && !m_pwd.isEmpty();
        }
    }

    /**
     * The Java key store of the certificates trusted for HTTPS.
     */
    public static class TrustStoreSettings
    {
        public String m_trustStore;
        public String m_trustStorePwd = "";
    }

    public String m_projectId;
    public String m_location = "";
    public String m_additionalProjects;
    public String m_KMSKeyName;
    public String m_largeResultDataset;
    public String m_largeResultTable;
    public DatasetReference m_defaultDataSet;
    /**
     * Ordinal 0 is the default.
     */
    public OAuthMechanism m_OAuthType = OAuthMechanism.SERVICE_ACCOUNT;
    public QueryDialect m_queryDialect = QueryDialect.SQL;
    public PrivateServiceConnectUris m_baseUrls;
    /**
     * Starts as an empty list, never null, so properties can be added without a check.
     */
    public List<ConnectionProperty> m_queryProperties = new ArrayList<>();

    /** How long requests are retried, in milliseconds. */
    public long m_timeout = 10000;
    /** The most rows a page of results holds. */
    public long m_maxResults = 10000;
    /** How long the tables of large results are kept, in milliseconds. */
    public long m_largeResultsDatasetExpirationTime = 3600000;
    /** The column size reported for STRING and the other character types. */
    public long m_stringColumnLength = 16384;
    /** The fewest rows a result must have to be read through the Storage Read API. */
    public long m_highThroughPutMinTableSize = 14000;
    /** The smallest ratio of total rows to first page rows for the Storage Read API. */
    public long m_highThroughPutTotalRowsToFirstPageRowsRatio = 3;
    /** The fewest parameter sets an INSERT batch must have to go through the Storage Write API. */
    public long m_WriteAPIActivationRowCount = 3;
    public int m_WriteAPIAppendRowCount = 1000;
    public int m_fetchThreadCount = 4;
    public int m_metadataFetchThreadCount = 32;
    /** 2: jobs.query may run the query without creating a job; else a job is always created. */
    public int m_jobCreationMode = 1;

    public boolean m_enableHighThroughPutAPI;
    public boolean m_forceHTAPI;
    public boolean m_enableWriteAPI;
    public boolean m_largeResultsEnabled;
    /**
     * The query cache is on unless turned off.
     */
    public boolean m_useQueryCache = true;
    public boolean m_enableSession;
    public boolean m_unsupportedHTAPIFallback = true;
    public boolean m_filterTablesOnDefaultDataset;
    public boolean m_enableTimestampPicos;
    /** Whether commit and rollback are left out rather than run as transaction statements. */
    public boolean m_ignoreTransactions;
}
