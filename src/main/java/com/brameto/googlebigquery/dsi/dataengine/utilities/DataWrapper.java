package com.brameto.googlebigquery.dsi.dataengine.utilities;

import com.brameto.googlebigquery.dsi.exceptions.IncorrectTypeException;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Calendar;
import java.util.UUID;

/**
 * Holds one value together with its SQL type. Data sources put values in it with the typed setters,
 * and readers get them back with the getter of that type.
 */
public class DataWrapper
{
    /**
     * Starts as a NULL type with no value. isNull looks only at the value, so a typed NULL from
     * setNull keeps its type.
     */
    private int m_type = Types.NULL;

    private Object m_value;

    public int getType()
    {
        return m_type;
    }

    public Object getObject()
    {
        return m_value;
    }

    public boolean isNull()
    {
        return null == m_value;
    }

    private void set(int in_type, Object in_value)
    {
        m_type = in_type;
        m_value = in_value;
    }

    /**
     * The value is returned only when the held type is one of those asked for, and it is never
     * converted. The error names the held type and the first type asked for.
     */
    private Object get(int... in_types) throws IncorrectTypeException
    {
        for (int type : in_types)
        {
            if (type == m_type)
            {
                return m_value;
            }
        }
        throw new IncorrectTypeException(TypeUtilities.sqlTypeToString((short) m_type),
            TypeUtilities.sqlTypeToString((short) in_types[0]));
    }

    /**
     * @param in_data The wrapper whose type and value this one takes.
     */
    public void setData(DataWrapper in_data)
    {
        set(in_data.m_type, in_data.m_value);
    }

    /**
     * Sets a value of the given type, as the typed setter of the type holds it.
     *
     * @param in_type  The type code.
     * @param in_value The value; null for NULL.
     * @throws IncorrectTypeException If the value is not of the class the type's values are held as.
     */
    public void setData(int in_type, Object in_value) throws IncorrectTypeException
    {
        // A null is accepted for any type as a typed NULL; only a non-null value is checked
        // against its class.
        if (null != in_value && !isValueOf(in_type, in_value))
        {
            throw new IncorrectTypeException(in_value.getClass().getSimpleName(),
                TypeUtilities.sqlTypeToString((short) in_type));
        }
        set(in_type, in_value);
    }

    /**
     * @param in_type  A type code.
     * @param in_value A value.
     * @return True if the value is of the class the values of the type are held as.
     */
    private static boolean isValueOf(int in_type, Object in_value)
    {
        switch (in_type)
        {
            case Types.BIT:
            case Types.BOOLEAN:
                return in_value instanceof Boolean;
            case Types.TINYINT:
            case Types.SMALLINT:
                // Both are held as a Short, so an unsigned TINYINT up to 255 fits.
                return in_value instanceof Short;
            case Types.INTEGER:
                return in_value instanceof Integer;
            case Types.BIGINT:
                // A BigInteger holds a value that does not fit a Long (see setBigInt(BigInteger)).
                return in_value instanceof Long || in_value instanceof BigInteger;
            case Types.REAL:
                return in_value instanceof Float;
            case Types.FLOAT:
            case Types.DOUBLE:
                return in_value instanceof Double;
            case Types.NUMERIC:
            case Types.DECIMAL:
                return in_value instanceof BigDecimal;
            case Types.DATE:
                return in_value instanceof Date;
            case Types.TIME:
                return in_value instanceof Time;
            case Types.TIMESTAMP:
            case Types.TIMESTAMP_WITH_TIMEZONE:
                return in_value instanceof Timestamp;
            case TypeUtilities.SQL_GUID:
                return in_value instanceof UUID;
            default:
                // A character type needs a String and a binary type needs a byte[]. Any type not
                // listed takes a value of any class.
                if (TypeUtilities.isCharacterType(in_type))
                {
                    return in_value instanceof String;
                }
                return !TypeUtilities.isBinaryType(in_type) || in_value instanceof byte[];
        }
    }

    public void setNull(int in_type)
    {
        set(in_type, null);
    }

    public void setVarChar(String in_value)
    {
        set(Types.VARCHAR, in_value);
    }

    /**
     * @return The value of any of the character types.
     */
    public String getVarChar() throws IncorrectTypeException
    {
        // Only VARCHAR is set here, but all character types are read, because setData can store
        // any of them.
        return (String) get(Types.VARCHAR, Types.CHAR, Types.LONGVARCHAR, Types.NVARCHAR, Types.NCHAR,
            Types.LONGNVARCHAR, TypeUtilities.SQL_WCHAR, TypeUtilities.SQL_WLONGVARCHAR);
    }

    public void setVarBinary(byte[] in_value)
    {
        set(Types.VARBINARY, in_value);
    }

    public byte[] getVarBinary() throws IncorrectTypeException
    {
        return (byte[]) get(Types.VARBINARY, Types.BINARY, Types.LONGVARBINARY);
    }

    public void setBoolean(boolean in_value)
    {
        set(Types.BOOLEAN, in_value);
    }

    public void setBoolean(Boolean in_value)
    {
        set(Types.BOOLEAN, in_value);
    }

    public Boolean getBoolean() throws IncorrectTypeException
    {
        return (Boolean) get(Types.BOOLEAN, Types.BIT);
    }

    /**
     * @param in_value A TINYINT; an unsigned one is kept whole.
     */
    public void setTinyInt(short in_value)
    {
        set(Types.TINYINT, in_value);
    }

    public Short getTinyInt() throws IncorrectTypeException
    {
        return (Short) get(Types.TINYINT);
    }

    public void setSmallInt(int in_value)
    {
        set(Types.SMALLINT, (short) in_value);
    }

    public Short getSmallInt() throws IncorrectTypeException
    {
        return (Short) get(Types.SMALLINT);
    }

    public void setInteger(long in_value)
    {
        set(Types.INTEGER, (int) in_value);
    }

    public void setInteger(Long in_value)
    {
        set(Types.INTEGER, null == in_value ? null : in_value.intValue());
    }

    public Integer getInteger() throws IncorrectTypeException
    {
        return (Integer) get(Types.INTEGER);
    }

    public void setBigInt(long in_value)
    {
        set(Types.BIGINT, in_value);
    }

    public void setBigInt(Long in_value)
    {
        set(Types.BIGINT, in_value);
    }

    /**
     * @param in_value A BIGINT; held as a Long when it fits one, so that an unsigned BIGINT is kept whole.
     */
    public void setBigInt(BigInteger in_value)
    {
        set(Types.BIGINT, null == in_value || Long.SIZE <= in_value.bitLength() ? in_value : in_value.longValue());
    }

    public BigInteger getBigInt() throws IncorrectTypeException
    {
        Object value = get(Types.BIGINT);
        // Either held form comes back as a BigInteger.
        return value instanceof Long ? BigInteger.valueOf((Long) value) : (BigInteger) value;
    }

    /**
     * @return The BIGINT as a Long; an unsigned value above Long.MAX_VALUE wraps to a negative one.
     */
    public Long getBigIntAsLong() throws IncorrectTypeException
    {
        Object value = get(Types.BIGINT);
        // longValue keeps the low 64 bits: 2^63 gives Long.MIN_VALUE, and 2^64-1 gives -1.
        return null == value ? null : ((Number) value).longValue();
    }

    public void setReal(float in_value)
    {
        set(Types.REAL, in_value);
    }

    public Float getReal() throws IncorrectTypeException
    {
        return (Float) get(Types.REAL);
    }

    public void setDouble(double in_value)
    {
        set(Types.DOUBLE, in_value);
    }

    public void setDouble(Double in_value)
    {
        set(Types.DOUBLE, in_value);
    }

    public Double getDouble() throws IncorrectTypeException
    {
        // FLOAT is read here too, since its values are held as Double like DOUBLE's.
        return (Double) get(Types.DOUBLE, Types.FLOAT);
    }

    public void setNumeric(BigDecimal in_value)
    {
        set(Types.NUMERIC, in_value);
    }

    public BigDecimal getNumeric() throws IncorrectTypeException
    {
        return (BigDecimal) get(Types.NUMERIC, Types.DECIMAL);
    }

    public void setDate(Date in_value)
    {
        set(Types.DATE, in_value);
    }

    /**
     * Sets a date in the JVM's time zone.
     *
     * @param in_year  The year.
     * @param in_month The 0-based month.
     * @param in_day   The day of the month.
     */
    public void setDate(int in_year, int in_month, int in_day)
    {
        Calendar calendar = Calendar.getInstance();
        // clear() drops the current time of day that getInstance fills in, so the date falls at
        // midnight.
        calendar.clear();
        calendar.set(in_year, in_month, in_day);
        setDate(new Date(calendar.getTimeInMillis()));
    }

    public Date getDate() throws IncorrectTypeException
    {
        return (Date) get(Types.DATE);
    }

    public void setTime(Time in_value)
    {
        set(Types.TIME, in_value);
    }

    /**
     * Sets a time of day in the JVM's time zone.
     *
     * @param in_hour        Hours.
     * @param in_minute      Minutes.
     * @param in_second      Seconds.
     * @param in_nanoseconds The fraction of the second, in nanoseconds; kept to the millisecond.
     */
    public void setTime(int in_hour, int in_minute, int in_second, int in_nanoseconds)
    {
        Calendar calendar = Calendar.getInstance();
        calendar.clear();
        // The date part is fixed at 1 January 1970, so only the time of day differs between
        // values.
        calendar.set(1970, Calendar.JANUARY, 1, in_hour, in_minute, in_second);
        // Nanoseconds are cut to milliseconds: 123456789 ns gives 123 ms.
        calendar.set(Calendar.MILLISECOND, in_nanoseconds / 1000000);
        setTime(new Time(calendar.getTimeInMillis()));
    }

    public Time getTime() throws IncorrectTypeException
    {
        return (Time) get(Types.TIME);
    }

    public void setTimestamp(Timestamp in_value)
    {
        set(Types.TIMESTAMP, in_value);
    }

    /**
     * Sets a timestamp in the JVM's time zone.
     *
     * @param in_year        The year.
     * @param in_month       The 0-based month.
     * @param in_day         The day of the month.
     * @param in_hour        Hours.
     * @param in_minute      Minutes.
     * @param in_second      Seconds.
     * @param in_nanoseconds The fraction of the second, in nanoseconds.
     */
    public void setTimestamp(
        int in_year,
        int in_month,
        int in_day,
        int in_hour,
        int in_minute,
        int in_second,
        int in_nanoseconds)
    {
        Calendar calendar = Calendar.getInstance();
        calendar.clear();
        calendar.set(in_year, in_month, in_day, in_hour, in_minute, in_second);
        Timestamp value = new Timestamp(calendar.getTimeInMillis());
        // The whole fraction of the second is kept, unlike setTime; the milliseconds were 0 after
        // clear().
        value.setNanos(in_nanoseconds);
        setTimestamp(value);
    }

    public Timestamp getTimestamp() throws IncorrectTypeException
    {
        return (Timestamp) get(Types.TIMESTAMP, Types.TIMESTAMP_WITH_TIMEZONE);
    }

    /**
     * @return The timestamp with its calendar; a plain timestamp is read in the JVM's time zone.
     */
    public TimestampTz getTimestampTz() throws IncorrectTypeException
    {
        Timestamp value = getTimestamp();
        // A TimestampTz comes back as it is, and null stays null.
        if (null == value || value instanceof TimestampTz)
        {
            return (TimestampTz) value;
        }
        // A plain timestamp is wrapped with no calendar.
        return new TimestampTz(value, null);
    }

    public void setGuid(UUID in_value)
    {
        set(TypeUtilities.SQL_GUID, in_value);
    }

    public UUID getGuid() throws IncorrectTypeException
    {
        return (UUID) get(TypeUtilities.SQL_GUID);
    }

    /**
     * @return The type name and the value, separated by '|'.
     */
    @Override
    public String toString()
    {
        return TypeUtilities.sqlTypeToString((short) m_type) + "|" + m_value;
    }
}
