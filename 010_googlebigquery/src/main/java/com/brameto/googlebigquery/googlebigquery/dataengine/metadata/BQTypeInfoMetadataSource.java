/*
 * Serves a fixed list of BigQuery column types as the rows of a type-info result set, with a
 * cursor over an in-memory list. The constructor builds the list once from the connection options.
 * The query dialect picks some type names and decides whether ARRAY and STRUCT rows exist, and the
 * string column length sizes the string-like types. moveToNextRow positions the cursor, and
 * getMetadata then writes one column of the current row into a DataWrapper. closeCursor clears the
 * fetching flag so that the next moveToNextRow starts over at the first row.
 */
package com.brameto.googlebigquery.googlebigquery.dataengine.metadata;

import com.brameto.googlebigquery.dsi.dataengine.interfaces.IMetadataSource;
import com.brameto.googlebigquery.dsi.dataengine.utilities.DSITypeUtilities;
import com.brameto.googlebigquery.dsi.dataengine.utilities.DataWrapper;
import com.brameto.googlebigquery.dsi.dataengine.utilities.MetadataSourceColumnTag;
import com.brameto.googlebigquery.dsi.dataengine.utilities.Nullable;
import com.brameto.googlebigquery.dsi.dataengine.utilities.Searchable;
import com.brameto.googlebigquery.dsi.dataengine.utilities.TypeUtilities;
import com.brameto.googlebigquery.googlebigquery.core.BQConnectionOptions;
import com.brameto.googlebigquery.googlebigquery.core.BQDriver;
import com.brameto.googlebigquery.googlebigquery.exceptions.BQMessageKey;
import com.brameto.googlebigquery.support.ILogger;
import com.brameto.googlebigquery.support.LogUtilities;
import com.brameto.googlebigquery.support.exceptions.ErrorException;

import java.sql.Types;
import java.util.ArrayList;

public class BQTypeInfoMetadataSource implements IMetadataSource {

    /**
     * Reads the TypeInfo at m_currentIndex, so moveToNextRow should have returned true first; an
     * index past the end makes ArrayList.get throw IndexOutOfBoundsException. String columns
     * return the result of outputVarCharStringData; every other column returns false.
     */
    @Override
    public boolean getMetadata(MetadataSourceColumnTag columnTag, long dataOffset, long maxBufferSize, DataWrapper data) throws ErrorException
    {
        LogUtilities.logFunctionEntrance(m_logger, columnTag, dataOffset, maxBufferSize);

        switch (columnTag)
        {
            case DATA_TYPE_NAME:
                // dataOffset and maxBufferSize are passed straight through, so a long string value
                // can be delivered in pieces across calls.
                return DSITypeUtilities.outputVarCharStringData(m_dataTypes.get(m_currentIndex).m_typeName, data, dataOffset, maxBufferSize);
            case DATA_TYPE:
                data.setSmallInt(m_dataTypes.get(m_currentIndex).m_sqlType);
                return false;
            case COLUMN_SIZE:
                data.setInteger(m_dataTypes.get(m_currentIndex).m_columnSize);
                return false;
            case LITERAL_PREFIX:
                return DSITypeUtilities.outputVarCharStringData(m_dataTypes.get(m_currentIndex).m_literalPrefix, data, dataOffset, maxBufferSize);
            case LITERAL_SUFFIX:
                return DSITypeUtilities.outputVarCharStringData(m_dataTypes.get(m_currentIndex).m_literalSuffix, data, dataOffset, maxBufferSize);
            case CREATE_PARAM:
                return DSITypeUtilities.outputVarCharStringData(m_dataTypes.get(m_currentIndex).m_createParams, data, dataOffset, maxBufferSize);
            case NULLABLE:
                // The ordinal depends on the declaration order of the Nullable enum, so reordering
                // its constants changes the number reported here.
                data.setSmallInt(m_dataTypes.get(m_currentIndex).m_nullable.ordinal());
                return false;
            case CASE_SENSITIVE:
                if (m_dataTypes.get(m_currentIndex).m_caseSensitive)
                {
                    data.setSmallInt(1);
                }
                else
                {
                    data.setSmallInt(0);
                }
                return false;
            case SEARCHABLE:
                // The ordinal of Searchable is written, so its constant order fixes these codes,
                // as with NULLABLE.
                data.setSmallInt(m_dataTypes.get(m_currentIndex).m_searchable.ordinal());
                return false;
            case UNSIGNED_ATTRIBUTE:
                TypeInfo currentDataType = m_dataTypes.get(m_currentIndex);
                // The unsigned flag is only meaningful for numeric types, and all other types get
                // SQL NULL; no row sets m_unsignedAttr, so numeric rows report 0.
                if (TypeUtilities.isApproximateNumericType(currentDataType.m_sqlType) || TypeUtilities.isExactNumericType(currentDataType.m_sqlType) || TypeUtilities.isIntegerType(currentDataType.m_sqlType))
                {
                    if (m_dataTypes.get(m_currentIndex).m_unsignedAttr)
                    {
                        data.setSmallInt(1);
                    }
                    else
                    {
                        data.setSmallInt(0);
                    }
                }
                else
                {
                    data.setNull(Types.SMALLINT);
                }
                return false;
            case FIXED_PREC_SCALE:
                data.setBoolean(m_dataTypes.get(m_currentIndex).m_fixedPrecScale);
                return false;
            case AUTO_UNIQUE:
                currentDataType = m_dataTypes.get(m_currentIndex);
                if (TypeUtilities.isApproximateNumericType(currentDataType.m_sqlType) || TypeUtilities.isExactNumericType(currentDataType.m_sqlType) || TypeUtilities.isIntegerType(currentDataType.m_sqlType))
                {
                    // A value of -1 is the constructor's sentinel for no value, and no row
                    // overrides it, so this column comes out NULL for every row.
                    if (-1 == m_dataTypes.get(m_currentIndex).m_autoUnique)
                    {
                        data.setNull(Types.SMALLINT);
                    }
                    else
                    {
                        data.setSmallInt(m_dataTypes.get(m_currentIndex).m_autoUnique);
                    }
                }
                else
                {
                    data.setNull(Types.SMALLINT);
                }
                return false;
            case LOCAL_TYPE_NAME:
                // Reuses m_typeName, so the local name is always the same as DATA_TYPE_NAME.
                return DSITypeUtilities.outputVarCharStringData(m_dataTypes.get(m_currentIndex).m_typeName, data, dataOffset, maxBufferSize);
            case MINIMUM_SCALE:
                currentDataType = m_dataTypes.get(m_currentIndex);
                // Scale is reported only for these type groups and is NULL otherwise; for example,
                // the TIME row gives 0 here from the default and 6 under MAXIMUM_SCALE.
                if (TypeUtilities.isExactNumericType(currentDataType.m_sqlType) || TypeUtilities.isIntegerType(currentDataType.m_sqlType) || Types.BIT == currentDataType.m_sqlType || Types.TIME == currentDataType.m_sqlType || Types.TIMESTAMP == currentDataType.m_sqlType)
                {
                    data.setSmallInt(m_dataTypes.get(m_currentIndex).m_minScale);
                }
                else
                {
                    data.setNull(Types.SMALLINT);
                }
                return false;
            case MAXIMUM_SCALE:
                currentDataType = m_dataTypes.get(m_currentIndex);
                // Uses the same type test as MINIMUM_SCALE, so the two scale columns are either
                // both set or both NULL for a row.
                if (TypeUtilities.isExactNumericType(currentDataType.m_sqlType) || TypeUtilities.isIntegerType(currentDataType.m_sqlType) || Types.BIT == currentDataType.m_sqlType || Types.TIME == currentDataType.m_sqlType || Types.TIMESTAMP == currentDataType.m_sqlType)
                {
                    data.setSmallInt(m_dataTypes.get(m_currentIndex).m_maxScale);
                }
                else
                {
                    data.setNull(Types.SMALLINT);
                }
                return false;
            case SQL_DATA_TYPE:
                // Converts the concise java.sql.Types code to its verbose form through
                // TypeUtilities.
                data.setSmallInt(TypeUtilities.getVerboseTypeFromConciseType(m_dataTypes.get(m_currentIndex).m_sqlType));
                return false;
            case SQL_DATETIME_SUB:
                short subCode = TypeUtilities.getIntervalCodeFromConciseType(m_dataTypes.get(m_currentIndex).m_sqlType);
                // A zero subcode means the type has no datetime or interval subcode, and it is
                // reported as NULL rather than 0.
                if (0 == subCode)
                {
                    data.setNull(Types.SMALLINT);
                }
                else
                {
                    data.setSmallInt(subCode);
                }
                return false;
            case NUM_PREC_RADIX:
                currentDataType = m_dataTypes.get(m_currentIndex);
                // Approximate numerics report radix 2 and exact or integer types report radix 10;
                // any other type gets NULL.
                if (TypeUtilities.isApproximateNumericType(currentDataType.m_sqlType))
                {
                    data.setInteger(2);
                }
                else if (TypeUtilities.isExactNumericType(currentDataType.m_sqlType) || TypeUtilities.isIntegerType(currentDataType.m_sqlType))
                {
                    data.setInteger(10);
                }
                else
                {
                    data.setNull(Types.INTEGER);
                }
                return false;
            case INTERVAL_PRECISION:
                // Always NULL, even for the INTERVAL row, because that row is catalogued as
                // VARCHAR.
                data.setNull(Types.SMALLINT);
                return false;
            case USER_DATA_TYPE:
                data.setSmallInt(0);
                return false;
            // Any tag not handled above raises a general error that names the tag.
            default:
                throw BQDriver.s_BQMessages.createGeneralException(
                        BQMessageKey.METADATA_COLUMN_NOT_FOUND_ERR.name(), new String[] { columnTag.toString() });
        }
    }

    @Override
    public void close()
    {
        LogUtilities.logFunctionEntrance(m_logger);
        // Closing only resets the cursor; the type list stays built.
        closeCursor();
    }

    @Override
    public void closeCursor()
    {
        LogUtilities.logFunctionEntrance(m_logger);
        // Clearing the flag makes the next moveToNextRow restart at index 0 instead of advancing.
        m_isFetching = false;
    }

    @Override
    public boolean hasMoreRows()
    {
        LogUtilities.logFunctionEntrance(m_logger);
        // Compares the index after the current one with the list size, which tells whether one
        // more row lies ahead.
        return m_currentIndex + 1 < m_dataTypes.size();
    }

    @Override
    public boolean moveToNextRow()
    {
        LogUtilities.logFunctionEntrance(m_logger);
        // The first call after construction or closeCursor lands on index 0, and later calls
        // advance by one. In SQL dialect there are 15 rows, so the call that reaches index 14
        // returns true and the next returns false.
        if (m_isFetching)
        {
            ++m_currentIndex;
        }
        else
        {
            m_isFetching = true;
            m_currentIndex = 0;
        }
        return m_currentIndex < m_dataTypes.size();
    }

    public BQTypeInfoMetadataSource(ILogger logger, BQConnectionOptions settings)
    {
        LogUtilities.logFunctionEntrance(logger, logger);
        m_logger = logger;
        m_settings = settings;

        // The list is built eagerly, and the settings are read only here, so later changes to
        // those option values do not show in the rows.
        initializeDataTypes();
    }

    private void initializeDataTypes()
    {
        LogUtilities.logFunctionEntrance(m_logger);
        // String-like types take their column size from the connection's string column length,
        // cast to int.
        TypeInfo stringInfo = new TypeInfo(Types.VARCHAR, "STRING", (int)m_settings.m_stringColumnLength);
        stringInfo.m_literalPrefix = S_CHAR_TYPE_LITERAL_PREFIX_SUFFIX;
        stringInfo.m_literalSuffix = S_CHAR_TYPE_LITERAL_PREFIX_SUFFIX;
        stringInfo.m_caseSensitive = true;
        m_dataTypes.add(stringInfo);

        // ARRAY and STRUCT rows exist only in SQL dialect and are described as quoted,
        // case-sensitive VARCHAR values.
        if(BQConnectionOptions.QueryDialect.SQL == m_settings.m_queryDialect) {

            TypeInfo arrayStringInfo = new TypeInfo(Types.VARCHAR, "ARRAY", (int)m_settings.m_stringColumnLength);
            arrayStringInfo.m_literalPrefix = S_CHAR_TYPE_LITERAL_PREFIX_SUFFIX;
            arrayStringInfo.m_literalSuffix = S_CHAR_TYPE_LITERAL_PREFIX_SUFFIX;
            arrayStringInfo.m_caseSensitive = true;
            m_dataTypes.add(arrayStringInfo);

            TypeInfo nestedStringInfo = new TypeInfo(Types.VARCHAR, "STRUCT", (int)m_settings.m_stringColumnLength);
            nestedStringInfo.m_literalPrefix = S_CHAR_TYPE_LITERAL_PREFIX_SUFFIX;
            nestedStringInfo.m_literalSuffix = S_CHAR_TYPE_LITERAL_PREFIX_SUFFIX;
            nestedStringInfo.m_caseSensitive = true;
            m_dataTypes.add(nestedStringInfo);

        }


        // The dialect picks the names: SQL gives BOOL, FLOAT64 and INT64, and any other dialect
        // gives BOOLEAN, FLOAT and INTEGER.
        String booleanTypeName = ( BQConnectionOptions.QueryDialect.SQL == m_settings.m_queryDialect ) ?
                "BOOL" : "BOOLEAN";
        TypeInfo bconInfo = new TypeInfo(Types.BOOLEAN, booleanTypeName, 1);
        bconInfo.m_searchable = Searchable.PREDICATE_BASIC;
        m_dataTypes.add(bconInfo);

        String floatTypeName = ( BQConnectionOptions.QueryDialect.SQL == m_settings.m_queryDialect ) ?
                "FLOAT64" : "FLOAT";
        TypeInfo floatInfo = new TypeInfo(Types.DOUBLE, floatTypeName, 15);
        floatInfo.m_searchable = Searchable.PREDICATE_BASIC;
        m_dataTypes.add(floatInfo);

        String intTypeName = ( BQConnectionOptions.QueryDialect.SQL == m_settings.m_queryDialect ) ?
                "INT64" : "INTEGER";
        // A size of 19 matches the digit count of the largest signed 64-bit value,
        // 9223372036854775807.
        TypeInfo integer64Info = new TypeInfo(Types.BIGINT, intTypeName, 19);
        integer64Info.m_searchable = Searchable.PREDICATE_BASIC;
        m_dataTypes.add(integer64Info);

        TypeInfo dateInfo = new TypeInfo(Types.DATE, "DATE", 10);
        dateInfo.m_literalPrefix = S_CHAR_TYPE_LITERAL_PREFIX_SUFFIX;
        dateInfo.m_literalSuffix = S_CHAR_TYPE_LITERAL_PREFIX_SUFFIX;
        m_dataTypes.add(dateInfo);

        // TIME allows up to 6 fractional digits; its minimum scale stays 0 from the constructor.
        TypeInfo timeInfo = new TypeInfo(Types.TIME, "TIME", 15);
        timeInfo.m_literalPrefix = S_CHAR_TYPE_LITERAL_PREFIX_SUFFIX;
        timeInfo.m_literalSuffix = S_CHAR_TYPE_LITERAL_PREFIX_SUFFIX;
        timeInfo.m_maxScale = 6;
        m_dataTypes.add(timeInfo);

        // DATETIME and TIMESTAMP share Types.TIMESTAMP and size 26, so two rows carry the same
        // DATA_TYPE code and differ only by name.
        TypeInfo dateTimeInfo = new TypeInfo(Types.TIMESTAMP, "DATETIME", 26);
        dateTimeInfo.m_literalPrefix = S_CHAR_TYPE_LITERAL_PREFIX_SUFFIX;
        dateTimeInfo.m_literalSuffix = S_CHAR_TYPE_LITERAL_PREFIX_SUFFIX;
        m_dataTypes.add(dateTimeInfo);

        TypeInfo timestampInfo = new TypeInfo(Types.TIMESTAMP, "TIMESTAMP", 26);
        timestampInfo.m_literalPrefix = S_CHAR_TYPE_LITERAL_PREFIX_SUFFIX;
        timestampInfo.m_literalSuffix = S_CHAR_TYPE_LITERAL_PREFIX_SUFFIX;
        m_dataTypes.add(timestampInfo);

        // BYTES is reported as VARBINARY with a fixed size of 65535 and quote literals.
        TypeInfo bytesInfo = new TypeInfo(Types.VARBINARY, "BYTES", 65535);
        bytesInfo.m_literalPrefix = S_CHAR_TYPE_LITERAL_PREFIX_SUFFIX;
        bytesInfo.m_literalSuffix = S_CHAR_TYPE_LITERAL_PREFIX_SUFFIX;
        m_dataTypes.add(bytesInfo);


        // NUMERIC reports precision 38 and the scale range 9 to 38 through the scale columns, with
        // fixed precision and scale set.
        TypeInfo newNumericInfo = new TypeInfo(Types.NUMERIC, "NUMERIC", 38);
        newNumericInfo.m_createParams = "PRECISION,SCALE";
        newNumericInfo.m_searchable = Searchable.PREDICATE_BASIC;
        newNumericInfo.m_minScale = 9;
        newNumericInfo.m_maxScale = 38;
        newNumericInfo.m_fixedPrecScale = true;
        m_dataTypes.add(newNumericInfo);

        // GEOGRAPHY is VARCHAR without literal quotes and is marked not searchable.
        TypeInfo geographyInfo = new TypeInfo(Types.VARCHAR, "GEOGRAPHY", (int)m_settings.m_stringColumnLength);
        geographyInfo.m_searchable = Searchable.PREDICATE_NONE;
        m_dataTypes.add(geographyInfo);

        // BIGNUMERIC mirrors NUMERIC but with precision 77 and the scale range 38 to 77.
        TypeInfo bigNumericInfo = new TypeInfo(Types.NUMERIC, "BIGNUMERIC", 77);
        bigNumericInfo.m_createParams = "PRECISION,SCALE";
        bigNumericInfo.m_searchable = Searchable.PREDICATE_BASIC;
        bigNumericInfo.m_minScale = 38;
        bigNumericInfo.m_maxScale = 77;
        bigNumericInfo.m_fixedPrecScale = true;
        m_dataTypes.add(bigNumericInfo);

        // INTERVAL is catalogued as a non-searchable VARCHAR without literal quotes, sized like
        // the other string-like types.
        TypeInfo intervalInfo = new TypeInfo(Types.VARCHAR, "INTERVAL", (int)m_settings.m_stringColumnLength);
        intervalInfo.m_searchable = Searchable.PREDICATE_NONE;
        m_dataTypes.add(intervalInfo);
    }

    /**
     * A single quote serves as both the literal prefix and the literal suffix for the quoted
     * types.
     */
    private static final String S_CHAR_TYPE_LITERAL_PREFIX_SUFFIX = "'";

    /**
     * Rows are served in insertion order, and the field has package-private access.
     */
    ArrayList<TypeInfo> m_dataTypes = new ArrayList<TypeInfo>();

    /**
     * The cursor position in m_dataTypes is meaningful only while m_isFetching is true.
     */
    private int m_currentIndex = 0;

    /**
     * While false, the next moveToNextRow starts from the first row instead of advancing.
     */
    private boolean m_isFetching = false;

    private final ILogger m_logger;

    private final BQConnectionOptions m_settings;

    /**
     * Holds one row of type metadata. The constructor sets defaults (nullable, case-insensitive,
     * SEARCHABLE, no literals or create params, scales 0, autoUnique -1), and initializeDataTypes
     * overrides them per type.
     */
    private static class TypeInfo
    {
        public TypeInfo(int sqlType, String typeName, int columnSize)
        {
            m_sqlType = sqlType;
            m_typeName = typeName;
            m_columnSize = columnSize;
            m_literalPrefix = null;
            m_literalSuffix = null;
            m_createParams = null;
            m_nullable = Nullable.NULLABLE;
            m_caseSensitive = false;
            m_searchable = Searchable.SEARCHABLE;
            m_unsignedAttr = false;
            m_fixedPrecScale = false;
            // This -1 sentinel is what AUTO_UNIQUE reports as NULL.
            m_autoUnique = -1;
            m_minScale = 0;
            m_maxScale = 0;
        }

        public int m_sqlType;

        public String m_typeName;

        public int m_columnSize;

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
}
