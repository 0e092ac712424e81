package com.brameto.googlebigquery.dsi.core.utilities;

import java.util.Arrays;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * The connection settings an application gives, by key; keys are matched without regard to case.
 */
public class ConnSettingRequestMap
{
    /**
     * Keys are case-insensitive, so "UID" and "uid" name one setting. A later put replaces the
     * value but keeps the first spelling of the key.
     */
    private final Map<String, Variant> m_settings = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);

    /** The settings whose values are not shown by toString, such as passwords. */
    private final Set<String> m_hiddenKeys = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);

    public void setProperty(String in_key, Variant in_value)
    {
        m_settings.put(in_key, in_value);
    }

    /**
     * @return The setting; null when it was not given.
     */
    public Variant getProperty(String in_key)
    {
        return m_settings.get(in_key);
    }

    public Iterator<String> getKeysIterator()
    {
        return m_settings.keySet().iterator();
    }

    /**
     * @param in_keys The settings whose values toString hides from now on; null for none.
     * @return This map, to be logged.
     */
    public ConnSettingRequestMap setHiddenKey(String[] in_keys)
    {
        if (null != in_keys)
        {
            // Hidden keys are only ever added, never removed; they are matched without regard to
            // case.
            m_hiddenKeys.addAll(Arrays.asList(in_keys));
        }
        // Returning this lets the call be chained straight into a log message.
        return this;
    }

    /**
     * @return The settings as key=value pairs, with the values of the hidden settings masked.
     */
    @Override
    public String toString()
    {
        StringBuilder text = new StringBuilder();
        for (Map.Entry<String, Variant> setting : m_settings.entrySet())
        {
            // Settings are joined by ";" in case-insensitive key order, as in "a=1;PWD=****". A
            // null value prints as "null".
            text.append(0 == text.length() ? "" : ";").append(setting.getKey()).append('=')
                .append(m_hiddenKeys.contains(setting.getKey()) ? "****" : setting.getValue());
        }
        return text.toString();
    }
}
