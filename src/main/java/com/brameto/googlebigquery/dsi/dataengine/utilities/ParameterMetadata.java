package com.brameto.googlebigquery.dsi.dataengine.utilities;

import com.brameto.googlebigquery.support.exceptions.ErrorException;

/**
 * The description of a parameter marker: its position, direction and type.
 */
public class ParameterMetadata
{
    private final int m_parameterIndex;

    private final ParameterType m_parameterType;

    private final TypeMetadata m_typeMetadata;

    /**
     * @param in_parameterIndex The 1-based position of the parameter.
     * @param in_parameterType  Its direction.
     * @param in_sqlType        Its java.sql.Types code.
     */
    public ParameterMetadata(int in_parameterIndex, ParameterType in_parameterType, int in_sqlType)
        throws ErrorException
    {
        m_parameterIndex = in_parameterIndex;
        m_parameterType = in_parameterType;
        m_typeMetadata = TypeMetadata.createTypeMetadata(in_sqlType);
    }

    public int getParameterIndex()
    {
        return m_parameterIndex;
    }

    public ParameterType getParameterType()
    {
        return m_parameterType;
    }

    public TypeMetadata getTypeMetadata()
    {
        return m_typeMetadata;
    }
}
