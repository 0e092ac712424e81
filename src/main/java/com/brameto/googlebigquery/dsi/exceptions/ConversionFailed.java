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
        // The message gets the value first and the type second.
        super(DiagState.DIAG_GENERAL_ERROR, DSIMessageKey.COMPONENT_ID, DSIMessageKey.INCORRECT_TYPE.name(),
            new String[] { in_value, in_type }, null);
        m_value = in_value;
    }

    /**
     * A conversion that failed with the message of the component that made it.
     *
     * @param in_value         The value that failed to convert.
     * @param in_diagState     The diagnostic state.
     * @param in_componentId   The component whose message bundle holds the key.
     * @param in_messageKey    The message key.
     * @param in_messageParams The values of the message's placeholders.
     */
    public ConversionFailed(
        String in_value,
        DiagState in_diagState,
        int in_componentId,
        String in_messageKey,
        String[] in_messageParams)
    {
        // The value is kept for getValue, but it is in the message only if the parameters carry
        // it.
        super(in_diagState, in_componentId, in_messageKey, in_messageParams, null);
        m_value = in_value;
    }

    /**
     * A conversion that failed in code that reports it with an exception of its own.
     *
     * @param in_cause That exception; its message is shown.
     */
    public ConversionFailed(Throwable in_cause)
    {
        // in_cause must not be null. A cause with no message puts null into the message.
        super(DiagState.DIAG_GENERAL_ERROR, DSIMessageKey.COMPONENT_ID, DSIMessageKey.CONVERSION_FAILED.name(),
            new String[] { in_cause.getMessage() }, in_cause);
        // A cause does not carry the failing value, so getValue gives null.
        m_value = null;
    }

    /**
     * @return The value that failed to convert; null when it is not known.
     */
    public String getValue()
    {
        return m_value;
    }
}
