/*
 * Builds an ErrorException with the operation-canceled diagnostic state from a component's message
 * key and placeholders, with no cause attached.
 */
package com.brameto.googlebigquery.dsi.exceptions;

import com.brameto.googlebigquery.support.exceptions.DiagState;
import com.brameto.googlebigquery.support.exceptions.ErrorException;

/**
 * Thrown when an operation is canceled.
 */
public class OperationCanceledException extends ErrorException
{
    private static final long serialVersionUID = 1L;

    /**
     * With no values given, the placeholder array is empty.
     */
    public OperationCanceledException(int in_componentId, String in_messageKey, String... in_messageParams)
    {
        super(DiagState.DIAG_OPER_CANCELED, in_componentId, in_messageKey, in_messageParams, null);
    }
}
