package com.brameto.googlebigquery.support.exceptions;

/**
 * An error about a value: it cannot be converted or is out of range; it becomes an SQLDataException.
 */
public class DataException extends ErrorException
{
    private static final long serialVersionUID = 1L;

    /**
     * @param in_diagState     The diagnostic state.
     * @param in_componentId   The component whose message bundle holds the key.
     * @param in_messageKey    The message key.
     * @param in_messageParams The values of the message's placeholders.
     */
    public DataException(DiagState in_diagState, int in_componentId, String in_messageKey, String[] in_messageParams)
    {
        // No cause is kept, and the type DATA is what makes this error an SQLDataException instead
        // of a general one.
        super(in_diagState, in_componentId, in_messageKey, in_messageParams, null, ExceptionType.DATA);
    }
}
