/*
 * Base checked exception of the plugin. Because it extends Exception, callers must catch or
 * declare it, and subclasses reach its message-and-cause constructors through super.
 */
package com.brameto.googlebigquery.serverdsiiplugin.exceptions;

public class PluginException extends Exception {

    private static final long serialVersionUID = -1373661946718362112L;

    public PluginException()
    {
        super();
    }

    public PluginException(String message)
    {
        super(message);
    }

    public PluginException(Throwable cause)
    {
        super(cause);
    }

    public PluginException(String message, Throwable cause)
    {
        super(message,cause);
    }
}
