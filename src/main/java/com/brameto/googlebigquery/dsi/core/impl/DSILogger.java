package com.brameto.googlebigquery.dsi.core.impl;

import com.brameto.googlebigquery.support.ILogger;
import com.brameto.googlebigquery.support.LogLevel;

import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.logging.Logger;

/**
 * A logger that writes through java.util.logging, to the logger "com.brameto.googlebigquery.NAME";
 * its level and handlers are set the java.util.logging way. Unless the logging configuration sets
 * the level of "com.brameto.googlebigquery", the driver logs nothing.
 */
public class DSILogger implements ILogger
{
    /**
     * This is the prefix of every logger's name. Levels and handlers set on the logger with this
     * name apply to every child logger that sets none of its own.
     */
    private static final String ROOT_LOGGER = "com.brameto.googlebigquery";

    /** The parent of the driver's loggers, held so that the level set on it stays. */
    private static final Logger s_rootLogger = Logger.getLogger(ROOT_LOGGER);

    static
    {
        // This runs only when the logging configuration names no level; a configured level is left
        // as it is.
        if (null == LogManager.getLogManager().getProperty(ROOT_LOGGER + ".level"))
        {
            // Turning the parent off silences every driver logger that has no level of its own.
            s_rootLogger.setLevel(Level.OFF);
        }
    }

    private final Logger m_logger;

    /** The level at which the stack traces of logged exceptions are written too. */
    private final LogLevel m_stackTraceLevel;

    private Locale m_locale = Locale.getDefault();

    /**
     * A logger that writes the stack traces of the exceptions it logs.
     *
     * @param in_name The name of the log.
     */
    public DSILogger(String in_name)
    {
        this(in_name, LogLevel.FATAL);
    }

    /**
     * @param in_name            The name of the log.
     * @param in_stackTraceLevel The stack traces of logged exceptions are written when messages of this
     *                           level are.
     */
    public DSILogger(String in_name, LogLevel in_stackTraceLevel)
    {
        // java.util.logging keeps one Logger per name, so DSILoggers with the same name share its
        // level and handlers.
        m_logger = Logger.getLogger(ROOT_LOGGER + "." + in_name);
        m_stackTraceLevel = in_stackTraceLevel;
    }

    @Override
    public boolean isEnabled(LogLevel in_level)
    {
        // A message at OFF is never enabled, whatever Java level OFF maps to.
        return LogLevel.OFF != in_level && m_logger.isLoggable(in_level.getJavaLevel());
    }

    @Override
    public boolean isStackTraceEnabled()
    {
        // With the default FATAL, stack traces are written only when fatal messages are.
        return isEnabled(m_stackTraceLevel);
    }

    @Override
    public Locale getLocale()
    {
        return m_locale;
    }

    @Override
    public void setLocale(Locale in_locale)
    {
        m_locale = in_locale;
    }

    @Override
    public void log(LogLevel in_level, String in_packageName, String in_className, String in_methodName, String in_message)
    {
        if (isEnabled(in_level))
        {
            // The source class is written as package plus class name. The message text starts with
            // the level.
            m_logger.logp(in_level.getJavaLevel(), in_packageName + "." + in_className, in_methodName,
                in_level + ": " + in_message);
        }
    }
}
