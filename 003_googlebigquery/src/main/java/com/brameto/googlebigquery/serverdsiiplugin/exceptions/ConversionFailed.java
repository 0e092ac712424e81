/*
 * Checked exception for a failed data conversion. As a PluginException subclass it can be caught
 * together with the plugin's other errors, and each constructor forwards its message and cause
 * unchanged.
 */
package com.brameto.googlebigquery.serverdsiiplugin.exceptions;

/**
 * Exception thrown when data conversion failed  
 */
public class ConversionFailed extends PluginException {

    private static final long serialVersionUID = 5585638510653211672L;

    public ConversionFailed()
    {
        super();
    }

    public ConversionFailed(String message)
    {
        super(message);
    }

    public ConversionFailed(Throwable cause)
    {
        super(cause);
    }

    public ConversionFailed(String message, Throwable cause)
    {
        super(message,cause);
    }
}
