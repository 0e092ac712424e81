/*
 * Registers a JDBC driver with DriverManager when the class loads, and turns each accepted URL
 * into connection settings. It passes those settings, with one lazily created DSI driver, to an
 * object factory that makes the connection. parseURL checks the text before the first semicolon
 * only for a leading "//", then reads each later Key=Value part, and afterwards applies the
 * properties passed to connect. The DSI driver is shared by every connection and is created under
 * the class lock on first use.
 */
package com.brameto.googlebigquery.jdbc;

import com.brameto.googlebigquery.dsi.core.utilities.ConnSettingRequestMap;
import com.brameto.googlebigquery.dsi.core.utilities.Variants;
import com.brameto.googlebigquery.exceptions.ExceptionConverter;
import com.brameto.googlebigquery.exceptions.JDBCMessageKey;
import com.brameto.googlebigquery.googlebigquery.core.BQDriver;
import com.brameto.googlebigquery.googlebigquery.jdbc42.BQJDBC42ObjectFactory;
import com.brameto.googlebigquery.support.exceptions.ErrorException;
import com.brameto.googlebigquery.support.exceptions.ExceptionType;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.util.Properties;
import java.util.logging.Logger;

/**
 * The JDBC driver for BigQuery, for URLs of the form {@code jdbc:bigquery://host:port;Key=Value;...}:
 * the keys are the connection settings (see README); properties given to connect are added to them.
 */
public class Driver implements java.sql.Driver
{
    /** The prefix of the URLs the driver accepts. */
    private static final String URL_PREFIX = "jdbc:bigquery:";

    /**
     * Set by the first successful getDSIDriver call and reused afterwards; reads and writes go
     * through the static synchronized getter.
     */
    private static BQDriver s_driver;

    static
    {
        try
        {
            DriverManager.registerDriver(new Driver());
        }
        catch (SQLException e)
        {
            // A static initializer cannot throw the checked SQLException, so a registration
            // failure surfaces as a class initialization error.
            throw new ExceptionInInitializerError(e);
        }
    }

    /**
     * @return The DSI driver all connections are made through.
     */
    static synchronized BQDriver getDSIDriver() throws SQLException
    {
        // A failed construction leaves the field null, so the next call tries again.
        if (null == s_driver)
        {
            try
            {
                s_driver = new BQDriver();
            }
            catch (ErrorException e)
            {
                throw ExceptionConverter.getInstance().toSQLException(e, null, null);
            }
        }
        return s_driver;
    }

    /**
     * @param in_url  A URL of the driver.
     * @param in_info More settings; null for none.
     * @return The settings of the URL's Key=Value parts, and of the properties.
     */
    static ConnSettingRequestMap parseURL(String in_url, Properties in_info) throws SQLException
    {
        ConnSettingRequestMap settings = new ConnSettingRequestMap();
        String[] parts = in_url.substring(URL_PREFIX.length()).split(";");
        if (!parts[0].startsWith("//"))
        {
            throw ExceptionConverter.getInstance().toSQLException(
                JDBCMessageKey.INVALID_URL, null, ExceptionType.NON_TRANSIENT_CONNECTION, in_url);
        }
        for (int i = 1; i < parts.length; ++i)
        {
            int equals = parts[i].indexOf('=');
            // The test covers both a part with no '=' (-1) and one with an empty key ("=x", 0);
            // blank parts such as those from ";;" are skipped, and any other part is rejected.
            if (0 >= equals)
            {
                if (!parts[i].trim().isEmpty())
                {
                    throw ExceptionConverter.getInstance().toSQLException(
                        JDBCMessageKey.INVALID_URL, null, ExceptionType.NON_TRANSIENT_CONNECTION, in_url);
                }
                continue;
            }
            // Only the first '=' splits, so a value may itself contain '='; the key is trimmed but
            // the value is kept as written.
            settings.setProperty(parts[i].substring(0, equals).trim(),
                Variants.makeWString(parts[i].substring(equals + 1)));
        }
        if (null != in_info)
        {
            // Properties are set after the URL parts, so for a key found in both, the property's
            // value is the one set last.
            for (String key : in_info.stringPropertyNames())
            {
                settings.setProperty(key, Variants.makeWString(in_info.getProperty(key)));
            }
        }
        return settings;
    }

    /**
     * @return The connection; null for a URL of another driver.
     */
    @Override
    public Connection connect(String in_url, Properties in_info) throws SQLException
    {
        // Returning null instead of throwing lets DriverManager go on to try its other registered
        // drivers.
        if (!acceptsURL(in_url))
        {
            return null;
        }
        return new BQJDBC42ObjectFactory().connect(getDSIDriver(), in_url, parseURL(in_url, in_info));
    }

    @Override
    public boolean acceptsURL(String in_url)
    {
        return null != in_url && in_url.startsWith(URL_PREFIX);
    }

    @Override
    public DriverPropertyInfo[] getPropertyInfo(String in_url, Properties in_info)
    {
        return new DriverPropertyInfo[0];
    }

    @Override
    public int getMajorVersion()
    {
        return BQDriver.DRIVER_MAJOR_VERSION;
    }

    @Override
    public int getMinorVersion()
    {
        return BQDriver.DRIVER_MINOR_VERSION;
    }

    @Override
    public boolean jdbcCompliant()
    {
        return false;
    }

    @Override
    public Logger getParentLogger()
    {
        return Logger.getLogger("com.brameto.googlebigquery");
    }
}
