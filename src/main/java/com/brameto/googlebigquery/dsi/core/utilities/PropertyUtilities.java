package com.brameto.googlebigquery.dsi.core.utilities;

import com.brameto.googlebigquery.dsi.core.interfaces.IConnection;
import com.brameto.googlebigquery.support.exceptions.ErrorException;

/**
 * Facts about a connection's data source, read from its properties.
 */
public final class PropertyUtilities
{
    private PropertyUtilities()
    {
    }

    /**
     * @param in_connection A connection.
     * @return False if the data source says it has no catalogs; true when it cannot be told.
     */
    public static boolean hasCatalogSupport(IConnection in_connection)
    {
        return isUsed(in_connection, ConnPropertyKey.DSI_CATALOG_USAGE);
    }

    /**
     * @param in_connection A connection.
     * @return False if the data source says it has no schemas; true when it cannot be told.
     */
    public static boolean hasSchemaSupport(IConnection in_connection)
    {
        return isUsed(in_connection, ConnPropertyKey.DSI_SCHEMA_USAGE);
    }

    private static boolean isUsed(IConnection in_connection, int in_usageKey)
    {
        try
        {
            Variant usage = in_connection.getProperty(in_usageKey);
            // An unset property or any nonzero mask counts as support; only a value of 0 means
            // none.
            return null == usage || 0 != usage.getLong();
        }
        catch (ErrorException e)
        {
            // An error from the connection also counts as support, so callers then assume catalogs
            // or schemas exist.
            return true;
        }
    }
}
