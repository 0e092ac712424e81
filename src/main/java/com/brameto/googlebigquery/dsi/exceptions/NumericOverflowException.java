package com.brameto.googlebigquery.dsi.exceptions;

import com.brameto.googlebigquery.dsi.utilities.DSIMessageKey;
import com.brameto.googlebigquery.support.exceptions.DiagState;
import com.brameto.googlebigquery.support.exceptions.ErrorException;

/**
 * Thrown when a value does not fit the type it is read as.
 */
public class NumericOverflowException extends ErrorException
{
    private static final long serialVersionUID = 1L;

    public NumericOverflowException(String in_value, String in_type)
    {
        // Reported with the out-of-range state rather than general error. The value arrives as
        // text, so a number of any size is shown as given.
        super(DiagState.DIAG_NUM_VAL_OUT_OF_RANGE, DSIMessageKey.COMPONENT_ID, DSIMessageKey.NUMERIC_OVERFLOW.name(),
            new String[] { in_value, in_type }, null);
    }
}
