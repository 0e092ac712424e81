package com.brameto.googlebigquery.support.exceptions;

/**
 * Builds the exceptions of one component.
 */
public class ExceptionBuilder
{
    /**
     * Passed unchanged into every exception this builder makes, together with the key.
     */
    private final int m_componentId;

    /**
     * @param in_componentId The component whose message bundle holds the keys.
     */
    public ExceptionBuilder(int in_componentId)
    {
        m_componentId = in_componentId;
    }

    /**
     * With no parameters the message gets an empty array. Every variant gives the general error
     * state.
     */
    public GeneralException createGeneralException(String in_key, String... in_params)
    {
        return new GeneralException(m_componentId, in_key, in_params);
    }

    public GeneralException createGeneralException(String in_key, Throwable in_cause)
    {
        return new GeneralException(m_componentId, in_key, in_cause);
    }

    public GeneralException createGeneralException(String in_key, String in_param, Throwable in_cause)
    {
        // Wraps the one parameter, so a null parameter becomes a one-element array holding null.
        return new GeneralException(m_componentId, in_key, new String[] { in_param }, in_cause);
    }

    public GeneralException createGeneralException(String in_key, String[] in_params, Throwable in_cause)
    {
        return new GeneralException(m_componentId, in_key, in_params, in_cause);
    }

    /**
     * @param in_type The kind of SQLException the error becomes.
     */
    public GeneralException createGeneralException(String in_key, ExceptionType in_type)
    {
        // No message parameters and no cause.
        return new GeneralException(m_componentId, in_key, null, in_type);
    }

    /**
     * @param in_type The kind of SQLException the error becomes.
     */
    public GeneralException createGeneralException(String in_key, String in_param, ExceptionType in_type)
    {
        return new GeneralException(m_componentId, in_key, new String[] { in_param }, in_type);
    }
}
