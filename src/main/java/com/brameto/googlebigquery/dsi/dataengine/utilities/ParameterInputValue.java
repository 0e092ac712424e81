/*
 * Pairs one input parameter's metadata with the wrapper holding its value; both references are
 * kept as given.
 */
package com.brameto.googlebigquery.dsi.dataengine.utilities;

/**
 * The value given for one input parameter.
 */
public class ParameterInputValue
{
    private final ParameterMetadata m_metadata;

    private final DataWrapper m_data;

    public ParameterInputValue(ParameterMetadata in_metadata, DataWrapper in_data)
    {
        m_metadata = in_metadata;
        m_data = in_data;
    }

    public ParameterMetadata getMetadata()
    {
        return m_metadata;
    }

    /**
     * Returns the held wrapper itself, so setting a value on it changes this input.
     */
    public DataWrapper getData()
    {
        return m_data;
    }
}
