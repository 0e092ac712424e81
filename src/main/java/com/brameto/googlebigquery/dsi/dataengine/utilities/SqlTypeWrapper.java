package com.brameto.googlebigquery.dsi.dataengine.utilities;

import java.sql.SQLType;

/**
 * The target type an application names with a java.sql.SQLType (PreparedStatement.setObject), handed
 * to the parameter's sink.
 */
public final class SqlTypeWrapper
{
    private final SQLType m_wrapped;

    /**
     * @param in_wrapped The type the application named.
     */
    public SqlTypeWrapper(SQLType in_wrapped)
    {
        // Kept as given; a null type is not rejected here.
        m_wrapped = in_wrapped;
    }

    /**
     * @return The type the application named.
     */
    public SQLType getWrapped()
    {
        return m_wrapped;
    }
}
