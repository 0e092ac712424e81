/*
 * Turns a connection request's settings into the BQConnectionOptions held in m_settings, builds
 * the OAuth authentication they call for, and hands both to a new BQClient that authenticates and
 * tests the connection. connect must run before the transaction methods or getClient are useful,
 * because it is what creates m_client; disconnect sets it back to null. Settings are read through
 * small static helpers: getString gives null for an absent key, getRequired rejects blank values,
 * getLong rejects text that is not a number, and getBoolean reads only "1" or "true" as true. Keys
 * left out keep the defaults declared in BQConnectionOptions.
 */
package com.brameto.googlebigquery.googlebigquery.core;

import com.google.api.services.bigquery.model.ConnectionProperty;
import com.google.api.services.bigquery.model.DatasetReference;
import com.brameto.googlebigquery.dsi.core.impl.DSIConnection;
import com.brameto.googlebigquery.dsi.core.impl.DSILogger;
import com.brameto.googlebigquery.dsi.core.interfaces.IStatement;
import com.brameto.googlebigquery.dsi.core.utilities.ConnSettingRequestMap;
import com.brameto.googlebigquery.dsi.core.utilities.Variant;
import com.brameto.googlebigquery.googlebigquery.client.BQClient;
import com.brameto.googlebigquery.googlebigquery.client.authentication.AbstractAuthentication;
import com.brameto.googlebigquery.googlebigquery.client.authentication.ServiceAccountAuth;
import com.brameto.googlebigquery.googlebigquery.client.authentication.UserAccountInteractiveAuth;
import com.brameto.googlebigquery.googlebigquery.client.authentication.UserAccountTokenAuth;
import com.brameto.googlebigquery.googlebigquery.core.propertyutils.PrivateServiceConnectUris;
import com.brameto.googlebigquery.googlebigquery.exceptions.BQMessageKey;
import com.brameto.googlebigquery.support.ILogger;
import com.brameto.googlebigquery.support.LogUtilities;
import com.brameto.googlebigquery.support.exceptions.ErrorException;

import java.util.HashSet;
import java.util.Set;

/**
 * A connection to BigQuery: reads the connection settings into {@link BQConnectionOptions},
 * authenticates and tests the client, and runs the transaction statements.
 */
public class BQConnection extends DSIConnection
{
    /**
     * Name of the single DSILogger of this connection, which its statements also use through
     * getConnectionLog.
     */
    private static final String LOG_NAME = "BigQueryJDBC_connection";

    private final ILogger m_log = new DSILogger(LOG_NAME);

    /**
     * Created once with the BQConnectionOptions defaults and filled in place by readSettings, so a
     * key the request leaves out keeps its default value.
     */
    private final BQConnectionOptions m_settings = new BQConnectionOptions();

    /**
     * Null until connect creates it and null again after disconnect; beginTransaction, commit and
     * rollback call it without a null check, so they need a connected instance.
     */
    private BQClient m_client;

    public BQConnection(BQEnvironment in_environment)
    {
        super(in_environment);
    }

    /**
     * Reads the settings, authenticates with the OAuth type they give, and tests the connection
     * with a dry run.
     */
    @Override
    public void connect(ConnSettingRequestMap in_settings) throws ErrorException
    {
        LogUtilities.logFunctionEntrance(m_log, in_settings);
        // Must run first: the catalog property below uses m_settings.m_projectId, and
        // buildAuthentication switches on m_OAuthType and passes m_baseUrls, all set here.
        readSettings(in_settings);
        // The JDBC current catalog is the BigQuery project ID.
        setProperty(DSI_CONN_CURRENT_CATALOG, new Variant(Variant.TYPE_WSTRING, m_settings.m_projectId));
        setProperty(DSI_CONN_DBMS_NAME, new Variant(Variant.TYPE_WSTRING, BQDriver.DATABASE_NAME));
        setProperty(DSI_CONN_DBMS_VER, new Variant(Variant.TYPE_WSTRING, BQDriver.DATABASE_VERSION));

        // The trust store object exists only when SSLTrustStore is given; without SSLTrustStorePwd
        // its password stays the empty-string default. Otherwise null is passed on.
        BQConnectionOptions.TrustStoreSettings trustStore = null;
        if (null != getString(in_settings, "SSLTrustStore"))
        {
            trustStore = new BQConnectionOptions.TrustStoreSettings();
            trustStore.m_trustStore = getString(in_settings, "SSLTrustStore");
            if (null != getString(in_settings, "SSLTrustStorePwd"))
            {
                trustStore.m_trustStorePwd = getString(in_settings, "SSLTrustStorePwd");
            }
        }
        // A proxy is set up only when ProxyHost is given; an absent ProxyPort becomes 0, which
        // ProxySettings.hasPort reports as no port, and absent ProxyUid or ProxyPwd stay null.
        BQConnectionOptions.ProxySettings proxy = null;
        if (null != getString(in_settings, "ProxyHost"))
        {
            proxy = new BQConnectionOptions.ProxySettings();
            proxy.m_host = getString(in_settings, "ProxyHost");
            proxy.m_port = (int) getLong(in_settings, "ProxyPort", 0);
            proxy.m_uid = getString(in_settings, "ProxyUid");
            proxy.m_pwd = getString(in_settings, "ProxyPwd");
        }

        // The client keeps the same options object that readSettings filled.
        m_client = new BQClient(m_log, m_settings);
        // The authentication is built before the call, so a blank OAuthPvtKeyFilePath throws from
        // getRequired before the client is asked to authenticate.
        m_client.authenticateAndTest(buildAuthentication(in_settings, trustStore, proxy), trustStore, proxy);
    }

    /**
     * Picks the authentication class from m_OAuthType, which readSettings has already checked;
     * optional keys that are absent reach the setters as null. Only the two user-account kinds get
     * m_baseUrls and the UniverseDomain setting.
     */
    private AbstractAuthentication buildAuthentication(
        ConnSettingRequestMap in_settings,
        BQConnectionOptions.TrustStoreSettings in_trustStore,
        BQConnectionOptions.ProxySettings in_proxy) throws ErrorException
    {
        switch (m_settings.m_OAuthType)
        {
            case SERVICE_ACCOUNT:
            {
                ServiceAccountAuth auth = new ServiceAccountAuth(in_trustStore, in_proxy);
                auth.setEmail(getString(in_settings, "OAuthServiceAcctEmail"));
                // getRequired trims the path and throws CONN_MISSING_ATTR naming the key when it
                // is absent or blank, while the email may be null.
                auth.readKeyFile(getRequired(in_settings, "OAuthPvtKeyFilePath"));
                return auth;
            }
            case USER_ACCOUNT:
            {
                UserAccountInteractiveAuth auth =
                    new UserAccountInteractiveAuth(m_settings.m_baseUrls, in_trustStore, in_proxy);
                auth.setClientId(getString(in_settings, "OAuthClientId"));
                auth.setClientSecret(getString(in_settings, "OAuthClientSecret"));
                auth.setUniverseDomain(getString(in_settings, "UniverseDomain"));
                return auth;
            }
            // Reached only by TOKEN, the one OAuthMechanism constant not matched above.
            default:
            {
                UserAccountTokenAuth auth = new UserAccountTokenAuth(m_settings.m_baseUrls, in_trustStore, in_proxy);
                auth.setAccessToken(getString(in_settings, "OAuthAccessToken"));
                auth.setRefreshToken(getString(in_settings, "OAuthRefreshToken"));
                auth.setClientId(getString(in_settings, "OAuthClientId"));
                auth.setClientSecret(getString(in_settings, "OAuthClientSecret"));
                auth.setUniverseDomain(getString(in_settings, "UniverseDomain"));
                return auth;
            }
        }
    }

    /**
     * Reads every setting the driver uses into the options; keys are matched without regard to case.
     */
    private void readSettings(ConnSettingRequestMap in_settings) throws ErrorException
    {
        // An alias of m_settings; every assignment below changes the connection's own options.
        BQConnectionOptions options = m_settings;
        // ProjectId is required and stored trimmed.
        options.m_projectId = getRequired(in_settings, "ProjectId");
        // The default of -1 makes an absent key fail the range check. Valid values run from 0 to
        // values().length - 1, that is 0, 1 or 2; for example "3" or "-1" throws
        // CONN_OPTION_GET_ERR naming OAuthType, and "2" selects TOKEN.
        long oAuthType = getLong(in_settings, "OAuthType", -1);
        if (0 > oAuthType || BQConnectionOptions.OAuthMechanism.values().length <= oAuthType)
        {
            throw BQDriver.s_BQMessages.createGeneralException(BQMessageKey.CONN_OPTION_GET_ERR.name(), "OAuthType");
        }
        options.m_OAuthType = BQConnectionOptions.OAuthMechanism.values()[(int) oAuthType];
        // The value is trimmed and upper-cased before valueOf, so " sql " gives SQL and
        // "big_query" gives BIG_QUERY; any other text is turned into CONN_OPTION_GET_ERR instead
        // of an IllegalArgumentException. An absent key keeps SQL.
        String dialect = getString(in_settings, "QueryDialect");
        if (null != dialect)
        {
            try
            {
                options.m_queryDialect = BQConnectionOptions.QueryDialect.valueOf(dialect.trim().toUpperCase());
            }
            catch (IllegalArgumentException e)
            {
                throw BQDriver.s_BQMessages.createGeneralException(BQMessageKey.CONN_OPTION_GET_ERR.name(), "QueryDialect");
            }
        }
        // Timeout is given in seconds and stored in milliseconds. The default passed is m_timeout
        // / 1000, so an absent key gives 10000 / 1000 = 10, times 1000 = 10000 again; "30" gives
        // 30000.
        options.m_timeout = 1000 * getLong(in_settings, "Timeout", options.m_timeout / 1000);
        options.m_useQueryCache = getBoolean(in_settings, "UseQueryCache", options.m_useQueryCache);
        options.m_enableSession = getBoolean(in_settings, "EnableSession", options.m_enableSession);
        options.m_enableWriteAPI = getBoolean(in_settings, "EnableWriteAPI", options.m_enableWriteAPI);
        options.m_ignoreTransactions = getBoolean(in_settings, "IgnoreTransactions", options.m_ignoreTransactions);

        // For these string settings the default is used only when the key is absent; a present
        // empty value replaces it.
        options.m_location = getString(in_settings, "Location", options.m_location);
        options.m_additionalProjects = getString(in_settings, "AdditionalProjects", options.m_additionalProjects);
        options.m_KMSKeyName = getString(in_settings, "KMSKeyName", options.m_KMSKeyName);
        options.m_largeResultDataset = getString(in_settings, "LargeResultDataset", options.m_largeResultDataset);
        options.m_largeResultTable = getString(in_settings, "LargeResultTable", options.m_largeResultTable);
        // The default dataset is placed in the connection's project, and the dataset name is used
        // untrimmed.
        String defaultDataSet = getString(in_settings, "DefaultDataSet");
        if (null != defaultDataSet)
        {
            options.m_defaultDataSet =
                new DatasetReference().setProjectId(options.m_projectId).setDatasetId(defaultDataSet);
        }
        options.m_maxResults = getLong(in_settings, "MaxResults", options.m_maxResults);
        options.m_largeResultsDatasetExpirationTime = getLong(in_settings, "LargeResultsDatasetExpirationTime",
            options.m_largeResultsDatasetExpirationTime);
        options.m_stringColumnLength = getLong(in_settings, "StringColumnLength", options.m_stringColumnLength);
        options.m_highThroughPutMinTableSize =
            getLong(in_settings, "HighThroughPutMinTableSize", options.m_highThroughPutMinTableSize);
        options.m_highThroughPutTotalRowsToFirstPageRowsRatio = getLong(in_settings,
            "HighThroughPutTotalRowsToFirstPageRowsRatio", options.m_highThroughPutTotalRowsToFirstPageRowsRatio);
        options.m_WriteAPIActivationRowCount =
            getLong(in_settings, "WriteAPIActivationRowCount", options.m_WriteAPIActivationRowCount);
        // The count settings are parsed as long and then cast to int.
        options.m_WriteAPIAppendRowCount =
            (int) getLong(in_settings, "WriteAPIAppendRowCount", options.m_WriteAPIAppendRowCount);
        options.m_fetchThreadCount = (int) getLong(in_settings, "FetchThreadCount", options.m_fetchThreadCount);
        options.m_metadataFetchThreadCount =
            (int) getLong(in_settings, "MetadataFetchThreadCount", options.m_metadataFetchThreadCount);
        options.m_jobCreationMode = (int) getLong(in_settings, "JobCreationMode", options.m_jobCreationMode);
        options.m_enableHighThroughPutAPI =
            getBoolean(in_settings, "EnableHighThroughPutAPI", options.m_enableHighThroughPutAPI);
        options.m_forceHTAPI = getBoolean(in_settings, "ForceHTAPI", options.m_forceHTAPI);
        options.m_largeResultsEnabled = getBoolean(in_settings, "LargeResultsEnabled", options.m_largeResultsEnabled);
        options.m_unsupportedHTAPIFallback =
            getBoolean(in_settings, "UnsupportedHTAPIFallback", options.m_unsupportedHTAPIFallback);
        options.m_filterTablesOnDefaultDataset =
            getBoolean(in_settings, "FilterTablesOnDefaultDataset", options.m_filterTablesOnDefaultDataset);
        options.m_enableTimestampPicos = getBoolean(in_settings, "EnableTimestampPicos", options.m_enableTimestampPicos);

        // A new PrivateServiceConnectUris is made on every read, and parseUris receives null when
        // the key is absent.
        options.m_baseUrls = new PrivateServiceConnectUris(m_log);
        options.m_baseUrls.parseUris(getString(in_settings, "PrivateServiceConnectUris"));
        // Query properties are read last and appended to m_queryProperties.
        readQueryProperties(getString(in_settings, "QueryProperties"));
    }

    /**
     * Reads the QueryProperties setting, key=value pairs separated by commas, into the options.
     */
    private void readQueryProperties(String in_queryProperties) throws ErrorException
    {
        // An absent or all-whitespace value adds no properties.
        if (null == in_queryProperties || in_queryProperties.trim().isEmpty())
        {
            return;
        }
        // Keys already seen, compared after trimming and with case kept, so "a" and "A" are
        // distinct.
        Set<String> keys = new HashSet<>();
        // Commas always separate pairs, so no value can contain one. String.split drops trailing
        // empty pieces, so "a=1," is one pair, while "a=1,,b=2" has an empty middle piece that
        // fails the check below as malformed.
        for (String property : in_queryProperties.split(","))
        {
            // The limit of 2 keeps any later "=" in the value: "a=b=c" gives key "a" and value
            // "b=c"; "a" alone gives one piece and is malformed.
            String[] keyValue = property.split("=", 2);
            if (2 != keyValue.length || keyValue[0].trim().isEmpty())
            {
                throw BQDriver.s_BQMessages.createGeneralException(
                    BQMessageKey.BQ_QUERYPROPERTIES_MALFORMED.name(), in_queryProperties);
            }
            String key = keyValue[0].trim();
            // A repeated key is an error rather than an override: "a=1, a=2" throws the
            // duplicate-property error naming "a".
            if (!keys.add(key))
            {
                throw BQDriver.s_BQMessages.createGeneralException(
                    BQMessageKey.BQ_QUERYPROPERTIES_DUPLICATEPROPERTY.name(), key);
            }
            // Values are trimmed and may be empty: "a=" gives value "".
            m_settings.m_queryProperties.add(new ConnectionProperty().setKey(key).setValue(keyValue[1].trim()));
        }
    }

    /**
     * Absent key gives null; otherwise the Variant's string form.
     */
    private static String getString(ConnSettingRequestMap in_settings, String in_key)
    {
        Variant value = in_settings.getProperty(in_key);
        return null == value ? null : value.getString();
    }

    /**
     * The default replaces only null, never an empty string.
     */
    private static String getString(ConnSettingRequestMap in_settings, String in_key, String in_default)
    {
        String value = getString(in_settings, in_key);
        return null == value ? in_default : value;
    }

    /**
     * Whitespace-only counts as missing; the error names the key, and the result is trimmed.
     */
    private static String getRequired(ConnSettingRequestMap in_settings, String in_key) throws ErrorException
    {
        String value = getString(in_settings, in_key);
        if (null == value || value.trim().isEmpty())
        {
            throw BQDriver.s_BQMessages.createGeneralException(BQMessageKey.CONN_MISSING_ATTR.name(), in_key);
        }
        return value.trim();
    }

    /**
     * An absent key gives the default; a present value is trimmed and parsed, so " 42 " gives 42,
     * while "abc" or "" throws CONN_OPTION_GET_ERR naming the key.
     */
    private static long getLong(ConnSettingRequestMap in_settings, String in_key, long in_default)
        throws ErrorException
    {
        String value = getString(in_settings, in_key);
        if (null == value)
        {
            return in_default;
        }
        try
        {
            return Long.parseLong(value.trim());
        }
        catch (NumberFormatException e)
        {
            throw BQDriver.s_BQMessages.createGeneralException(BQMessageKey.CONN_OPTION_GET_ERR.name(), in_key);
        }
    }

    /**
     * A present value is true only for "1" or "true" in any case after trimming; any other present
     * value, such as "yes" or "0", is false and never falls back to the default.
     */
    private static boolean getBoolean(ConnSettingRequestMap in_settings, String in_key, boolean in_default)
    {
        String value = getString(in_settings, in_key);
        return null == value ? in_default : "1".equals(value.trim()) || "true".equalsIgnoreCase(value.trim());
    }

    /**
     * Each call makes a new statement bound to this connection.
     */
    @Override
    public IStatement createStatement() throws ErrorException
    {
        return new BQStatement(this);
    }

    /**
     * Only the client reference is dropped; m_settings keeps the values read by connect.
     */
    @Override
    public void disconnect()
    {
        LogUtilities.logFunctionEntrance(m_log);
        m_client = null;
    }

    /**
     * Starts a transaction, unless IgnoreTransactions is set.
     */
    @Override
    public void beginTransaction() throws ErrorException
    {
        // With IgnoreTransactions set, beginTransaction, commit and rollback do nothing at all.
        if (!m_settings.m_ignoreTransactions)
        {
            m_client.beginTransaction(m_settings);
        }
    }

    /**
     * Commits the transaction, unless IgnoreTransactions is set.
     */
    @Override
    public void commit() throws ErrorException
    {
        if (!m_settings.m_ignoreTransactions)
        {
            m_client.commitTransaction(m_settings);
        }
    }

    /**
     * Rolls the transaction back, unless IgnoreTransactions is set.
     */
    @Override
    public void rollback() throws ErrorException
    {
        if (!m_settings.m_ignoreTransactions)
        {
            m_client.rollbackTransaction(m_settings);
        }
    }

    /**
     * Null before connect and after disconnect.
     */
    public BQClient getClient()
    {
        return m_client;
    }

    /**
     * The same object that connect filled, not a copy.
     */
    public BQConnectionOptions getSettings()
    {
        return m_settings;
    }

    @Override
    public ILogger getConnectionLog()
    {
        return m_log;
    }
}
