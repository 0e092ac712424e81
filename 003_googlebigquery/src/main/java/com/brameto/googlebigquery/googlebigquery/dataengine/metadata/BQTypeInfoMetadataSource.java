package com.brameto.googlebigquery.googlebigquery.dataengine.metadata;

import com.brameto.googlebigquery.dsi.dataengine.interfaces.IMetadataSource;
import com.brameto.googlebigquery.dsi.dataengine.utilities.DSITypeUtilities;
import com.brameto.googlebigquery.dsi.dataengine.utilities.DataWrapper;
import com.brameto.googlebigquery.dsi.dataengine.utilities.MetadataSourceColumnTag;
import com.brameto.googlebigquery.dsi.dataengine.utilities.Nullable;
import com.brameto.googlebigquery.dsi.dataengine.utilities.Searchable;
import com.brameto.googlebigquery.dsi.dataengine.utilities.TypeUtilities;
import com.brameto.googlebigquery.googlebigquery.BigQuery;
import com.brameto.googlebigquery.googlebigquery.core.BQConnectionOptions;
import com.brameto.googlebigquery.googlebigquery.core.BQDriver;
import com.brameto.googlebigquery.googlebigquery.exceptions.BQMessageKey;
import com.brameto.googlebigquery.support.ILogger;
import com.brameto.googlebigquery.support.LogUtilities;
import com.brameto.googlebigquery.support.exceptions.ErrorException;

import java.sql.Types;
import java.util.ArrayList;

/**
 * Table valued function that returns information on the supported data types.
 */
public class BQTypeInfoMetadataSource implements IMetadataSource
{

	private final ILogger m_logger;
	private final BQConnectionOptions m_settings;

	/**
	 * The type list is built once here. Later changes to the settings object do not alter it.
	 */
	public BQTypeInfoMetadataSource(ILogger in_logger, BQConnectionOptions in_settings)
	{


		LogUtilities.logFunctionEntrance(in_logger, in_logger);

		m_logger = in_logger;
		m_settings = in_settings;

		// Appending order is the row order returned. With the SQL dialect there are 17 rows,
		// otherwise 15.
		initializeDataTypes();
	}

	/**
	 * Initializes other values that the data types will depend on.
	 */
	private void initializeDataTypes()
	{
		LogUtilities.logFunctionEntrance(m_logger);

		/*
			Create data types from their SQL type, type name and column size,
			then override the TypeInfo defaults where a type differs.
		 */

		/*
			1. STRING: This includes variable-length character (Unicode) data. 
		 */
		final TypeInfo string = new TypeInfo(
			Types.VARCHAR,
			"STRING", (int)m_settings.m_stringColumnLength);
		// Character-like types quote literals with a single quote on both sides.
		string.m_literalPrefix = S_CHAR_TYPE_LITERAL_PREFIX_SUFFIX;
		string.m_literalSuffix = S_CHAR_TYPE_LITERAL_PREFIX_SUFFIX;
		string.m_caseSensitive = true;
		m_dataTypes.add(string);

		// ARRAY and STRUCT are listed only under the SQL dialect. Both are reported as VARCHAR
		// sized like STRING.
		if (BQConnectionOptions.QueryDialect.SQL == m_settings.m_queryDialect) {
			// In standard mode, add some types that only exist in SQL mode.

			// 2. ARRAY
			final TypeInfo array = new TypeInfo(
					Types.VARCHAR,
					"ARRAY",
					(int)m_settings.m_stringColumnLength);
			array.m_literalPrefix = S_CHAR_TYPE_LITERAL_PREFIX_SUFFIX;
			array.m_literalSuffix = S_CHAR_TYPE_LITERAL_PREFIX_SUFFIX;
			array.m_caseSensitive = true;
			m_dataTypes.add(array);

			// 3. STRUCT
			final TypeInfo struct = new TypeInfo(
					Types.VARCHAR,
					"STRUCT",
					(int)m_settings.m_stringColumnLength);
			struct.m_literalPrefix = S_CHAR_TYPE_LITERAL_PREFIX_SUFFIX;
			struct.m_literalSuffix = S_CHAR_TYPE_LITERAL_PREFIX_SUFFIX;
			struct.m_caseSensitive = true;
			m_dataTypes.add(struct);
		}

		/*
			4. BOOL or BOOLEAN: This type can be TRUE, FALSE, or NULL.
		 */
		final String boolName =
				((BQConnectionOptions.QueryDialect.SQL == m_settings.m_queryDialect) ?
				"BOOL" : "BOOLEAN");

		// The name follows the dialect: BOOL under SQL, BOOLEAN otherwise. FLOAT64/FLOAT and
		// INT64/INTEGER below work the same way.
		final TypeInfo bool = new TypeInfo(Types.BOOLEAN, boolName, (int) BigQuery.BOOL_LENGTH);
		bool.m_searchable = Searchable.PREDICATE_BASIC;
		m_dataTypes.add(bool);

		/*
			5. FLOAT or FLOAT64: This is a double-precision (64-bit) IEEE 754 floating-point number.
		 */
		final String floatName =
				((BQConnectionOptions.QueryDialect.SQL == m_settings.m_queryDialect) ?
						"FLOAT64" : "FLOAT");

		final TypeInfo floatData = new TypeInfo(Types.DOUBLE, floatName, (int) BigQuery.DOUBLE_LENGTH);
		floatData.m_searchable = Searchable.PREDICATE_BASIC;
		m_dataTypes.add(floatData);

		/*
			6. INTEGER or INT64: This is a 64-bit integer.
		 */
		final String intName =
				((BQConnectionOptions.QueryDialect.SQL == m_settings.m_queryDialect) ?
						"INT64" : "INTEGER");

		final TypeInfo integer = new TypeInfo(Types.BIGINT, intName, (int) BigQuery.BIGINT_LENGTH);
		integer.m_searchable = Searchable.PREDICATE_BASIC;
		m_dataTypes.add(integer);

		/*
			7. DATE: This is a logical calendar date.
		 */
		final TypeInfo date = new TypeInfo(Types.DATE, "DATE", (int) BigQuery.DATE_LENGTH);
		date.m_literalPrefix = S_CHAR_TYPE_LITERAL_PREFIX_SUFFIX;
		date.m_literalSuffix = S_CHAR_TYPE_LITERAL_PREFIX_SUFFIX;
		m_dataTypes.add(date);

		/*
			8. TIME: This represents a time independent of a specific day.
		 */
		final TypeInfo time = new TypeInfo(Types.TIME, "TIME", (int) BigQuery.TIME_LENGTH);
		time.m_literalPrefix = S_CHAR_TYPE_LITERAL_PREFIX_SUFFIX;
		time.m_literalSuffix = S_CHAR_TYPE_LITERAL_PREFIX_SUFFIX;
		// The scale columns are filled for TIME, so TIME reports scale 0 to 6. DATETIME and
		// TIMESTAMP keep the default maximum of 0.
		time.m_maxScale = 6;
		m_dataTypes.add(time);

		/*
			9. DATETIME: This represents a calendar date and a time.
		 */
		final TypeInfo dateTime = new TypeInfo(Types.TIMESTAMP, "DATETIME", (int) BigQuery.DATETIME_LENGTH);
		// DATETIME and TIMESTAMP both map to Types.TIMESTAMP, so only the type name tells them
		// apart.
		dateTime.m_literalPrefix = S_CHAR_TYPE_LITERAL_PREFIX_SUFFIX;
		dateTime.m_literalSuffix = S_CHAR_TYPE_LITERAL_PREFIX_SUFFIX;
		m_dataTypes.add(dateTime);

		/*
			10. TIMESTAMP: This represents an absolute point in time.
		*/
		final TypeInfo timestamp = new TypeInfo(Types.TIMESTAMP, "TIMESTAMP", (int) BigQuery.TIMESTAMP_LENGTH);
		timestamp.m_literalPrefix = S_CHAR_TYPE_LITERAL_PREFIX_SUFFIX;
		timestamp.m_literalSuffix = S_CHAR_TYPE_LITERAL_PREFIX_SUFFIX;
		m_dataTypes.add(timestamp);

		/*
			11. BYTES: A variable-length binary value.
		 */
		final TypeInfo bytes = new TypeInfo(
				Types.VARBINARY,
				"BYTES", (int) BigQuery.VARBINARY_LENGTH);
		bytes.m_literalPrefix = S_CHAR_TYPE_LITERAL_PREFIX_SUFFIX;
		bytes.m_literalSuffix = S_CHAR_TYPE_LITERAL_PREFIX_SUFFIX;
		m_dataTypes.add(bytes);

		/*
			12. NUMERIC: Represents a decimal value with precision of 38 digits, scale 9
		 */
		final TypeInfo numeric = new TypeInfo(Types.NUMERIC, "NUMERIC", BigQuery.NUMERIC_PRECISION);
		// NUMERIC is exact numeric, so both scale bounds are reported. The minimum comes from
		// BigQuery.NUMERIC_SCALE, the maximum is fixed at 38, and the precision is passed as the
		// column size.
		numeric.m_createParams = "PRECISION,SCALE";
		numeric.m_searchable = Searchable.PREDICATE_BASIC;
		numeric.m_minScale = BigQuery.NUMERIC_SCALE;
		numeric.m_maxScale = 38;
		numeric.m_fixedPrecScale = true;
		m_dataTypes.add(numeric);

		/*
			13. GEOGRAPHY: This type represents a set of points on the Earth's surface.
		 */
		final TypeInfo geography = new TypeInfo(
				Types.VARCHAR,
				"GEOGRAPHY", (int)m_settings.m_stringColumnLength);
		// GEOGRAPHY, INTERVAL, JSON and RANGE are VARCHAR with no literal prefix or suffix, so
		// those columns come back as null strings.
		geography.m_searchable = Searchable.PREDICATE_NONE;
		m_dataTypes.add(geography);

		/*
			14. BIGNUMERIC: An integer or fractional decimal value.
		 */
		final TypeInfo bigNumeric = new TypeInfo(Types.NUMERIC, "BIGNUMERIC", BigQuery.BIGNUMERIC_PRECISION);
		bigNumeric.m_createParams = "PRECISION,SCALE";
		bigNumeric.m_searchable = Searchable.PREDICATE_BASIC;
		bigNumeric.m_minScale = BigQuery.BIGNUMERIC_SCALE;
		// BIGNUMERIC follows the NUMERIC pattern, with its maximum scale fixed at 77.
		bigNumeric.m_maxScale = 77;
		bigNumeric.m_fixedPrecScale = true;
		m_dataTypes.add(bigNumeric);

		/*
			15. INTERVAL: A duration of time.
		 */
		final TypeInfo interval = new TypeInfo(
				Types.VARCHAR,
				"INTERVAL", (int)m_settings.m_stringColumnLength);
		interval.m_searchable = Searchable.PREDICATE_NONE;
		m_dataTypes.add(interval);

		/*
		    16. JSON: A representation of a JSON document
		 */
		final TypeInfo json = new TypeInfo(Types.VARCHAR, "JSON",  (int)m_settings.m_stringColumnLength);
		json.m_searchable = Searchable.PREDICATE_NONE;
		m_dataTypes.add(json);

		/*
			17. RANGE: A range of DATE, TIMESTAMP, or DATETIME values.
		 */
		final TypeInfo range = new TypeInfo(
				Types.VARCHAR,
				"RANGE", (int)m_settings.m_stringColumnLength);
		range.m_searchable = Searchable.PREDICATE_NONE;
		m_dataTypes.add(range);
	}

	/**
	 * {@inheritDoc}.
	 */
	@Override
	public void close()
	{
		LogUtilities.logFunctionEntrance(m_logger);
		closeCursor();
	}

	/**
	 * {@inheritDoc}.
	 */
	@Override
	public void closeCursor()
	{
		LogUtilities.logFunctionEntrance(m_logger);
		// With the flag cleared, the next moveToNextRow restarts at index 0.
		m_isFetching = false;
	}

	/**
	 * {@inheritDoc}.
	 */
	@Override
	public boolean getMetadata(
			final MetadataSourceColumnTag in_columnTag,
			final long in_offset,
			final long in_length,
			final DataWrapper out_data) throws ErrorException
	{
		LogUtilities.logFunctionEntrance(m_logger, in_columnTag, in_offset, in_length);

		switch (in_columnTag)
		{
			case DATA_TYPE_NAME:
				return DSITypeUtilities.outputVarCharStringData(
						m_dataTypes.get(m_currentIndex).m_typeName,
						out_data,
						in_offset,
						in_length);

			case DATA_TYPE:
				out_data.setSmallInt(m_dataTypes.get(m_currentIndex).m_sqlType);
				break;

			case COLUMN_SIZE:
				out_data.setInteger(m_dataTypes.get(m_currentIndex).m_columnSize);
				break;

			case LITERAL_PREFIX:
				return DSITypeUtilities.outputVarCharStringData(
						m_dataTypes.get(m_currentIndex).m_literalPrefix,
						out_data,
						in_offset,
						in_length);

			case LITERAL_SUFFIX:
				return DSITypeUtilities.outputVarCharStringData(
						m_dataTypes.get(m_currentIndex).m_literalSuffix,
						out_data,
						in_offset,
						in_length);

			case CREATE_PARAM:
				return DSITypeUtilities.outputVarCharStringData(
						m_dataTypes.get(m_currentIndex).m_createParams,
						out_data,
						in_offset,
						in_length);

			case NULLABLE:
				// The value reported is the enum's ordinal, so reordering the Nullable or
				// Searchable constants changes what is returned.
				out_data.setSmallInt(m_dataTypes.get(m_currentIndex).m_nullable.ordinal());
				break;

			case CASE_SENSITIVE:
				if (m_dataTypes.get(m_currentIndex).m_caseSensitive)
				{
					out_data.setSmallInt(1);
				}
				else
				{
					out_data.setSmallInt(0);
				}
				break;

			case SEARCHABLE:
				out_data.setSmallInt(m_dataTypes.get(m_currentIndex).m_searchable.ordinal());
				break;

			case UNSIGNED_ATTRIBUTE:
				TypeInfo typeInfo = m_dataTypes.get(m_currentIndex);
				// No type here sets m_unsignedAttr, so numeric types report 0 and all others
				// report NULL.
				if (TypeUtilities.isApproximateNumericType(typeInfo.m_sqlType) ||
					TypeUtilities.isExactNumericType(typeInfo.m_sqlType) ||
						TypeUtilities.isIntegerType(typeInfo.m_sqlType))
				{
					// This is a numeric type.
					if (m_dataTypes.get(m_currentIndex).m_unsignedAttr)
					{
						out_data.setSmallInt(1);
					}
					else
					{
						out_data.setSmallInt(0);
					}
				}
				else
				{
					// This isn't a numeric type so we should return NULL.
					out_data.setNull(Types.SMALLINT);
				}
				break;

			case FIXED_PREC_SCALE:
				// Only NUMERIC and BIGNUMERIC set this flag to true.
				out_data.setBoolean(m_dataTypes.get(m_currentIndex).m_fixedPrecScale);
				break;

			case AUTO_UNIQUE:
				typeInfo = m_dataTypes.get(m_currentIndex);
				if (TypeUtilities.isApproximateNumericType(typeInfo.m_sqlType) ||
					TypeUtilities.isExactNumericType(typeInfo.m_sqlType) ||
						TypeUtilities.isIntegerType(typeInfo.m_sqlType))
				{
					// This is a numeric type.
					if (-1 == m_dataTypes.get(m_currentIndex).m_autoUnique)
					{
						out_data.setNull(Types.SMALLINT);
					}
					else
					{
						out_data.setSmallInt(m_dataTypes.get(m_currentIndex).m_autoUnique);
					}
				}
				else
				{
					// This isn't a numeric type so we should return NULL.
					out_data.setNull(Types.SMALLINT);
				}
				break;

			case LOCAL_TYPE_NAME:
				return DSITypeUtilities.outputVarCharStringData(
						m_dataTypes.get(m_currentIndex).m_typeName,
						out_data,
						in_offset,
						in_length);

			case MINIMUM_SCALE:
				typeInfo = m_dataTypes.get(m_currentIndex);
				// DATE, VARCHAR, BOOLEAN, DOUBLE and VARBINARY types fall outside this test and
				// report NULL.
				if (TypeUtilities.isExactNumericType(typeInfo.m_sqlType) ||
						TypeUtilities.isIntegerType(typeInfo.m_sqlType) ||
						Types.BIT == typeInfo.m_sqlType ||
						Types.TIME == typeInfo.m_sqlType ||
						Types.TIMESTAMP == typeInfo.m_sqlType)
				{
					// Exact numeric, integer, bit and time types report a scale.
					out_data.setSmallInt(m_dataTypes.get(m_currentIndex).m_minScale);
				}
				else
				{
					out_data.setNull(Types.SMALLINT);
				}
				break;

			case MAXIMUM_SCALE:
				typeInfo = m_dataTypes.get(m_currentIndex);
				if (TypeUtilities.isExactNumericType(typeInfo.m_sqlType) ||
						TypeUtilities.isIntegerType(typeInfo.m_sqlType) ||
						Types.BIT == typeInfo.m_sqlType ||
						Types.TIME == typeInfo.m_sqlType ||
						Types.TIMESTAMP == typeInfo.m_sqlType)
				{
					// Exact numeric, integer, bit and time types report a scale.
					out_data.setSmallInt(m_dataTypes.get(m_currentIndex).m_maxScale);
				}
				else
				{
					out_data.setNull(Types.SMALLINT);
				}
				break;

			case SQL_DATA_TYPE:
				out_data.setSmallInt(TypeUtilities.getVerboseTypeFromConciseType(m_dataTypes.get(m_currentIndex).m_sqlType));
				break;

			case SQL_DATETIME_SUB:
				// Get the interval code.
				final short type = TypeUtilities.getIntervalCodeFromConciseType(m_dataTypes.get(m_currentIndex).m_sqlType);
				if (0 == type)
				{
					// This isn't an interval type.
					out_data.setNull(Types.SMALLINT);
				}
				else
				{
					out_data.setSmallInt(type);
				}
				break;

			case NUM_PREC_RADIX:
				typeInfo = m_dataTypes.get(m_currentIndex);
				// FLOAT64/FLOAT maps to DOUBLE and gets radix 2. NUMERIC, BIGNUMERIC and the
				// integer type get 10.
				if (TypeUtilities.isApproximateNumericType(typeInfo.m_sqlType))
				{
					out_data.setInteger(2L);
				}
				else if (TypeUtilities.isExactNumericType(typeInfo.m_sqlType) ||
						TypeUtilities.isIntegerType(typeInfo.m_sqlType))
				{
					out_data.setInteger(10L);
				}
				else
				{
					out_data.setNull(Types.INTEGER);
				}
				break;

			case INTERVAL_PRECISION:
				out_data.setNull(Types.SMALLINT);
				break;
			case USER_DATA_TYPE:
				out_data.setSmallInt(0);
				break;

			default:
				throw (BQDriver.s_BQMessages.createGeneralException(
						BQMessageKey.METADATA_COLUMN_NOT_FOUND_ERR.name(),
						new String[]{in_columnTag.toString()}));
		}
		return false;
	}

	/**
	 * {@inheritDoc}.
	 */
	@Override
	public boolean hasMoreRows()
	{
		LogUtilities.logFunctionEntrance(m_logger);

		// Checks whether another entry follows the current one. With 17 entries, index 15 gives
		// true and index 16 gives false.
		return (1 + m_currentIndex) < m_dataTypes.size();
	}

	/**
	 * {@inheritDoc}.
	 */
	@Override
	public boolean moveToNextRow()
	{
		LogUtilities.logFunctionEntrance(m_logger);

		// The first call, and the first call after closeCursor, starts at 0. With 17 entries the
		// 18th call returns false, and further calls keep raising the index.
		if (m_isFetching)
		{
			m_currentIndex++;
		}
		else
		{
			m_isFetching = true;
			m_currentIndex = 0;
		}

		return m_currentIndex < m_dataTypes.size();
	}


	/**
	 * The real data types information hard coded in the driver.
	 */
	private static class TypeInfo
	{
		/**
		 * Initialize a new TypeInfo.
		 * @param in_sqlType The sql type value.
		 * @param in_typeName The type name.
		 * @param in_columnSize The max column size.
		 */
		public TypeInfo(int in_sqlType, String in_typeName, int in_columnSize)
		{
			m_sqlType = in_sqlType;
			m_typeName = in_typeName;
			m_columnSize = in_columnSize;
			m_literalPrefix = null;
			m_literalSuffix = null;
			m_createParams = null;
			m_nullable = Nullable.NULLABLE;
			m_caseSensitive = false;
			m_searchable = Searchable.SEARCHABLE;
			m_unsignedAttr = false;
			m_fixedPrecScale = false;
			// -1 means no auto-unique value, which getMetadata reports as NULL. The other defaults
			// here make every type nullable, searchable and case-insensitive unless it overrides
			// them.
			m_autoUnique = -1;
			m_minScale = 0;
			m_maxScale = 0;
		}

		// Basic fields.
		public String m_typeName;
		public int m_sqlType;
		public int m_columnSize;

		// Other non-required fields.
		public String m_literalPrefix;
		public String m_literalSuffix;
		public String m_createParams;
		public Nullable m_nullable;
		public boolean m_caseSensitive;
		public Searchable m_searchable;
		public boolean m_unsignedAttr;
		public boolean m_fixedPrecScale;
		public short m_autoUnique;
		public short m_minScale;
		public short m_maxScale;
	}

	/**
	 * List position is row position. m_currentIndex indexes this list directly.
	 */
	ArrayList<TypeInfo> m_dataTypes = new ArrayList<>();

	private static final String S_CHAR_TYPE_LITERAL_PREFIX_SUFFIX = "'";

	private int m_currentIndex = 0;
	private boolean m_isFetching = false;

}
