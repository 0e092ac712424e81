package com.brameto.googlebigquery.support;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Static helpers that log through an {@link ILogger}, naming the calling class and method.
 * Every method accepts a null logger and then does nothing.
 */
public final class LogUtilities
{
    private LogUtilities()
    {
    }

    /**
     * Logs the entrance into the calling method, with its arguments.
     *
     * @param in_log  The logger.
     * @param in_args The arguments of the calling method.
     */
    public static void logFunctionEntrance(ILogger in_log, Object... in_args)
    {
        if (null == in_log || !in_log.isEnabled(LogLevel.TRACE))
        {
            return;
        }
        StringBuilder message = new StringBuilder("+++++ enter +++++");
        if (null != in_args && 0 < in_args.length)
        {
            message.append(" (");
            for (int i = 0; i < in_args.length; ++i)
            {
                message.append(0 == i ? "" : ", ").append(in_args[i]);
            }
            message.append(")");
        }
        log(LogLevel.TRACE, message.toString(), in_log);
    }

    public static void logTrace(String in_message, ILogger in_log)
    {
        log(LogLevel.TRACE, in_message, in_log);
    }

    public static void logTrace(Throwable in_exception, ILogger in_log)
    {
        log(LogLevel.TRACE, in_exception, in_log);
    }

    public static void logDebug(String in_message, ILogger in_log)
    {
        log(LogLevel.DEBUG, in_message, in_log);
    }

    public static void logDebug(Throwable in_exception, ILogger in_log)
    {
        log(LogLevel.DEBUG, in_exception, in_log);
    }

    public static void logInfo(String in_message, ILogger in_log)
    {
        log(LogLevel.INFO, in_message, in_log);
    }

    public static void logInfo(Throwable in_exception, ILogger in_log)
    {
        log(LogLevel.INFO, in_exception, in_log);
    }

    public static void logWarning(String in_message, ILogger in_log)
    {
        log(LogLevel.WARNING, in_message, in_log);
    }

    public static void logWarning(Throwable in_exception, ILogger in_log)
    {
        log(LogLevel.WARNING, in_exception, in_log);
    }

    public static void logError(String in_message, ILogger in_log)
    {
        log(LogLevel.ERROR, in_message, in_log);
    }

    public static void logError(Throwable in_exception, ILogger in_log)
    {
        log(LogLevel.ERROR, in_exception, in_log);
    }

    private static void log(LogLevel in_level, Throwable in_exception, ILogger in_log)
    {
        if (null == in_log || !in_log.isEnabled(in_level))
        {
            return;
        }
        StringWriter trace = new StringWriter();
        if (null != in_exception)
        {
            in_exception.printStackTrace(new PrintWriter(trace));
        }
        log(in_level, trace.toString(), in_log);
    }

    private static void log(LogLevel in_level, String in_message, ILogger in_log)
    {
        if (null == in_log || !in_log.isEnabled(in_level))
        {
            return;
        }
        // [0] getStackTrace, [1] this method, [2] the public helper, [3] its caller.
        StackTraceElement[] stack = Thread.currentThread().getStackTrace();
        int depth = 3;
        while (depth < stack.length - 1 && stack[depth].getClassName().equals(LogUtilities.class.getName()))
        {
            ++depth;
        }
        String className = depth < stack.length ? stack[depth].getClassName() : "";
        String methodName = depth < stack.length ? stack[depth].getMethodName() : "";
        int dot = className.lastIndexOf('.');
        in_log.log(
            in_level,
            0 > dot ? "" : className.substring(0, dot),
            className.substring(dot + 1),
            methodName,
            in_message);
    }
}
