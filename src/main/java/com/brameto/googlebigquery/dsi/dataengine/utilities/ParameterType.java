package com.brameto.googlebigquery.dsi.dataengine.utilities;

import java.sql.ParameterMetaData;

/**
 * The direction of a parameter, with its JDBC parameter mode.
 */
public enum ParameterType
{
    INPUT(ParameterMetaData.parameterModeIn),
    INPUT_OUTPUT(ParameterMetaData.parameterModeInOut),
    OUTPUT(ParameterMetaData.parameterModeOut),
    UNKNOWN(ParameterMetaData.parameterModeUnknown);

    private final int m_jdbcMode;

    ParameterType(int in_jdbcMode)
    {
        m_jdbcMode = in_jdbcMode;
    }

    public int getJdbcMode()
    {
        return m_jdbcMode;
    }
}
