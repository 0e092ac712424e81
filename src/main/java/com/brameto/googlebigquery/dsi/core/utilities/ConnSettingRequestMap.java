package com.brameto.googlebigquery.dsi.core.utilities;

import java.util.Map;
import java.util.TreeMap;

/**
 * The connection settings an application gives, by key; keys are matched without regard to case.
 */
public class ConnSettingRequestMap
{
    private final Map<String, Variant> m_settings = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);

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
}
