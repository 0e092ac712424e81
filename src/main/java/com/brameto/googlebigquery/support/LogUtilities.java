package com.brameto.googlebigquery.support;

import com.brameto.googlebigquery.jdbc.common.ProductInfoHandlerContext;
import com.brameto.googlebigquery.support.exceptions.ErrorException;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Static helpers that log through an {@link ILogger}, naming the calling class and method.
 * Every method accepts a null logger and then does nothing.
 */
public final class LogUtilities
{
    /** The message that logs the entrance into a method. */
    static final String ENTRANCE_MESSAGE = "+++++ enter +++++";

    private LogUtilities()
    {
    }

    /**
     * @param in_level The level of a message.
     * @param in_log   The logger; may be null.
     * @return True if the logger writes messages of the level.
     */
    public static boolean shouldLogLevel(LogLevel in_level, ILogger in_log)
    {
        return null != in_log && in_log.isEnabled(in_level);
    }

    /**
     * Logs the entrance into the calling method, with its one argument (an array is logged as one value).
     *
     * @param in_log The logger.
     * @param in_arg The argument of the calling method.
     */
    public static void logFunctionEntranceOneObj(ILogger in_log, Object in_arg)
    {
        // Wrapping the argument in an array stops an array argument from being spread into the
        // varargs, so it is logged as one value.
        logFunctionEntrance(in_log, new Object[] { in_arg });
    }

    /**
     * Logs the entrance into the calling method, with its arguments.
     *
     * @param in_log  The logger.
     * @param in_args The arguments of the calling method.
     */
    public static void logFunctionEntrance(ILogger in_log, Object... in_args)
    {
        // Checking the level first means no message is built when tracing is off.
        if (null == in_log || !in_log.isEnabled(LogLevel.TRACE))
        {
            return;
        }
        StringBuilder message = new StringBuilder(ENTRANCE_MESSAGE);
        if (null != in_args && 0 < in_args.length)
        {
            message.append(" (");
            for (int i = 0; i < in_args.length; ++i)
            {
                // No separator goes before the first argument, so arguments "a" and 1 log as
                // "+++++ enter +++++ (a, 1)".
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
        StringWriter text = new StringWriter();
        // A null exception still logs, with an empty message.
        if (null != in_exception)
        {
            // The message of an error is written in the logger's locale.
            text.append(in_exception.getClass().getName()).append(": ").append(
                in_exception instanceof ErrorException
                    ? ((ErrorException) in_exception).loadMessage(in_log.getLocale(),
                        ProductInfoHandlerContext.getDefaultMsgSource())
                    : in_exception.getMessage());
            if (in_log.isStackTraceEnabled())
            {
                // The stack trace starts on its own line, after the class name and message, in the
                // same text.
                text.append(System.lineSeparator());
                in_exception.printStackTrace(new PrintWriter(text));
            }
        }
        log(in_level, text.toString(), in_log);
    }

    private static void log(LogLevel in_level, String in_message, ILogger in_log)
    {
        if (null == in_log || !in_log.isEnabled(in_level))
        {
            return;
        }
        // [0] getStackTrace, [1] this method, [2] the public helper, [3] its caller.
        StackTraceElement[] stack = Thread.currentThread().getStackTrace();
        // Frames of this class are skipped, because the Throwable helpers add one more frame of
        // their own. For logError(Throwable), [3] is logError and the caller is at [4].
        int depth = 3;
        // The loop never passes the last frame, so depth stays inside the stack unless the stack
        // has fewer than four frames.
        while (depth < stack.length - 1 && stack[depth].getClassName().equals(LogUtilities.class.getName()))
        {
            ++depth;
        }
        // A stack too short to reach a caller gives empty class and method names.
        String className = depth < stack.length ? stack[depth].getClassName() : "";
        String methodName = depth < stack.length ? stack[depth].getMethodName() : "";
        // A class in the default package has no dot (-1), so the package is "" and the whole name
        // is the class. For "a.b.C" the package is "a.b" and the class is "C".
        int dot = className.lastIndexOf('.');
        in_log.log(
            in_level,
            0 > dot ? "" : className.substring(0, dot),
            className.substring(dot + 1),
            methodName,
            in_message);
    }
}
