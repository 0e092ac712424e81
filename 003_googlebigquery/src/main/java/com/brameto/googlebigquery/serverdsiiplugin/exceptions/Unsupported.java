package com.brameto.googlebigquery.serverdsiiplugin.exceptions;

/**
 * Exception thrown when an operation is not supported by the plugin.
 *
 */
public class Unsupported extends PluginException {

    /**
     * Declared explicitly so serialized forms stay compatible; change it only when the serialized
     * shape changes.
     */
    private static final long serialVersionUID = -4761653397075251961L;

    public Unsupported()
    {
        super();
    }

    public Unsupported(String message)
    {
        super(message);
    }

    public Unsupported(Throwable cause)
    {
        super(cause);
    }

    public Unsupported(String message, Throwable cause)
    {
        super(message,cause);
    }
}
