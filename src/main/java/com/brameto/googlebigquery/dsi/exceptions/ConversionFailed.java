package com.brameto.googlebigquery.dsi.exceptions;

import com.brameto.googlebigquery.dsi.utilities.DSIMessageKey;
import com.brameto.googlebigquery.support.exceptions.DiagState;
import com.brameto.googlebigquery.support.exceptions.ErrorException;

/**
 * Thrown when a value cannot be converted to the type it is read as.
 */
public class ConversionFailed extends ErrorException
{
    private static final long serialVersionUID = 1L;

    private final String m_value;

    /**
     * @param in_value The value that failed to convert.
     * @param in_type  The type it was converted to.
     */
    public ConversionFailed(String in_value, String in_type)
    {
        super(DiagState.DIAG_GENERAL_ERROR, DSIMessageKey.COMPONENT_ID, DSIMessageKey.INCORRECT_TYPE.name(),
            new String[] { in_value, in_type }, null);
        m_value = in_value;
    }

    /**
     * @return The value that failed to convert.
     */
    public String getValue()
    {
        return m_value;
    }
}
