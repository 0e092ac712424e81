package com.brameto.googlebigquery.dsi.dataengine.interfaces.future;

import com.brameto.googlebigquery.dsi.dataengine.interfaces.IArray;
import com.brameto.googlebigquery.dsi.exceptions.ConversionFailed;
import com.brameto.googlebigquery.dsi.exceptions.IncorrectTypeException;
import com.brameto.googlebigquery.dsi.exceptions.future.UnsupportedException;
import com.brameto.googlebigquery.support.exceptions.ErrorException;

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
import java.util.Map;

/**
 * Reads the value of one column (or output parameter) in the current row, converted the way the
 * java.sql.ResultSet getter of the same name converts it. A value the source cannot convert to the
 * asked type throws ConversionFailed or IncorrectTypeException; a getter the source does not support
 * throws UnsupportedException.
 */
public interface IJDBCDataSource
{
    /**
     * @return True if the last value read was NULL.
     */
    boolean wasNull() throws ErrorException, SQLException;

    /**
     * @return The value as text; null for NULL.
     */
    String getString() throws ErrorException, IncorrectTypeException, ConversionFailed, SQLException;

    /**
     * @return The value as a boolean; false for NULL.
     */
    boolean getBoolean() throws ErrorException, IncorrectTypeException, ConversionFailed, SQLException;

    /**
     * @return The value as a byte; 0 for NULL.
     */
    byte getByte() throws ErrorException, IncorrectTypeException, ConversionFailed, SQLException;

    /**
     * @return The value as a short; 0 for NULL.
     */
    short getShort() throws ErrorException, IncorrectTypeException, ConversionFailed, SQLException;

    /**
     * @return The value as an int; 0 for NULL.
     */
    int getInt() throws ErrorException, IncorrectTypeException, ConversionFailed, SQLException;

    /**
     * @return The value as a long; 0 for NULL.
     */
    long getLong() throws ErrorException, IncorrectTypeException, ConversionFailed, SQLException;

    /**
     * @return The value as a float; 0 for NULL.
     */
    float getFloat() throws ErrorException, IncorrectTypeException, ConversionFailed, SQLException;

    /**
     * @return The value as a double; 0 for NULL.
     */
    double getDouble() throws ErrorException, IncorrectTypeException, ConversionFailed, SQLException;

    /**
     * @param in_scale The scale of the result.
     * @return The value as a decimal with the scale; null for NULL.
     */
    BigDecimal getBigDecimal(int in_scale) throws ErrorException, IncorrectTypeException, ConversionFailed, SQLException;

    /**
     * @return The value as bytes; null for NULL.
     */
    byte[] getBytes() throws ErrorException, IncorrectTypeException, ConversionFailed, SQLException;

    /**
     * @return The value as a date; null for NULL.
     */
    Date getDate() throws ErrorException, IncorrectTypeException, ConversionFailed, SQLException;

    /**
     * @return The value as a time; null for NULL.
     */
    Time getTime() throws ErrorException, IncorrectTypeException, ConversionFailed, SQLException;

    /**
     * @return The value as a timestamp; null for NULL.
     */
    Timestamp getTimestamp() throws ErrorException, IncorrectTypeException, ConversionFailed, SQLException;

    /**
     * @return The value as a stream of ASCII characters; null for NULL.
     */
    InputStream getAsciiStream() throws ErrorException, IncorrectTypeException, ConversionFailed, SQLException, UnsupportedException;

    /**
     * @return The value as a stream of UTF-16 (big endian) characters; null for NULL.
     */
    InputStream getUnicodeStream() throws ErrorException, IncorrectTypeException, ConversionFailed, SQLException, UnsupportedException;

    /**
     * @return The value as a stream of bytes; null for NULL.
     */
    InputStream getBinaryStream() throws ErrorException, IncorrectTypeException, ConversionFailed, SQLException, UnsupportedException;

    /**
     * @return The value as the Java object of its SQL type; null for NULL.
     */
    Object getObject() throws ErrorException, IncorrectTypeException, ConversionFailed, SQLException;

    /**
     * @return The value as a stream of characters; null for NULL.
     */
    Reader getCharacterStream() throws ErrorException, IncorrectTypeException, ConversionFailed, SQLException, UnsupportedException;

    /**
     * @return The value as a decimal; null for NULL.
     */
    BigDecimal getBigDecimal() throws ErrorException, IncorrectTypeException, ConversionFailed, SQLException;

    /**
     * @param in_typeMap The classes of user-defined types.
     * @return The value as a Java object; null for NULL.
     */
    Object getObject(Map<String, Class<?>> in_typeMap) throws ErrorException, IncorrectTypeException, ConversionFailed, SQLException, UnsupportedException;

    /**
     * @return The value as a reference; null for NULL.
     */
    Ref getRef() throws ErrorException, IncorrectTypeException, ConversionFailed, SQLException, UnsupportedException;

    /**
     * @return The value as a blob; null for NULL.
     */
    Blob getBlob() throws ErrorException, IncorrectTypeException, ConversionFailed, SQLException, UnsupportedException;

    /**
     * @return The value as a clob; null for NULL.
     */
    Clob getClob() throws ErrorException, IncorrectTypeException, ConversionFailed, SQLException, UnsupportedException;

    /**
     * @return The value as an array; null for NULL.
     */
    IArray getArray() throws ErrorException, IncorrectTypeException, ConversionFailed, SQLException, UnsupportedException;

    /**
     * @param in_calendar The calendar whose time zone the value is taken in.
     * @return The value as a date; null for NULL.
     */
    Date getDate(Calendar in_calendar) throws ErrorException, IncorrectTypeException, ConversionFailed, SQLException;

    /**
     * @param in_calendar The calendar whose time zone the value is taken in.
     * @return The value as a time; null for NULL.
     */
    Time getTime(Calendar in_calendar) throws ErrorException, IncorrectTypeException, ConversionFailed, SQLException;

    /**
     * @param in_calendar The calendar whose time zone the value is taken in.
     * @return The value as a timestamp; null for NULL.
     */
    Timestamp getTimestamp(Calendar in_calendar) throws ErrorException, IncorrectTypeException, ConversionFailed, SQLException;

    /**
     * @return The value as a URL; null for NULL.
     */
    URL getURL() throws ErrorException, IncorrectTypeException, ConversionFailed, SQLException, UnsupportedException;

    /**
     * @return The value as a row id; null for NULL.
     */
    RowId getRowId() throws ErrorException, IncorrectTypeException, ConversionFailed, SQLException, UnsupportedException;

    /**
     * @return The value as a national character clob; null for NULL.
     */
    NClob getNClob() throws ErrorException, IncorrectTypeException, ConversionFailed, SQLException, UnsupportedException;

    /**
     * @return The value as XML; null for NULL.
     */
    SQLXML getSQLXML() throws ErrorException, IncorrectTypeException, ConversionFailed, SQLException, UnsupportedException;

    /**
     * @return The value as national character text; null for NULL.
     */
    String getNString() throws ErrorException, IncorrectTypeException, ConversionFailed, SQLException, UnsupportedException;

    /**
     * @return The value as a stream of national characters; null for NULL.
     */
    Reader getNCharacterStream() throws ErrorException, IncorrectTypeException, ConversionFailed, SQLException, UnsupportedException;

    /**
     * @param in_type The class of the result.
     * @return The value as an object of the class; null for NULL.
     */
    <T> T getObject(Class<T> in_type) throws ErrorException, IncorrectTypeException, ConversionFailed, SQLException, UnsupportedException;

    /**
     * @return The value in the Java class the source holds it in; null for NULL.
     */
    Object get() throws ErrorException;

    /**
     * @return The value as a stream of characters, for character data; null for NULL.
     */
    Reader getAsReader() throws IncorrectTypeException, ConversionFailed, ErrorException;

    /**
     * @return The value as a stream of bytes, for binary data; null for NULL.
     */
    InputStream getAsInputStream() throws IncorrectTypeException, ConversionFailed, ErrorException;
}
