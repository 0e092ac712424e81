/*
 * Answers the JDBC ResultSetMetaData questions from a fixed list of DSI column descriptions taken
 * at construction. Every per-column method first goes through getColumn, which maps the 1-based
 * JDBC index into the list and turns a bad index into a SQLException, so even methods with
 * constant answers reject out-of-range columns. Type questions read the column's TypeMetadata, and
 * the static helpers getPrecision, getScale and getClassName turn it into JDBC precision, scale
 * and Java class names. ErrorExceptions from the DSI layer become SQLExceptions through
 * ExceptionConverter with the warning listener, and null strings are given back as empty strings.
 */
package com.brameto.googlebigquery.jdbc.common;

import com.brameto.googlebigquery.dsi.dataengine.interfaces.IColumn;
import com.brameto.googlebigquery.dsi.dataengine.utilities.Searchable;
import com.brameto.googlebigquery.dsi.dataengine.utilities.TypeMetadata;
import com.brameto.googlebigquery.dsi.dataengine.utilities.TypeUtilities;
import com.brameto.googlebigquery.exceptions.ExceptionConverter;
import com.brameto.googlebigquery.exceptions.JDBCMessageKey;
import com.brameto.googlebigquery.support.IWarningListener;
import com.brameto.googlebigquery.support.exceptions.ErrorException;
import com.brameto.googlebigquery.support.exceptions.ExceptionType;

import java.math.BigDecimal;
import java.sql.Date;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

/**
 * The description of the columns of a result set, over the DSI columns.
 */
public class SResultSetMetaData implements ResultSetMetaData
{
    /**
     * A copy of the constructor argument, so later changes to the caller's list do not change this
     * metadata; never null.
     */
    private final List<IColumn> m_columns;

    /**
     * Handed to every ExceptionConverter call so that errors use its locale and messages; may be
     * null.
     */
    private final IWarningListener m_warningListener;

    /**
     * @param in_columns         The columns, in the order of the result.
     * @param in_warningListener Gives the locale and messages of the errors; may be null.
     */
    public SResultSetMetaData(List<? extends IColumn> in_columns, IWarningListener in_warningListener)
    {
        // A null list gives zero columns: getColumnCount returns 0 and every per-column call then
        // fails with the invalid index error.
        m_columns = null == in_columns ? new ArrayList<>() : new ArrayList<>(in_columns);
        m_warningListener = in_warningListener;
    }

    @Override
    public int getColumnCount()
    {
        return m_columns.size();
    }

    @Override
    public boolean isAutoIncrement(int in_column) throws SQLException
    {
        return getColumn(in_column).isAutoUnique();
    }

    @Override
    public boolean isCaseSensitive(int in_column) throws SQLException
    {
        return getColumn(in_column).isCaseSensitive();
    }

    @Override
    public boolean isSearchable(int in_column) throws SQLException
    {
        // Any searchability other than PREDICATE_NONE counts, so partial search support still
        // answers true.
        return Searchable.PREDICATE_NONE != getColumn(in_column).getSearchable();
    }

    @Override
    public boolean isCurrency(int in_column) throws SQLException
    {
        // Called only to check the index, so an out-of-range column throws instead of answering
        // false.
        getColumn(in_column);
        return false;
    }

    @Override
    public int isNullable(int in_column) throws SQLException
    {
        // The enum's ordinal is returned as the JDBC code, so the result depends on the
        // declaration order of that enum's constants.
        return getColumn(in_column).getNullable().ordinal();
    }

    @Override
    public boolean isSigned(int in_column) throws SQLException
    {
        return TypeUtilities.isSigned(getColumn(in_column).getTypeMetadata().getType());
    }

    @Override
    public int getColumnDisplaySize(int in_column) throws SQLException
    {
        try
        {
            // The display size is a long and is clamped into int range; an ErrorException from the
            // column is converted below.
            return clamp(getColumn(in_column).getDisplaySize());
        }
        catch (ErrorException e)
        {
            throw ExceptionConverter.getInstance().toSQLException(e, m_warningListener, null);
        }
    }

    @Override
    public String getColumnLabel(int in_column) throws SQLException
    {
        IColumn column = getColumn(in_column);
        // Label first, then name, then the empty string: a column with no label and the name "id"
        // gives "id".
        return null == column.getLabel() ? emptyIfNull(column.getName()) : column.getLabel();
    }

    @Override
    public String getColumnName(int in_column) throws SQLException
    {
        return emptyIfNull(getColumn(in_column).getName());
    }

    @Override
    public String getSchemaName(int in_column) throws SQLException
    {
        return emptyIfNull(getColumn(in_column).getSchemaName());
    }

    @Override
    public int getPrecision(int in_column) throws SQLException
    {
        try
        {
            // The static helper declares ErrorException, which is converted to a SQLException with
            // the listener's locale and messages.
            return getPrecision(getColumn(in_column).getTypeMetadata());
        }
        catch (ErrorException e)
        {
            throw ExceptionConverter.getInstance().toSQLException(e, m_warningListener, null);
        }
    }

    @Override
    public int getScale(int in_column) throws SQLException
    {
        // No conversion is needed here, as the scale helper throws no checked DSI error.
        return getScale(getColumn(in_column).getTypeMetadata());
    }

    @Override
    public String getTableName(int in_column) throws SQLException
    {
        return emptyIfNull(getColumn(in_column).getTableName());
    }

    @Override
    public String getCatalogName(int in_column) throws SQLException
    {
        return emptyIfNull(getColumn(in_column).getCatalogName());
    }

    @Override
    public int getColumnType(int in_column) throws SQLException
    {
        return getColumn(in_column).getTypeMetadata().getType();
    }

    @Override
    public String getColumnTypeName(int in_column) throws SQLException
    {
        return getColumn(in_column).getTypeMetadata().getTypeName();
    }

    @Override
    public boolean isReadOnly(int in_column) throws SQLException
    {
        // Index check only; every valid column is reported read-only.
        getColumn(in_column);
        return true;
    }

    @Override
    public boolean isWritable(int in_column) throws SQLException
    {
        getColumn(in_column);
        return false;
    }

    @Override
    public boolean isDefinitelyWritable(int in_column) throws SQLException
    {
        getColumn(in_column);
        return false;
    }

    @Override
    public String getColumnClassName(int in_column) throws SQLException
    {
        return getClassName(getColumn(in_column).getTypeMetadata().getType());
    }

    @Override
    public <T> T unwrap(Class<T> in_iface) throws SQLException
    {
        // Only this object can be unwrapped; a null interface, or one this class does not
        // implement, gets an INVALID_ARGUMENT error naming the interface (null when none was
        // given).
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

    /**
     * @param in_type A type.
     * @return The JDBC precision of the type: the precision of numbers, the length of character and
     *         binary values, the column size of the others (date and time types: their display length).
     */
    static int getPrecision(TypeMetadata in_type) throws ErrorException
    {
        short type = in_type.getType();
        long precision;
        // Numeric types report their digit precision, character and binary types their length, and
        // all other types the column size from TypeUtilities.
        if (TypeUtilities.isIntegerType(type) || TypeUtilities.isExactNumericType(type)
            || TypeUtilities.isApproximateNumericType(type))
        {
            precision = in_type.getPrecision();
        }
        else if (TypeUtilities.isCharacterType(type) || TypeUtilities.isBinaryType(type))
        {
            precision = in_type.getLength();
        }
        else
        {
            precision = TypeUtilities.getColumnSize(in_type);
        }
        // Lengths are long: a length of 5,000,000,000 becomes Integer.MAX_VALUE and a negative
        // value becomes 0.
        return clamp(precision);
    }

    /**
     * @param in_type A type.
     * @return The scale of exact numbers, the fractional second digits of time and timestamp types, else 0.
     */
    static int getScale(TypeMetadata in_type)
    {
        switch (in_type.getType())
        {
            case Types.TIME:
            case Types.TIME_WITH_TIMEZONE:
            case Types.TIMESTAMP:
            case Types.TIMESTAMP_WITH_TIMEZONE:
                // For these types the precision holds the fractional-second digits, which JDBC
                // reports as the scale; a TIMESTAMP with precision 6 gives scale 6.
                return in_type.getPrecision();
            default:
                return in_type.getScale();
        }
    }

    /**
     * @param in_type A java.sql.Types code.
     * @return The name of the class of the objects ResultSet.getObject gives for the type.
     */
    static String getClassName(int in_type)
    {
        // Listed codes map to a boxed or java.sql class; any other code reaches the default
        // branch, where character types give String, binary types byte[], and the rest Object.
        switch (in_type)
        {
            case Types.BIT:
            case Types.BOOLEAN:
                return Boolean.class.getName();
            case Types.TINYINT:
                return Byte.class.getName();
            case Types.SMALLINT:
                return Short.class.getName();
            case Types.INTEGER:
                return Integer.class.getName();
            case Types.BIGINT:
                return Long.class.getName();
            case Types.REAL:
                return Float.class.getName();
            case Types.FLOAT:
            // FLOAT maps to Double like DOUBLE; only REAL maps to Float.
            case Types.DOUBLE:
                return Double.class.getName();
            case Types.NUMERIC:
            case Types.DECIMAL:
                return BigDecimal.class.getName();
            case Types.DATE:
                return Date.class.getName();
            case Types.TIME:
                return Time.class.getName();
            case Types.TIMESTAMP:
            case Types.TIMESTAMP_WITH_TIMEZONE:
                return Timestamp.class.getName();
            default:
                if (TypeUtilities.isCharacterType(in_type))
                {
                    return String.class.getName();
                }
                if (TypeUtilities.isBinaryType(in_type))
                {
                    return byte[].class.getName();
                }
                return Object.class.getName();
        }
    }

    private IColumn getColumn(int in_column) throws SQLException
    {
        // JDBC indexes are 1-based: with 3 columns, 1 to 3 are valid and 3 reads list slot 2,
        // while 0 or 4 throws INVALID_COLUMN_INDEX with the index as its argument.
        if (1 > in_column || m_columns.size() < in_column)
        {
            throw ExceptionConverter.getInstance().toSQLException(JDBCMessageKey.INVALID_COLUMN_INDEX,
                m_warningListener, ExceptionType.DEFAULT, String.valueOf(in_column));
        }
        return m_columns.get(in_column - 1);
    }

    private static String emptyIfNull(String in_value)
    {
        return null == in_value ? "" : in_value;
    }

    private static int clamp(long in_value)
    {
        // min and then max keep the value within 0 to Integer.MAX_VALUE before the cast, so the
        // cast never wraps to a negative int.
        return (int) Math.max(0, Math.min(Integer.MAX_VALUE, in_value));
    }
}
