package com.brameto.googlebigquery.support;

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
}
