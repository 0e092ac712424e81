package com.brameto.googlebigquery.support;

import java.util.Locale;
import java.util.logging.Level;

/**
 * The levels a message is logged at, from the most to the least severe.
 */
public enum LogLevel
{
    /**
     * ILogger.getLogLevel walks values() by index from the end and never tests index 0, so OFF
     * must stay first and TRACE last.
     */
    OFF(Level.OFF),
    /**
     * FATAL and ERROR both map to SEVERE, so java.util.logging cannot tell them apart.
     */
    FATAL(Level.SEVERE),
    ERROR(Level.SEVERE),
    WARNING(Level.WARNING),
    INFO(Level.INFO),
    DEBUG(Level.FINE),
    TRACE(Level.FINEST);

    /** The java.util.logging level the messages of this level are written at. */
    private final Level m_level;

    LogLevel(Level in_level)
    {
        m_level = in_level;
    }

    /**
     * @return The java.util.logging level that messages of this level are written at.
     */
    public Level getJavaLevel()
    {
        return m_level;
    }

    /**
     * @param in_name The name of a level, in any case, such as "Trace".
     * @return The level.
     * @throws IllegalArgumentException If no level has the name.
     */
    public static LogLevel getLogLevel(String in_name)
    {
        // Locale.ROOT keeps the upper-casing independent of the default locale, so " info " gives
        // INFO. A null name throws NullPointerException.
        return valueOf(in_name.trim().toUpperCase(Locale.ROOT));
    }
}
