package com.brameto.googlebigquery.dsi.dataengine.utilities;

import com.brameto.googlebigquery.dsi.exceptions.IncorrectTypeException;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Calendar;

/**
 * Holds one value together with its SQL type. Data sources put values in it with the typed setters,
 * and readers get them back with the getter of that type.
 */
public class DataWrapper
{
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

    public void setNull(int in_type)
    {
        set(in_type, null);
    }

    public void setVarChar(String in_value)
    {
        set(Types.VARCHAR, in_value);
    }

    public String getVarChar() throws IncorrectTypeException
    {
        return (String) get(Types.VARCHAR, Types.CHAR, Types.LONGVARCHAR);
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

    public void setSmallInt(int in_value)
    {
        set(Types.SMALLINT, (short) in_value);
    }

    public void setInteger(long in_value)
    {
        set(Types.INTEGER, (int) in_value);
    }

    public void setInteger(Long in_value)
    {
        set(Types.INTEGER, null == in_value ? null : in_value.intValue());
    }

    public void setBigInt(long in_value)
    {
        set(Types.BIGINT, in_value);
    }

    public void setBigInt(Long in_value)
    {
        set(Types.BIGINT, in_value);
    }

    public void setBigInt(BigInteger in_value)
    {
        set(Types.BIGINT, null == in_value ? null : in_value.longValueExact());
    }

    public Long getBigInt() throws IncorrectTypeException
    {
        return (Long) get(Types.BIGINT);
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
        calendar.set(1970, Calendar.JANUARY, 1, in_hour, in_minute, in_second);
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
        if (null == value || value instanceof TimestampTz)
        {
            return (TimestampTz) value;
        }
        return new TimestampTz(value, null);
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
