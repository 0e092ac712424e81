/*
 * Presents a prepared statement's parameters through JDBC ParameterMetaData, backed by a list of
 * data-engine parameter metadata. The constructor copies that list and sorts it by each
 * parameter's own index, so list position i-1 answers for JDBC parameter i. Every per-parameter
 * method first goes through getParameter, which checks the 1-based bounds. Type facts come from
 * the parameter's TypeMetadata, with precision, scale and class name taken from SResultSetMetaData
 * helpers. Errors become SQLExceptions that use the warning listener, which may be null.
 */
package com.brameto.googlebigquery.jdbc.common;

import com.brameto.googlebigquery.dsi.dataengine.utilities.ParameterMetadata;
import com.brameto.googlebigquery.dsi.dataengine.utilities.TypeUtilities;
import com.brameto.googlebigquery.exceptions.ExceptionConverter;
import com.brameto.googlebigquery.exceptions.JDBCMessageKey;
import com.brameto.googlebigquery.support.IWarningListener;
import com.brameto.googlebigquery.support.exceptions.ErrorException;
import com.brameto.googlebigquery.support.exceptions.ExceptionType;

import java.sql.ParameterMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * The description of the parameters of a prepared statement, over the DSI parameter metadata.
 */
public class SParameterMetaData implements ParameterMetaData
{
    private final List<ParameterMetadata> m_parameters;

    private final IWarningListener m_warningListener;

    /**
     * @param in_parameters      The parameters; they are ordered by their 1-based index.
     * @param in_warningListener Gives the locale and messages of the errors; may be null.
     */
    public SParameterMetaData(List<? extends ParameterMetadata> in_parameters, IWarningListener in_warningListener)
    {
        // The copy keeps later changes to the caller's list out of this object; a null list gives
        // no parameters, so getParameterCount is 0 and every index is rejected.
        m_parameters = null == in_parameters ? new ArrayList<>() : new ArrayList<>(in_parameters);
        // Lookups are by position after this sort, so parameters given with indices 2, 1 are
        // answered in the order 1, 2.
        m_parameters.sort(Comparator.comparingInt(ParameterMetadata::getParameterIndex));
        m_warningListener = in_warningListener;
    }

    @Override
    public int getParameterCount()
    {
        return m_parameters.size();
    }

    @Override
    public int isNullable(int in_param) throws SQLException
    {
        // Called only for its index check, so a bad index still fails; a valid one always reports
        // nullability as unknown.
        getParameter(in_param);
        return parameterNullableUnknown;
    }

    @Override
    public boolean isSigned(int in_param) throws SQLException
    {
        return TypeUtilities.isSigned(getParameter(in_param).getTypeMetadata().getType());
    }

    @Override
    public int getPrecision(int in_param) throws SQLException
    {
        try
        {
            // Only precision can raise the engine's ErrorException here, so this is the one getter
            // that converts it, with the same listener as the other errors.
            return SResultSetMetaData.getPrecision(getParameter(in_param).getTypeMetadata());
        }
        catch (ErrorException e)
        {
            throw ExceptionConverter.getInstance().toSQLException(e, m_warningListener, null);
        }
    }

    @Override
    public int getScale(int in_param) throws SQLException
    {
        return SResultSetMetaData.getScale(getParameter(in_param).getTypeMetadata());
    }

    @Override
    public int getParameterType(int in_param) throws SQLException
    {
        return getParameter(in_param).getTypeMetadata().getType();
    }

    @Override
    public String getParameterTypeName(int in_param) throws SQLException
    {
        return getParameter(in_param).getTypeMetadata().getTypeName();
    }

    @Override
    public String getParameterClassName(int in_param) throws SQLException
    {
        return SResultSetMetaData.getClassName(getParameter(in_param).getTypeMetadata().getType());
    }

    @Override
    public int getParameterMode(int in_param) throws SQLException
    {
        // The mode comes from the parameter's direction (its own parameter type), not from its
        // data type.
        return getParameter(in_param).getParameterType().getJdbcMode();
    }

    @Override
    public <T> T unwrap(Class<T> in_iface) throws SQLException
    {
        // Succeeds only when this object is an instance of the class asked for; a null class
        // reaches the error with a null name.
        if (null != in_iface && in_iface.isInstance(this))
        {
            return in_iface.cast(this);
        }
        throw ExceptionConverter.getInstance().toSQLException(JDBCMessageKey.INVALID_ARGUMENT, m_warningListener,
            ExceptionType.DEFAULT, null == in_iface ? null : in_iface.getName(), "unwrap");
    }

    @Override
    public boolean isWrapperFor(Class<?> in_iface)
    {
        return null != in_iface && in_iface.isInstance(this);
    }

    private ParameterMetadata getParameter(int in_param) throws SQLException
    {
        // With three parameters, 0 and 4 are rejected and 3 returns the element at position 2.
        if (1 > in_param || m_parameters.size() < in_param)
        {
            throw ExceptionConverter.getInstance().toSQLException(JDBCMessageKey.INVALID_PARAMETER_INDEX,
                m_warningListener, ExceptionType.DEFAULT, String.valueOf(in_param));
        }
        return m_parameters.get(in_param - 1);
    }
}
