package com.brameto.googlebigquery.dsi.exceptions;

import com.brameto.googlebigquery.support.exceptions.DiagState;
import com.brameto.googlebigquery.support.exceptions.ErrorException;

/**
 * Thrown when a property is set to a value it cannot take.
 */
public class BadAttrValException extends ErrorException
{
    private static final long serialVersionUID = 1L;

    /**
     * @param in_componentId   The component whose message bundle holds the key.
     * @param in_messageKey    The message key.
     * @param in_messageParams The values of the message's placeholders.
     */
    public BadAttrValException(int in_componentId, String in_messageKey, String[] in_messageParams)
    {
        // Reported with the invalid attribute value state and no cause. The parameters fill the
        // message in order.
        super(DiagState.DIAG_INVALID_ATTR_VALUE, in_componentId, in_messageKey, in_messageParams, null);
    }
}
