package com.brameto.googlebigquery.dsi.dataengine.interfaces.future;

import com.brameto.googlebigquery.dsi.dataengine.utilities.SqlTypeWrapper;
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

/**
 * The sink of an input parameter that takes the values of the java.sql.PreparedStatement setters (without
 * the parameter index): each setter sets the value of the parameter set being bound, converted to the
 * parameter's type.
 * <p>
 * Every setter throws ErrorException when the value cannot be converted to the type of the parameter
 * (ConversionFailed, IncorrectTypeException, ...) and SQLException when a JDBC object given fails.
 */
public interface IJDBCDataSink extends ISqlDataSink
{
    /**
     * Sets NULL.
     */
    void setNull(int in_sqlType) throws ErrorException, SQLException;

    /**
     * Sets NULL of a user-defined or REF type.
     */
    void setNull(int in_sqlType, String in_typeName) throws ErrorException, SQLException;

    /**
     * Sets a boolean.
     */
    void setBoolean(boolean in_value) throws ErrorException, SQLException;

    /**
     * Sets a byte.
     */
    void setByte(byte in_value) throws ErrorException, SQLException;

    /**
     * Sets a short.
     */
    void setShort(short in_value) throws ErrorException, SQLException;

    /**
     * Sets an int.
     */
    void setInt(int in_value) throws ErrorException, SQLException;

    /**
     * Sets a long.
     */
    void setLong(long in_value) throws ErrorException, SQLException;

    /**
     * Sets a float.
     */
    void setFloat(float in_value) throws ErrorException, SQLException;

    /**
     * Sets a double.
     */
    void setDouble(double in_value) throws ErrorException, SQLException;

    /**
     * Sets an exact number; null for NULL.
     */
    void setBigDecimal(BigDecimal in_value) throws ErrorException, SQLException;

    /**
     * Sets text; null for NULL.
     */
    void setString(String in_value) throws ErrorException, SQLException;

    /**
     * Sets national character text; null for NULL.
     */
    void setNString(String in_value) throws ErrorException, SQLException;

    /**
     * Sets binary data; null for NULL.
     */
    void setBytes(byte[] in_value) throws ErrorException, SQLException;

    /**
     * Sets a date; null for NULL.
     */
    void setDate(Date in_value) throws ErrorException, SQLException;

    /**
     * Sets the day a date is on in the calendar's time zone; null for NULL.
     */
    void setDate(Date in_value, Calendar in_calendar) throws ErrorException, SQLException;

    /**
     * Sets a time of day; null for NULL.
     */
    void setTime(Time in_value) throws ErrorException, SQLException;

    /**
     * Sets the time of day a time has in the calendar's time zone; null for NULL.
     */
    void setTime(Time in_value, Calendar in_calendar) throws ErrorException, SQLException;

    /**
     * Sets a timestamp; null for NULL.
     */
    void setTimestamp(Timestamp in_value) throws ErrorException, SQLException;

    /**
     * Sets the wall-clock value a timestamp has in the calendar's time zone; null for NULL.
     */
    void setTimestamp(Timestamp in_value, Calendar in_calendar) throws ErrorException, SQLException;

    /**
     * Sets a value of one of the JDBC classes, by its class; null for NULL.
     */
    void setObject(Object in_value) throws ErrorException, SQLException;

    /**
     * Sets a value of one of the JDBC classes as the given java.sql.Types type; null for NULL.
     */
    void setObject(Object in_value, int in_targetSqlType) throws ErrorException, SQLException;

    /**
     * Sets a value of one of the JDBC classes as the given java.sql.Types type, with the scale (numbers) or length (streams) given; null for NULL.
     */
    void setObject(Object in_value, int in_targetSqlType, int in_scaleOrLength) throws ErrorException, SQLException;

    /**
     * Sets a value of one of the JDBC classes as the given java.sql.SQLType; null for NULL.
     */
    void setObject(Object in_value, SqlTypeWrapper in_targetSqlType) throws ErrorException, SQLException;

    /**
     * Sets a value of one of the JDBC classes as the given java.sql.SQLType, with the scale (numbers) or length (streams) given; null for NULL.
     */
    void setObject(Object in_value, SqlTypeWrapper in_targetSqlType, int in_scaleOrLength) throws ErrorException, SQLException;

    /**
     * Sets ASCII text read from the stream to its end; null for NULL.
     */
    void setAsciiStream(InputStream in_stream) throws ErrorException, SQLException;

    /**
     * Sets ASCII text of the given number of bytes read from the stream; null for NULL.
     */
    void setAsciiStream(InputStream in_stream, int in_length) throws ErrorException, SQLException;

    /**
     * Sets ASCII text of the given number of bytes read from the stream; null for NULL.
     */
    void setAsciiStream(InputStream in_stream, long in_length) throws ErrorException, SQLException;

    /**
     * Sets UTF-8 text of the given number of bytes read from the stream; null for NULL.
     */
    void setUnicodeStream(InputStream in_stream, int in_length) throws ErrorException, SQLException;

    /**
     * Sets binary data read from the stream to its end; null for NULL.
     */
    void setBinaryStream(InputStream in_stream) throws ErrorException, SQLException;

    /**
     * Sets binary data of the given number of bytes read from the stream; null for NULL.
     */
    void setBinaryStream(InputStream in_stream, int in_length) throws ErrorException, SQLException;

    /**
     * Sets binary data of the given number of bytes read from the stream; null for NULL.
     */
    void setBinaryStream(InputStream in_stream, long in_length) throws ErrorException, SQLException;

    /**
     * Sets text read from the reader to its end; null for NULL.
     */
    void setCharacterStream(Reader in_reader) throws ErrorException, SQLException;

    /**
     * Sets text of the given number of characters read from the reader; null for NULL.
     */
    void setCharacterStream(Reader in_reader, int in_length) throws ErrorException, SQLException;

    /**
     * Sets text of the given number of characters read from the reader; null for NULL.
     */
    void setCharacterStream(Reader in_reader, long in_length) throws ErrorException, SQLException;

    /**
     * Sets national character text read from the reader to its end; null for NULL.
     */
    void setNCharacterStream(Reader in_reader) throws ErrorException, SQLException;

    /**
     * Sets national character text of the given number of characters read from the reader; null for NULL.
     */
    void setNCharacterStream(Reader in_reader, long in_length) throws ErrorException, SQLException;

    /**
     * Sets the data of a BLOB; null for NULL.
     */
    void setBlob(Blob in_value) throws ErrorException, SQLException;

    /**
     * Sets BLOB data read from the stream to its end; null for NULL.
     */
    void setBlob(InputStream in_stream) throws ErrorException, SQLException;

    /**
     * Sets BLOB data of the given number of bytes read from the stream; null for NULL.
     */
    void setBlob(InputStream in_stream, long in_length) throws ErrorException, SQLException;

    /**
     * Sets the text of a CLOB; null for NULL.
     */
    void setClob(Clob in_value) throws ErrorException, SQLException;

    /**
     * Sets CLOB text read from the reader to its end; null for NULL.
     */
    void setClob(Reader in_reader) throws ErrorException, SQLException;

    /**
     * Sets CLOB text of the given number of characters read from the reader; null for NULL.
     */
    void setClob(Reader in_reader, long in_length) throws ErrorException, SQLException;

    /**
     * Sets the text of an NCLOB; null for NULL.
     */
    void setNClob(NClob in_value) throws ErrorException, SQLException;

    /**
     * Sets NCLOB text read from the reader to its end; null for NULL.
     */
    void setNClob(Reader in_reader) throws ErrorException, SQLException;

    /**
     * Sets NCLOB text of the given number of characters read from the reader; null for NULL.
     */
    void setNClob(Reader in_reader, long in_length) throws ErrorException, SQLException;

    /**
     * Sets an array; null for NULL.
     */
    void setArray(IJDBCArray in_value) throws ErrorException, SQLException;

    /**
     * Sets a REF; null for NULL.
     */
    void setRef(Ref in_value) throws ErrorException, SQLException;

    /**
     * Sets a ROWID; null for NULL.
     */
    void setRowId(RowId in_value) throws ErrorException, SQLException;

    /**
     * Sets an XML value; null for NULL.
     */
    void setSQLXML(SQLXML in_value) throws ErrorException, SQLException;

    /**
     * Sets a URL as a DATALINK; null for NULL.
     */
    void setURL(URL in_value) throws ErrorException, SQLException;
}
