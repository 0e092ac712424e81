package com.brameto.googlebigquery.dsi.dataengine.utilities;

import java.sql.ParameterMetaData;

/**
 * The direction of a parameter, with its JDBC parameter mode and its ODBC parameter type code.
 */
public enum ParameterType
{
    /**
     * The ODBC codes skip 3, so getEnumByValue(3) gives UNKNOWN.
     */
    INPUT(ParameterMetaData.parameterModeIn, 1),
    INPUT_OUTPUT(ParameterMetaData.parameterModeInOut, 2),
    OUTPUT(ParameterMetaData.parameterModeOut, 4),
    /**
     * JDBC has no return mode, so a return value reports parameterModeOut, the same as OUTPUT.
     */
    RETURN_VALUE(ParameterMetaData.parameterModeOut, 5),
    UNKNOWN(ParameterMetaData.parameterModeUnknown, 0);

    private final int m_jdbcMode;

    private final int m_value;

    ParameterType(int in_jdbcMode, int in_value)
    {
        m_jdbcMode = in_jdbcMode;
        m_value = in_value;
    }

    public int getJdbcMode()
    {
        return m_jdbcMode;
    }

    /**
     * @return The ODBC parameter type code.
     */
    public int getIntValue()
    {
        return m_value;
    }

    /**
     * @param in_value An ODBC parameter type code.
     * @return The direction of the code; UNKNOWN for a code that is not one.
     */
    public static ParameterType getEnumByValue(int in_value)
    {
        // The first constant with the code wins; 0 and any unlisted code give UNKNOWN.
        for (ParameterType type : values())
        {
            if (type.m_value == in_value)
            {
                return type;
            }
        }
        return UNKNOWN;
    }
}
