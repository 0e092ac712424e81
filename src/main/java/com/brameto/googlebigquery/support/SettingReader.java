package com.brameto.googlebigquery.support;

/**
 * Reads the settings of the driver that are not connection settings, from the Java system properties.
 */
public final class SettingReader
{
    private SettingReader()
    {
    }

    /**
     * @param in_key The name of the setting.
     * @return The value of the setting; null when it is not set.
     */
    public static String readSetting(String in_key)
    {
        // The property is read on every call, so a change to the system properties applies to the
        // next read.
        return System.getProperty(in_key);
    }
}
