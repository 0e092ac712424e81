package com.brameto.googlebigquery.client;

import com.brameto.googlebigquery.client.core.SCCoreUtils;
import com.brameto.googlebigquery.client.core.SCDriver;
import com.brameto.googlebigquery.client.core.SCDriverBranding;
import com.brameto.googlebigquery.client.core.SCPropertyKey;
import com.brameto.googlebigquery.dsi.core.utilities.ConnSettingRequestMap;
import com.brameto.googlebigquery.dsi.core.utilities.Variants;
import com.brameto.googlebigquery.exceptions.ExceptionConverter;
import com.brameto.googlebigquery.exceptions.JDBCMessageKey;
import com.brameto.googlebigquery.jdbc.common.ProductInfoHandlerContext;
import com.brameto.googlebigquery.jdbc.jdbc42.JDBC42ObjectFactory;
import com.brameto.googlebigquery.support.exceptions.ErrorException;
import com.brameto.googlebigquery.support.exceptions.ExceptionType;
import com.brameto.googlebigquery.support.security.GSSCredentials;
import com.brameto.googlebigquery.support.security.ICredentials;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.util.Properties;
import java.util.logging.Logger;

/**
 * The JDBC driver of the SC client, for URLs of the form
 * {@code jdbc:<sub-protocol>://host[:port][,host[:port]...];Key=Value;...}: the sub-protocol is one that
 * SCDriverBranding accepts, the servers become the URLServers setting, the keys the other settings
 * (SCPropertyKey); properties given to connect are added to them, with user and password as UID and PWD
 * where the driver maps them.
 */
public class Driver implements java.sql.Driver
{
    /** The driver property that says whether user and password are given as UID and PWD. */
    private static final int UID_PWD_MAPPING = 1000;

    private static SCDriver s_driver;

    /**
     * Loading the class registers an instance with DriverManager; if that fails, the class fails
     * to initialise and cannot be used.
     */
    static
    {
        try
        {
            DriverManager.registerDriver(new Driver());
        }
        catch (SQLException e)
        {
            throw new ExceptionInInitializerError(e);
        }
    }

    /**
     * @return The DSI driver all connections are made through.
     */
    private static synchronized SCDriver getDSIDriver() throws SQLException
    {
        // The driver is created once, under the class lock. A failed creation leaves s_driver
        // null, so the next call tries again.
        if (null == s_driver)
        {
            try
            {
                s_driver = new SCDriver();
                ProductInfoHandlerContext.setDefaultMsgSource(s_driver.getMessageSource(), JDBCClientDSII.CLIENT_COMPONENT_NAME);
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
     * @return The settings of the URL and of the properties.
     */
    private static ConnSettingRequestMap parseURL(String in_url, Properties in_info) throws SQLException
    {
        // The caller's properties are copied so that the renames below never change the caller's
        // object.
        Properties properties = new Properties();
        if (null != in_info)
        {
            properties.putAll(in_info);
        }
        try
        {
            // A nonzero value of driver property 1000 renames "user" to SCPropertyKey.USER and
            // "password" to "PWD" before the URL is parsed.
            if (0 != getDSIDriver().getProperty(UID_PWD_MAPPING).getShort())
            {
                moveProperty(properties, "user", SCPropertyKey.USER);
                moveProperty(properties, "password", "PWD");
            }
        }
        catch (ErrorException e)
        {
            throw ExceptionConverter.getInstance().toSQLException(e, null, null);
        }
        if (!SCCoreUtils.parseSubName(in_url.substring(in_url.indexOf(':', "jdbc:".length()) + 1), properties))
        {
            throw ExceptionConverter.getInstance().toSQLException(
                JDBCMessageKey.INVALID_URL, null, ExceptionType.NON_TRANSIENT_CONNECTION, in_url);
        }
        ConnSettingRequestMap settings = new ConnSettingRequestMap();
        for (String key : properties.stringPropertyNames())
        {
            // Every value is passed as a wide string, whatever the setting is.
            settings.setProperty(key, Variants.makeWString(properties.getProperty(key)));
        }
        return settings;
    }

    private static void moveProperty(Properties in_properties, String in_from, String in_to)
    {
        // The move happens only when the key is present, so without "user" any existing USER entry
        // is kept.
        Object value = in_properties.remove(in_from);
        if (null != value)
        {
            in_properties.put(in_to, value);
        }
    }

    /**
     * @return The connection; null for a URL of another driver.
     */
    @Override
    public Connection connect(String in_url, Properties in_info) throws SQLException
    {
        // Returning null for a URL the driver does not accept lets DriverManager try the other
        // drivers.
        if (!acceptsURL(in_url))
        {
            return null;
        }
        return new JDBC42ObjectFactory()
        {
            @Override
            protected ICredentials getCredentials()
            {
                // Each connection gets a new GSSCredentials.
                return new GSSCredentials();
            }
        }.connect(getDSIDriver(), in_url, parseURL(in_url, in_info));
    }

    @Override
    public boolean acceptsURL(String in_url)
    {
        if (null == in_url || !in_url.startsWith("jdbc:"))
        {
            return false;
        }
        int end = in_url.indexOf(':', "jdbc:".length());
        // A second colon after "jdbc:" is required, because indexOf returns -1 when it is missing;
        // "jdbc:foo" is rejected.
        return 0 < end && SCDriverBranding.acceptsSubProtocol(in_url.substring("jdbc:".length(), end));
    }

    @Override
    public DriverPropertyInfo[] getPropertyInfo(String in_url, Properties in_info)
    {
        // No property descriptions are offered.
        return new DriverPropertyInfo[0];
    }

    @Override
    public int getMajorVersion()
    {
        return SCDriverBranding.getMajorVersion();
    }

    @Override
    public int getMinorVersion()
    {
        return SCDriverBranding.getMinorVersion();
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
