package com.brameto.googlebigquery.dsi.dataengine.impl;

import com.brameto.googlebigquery.support.exceptions.ErrorException;

/**
 * The result of a parameter set or statement of a batch that failed: it holds the error.
 */
public class DSIErrorResult
{
    private final ErrorException m_error;

    /**
     * @param in_error The error the execution failed with.
     */
    public DSIErrorResult(ErrorException in_error)
    {
        // The error is kept as given; getError returns the same object.
        m_error = in_error;
    }

    public ErrorException getError()
    {
        return m_error;
    }
}
