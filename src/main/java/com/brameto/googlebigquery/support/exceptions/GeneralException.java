/*
 * Pins ErrorException's diagnostic state to DIAG_GENERAL_ERROR, so each constructor forwards only
 * the component, message key and optional placeholder values, cause or exception kind.
 * ExceptionBuilder calls these with its own component id.
 */
package com.brameto.googlebigquery.support.exceptions;

/**
 * An error in the general error state (SQLSTATE HY000).
 */
public class GeneralException extends ErrorException
{
    private static final long serialVersionUID = 1L;

    public GeneralException(int in_componentId, String in_messageKey)
    {
        super(DiagState.DIAG_GENERAL_ERROR, in_componentId, in_messageKey);
    }

    public GeneralException(int in_componentId, String in_messageKey, Throwable in_cause)
    {
        // Null placeholder values make hasMessageParams false, and the exception kind stays
        // DEFAULT.
        super(DiagState.DIAG_GENERAL_ERROR, in_componentId, in_messageKey, null, in_cause);
    }

    public GeneralException(int in_componentId, String in_messageKey, String[] in_messageParams)
    {
        super(DiagState.DIAG_GENERAL_ERROR, in_componentId, in_messageKey, in_messageParams, null);
    }

    public GeneralException(int in_componentId, String in_messageKey, String[] in_messageParams, Throwable in_cause)
    {
        super(DiagState.DIAG_GENERAL_ERROR, in_componentId, in_messageKey, in_messageParams, in_cause);
    }

    /**
     * @param in_exceptionType The kind of SQLException the error becomes.
     */
    public GeneralException(
        int in_componentId,
        String in_messageKey,
        String[] in_messageParams,
        ExceptionType in_exceptionType)
    {
        // No cause is attached here; the given kind, such as DATA, decides which SQLException the
        // error becomes.
        super(DiagState.DIAG_GENERAL_ERROR, in_componentId, in_messageKey, in_messageParams, null, in_exceptionType);
    }
}
