/*
 * Reads one marshalled value at a time through getters that match JDBC's result-set getters
 * without a column index, plus wasNull and a check of output-parameter registrations. A
 * registration is an immutable OutputParameterRegistration. It holds an SQL type, either as an int
 * code or as a java.sql.SQLType object, with an optional type name or scale.
 * checkOutputParameterRegistration reports unsupported types through RegistrationResult values.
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
import java.util.Map;

/**
 * Base interface for reading marshalled data, e.g. for SQLData:readSQL implementations.
 */

public interface DataSource
{
	/**
	 * Three outcomes: the registration is accepted, the type itself is unsupported, or conversion
	 * to that type is unsupported.
	 */
	enum RegistrationResult
	{
		REGISTRATION_SUCEEDED,
		REGISTERED_TYPE_NOT_SUPPORTED,
		CONVERSION_TO_REGISTERED_TYPE_NOT_SUPPORTED
	}

	/**
	 * Each constructor sets at most one of type name and scale and leaves the other null. int
	 * types are boxed to Integer, while Object types must pass checkType.
	 */
	final class OutputParameterRegistration
	{
		/**
		 * Holds either a boxed Integer type code or a java.sql.SQLType instance, so readers must
		 * test which one it is before using it.
		 */
		private final Object m_type;
		private final String m_typeName;
		private final Integer m_scale;

		public OutputParameterRegistration(int type)
		{
			m_type = type;
			m_typeName = null;
			m_scale = null;
		}

		public OutputParameterRegistration(int type, int scale)
		{
			m_type = type;
			m_typeName = null;
			m_scale = scale;
		}

		public OutputParameterRegistration(int type, String typeName)
		{
			m_type = type;
			m_typeName = typeName;
			m_scale = null;
		}

		/**
		 * Unlike the int constructors, the Object constructors validate the type first, so no
		 * registration is created for an invalid type.
		 */
		public OutputParameterRegistration(Object type)
		{
			checkType(type);
			m_type = type;
			m_typeName = null;
			m_scale = null;
		}

		public OutputParameterRegistration(Object type, int scale)
		{
			checkType(type);
			m_type = type;
			m_typeName = null;
			m_scale = scale;
		}

		public OutputParameterRegistration(Object type, String typeName)
		{
			checkType(type);
			m_type = type;
			m_typeName = typeName;
			m_scale = null;
		}

		/**
		 * Rejects anything that is not a java.sql.SQLType. When the runtime lacks that interface,
		 * this rejects every Object passed in, and null fails too because isInstance returns false
		 * for null.
		 */
		private void checkType(Object type)
		{
			if (!SqlTypeWrapper.isSQLType(type))
			{
				throw new RuntimeException(String.format(
						"'sqlType' parameter must implement java.sql.SQLType, was of type \"%s\" that did not!",
						type.getClass().getCanonicalName()));
			}
		}

		public Object getSqlType()
		{
			return m_type;
		}

		public String getTypeName()
		{
			return m_typeName;
		}

		/**
		 * Null means no scale was given, which is distinct from a scale of 0.
		 */
		public Integer getScale()
		{
			return m_scale;
		}
	}

	RegistrationResult checkOutputParameterRegistration(OutputParameterRegistration registration) throws SQLException;

	/**
	 * Takes no argument, so the answer comes from state the implementation keeps between calls.
	 */
	boolean wasNull() throws SQLException;

	String getString() throws IncorrectType, ConversionFailed, SQLException;

	boolean getBoolean() throws IncorrectType, ConversionFailed, SQLException;

	byte getByte() throws IncorrectType, ConversionFailed, SQLException;

	short getShort() throws IncorrectType, ConversionFailed, SQLException;

	int getInt() throws IncorrectType, ConversionFailed, SQLException;

	long getLong() throws IncorrectType, ConversionFailed, SQLException;

	float getFloat() throws IncorrectType, ConversionFailed, SQLException;

	double getDouble() throws IncorrectType, ConversionFailed, SQLException;

	/**
	 * Takes a scale, unlike the no-argument getBigDecimal further down.
	 */
	BigDecimal getBigDecimal(int scale) throws IncorrectType, ConversionFailed, SQLException;

	byte[] getBytes() throws IncorrectType, ConversionFailed, SQLException;

	Date getDate() throws IncorrectType, ConversionFailed, SQLException;

	Time getTime() throws IncorrectType, ConversionFailed, SQLException;

	Timestamp getTimestamp() throws IncorrectType, ConversionFailed, SQLException;

	InputStream getAsciiStream() throws IncorrectType, ConversionFailed, SQLException, Unsupported;

	InputStream getUnicodeStream() throws IncorrectType, ConversionFailed, SQLException, Unsupported;

	InputStream getBinaryStream() throws IncorrectType, ConversionFailed, SQLException, Unsupported;

	/**
	 * Declares no Unsupported, unlike the Map overload below, so an implementation must answer it
	 * or fail with one of the other three exceptions.
	 */
	Object getObject() throws IncorrectType, ConversionFailed, SQLException;

	Reader getCharacterStream() throws IncorrectType, ConversionFailed, SQLException, Unsupported;

	BigDecimal getBigDecimal() throws IncorrectType, ConversionFailed, SQLException;

	Object getObject(Map<String, Class<?>> map) throws IncorrectType, ConversionFailed, SQLException, Unsupported;

	Ref getRef() throws IncorrectType, SQLException, ConversionFailed, Unsupported;

	Blob getBlob() throws IncorrectType, SQLException, ConversionFailed, Unsupported;

	Clob getClob() throws IncorrectType, SQLException, ConversionFailed, Unsupported;

	Date getDate(Calendar cal) throws IncorrectType, ConversionFailed, SQLException;

	Time getTime(Calendar cal) throws IncorrectType, ConversionFailed, SQLException;

	Timestamp getTimestamp(Calendar cal) throws IncorrectType, ConversionFailed, SQLException;

	URL getURL() throws IncorrectType, SQLException, ConversionFailed, Unsupported;

	RowId getRowId() throws IncorrectType, SQLException, ConversionFailed, Unsupported;

	NClob getNClob() throws IncorrectType, SQLException, ConversionFailed, Unsupported;

	SQLXML getSQLXML() throws IncorrectType, SQLException, ConversionFailed, Unsupported;

	String getNString() throws IncorrectType, SQLException, ConversionFailed, Unsupported;

	Reader getNCharacterStream() throws IncorrectType, SQLException, ConversionFailed, Unsupported;

	<T> T getObject(Class<T> type) throws IncorrectType, SQLException, ConversionFailed, Unsupported;
}
