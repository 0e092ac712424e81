/*
 * Checked PluginException for a value of the wrong type. Its four constructors mirror the base
 * class and forward any message and cause, so callers can chain the underlying failure.
 */
package com.brameto.googlebigquery.serverdsiiplugin.exceptions;

/**
 * Exception thrown when a value is of incorrect type
 *
 */
public class IncorrectType extends PluginException {

    private static final long serialVersionUID = -2018491887843001690L;

    public IncorrectType()
    {
        super();
    }

    public IncorrectType(String message)
    {
        super(message);
    }

    public IncorrectType(Throwable cause)
    {
        super(cause);
    }

    public IncorrectType(String message, Throwable cause)
    {
        super(message,cause);
    }
}
