package com.brameto.googlebigquery.dsi.core.utilities;

import java.util.Collections;
import java.util.Set;
import java.util.TreeSet;

/**
 * The keys of the standard connection properties; the other keys name custom properties.
 */
public final class ConnPropertyKey
{
    /** The statements catalogs can be used in, as a bit mask; 0 when the data source has no catalogs. */
    public static final int DSI_CATALOG_USAGE = 92;

    /** The statements schemas can be used in, as a bit mask; 0 when the data source has no schemas. */
    public static final int DSI_SCHEMA_USAGE = 91;

    /** The largest key of the properties a data source gives. */
    private static final int MAX_DATA_SOURCE_KEY = 177;

    /** The first and last key of the properties that only the JDBC layer holds. */
    private static final int MIN_JDBC_KEY = 1000;
    private static final int MAX_JDBC_KEY = 1012;

    private static final Set<Integer> s_keys;

    static
    {
        Set<Integer> keys = new TreeSet<>();
        // Keys 1 to 177 and 1000 to 1012 are standard. Keys 178 to 999, such as 500, are custom.
        for (int key = 1; key <= MAX_DATA_SOURCE_KEY; ++key)
        {
            keys.add(key);
        }
        for (int key = MIN_JDBC_KEY; key <= MAX_JDBC_KEY; ++key)
        {
            keys.add(key);
        }
        // The set is unmodifiable, so callers of keySet cannot change which keys count as
        // standard.
        s_keys = Collections.unmodifiableSet(keys);
    }

    private ConnPropertyKey()
    {
    }

    /**
     * @return The keys of the standard connection properties.
     */
    public static Set<Integer> keySet()
    {
        return s_keys;
    }
}
