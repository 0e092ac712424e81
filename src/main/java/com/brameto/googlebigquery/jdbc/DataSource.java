/*
 * Collects connection settings as string Properties through its setters, then connects by checking
 * the URL with Driver, merging URL and properties into a ConnSettingRequestMap with
 * Driver.parseURL, and asking the JDBC 4.2 object factory for a connection. Each getConnection and
 * getPooledConnection call opens a new connection, and the user and password arguments are
 * ignored. The log writer and login timeout are only stored and returned by this class.
 */
package com.brameto.googlebigquery.jdbc;

import com.brameto.googlebigquery.dsi.core.utilities.ConnSettingRequestMap;
import com.brameto.googlebigquery.exceptions.ExceptionConverter;
import com.brameto.googlebigquery.exceptions.JDBCMessageKey;
import com.brameto.googlebigquery.googlebigquery.jdbc42.BQJDBC42ObjectFactory;
import com.brameto.googlebigquery.jdbc.common.SConnection;
import com.brameto.googlebigquery.support.exceptions.ExceptionType;

import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Properties;
import java.util.logging.Logger;

import javax.sql.ConnectionPoolDataSource;
import javax.sql.PooledConnection;

/**
 * A data source of BigQuery connections: the URL, plus the settings given by the setters
 * (see README for the keys).
 */
public class DataSource implements javax.sql.DataSource, ConnectionPoolDataSource
{
    private final BQJDBC42ObjectFactory m_objectFactory = new BQJDBC42ObjectFactory();

    /**
     * Keys match those BQConnection reads; every value is kept as a string, booleans as "true" or
     * "false", which its getBoolean reads correctly. Properties does not accept a null value.
     */
    private final Properties m_settings = new Properties();

    private String m_url;

    private PrintWriter m_logWriter;

    private int m_loginTimeout;

    public void setURL(String in_url)
    {
        m_url = in_url;
    }

    public void setProjectId(String in_projectId)
    {
        m_settings.setProperty("ProjectId", in_projectId);
    }

    /**
     * The ordinal of OAuthMechanism: 0 service account, 1 user account, 2 token.
     */
    public void setOAuthType(int in_oAuthType)
    {
        m_settings.setProperty("OAuthType", String.valueOf(in_oAuthType));
    }

    public void setOAuthServiceAcctEmail(String in_email)
    {
        m_settings.setProperty("OAuthServiceAcctEmail", in_email);
    }

    public void setOAuthPvtKeyFilePath(String in_path)
    {
        m_settings.setProperty("OAuthPvtKeyFilePath", in_path);
    }

    /**
     * @param in_seconds How long requests are retried.
     */
    public void setTimeout(int in_seconds)
    {
        // Stored in seconds; BQConnection multiplies it by 1000.
        m_settings.setProperty("Timeout", String.valueOf(in_seconds));
    }

    public void setUseQueryCache(boolean in_useQueryCache)
    {
        m_settings.setProperty("UseQueryCache", String.valueOf(in_useQueryCache));
    }

    public void setEnableSession(boolean in_enableSession)
    {
        m_settings.setProperty("EnableSession", String.valueOf(in_enableSession));
    }

    public void setEnableWriteAPI(boolean in_enableWriteAPI)
    {
        m_settings.setProperty("EnableWriteAPI", String.valueOf(in_enableWriteAPI));
    }

    /**
     * Sets any connection setting by its key.
     */
    public void setCustomProperty(String in_key, String in_value)
    {
        // Replaces any value a named setter stored under the same key, and the reverse; the key is
        // not checked here.
        m_settings.setProperty(in_key, in_value);
    }

    private SConnection connect() throws SQLException
    {
        Driver driver = new Driver();
        // The URL is checked before parsing, so one the driver does not accept throws INVALID_URL
        // with the URL as its argument.
        if (!driver.acceptsURL(m_url))
        {
            throw ExceptionConverter.getInstance().toSQLException(
                JDBCMessageKey.INVALID_URL, null, ExceptionType.NON_TRANSIENT_CONNECTION, m_url);
        }
        ConnSettingRequestMap settings = Driver.parseURL(m_url, m_settings);
        // A new connection on every call, opened with the merged settings.
        return m_objectFactory.connect(Driver.getDSIDriver(), m_url, settings);
    }

    @Override
    public Connection getConnection() throws SQLException
    {
        return connect();
    }

    /**
     * The user and password are not used: BigQuery connections authenticate with OAuth settings.
     */
    @Override
    public Connection getConnection(String in_user, String in_password) throws SQLException
    {
        return connect();
    }

    @Override
    public PooledConnection getPooledConnection() throws SQLException
    {
        // Wraps a freshly opened connection.
        return m_objectFactory.getPooledConnection(connect());
    }

    @Override
    public PooledConnection getPooledConnection(String in_user, String in_password) throws SQLException
    {
        // Credentials are ignored, as in getConnection.
        return getPooledConnection();
    }

    @Override
    public PrintWriter getLogWriter()
    {
        return m_logWriter;
    }

    @Override
    public void setLogWriter(PrintWriter in_logWriter)
    {
        m_logWriter = in_logWriter;
    }

    @Override
    public void setLoginTimeout(int in_seconds)
    {
        // Only stored; connect does not read it.
        m_loginTimeout = in_seconds;
    }

    @Override
    public int getLoginTimeout()
    {
        return m_loginTimeout;
    }

    @Override
    public Logger getParentLogger()
    {
        // Always the same named JDK logger, not the log writer.
        return Logger.getLogger("com.brameto.googlebigquery");
    }

    @Override
    public <T> T unwrap(Class<T> in_iface) throws SQLException
    {
        // Unwraps only to a type this object already is, such as javax.sql.DataSource; any other
        // type throws INVALID_ARGUMENT naming the type and "unwrap".
        if (in_iface.isInstance(this))
        {
            return in_iface.cast(this);
        }
        throw ExceptionConverter.getInstance().toSQLException(
            JDBCMessageKey.INVALID_ARGUMENT, null, ExceptionType.DEFAULT, in_iface.getName(), "unwrap");
    }

    @Override
    public boolean isWrapperFor(Class<?> in_iface)
    {
        return in_iface.isInstance(this);
    }
}
