/*
 * Builds an ErrorException with the syntax-error-or-access-violation diagnostic state from a
 * message key and placeholders, leaving the cause null.
 */
package com.brameto.googlebigquery.dsi.exceptions;

import com.brameto.googlebigquery.support.exceptions.DiagState;
import com.brameto.googlebigquery.support.exceptions.ErrorException;

/**
 * Thrown when a statement cannot be parsed.
 */
public class ParsingException extends ErrorException
{
    private static final long serialVersionUID = 1L;

    /**
     * Omitting the values yields an empty placeholder array.
     */
    public ParsingException(int in_componentId, String in_messageKey, String... in_messageParams)
    {
        super(DiagState.DIAG_SYNTAX_ERR_OR_ACCESS_VIOLATION, in_componentId, in_messageKey, in_messageParams, null);
    }
}
