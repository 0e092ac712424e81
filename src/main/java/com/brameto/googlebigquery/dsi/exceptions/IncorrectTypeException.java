package com.brameto.googlebigquery.dsi.exceptions;

import com.brameto.googlebigquery.dsi.utilities.DSIMessageKey;
import com.brameto.googlebigquery.support.exceptions.DiagState;
import com.brameto.googlebigquery.support.exceptions.ErrorException;

/**
 * Thrown when a value is read as a type it does not hold.
 */
public class IncorrectTypeException extends ErrorException
{
    private static final long serialVersionUID = 1L;

    /**
     * A value was read as a type it does not hold; the types are not known.
     */
    public IncorrectTypeException()
    {
        // Uses the same message key as the two-type form, but passes no parameters for its
        // placeholders.
        super(DiagState.DIAG_GENERAL_ERROR, DSIMessageKey.COMPONENT_ID, DSIMessageKey.INCORRECT_TYPE.name());
    }

    /**
     * @param in_heldType      The type the value holds.
     * @param in_requestedType The type it was read as.
     */
    public IncorrectTypeException(String in_heldType, String in_requestedType)
    {
        // The order is fixed: the held type fills the first message parameter and the requested
        // type fills the second.
        super(DiagState.DIAG_GENERAL_ERROR, DSIMessageKey.COMPONENT_ID, DSIMessageKey.INCORRECT_TYPE.name(),
            new String[] { in_heldType, in_requestedType }, null);
    }
}
