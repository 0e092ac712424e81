package com.brameto.googlebigquery.dsi.core.utilities;

import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

/**
 * The connection settings that a connection still needs, by key; keys are matched without regard to case.
 */
public class ConnSettingResponseMap
{
    /**
     * Keys are case-insensitive, so a second put under another spelling replaces the first
     * setting.
     */
    private final Map<String, ConnectionSetting> m_settings = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);

    public void setProperty(String in_key, ConnectionSetting in_setting)
    {
        m_settings.put(in_key, in_setting);
    }

    /**
     * @return The setting; null when it is not needed.
     */
    public ConnectionSetting getProperty(String in_key)
    {
        return m_settings.get(in_key);
    }

    public Iterator<String> getKeysIterator()
    {
        return m_settings.keySet().iterator();
    }
}
