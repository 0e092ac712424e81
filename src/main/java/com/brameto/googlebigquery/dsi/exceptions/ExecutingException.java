/*
 * Builds an ErrorException from a component's message key and placeholder values, with the
 * general-error diagnostic state and without a cause.
 */
package com.brameto.googlebigquery.dsi.exceptions;

import com.brameto.googlebigquery.support.exceptions.DiagState;
import com.brameto.googlebigquery.support.exceptions.ErrorException;

/**
 * Thrown when a statement fails while it runs.
 */
public class ExecutingException extends ErrorException
{
    private static final long serialVersionUID = 1L;

    /**
     * No trailing values gives an empty placeholder array.
     */
    public ExecutingException(int in_componentId, String in_messageKey, String... in_messageParams)
    {
        super(DiagState.DIAG_GENERAL_ERROR, in_componentId, in_messageKey, in_messageParams, null);
    }
}
