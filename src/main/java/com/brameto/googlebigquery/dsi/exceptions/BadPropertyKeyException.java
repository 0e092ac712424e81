package com.brameto.googlebigquery.dsi.exceptions;

import com.brameto.googlebigquery.support.exceptions.DiagState;
import com.brameto.googlebigquery.support.exceptions.ErrorException;

/**
 * Thrown when a property key is not one of the properties of the object it is asked of.
 */
public class BadPropertyKeyException extends ErrorException
{
    private static final long serialVersionUID = 1L;

    /**
     * @param in_componentId The component whose message bundle holds the key.
     * @param in_messageKey  The message key.
     * @param in_key         The property key, shown in the message.
     */
    public BadPropertyKeyException(int in_componentId, String in_messageKey, String in_key)
    {
        // The key is the message's only parameter. The state is an invalid attribute identifier
        // and there is no cause.
        super(DiagState.DIAG_INVALID_ATTR_OPT_IDENT, in_componentId, in_messageKey, new String[] { in_key }, null);
    }
}
