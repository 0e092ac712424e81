package com.brameto.googlebigquery.dsi.dataengine.utilities;

import com.brameto.googlebigquery.support.exceptions.ErrorException;

/**
 * The description of a parameter marker: its position, direction and type.
 */
public class ParameterMetadata
{
    private final int m_parameterIndex;

    private final ParameterType m_parameterType;

    protected final TypeMetadata m_typeMetadata;

    private final String m_name;

    private final boolean m_isCaseSensitive;

    private final Nullable m_nullable;

    /**
     * @param in_parameterIndex The 1-based position of the parameter.
     * @param in_parameterType  Its direction.
     * @param in_sqlType        Its java.sql.Types code.
     */
    public ParameterMetadata(int in_parameterIndex, ParameterType in_parameterType, int in_sqlType)
        throws ErrorException
    {
        // Throws when the type code is unknown. The parameter has no name, is not case sensitive
        // and its nullability is unknown.
        this(in_parameterIndex, in_parameterType, TypeMetadata.createTypeMetadata(in_sqlType), null, false,
            Nullable.UNKNOWN);
    }

    /**
     * @param in_parameterIndex  The 1-based position of the parameter.
     * @param in_parameterType   Its direction.
     * @param in_typeMetadata    Its type.
     * @param in_name            Its name; may be null.
     * @param in_isCaseSensitive True if its character values compare case sensitively.
     * @param in_nullable        Whether it accepts NULL.
     */
    public ParameterMetadata(
        int in_parameterIndex,
        ParameterType in_parameterType,
        TypeMetadata in_typeMetadata,
        String in_name,
        boolean in_isCaseSensitive,
        Nullable in_nullable)
    {
        m_parameterIndex = in_parameterIndex;
        m_parameterType = in_parameterType;
        m_typeMetadata = in_typeMetadata;
        m_name = in_name;
        m_isCaseSensitive = in_isCaseSensitive;
        m_nullable = in_nullable;
    }

    /**
     * Same value as getParameterNumber.
     */
    public int getParameterIndex()
    {
        return m_parameterIndex;
    }

    /**
     * @return The 1-based position of the parameter.
     */
    public int getParameterNumber()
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

    public String getName()
    {
        return m_name;
    }

    public boolean isCaseSensitive()
    {
        return m_isCaseSensitive;
    }

    public Nullable getNullable()
    {
        return m_nullable;
    }

    /**
     * @return The JDBC column size of the parameter's type; 0 for a type code that is not known.
     */
    public long getColumnLength()
    {
        try
        {
            // A type built with the public TypeMetadata constructor can carry an unknown code,
            // which makes getColumnSize throw. A TIMESTAMP with precision 3 gives 19 + 4 = 23.
            return TypeUtilities.getColumnSize(m_typeMetadata);
        }
        catch (ErrorException e)
        {
            // An unknown type and a type with no size, such as ARRAY, both give 0.
            return 0;
        }
    }
}
