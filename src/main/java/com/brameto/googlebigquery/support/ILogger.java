package com.brameto.googlebigquery.support;

import java.util.Locale;

/**
 * A logger that writes messages tagged with the package, class and method they come from.
 */
public interface ILogger
{
    /**
     * @param in_level The level to check.
     * @return True if messages of the given level are written.
     */
    boolean isEnabled(LogLevel in_level);

    /**
     * Writes a message at the given level.
     *
     * @param in_level       The level of the message.
     * @param in_packageName The package the message comes from.
     * @param in_className   The class the message comes from.
     * @param in_methodName  The method the message comes from.
     * @param in_message     The message.
     */
    void log(LogLevel in_level, String in_packageName, String in_className, String in_methodName, String in_message);

    /**
     * @return The locale the messages of logged errors are written in.
     */
    Locale getLocale();

    /**
     * @param in_locale The locale the messages of logged errors are written in.
     */
    void setLocale(Locale in_locale);

    /**
     * @return True if the stack traces of logged exceptions are written.
     */
    default boolean isStackTraceEnabled()
    {
        // By default the stack traces of logged exceptions are written. An implementation
        // overrides this to leave them out.
        return true;
    }

    /**
     * @return The least severe level whose messages are written; OFF when none are.
     */
    default LogLevel getLogLevel()
    {
        LogLevel[] levels = LogLevel.values();
        // This walks LogLevel from TRACE, the last constant, towards FATAL and returns the first
        // enabled level, which is the least severe one. Index 0, OFF, is never passed to
        // isEnabled. With WARNING and the more severe levels enabled, TRACE, DEBUG and INFO fail
        // and WARNING is returned. Reordering LogLevel changes the result.
        for (int i = levels.length - 1; i > 0; --i)
        {
            if (isEnabled(levels[i]))
            {
                return levels[i];
            }
        }
        return LogLevel.OFF;
    }

    /**
     * Logs the entrance into a method.
     */
    default void logFunctionEntrance(String in_packageName, String in_className, String in_methodName)
    {
        // Entrances go through log at TRACE with the shared ENTRANCE_MESSAGE text.
        log(LogLevel.TRACE, in_packageName, in_className, in_methodName, LogUtilities.ENTRANCE_MESSAGE);
    }

    /**
     * These helpers pass their level straight to log without testing isEnabled, so filtering is
     * left to log. Callers that build costly messages can test isEnabled first.
     */
    default void logFatal(String in_packageName, String in_className, String in_methodName, String in_message)
    {
        log(LogLevel.FATAL, in_packageName, in_className, in_methodName, in_message);
    }

    default void logError(String in_packageName, String in_className, String in_methodName, String in_message)
    {
        log(LogLevel.ERROR, in_packageName, in_className, in_methodName, in_message);
    }

    default void logWarning(String in_packageName, String in_className, String in_methodName, String in_message)
    {
        log(LogLevel.WARNING, in_packageName, in_className, in_methodName, in_message);
    }

    default void logInfo(String in_packageName, String in_className, String in_methodName, String in_message)
    {
        log(LogLevel.INFO, in_packageName, in_className, in_methodName, in_message);
    }

    default void logDebug(String in_packageName, String in_className, String in_methodName, String in_message)
    {
        log(LogLevel.DEBUG, in_packageName, in_className, in_methodName, in_message);
    }

    default void logTrace(String in_packageName, String in_className, String in_methodName, String in_message)
    {
        log(LogLevel.TRACE, in_packageName, in_className, in_methodName, in_message);
    }
}
