/*
 * Receives one value at a time through typed setters that match the JDBC parameter setters without
 * a parameter index. They cover primitives, BigDecimal, strings, byte arrays, dates and times,
 * streams, LOBs, refs, URLs, row ids, XML and plain objects. Every setter declares IncorrectType,
 * ConversionFailed and SQLException, and only some also declare Unsupported. A target SQL type is
 * given either as an int code or as a SqlTypeWrapper. Implementations must provide every overload,
 * because the interface has no default methods that could route one overload to another.
 */
package com.brameto.googlebigquery.serverdsiiplugin.data;

import com.brameto.googlebigquery.serverdsiiplugin.exceptions.ConversionFailed;
import com.brameto.googlebigquery.serverdsiiplugin.exceptions.IncorrectType;
import com.brameto.googlebigquery.serverdsiiplugin.exceptions.Unsupported;

import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.net.URL;
import java.sql.Blob;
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

/**
 * Base interface for simple marshalling of SQLData:toSQL implementations.
 */
public interface DataSink
{
	/**
	 * Takes only an int type code, and the overload further down adds a type name. Unlike the
	 * plain value setters, this one may throw Unsupported.
	 */
	void setNull(int sqlType) throws IncorrectType, ConversionFailed, SQLException, Unsupported;

    /**
     * From here through setTimestamp, and also for the Calendar overloads, no Unsupported is
     * declared. An implementation can refuse these values only with IncorrectType,
     * ConversionFailed or SQLException.
     */
    void setBoolean(boolean value) throws IncorrectType, ConversionFailed, SQLException;

    void setByte(byte value) throws IncorrectType, ConversionFailed, SQLException;

    void setShort(short value) throws IncorrectType, ConversionFailed, SQLException;

    void setInt(int value) throws IncorrectType, ConversionFailed, SQLException;

    void setLong(long value) throws IncorrectType, ConversionFailed, SQLException;

    void setFloat(float value) throws IncorrectType, ConversionFailed, SQLException;

    void setDouble(double value) throws IncorrectType, ConversionFailed, SQLException;

    void setBigDecimal(BigDecimal value) throws IncorrectType, ConversionFailed, SQLException;

    void setString(String value) throws IncorrectType, ConversionFailed, SQLException;

    void setBytes(byte[] value) throws IncorrectType, ConversionFailed, SQLException;

    void setDate(Date value) throws IncorrectType, ConversionFailed, SQLException;

    void setTime(Time value) throws IncorrectType, ConversionFailed, SQLException;

    void setTimestamp(Timestamp value) throws IncorrectType, ConversionFailed, SQLException;

    /**
     * Stream setters come in three shapes: an int length here, a long length further down, and no
     * length at all. Each shape is a separate method, so each must be implemented on its own.
     */
    void setAsciiStream(InputStream stream, int length) throws IncorrectType, ConversionFailed, SQLException, Unsupported;

    void setUnicodeStream(InputStream stream, int length) throws IncorrectType, ConversionFailed, SQLException, Unsupported;

    void setBinaryStream(InputStream stream, int length) throws IncorrectType, ConversionFailed, SQLException, Unsupported;

    /**
     * Here the int is a target SQL type code, not a scale or length.
     */
    void setObject(Object value, int targetSqlType) throws IncorrectType, ConversionFailed, SQLException, Unsupported;

    /**
     * This needs its own name because setObject(Object, int) already exists with the int as a type
     * code. Java cannot declare two methods with the same parameter types.
     */
    void setObjectWithScaleOrLength(Object value, int scaleOrLength) throws IncorrectType, ConversionFailed, SQLException, Unsupported;

    /**
     * No target type is given, so the choice of type is left to the implementation.
     */
    void setObject(Object value) throws IncorrectType, ConversionFailed, SQLException, Unsupported;

    void setCharacterStream(Reader reader, int length) throws SQLException, IncorrectType, ConversionFailed, Unsupported;

    void setRef(Ref ref) throws IncorrectType, ConversionFailed, SQLException, Unsupported;

    void setBlob(Blob blob) throws IncorrectType, ConversionFailed, SQLException, Unsupported;

    void setClob(Clob clob) throws IncorrectType, ConversionFailed, SQLException, Unsupported;

    void setDate(Date date, Calendar calendar) throws IncorrectType, ConversionFailed, SQLException;

    void setTime(Time time, Calendar calendar) throws IncorrectType, ConversionFailed, SQLException;

    void setTimestamp(Timestamp timestamp, Calendar calendar) throws IncorrectType, ConversionFailed, SQLException;

    /**
     * Extended form of setNull that also carries a type name string.
     */
    void setNull(int sqlType, String typeName) throws IncorrectType, ConversionFailed, SQLException, Unsupported;

    void setURL(URL url) throws IncorrectType, ConversionFailed, SQLException, Unsupported;

    void setRowId(RowId rowId) throws IncorrectType, ConversionFailed, SQLException, Unsupported;

    void setNString(String value) throws IncorrectType, ConversionFailed, SQLException, Unsupported;

    void setNCharacterStream(Reader reader, long length) throws IncorrectType, ConversionFailed, SQLException, Unsupported;

    void setNClob(NClob nClob) throws IncorrectType, ConversionFailed, SQLException, Unsupported;

    void setClob(Reader reader, long length) throws IncorrectType, ConversionFailed, SQLException, Unsupported;

    void setBlob(InputStream stream, long length) throws IncorrectType, ConversionFailed, SQLException, Unsupported;

    void setNClob(Reader reader, long length) throws IncorrectType, ConversionFailed, SQLException, Unsupported;

    void setSQLXML(SQLXML xmlObject) throws IncorrectType, ConversionFailed, SQLException, Unsupported;

    /**
     * Combines a target type code and a scale or length in one call.
     */
    void setObject(Object value, int targetSqlType, int scaleOrLength) throws IncorrectType, ConversionFailed, SQLException, Unsupported;

    void setAsciiStream(InputStream stream, long length) throws IncorrectType, ConversionFailed, SQLException, Unsupported;

    void setBinaryStream(InputStream stream, long length) throws IncorrectType, ConversionFailed, SQLException, Unsupported;

    void setCharacterStream(Reader reader, long length) throws IncorrectType, ConversionFailed, SQLException, Unsupported;

    void setAsciiStream(InputStream stream) throws IncorrectType, ConversionFailed, SQLException, Unsupported;

    void setBinaryStream(InputStream stream) throws IncorrectType, ConversionFailed, SQLException, Unsupported;

    void setCharacterStream(Reader reader) throws IncorrectType, ConversionFailed, SQLException, Unsupported;

    void setNCharacterStream(Reader reader) throws IncorrectType, ConversionFailed, SQLException, Unsupported;

    void setClob(Reader reader) throws IncorrectType, ConversionFailed, SQLException, Unsupported;

    void setBlob(InputStream stream) throws IncorrectType, ConversionFailed, SQLException, Unsupported;

    void setNClob(Reader reader) throws IncorrectType, ConversionFailed, SQLException, Unsupported;

    /**
     * Takes the SQL type as a SqlTypeWrapper rather than an int, so this interface never names
     * java.sql.SQLType directly. That type is reached only through reflection inside the wrapper.
     */
    void setObject(Object value, SqlTypeWrapper sqlType, int scaleOrLength) throws IncorrectType, ConversionFailed, SQLException, Unsupported;

    void setObject(Object value, SqlTypeWrapper sqlType) throws IncorrectType, ConversionFailed, SQLException, Unsupported;
}
