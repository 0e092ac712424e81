package com.brameto.googlebigquery.dsi.core.utilities;

import java.util.Collections;
import java.util.Set;
import java.util.TreeSet;

/**
 * The keys of the standard statement properties; the other keys name custom properties.
 */
public final class StmtPropertyKey
{
    /** The largest key of the standard statement properties. */
    private static final int MAX_KEY = 107;

    private static final Set<Integer> s_keys;

    static
    {
        Set<Integer> keys = new TreeSet<>();
        // Keys 1 to 107 are standard; DSIStatement.isCustomProperty treats every other int as
        // custom.
        for (int key = 1; key <= MAX_KEY; ++key)
        {
            keys.add(key);
        }
        // The set is unmodifiable, so callers of keySet cannot change which keys are standard.
        s_keys = Collections.unmodifiableSet(keys);
    }

    private StmtPropertyKey()
    {
    }

    /**
     * @return The keys of the standard statement properties.
     */
    public static Set<Integer> keySet()
    {
        return s_keys;
    }
}
