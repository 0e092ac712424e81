/*
 * Presents a JDBC callable statement that reuses everything SPreparedStatement does and overrides
 * only the members CallableStatement adds. Each override here, whether it reads an output value,
 * registers an output parameter, binds by parameter name or calls wasNull, fails at once with the
 * exception that notCapable builds. None of them touches the DSI statement, the bound values or
 * any state, so a failed call leaves the statement exactly as it was. A caller can still bind by
 * index and execute through the inherited methods, but cannot read anything back through this
 * interface.
 */
package com.brameto.googlebigquery.jdbc.common;

import com.brameto.googlebigquery.dsi.core.interfaces.IStatement;
import com.brameto.googlebigquery.exceptions.JDBCMessageKey;
import com.brameto.googlebigquery.support.exceptions.ExceptionType;

import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.net.URL;
import java.sql.Array;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Date;
import java.sql.NClob;
import java.sql.Ref;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLXML;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Map;

/**
 * A JDBC callable statement. The data engine runs it as a prepared statement; output parameters
 * and parameters by name are not served by the DSI executors, so their methods throw
 * SQLFeatureNotSupportedException.
 */
public class SCallableStatement extends SPreparedStatement implements CallableStatement
{
    /**
     * When reached through SConnection.prepareCall, the result set type handed to the factory has
     * already passed checkResultSetOptions there, so it is TYPE_FORWARD_ONLY.
     */
    public SCallableStatement(String in_sql, IStatement in_statement, SConnection in_connection, int in_resultSetType)
        throws SQLException
    {
        // This class keeps no fields of its own, so the superclass constructor is the whole of its
        // set-up.
        super(in_sql, in_statement, in_connection, in_resultSetType);
    }

    /**
     * Returns rather than throws, so that each caller writes "throw notCapable()" and methods with
     * a return value compile without a dummy return; each call creates a fresh exception whose
     * stack trace includes the JDBC method that was called.
     */
    private SQLException notCapable()
    {
        // The key and type go to the inherited newException, which picks the message and the kind
        // of SQLException; every override in this class shares this one path, so changing it here
        // changes them all.
        return newException(JDBCMessageKey.DRIVER_NOT_CAPABLE, ExceptionType.FEATURE_NOT_IMPLEMENTED);
    }

    /**
     * Like every getter here, it fails before looking at in_parameterName, so a null, unknown or
     * valid name all get the same error.
     */
    @Override
    public Array getArray(String in_parameterName) throws SQLException
    {
        throw notCapable();
    }

    /**
     * Index getters do not check the range either: 0, a negative index or one past the last marker
     * all end in the same not-capable error, never in an index error.
     */
    @Override
    public Array getArray(int in_parameterIndex) throws SQLException
    {
        throw notCapable();
    }

    @Override
    public BigDecimal getBigDecimal(String in_parameterName) throws SQLException
    {
        throw notCapable();
    }

    /**
     * Deprecated in JDBC in favour of the form without a scale; in_scale is never read, so no
     * rounding or scale check happens.
     */
    @Deprecated
    @Override
    public BigDecimal getBigDecimal(int in_parameterIndex, int in_scale) throws SQLException
    {
        throw notCapable();
    }

    @Override
    public BigDecimal getBigDecimal(int in_parameterIndex) throws SQLException
    {
        throw notCapable();
    }

    @Override
    public Blob getBlob(String in_parameterName) throws SQLException
    {
        throw notCapable();
    }

    @Override
    public Blob getBlob(int in_parameterIndex) throws SQLException
    {
        throw notCapable();
    }

    /**
     * Because this throws, no false is ever returned for a parameter that has no value.
     */
    @Override
    public boolean getBoolean(String in_parameterName) throws SQLException
    {
        throw notCapable();
    }

    /**
     * The primitive getters below behave the same way, so no 0 or false is returned in place of a
     * value.
     */
    @Override
    public boolean getBoolean(int in_parameterIndex) throws SQLException
    {
        throw notCapable();
    }

    @Override
    public byte getByte(String in_parameterName) throws SQLException
    {
        throw notCapable();
    }

    @Override
    public byte getByte(int in_parameterIndex) throws SQLException
    {
        throw notCapable();
    }

    @Override
    public byte[] getBytes(String in_parameterName) throws SQLException
    {
        throw notCapable();
    }

    @Override
    public byte[] getBytes(int in_parameterIndex) throws SQLException
    {
        throw notCapable();
    }

    @Override
    public Reader getCharacterStream(String in_parameterName) throws SQLException
    {
        throw notCapable();
    }

    @Override
    public Reader getCharacterStream(int in_parameterIndex) throws SQLException
    {
        throw notCapable();
    }

    @Override
    public Clob getClob(String in_parameterName) throws SQLException
    {
        throw notCapable();
    }

    @Override
    public Clob getClob(int in_parameterIndex) throws SQLException
    {
        throw notCapable();
    }

    /**
     * The calendar is neither read nor changed, since the method throws before any time zone
     * conversion could happen.
     */
    @Override
    public Date getDate(String in_parameterName, Calendar in_calendar) throws SQLException
    {
        throw notCapable();
    }

    @Override
    public Date getDate(String in_parameterName) throws SQLException
    {
        throw notCapable();
    }

    @Override
    public Date getDate(int in_parameterIndex, Calendar in_calendar) throws SQLException
    {
        throw notCapable();
    }

    @Override
    public Date getDate(int in_parameterIndex) throws SQLException
    {
        throw notCapable();
    }

    @Override
    public double getDouble(String in_parameterName) throws SQLException
    {
        throw notCapable();
    }

    @Override
    public double getDouble(int in_parameterIndex) throws SQLException
    {
        throw notCapable();
    }

    @Override
    public float getFloat(String in_parameterName) throws SQLException
    {
        throw notCapable();
    }

    @Override
    public float getFloat(int in_parameterIndex) throws SQLException
    {
        throw notCapable();
    }

    @Override
    public int getInt(String in_parameterName) throws SQLException
    {
        throw notCapable();
    }

    @Override
    public int getInt(int in_parameterIndex) throws SQLException
    {
        throw notCapable();
    }

    @Override
    public long getLong(String in_parameterName) throws SQLException
    {
        throw notCapable();
    }

    @Override
    public long getLong(int in_parameterIndex) throws SQLException
    {
        throw notCapable();
    }

    @Override
    public Reader getNCharacterStream(String in_parameterName) throws SQLException
    {
        throw notCapable();
    }

    @Override
    public Reader getNCharacterStream(int in_parameterIndex) throws SQLException
    {
        throw notCapable();
    }

    @Override
    public NClob getNClob(String in_parameterName) throws SQLException
    {
        throw notCapable();
    }

    @Override
    public NClob getNClob(int in_parameterIndex) throws SQLException
    {
        throw notCapable();
    }

    @Override
    public String getNString(String in_parameterName) throws SQLException
    {
        throw notCapable();
    }

    @Override
    public String getNString(int in_parameterIndex) throws SQLException
    {
        throw notCapable();
    }

    /**
     * The generic return type is satisfied by the throw; in_type is not checked, so even a null
     * class gives the not-capable error rather than a NullPointerException.
     */
    @Override
    public <T> T getObject(String in_parameterName, Class<T> in_type) throws SQLException
    {
        throw notCapable();
    }

    /**
     * The type map is ignored; SConnection.getTypeMap always returns an empty map and setTypeMap
     * is refused, so no user mapping is ever in force on this connection.
     */
    @Override
    public Object getObject(String in_parameterName, Map<String, Class<?>> in_map) throws SQLException
    {
        throw notCapable();
    }

    @Override
    public Object getObject(String in_parameterName) throws SQLException
    {
        throw notCapable();
    }

    @Override
    public <T> T getObject(int in_parameterIndex, Class<T> in_type) throws SQLException
    {
        throw notCapable();
    }

    /**
     * Same as the form by name: in_map may be null or empty without changing the outcome.
     */
    @Override
    public Object getObject(int in_parameterIndex, Map<String, Class<?>> in_map) throws SQLException
    {
        throw notCapable();
    }

    @Override
    public Object getObject(int in_parameterIndex) throws SQLException
    {
        throw notCapable();
    }

    @Override
    public Ref getRef(String in_parameterName) throws SQLException
    {
        throw notCapable();
    }

    @Override
    public Ref getRef(int in_parameterIndex) throws SQLException
    {
        throw notCapable();
    }

    @Override
    public RowId getRowId(String in_parameterName) throws SQLException
    {
        throw notCapable();
    }

    @Override
    public RowId getRowId(int in_parameterIndex) throws SQLException
    {
        throw notCapable();
    }

    @Override
    public SQLXML getSQLXML(String in_parameterName) throws SQLException
    {
        throw notCapable();
    }

    @Override
    public SQLXML getSQLXML(int in_parameterIndex) throws SQLException
    {
        throw notCapable();
    }

    @Override
    public short getShort(String in_parameterName) throws SQLException
    {
        throw notCapable();
    }

    @Override
    public short getShort(int in_parameterIndex) throws SQLException
    {
        throw notCapable();
    }

    @Override
    public String getString(String in_parameterName) throws SQLException
    {
        throw notCapable();
    }

    @Override
    public String getString(int in_parameterIndex) throws SQLException
    {
        throw notCapable();
    }

    @Override
    public Time getTime(String in_parameterName, Calendar in_calendar) throws SQLException
    {
        throw notCapable();
    }

    @Override
    public Time getTime(String in_parameterName) throws SQLException
    {
        throw notCapable();
    }

    @Override
    public Time getTime(int in_parameterIndex, Calendar in_calendar) throws SQLException
    {
        throw notCapable();
    }

    @Override
    public Time getTime(int in_parameterIndex) throws SQLException
    {
        throw notCapable();
    }

    @Override
    public Timestamp getTimestamp(String in_parameterName, Calendar in_calendar) throws SQLException
    {
        throw notCapable();
    }

    @Override
    public Timestamp getTimestamp(String in_parameterName) throws SQLException
    {
        throw notCapable();
    }

    @Override
    public Timestamp getTimestamp(int in_parameterIndex, Calendar in_calendar) throws SQLException
    {
        throw notCapable();
    }

    @Override
    public Timestamp getTimestamp(int in_parameterIndex) throws SQLException
    {
        throw notCapable();
    }

    @Override
    public URL getURL(String in_parameterName) throws SQLException
    {
        throw notCapable();
    }

    @Override
    public URL getURL(int in_parameterIndex) throws SQLException
    {
        throw notCapable();
    }

    /**
     * Registration is refused for every form, by name or by index, so no parameter of this
     * statement is ever marked as output and the getters above never have a value to return.
     */
    @Override
    public void registerOutParameter(String in_parameterName, int in_sqlType, String in_typeName) throws SQLException
    {
        throw notCapable();
    }

    @Override
    public void registerOutParameter(String in_parameterName, int in_sqlType, int in_scale) throws SQLException
    {
        throw notCapable();
    }

    @Override
    public void registerOutParameter(String in_parameterName, int in_sqlType) throws SQLException
    {
        throw notCapable();
    }

    /**
     * in_typeName, meant for user-defined and REF types, is ignored just like in_sqlType.
     */
    @Override
    public void registerOutParameter(int in_parameterIndex, int in_sqlType, String in_typeName) throws SQLException
    {
        throw notCapable();
    }

    /**
     * in_scale is not validated; a negative scale fails in the same way as a valid one.
     */
    @Override
    public void registerOutParameter(int in_parameterIndex, int in_sqlType, int in_scale) throws SQLException
    {
        throw notCapable();
    }

    @Override
    public void registerOutParameter(int in_parameterIndex, int in_sqlType) throws SQLException
    {
        throw notCapable();
    }

    /**
     * Setters by name fail without reading in_value, so a stream passed in is neither consumed nor
     * closed, and the caller still owns it.
     */
    @Override
    public void setAsciiStream(String in_parameterName, InputStream in_value, int in_length) throws SQLException
    {
        throw notCapable();
    }

    @Override
    public void setAsciiStream(String in_parameterName, InputStream in_value, long in_length) throws SQLException
    {
        throw notCapable();
    }

    @Override
    public void setAsciiStream(String in_parameterName, InputStream in_value) throws SQLException
    {
        throw notCapable();
    }

    /**
     * Only the setters by name are overridden; the setters by index from PreparedStatement are
     * not, so setBigDecimal(int, BigDecimal) still binds through SPreparedStatement.
     */
    @Override
    public void setBigDecimal(String in_parameterName, BigDecimal in_value) throws SQLException
    {
        throw notCapable();
    }

    @Override
    public void setBinaryStream(String in_parameterName, InputStream in_value, int in_length) throws SQLException
    {
        throw notCapable();
    }

    @Override
    public void setBinaryStream(String in_parameterName, InputStream in_value, long in_length) throws SQLException
    {
        throw notCapable();
    }

    @Override
    public void setBinaryStream(String in_parameterName, InputStream in_value) throws SQLException
    {
        throw notCapable();
    }

    /**
     * The length and stream forms fail alike, and in_length is not checked, so a negative length
     * gives this error and not a length error.
     */
    @Override
    public void setBlob(String in_parameterName, InputStream in_value, long in_length) throws SQLException
    {
        throw notCapable();
    }

    @Override
    public void setBlob(String in_parameterName, InputStream in_value) throws SQLException
    {
        throw notCapable();
    }

    @Override
    public void setBlob(String in_parameterName, Blob in_value) throws SQLException
    {
        throw notCapable();
    }

    @Override
    public void setBoolean(String in_parameterName, boolean in_value) throws SQLException
    {
        throw notCapable();
    }

    @Override
    public void setByte(String in_parameterName, byte in_value) throws SQLException
    {
        throw notCapable();
    }

    /**
     * A null or empty byte array gets the same result; nothing is copied.
     */
    @Override
    public void setBytes(String in_parameterName, byte[] in_value) throws SQLException
    {
        throw notCapable();
    }

    @Override
    public void setCharacterStream(String in_parameterName, Reader in_value, int in_length) throws SQLException
    {
        throw notCapable();
    }

    @Override
    public void setCharacterStream(String in_parameterName, Reader in_value, long in_length) throws SQLException
    {
        throw notCapable();
    }

    @Override
    public void setCharacterStream(String in_parameterName, Reader in_value) throws SQLException
    {
        throw notCapable();
    }

    @Override
    public void setClob(String in_parameterName, Reader in_value, long in_length) throws SQLException
    {
        throw notCapable();
    }

    @Override
    public void setClob(String in_parameterName, Reader in_value) throws SQLException
    {
        throw notCapable();
    }

    @Override
    public void setClob(String in_parameterName, Clob in_value) throws SQLException
    {
        throw notCapable();
    }

    /**
     * As with the date getters, the calendar is never read.
     */
    @Override
    public void setDate(String in_parameterName, Date in_value, Calendar in_calendar) throws SQLException
    {
        throw notCapable();
    }

    @Override
    public void setDate(String in_parameterName, Date in_value) throws SQLException
    {
        throw notCapable();
    }

    @Override
    public void setDouble(String in_parameterName, double in_value) throws SQLException
    {
        throw notCapable();
    }

    @Override
    public void setFloat(String in_parameterName, float in_value) throws SQLException
    {
        throw notCapable();
    }

    @Override
    public void setInt(String in_parameterName, int in_value) throws SQLException
    {
        throw notCapable();
    }

    @Override
    public void setLong(String in_parameterName, long in_value) throws SQLException
    {
        throw notCapable();
    }

    @Override
    public void setNCharacterStream(String in_parameterName, Reader in_value, long in_length) throws SQLException
    {
        throw notCapable();
    }

    @Override
    public void setNCharacterStream(String in_parameterName, Reader in_value) throws SQLException
    {
        throw notCapable();
    }

    @Override
    public void setNClob(String in_parameterName, Reader in_value, long in_length) throws SQLException
    {
        throw notCapable();
    }

    @Override
    public void setNClob(String in_parameterName, Reader in_value) throws SQLException
    {
        throw notCapable();
    }

    @Override
    public void setNClob(String in_parameterName, NClob in_value) throws SQLException
    {
        throw notCapable();
    }

    @Override
    public void setNString(String in_parameterName, String in_value) throws SQLException
    {
        throw notCapable();
    }

    /**
     * Fails even for a valid SQL type code; nulls must be bound by index through the inherited
     * setNull.
     */
    @Override
    public void setNull(String in_parameterName, int in_sqlType, String in_typeName) throws SQLException
    {
        throw notCapable();
    }

    @Override
    public void setNull(String in_parameterName, int in_sqlType) throws SQLException
    {
        throw notCapable();
    }

    /**
     * in_scaleOrLength is ignored along with the target type, so no conversion of in_value is
     * tried.
     */
    @Override
    public void setObject(String in_parameterName, Object in_value, int in_targetSqlType, int in_scaleOrLength) throws SQLException
    {
        throw notCapable();
    }

    @Override
    public void setObject(String in_parameterName, Object in_value, int in_targetSqlType) throws SQLException
    {
        throw notCapable();
    }

    @Override
    public void setObject(String in_parameterName, Object in_value) throws SQLException
    {
        throw notCapable();
    }

    @Override
    public void setRowId(String in_parameterName, RowId in_value) throws SQLException
    {
        throw notCapable();
    }

    @Override
    public void setSQLXML(String in_parameterName, SQLXML in_value) throws SQLException
    {
        throw notCapable();
    }

    @Override
    public void setShort(String in_parameterName, short in_value) throws SQLException
    {
        throw notCapable();
    }

    @Override
    public void setString(String in_parameterName, String in_value) throws SQLException
    {
        throw notCapable();
    }

    @Override
    public void setTime(String in_parameterName, Time in_value, Calendar in_calendar) throws SQLException
    {
        throw notCapable();
    }

    @Override
    public void setTime(String in_parameterName, Time in_value) throws SQLException
    {
        throw notCapable();
    }

    @Override
    public void setTimestamp(String in_parameterName, Timestamp in_value, Calendar in_calendar) throws SQLException
    {
        throw notCapable();
    }

    @Override
    public void setTimestamp(String in_parameterName, Timestamp in_value) throws SQLException
    {
        throw notCapable();
    }

    /**
     * This is the last of the setters by name; every one of them in this class ends in notCapable.
     */
    @Override
    public void setURL(String in_parameterName, URL in_value) throws SQLException
    {
        throw notCapable();
    }

    /**
     * wasNull reports on the last output value read, and no getter here ever returns one, so the
     * call fails instead of returning false.
     */
    @Override
    public boolean wasNull() throws SQLException
    {
        throw notCapable();
    }
}
