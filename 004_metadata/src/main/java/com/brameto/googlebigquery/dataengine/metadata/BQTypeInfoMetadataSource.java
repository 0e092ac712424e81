/*
 * Serves a fixed list of BigQuery data types as a forward-only row cursor for type-info metadata
 * requests. The constructor fills an in-memory list once, and the order of that list is the order
 * rows are returned. moveToNextRow picks a row by index, and getMetadata reads one column of the
 * chosen TypeInfo, turning it into the value or null each column tag expects. The index and the
 * fetching flag are the only cursor state; closeCursor clears the flag so the next moveToNextRow
 * starts again at the first type. getMetadata must only follow a moveToNextRow that returned true.
 */
package com.brameto.googlebigquery.dataengine.metadata;

import com.brameto.dsi.dataengine.interfaces.IMetadataSource;
import com.brameto.dsi.dataengine.utilities.DSITypeUtilities;
import com.brameto.dsi.dataengine.utilities.DataWrapper;
import com.brameto.dsi.dataengine.utilities.MetadataSourceColumnTag;
import com.brameto.dsi.dataengine.utilities.Nullable;
import com.brameto.dsi.dataengine.utilities.Searchable;
import com.brameto.dsi.dataengine.utilities.TypeUtilities;
import com.brameto.googlebigquery.core.BQDriver;
import com.brameto.googlebigquery.exceptions.BQMessageKey;
import com.brameto.support.ILogger;
import com.brameto.support.LogUtilities;
import com.brameto.support.exceptions.ErrorException;

import java.util.ArrayList;

/**
 * Holds no connection or query: every row comes from the list built in the constructor, so each
 * instance returns the same nine rows.
 */
public class BQTypeInfoMetadataSource implements IMetadataSource
{
    /*
     * m_dataTypes: arrraylist of the data_types we support.
     */
    ArrayList<TypeInfo> m_dataTypes = new ArrayList<>();

    /**
     * m_currentIndex: the index of the data type we're currently looking at.
     */
    private int m_currentIndex = 0;

    /*
     * m_isFetching: whether we are fetching or not, necessary to ensuring we iterate properly.
     */
    private boolean m_isFetching = false;

    /*
     * m_logger: the logger.
     */
    private final ILogger m_logger;

    /**
     * Constructor for the GetTypeInfo metadata source.
     */
    public BQTypeInfoMetadataSource(ILogger logger)
    {
        LogUtilities.logFunctionEntrance(logger, logger);
        m_logger = logger;
        // Must run after m_logger is assigned, since initializeDataTypes logs through it.
        initializeDataTypes();
    }

    /**
     * Initialize the data types for BigQuery.
     */
    private void initializeDataTypes()
    {
        LogUtilities.logFunctionEntrance(m_logger);

        // Each entry starts from the TypeInfo defaults (nullable, fully searchable, unsigned,
        // unknown auto-unique, scale 0 to 0), and only the differences are set here; the add order
        // is the row order.
        TypeInfo type = new TypeInfo(12, "STRING", 65535);
        type.m_literalPrefix = "'";
        type.m_literalSuffix = "'";
        // The quote prefix and suffix give the text form of a value, e.g. 'abc', and the create
        // params name the one argument a client may give when declaring the type.
        type.m_createParams = "max length";
        // STRING is the only entry marked case-sensitive, so CASE_SENSITIVE reports 1 for this row
        // and 0 for every other row.
        type.m_caseSensitive = true;
        m_dataTypes.add(type);

        type = new TypeInfo(16, "BOOL", 1);
        // BOOL, FLOAT64 and INT64 lower searchability from the default to basic predicates;
        // getMetadata reports the enum's ordinal, not a stored number.
        type.m_searchable = Searchable.PREDICATE_BASIC;
        m_dataTypes.add(type);

        type = new TypeInfo(8, "FLOAT64", 15);
        type.m_searchable = Searchable.PREDICATE_BASIC;
        // The default is true, so clearing it makes UNSIGNED_ATTRIBUTE report 0 for this row,
        // provided TypeUtilities treats its code as numeric.
        type.m_unsignedAttr = false;
        m_dataTypes.add(type);

        type = new TypeInfo(-5, "INT64", 19);
        type.m_searchable = Searchable.PREDICATE_BASIC;
        type.m_unsignedAttr = false;
        m_dataTypes.add(type);

        type = new TypeInfo(91, "DATE", 10);
        type.m_literalPrefix = "'";
        type.m_literalSuffix = "'";
        m_dataTypes.add(type);

        type = new TypeInfo(92, "TIME", 15);
        type.m_literalPrefix = "'";
        type.m_literalSuffix = "'";
        m_dataTypes.add(type);

        // DATETIME reuses concise code 12, the same as STRING, so every column derived only from
        // the code (DATA_TYPE, SQL_DATA_TYPE, the scales, the radix) matches the STRING row; only
        // the name, size and literal settings differ.
        type = new TypeInfo(12, "DATETIME", 26);
        type.m_literalPrefix = "'";
        type.m_literalSuffix = "'";
        m_dataTypes.add(type);

        type = new TypeInfo(93, "TIMESTAMP", 26);
        type.m_literalPrefix = "'";
        type.m_literalSuffix = "'";
        m_dataTypes.add(type);

        type = new TypeInfo(-3, "BYTES", 65535);
        type.m_literalPrefix = "'";
        type.m_literalSuffix = "'";
        type.m_createParams = "max length";
        m_dataTypes.add(type);
    }

    @Override
    public void close()
    {
        LogUtilities.logFunctionEntrance(m_logger);

        /* Right now, there's no use case for us to have a column have multiple cursors.
         * close() and closeCursor() therefore have the same functionality.
         */
        closeCursor();

    }

    /**
     * Clearing the flag is the whole effect: the next moveToNextRow resets the index to 0 instead
     * of advancing it, so the same rows can be read again.
     */
    @Override
    public void closeCursor()
    {
        LogUtilities.logFunctionEntrance(m_logger);
        /* No resources to clean up.
         */
        m_isFetching = false;
    }

    /**
     * Reads one column of the row at m_currentIndex. String columns go through
     * outputVarCharStringData, which takes offset and maxLength, and its result is returned. Every
     * other column is written whole and returns false. Columns that do not apply to the current
     * type are written as null rather than 0.
     */
    @Override
    public boolean getMetadata(MetadataSourceColumnTag columnTag, long offset, long maxLength,
                               DataWrapper data) throws ErrorException
    {
        LogUtilities.logFunctionEntrance(m_logger, columnTag, offset, maxLength);

        switch (columnTag) {
            case DATA_TYPE_NAME:
                return DSITypeUtilities.outputVarCharStringData(m_dataTypes.get(m_currentIndex).m_typeName, data, offset, maxLength);
            case DATA_TYPE:
                 data.setSmallInt(m_dataTypes.get(m_currentIndex).m_sqlType);
                 return false;
            case COLUMN_SIZE:
                data.setInteger(m_dataTypes.get(m_currentIndex).m_columnSize);
                return false;
            case LITERAL_PREFIX:
                return DSITypeUtilities.outputVarCharStringData(m_dataTypes.get(m_currentIndex).m_literalPrefix, data, offset, maxLength);
            case LITERAL_SUFFIX:
                return DSITypeUtilities.outputVarCharStringData(m_dataTypes.get(m_currentIndex).m_literalSuffix, data, offset, maxLength);
            case CREATE_PARAM:
                return DSITypeUtilities.outputVarCharStringData(m_dataTypes.get(m_currentIndex).m_createParams, data, offset, maxLength);
            case NULLABLE:
                // The number sent is the enum ordinal, so the order of Nullable's constants
                // decides the value; every row keeps the NULLABLE default.
                data.setSmallInt(m_dataTypes.get(m_currentIndex).m_nullable.ordinal());
                return false;
            case CASE_SENSITIVE:
                if (m_dataTypes.get(m_currentIndex).m_caseSensitive) {
                    data.setSmallInt(1);
                }
                else {
                    data.setSmallInt(0);
                }
                return false;
            case SEARCHABLE:
                data.setSmallInt(m_dataTypes.get(m_currentIndex).m_searchable.ordinal());
                return false;
            case UNSIGNED_ATTRIBUTE:
                TypeInfo type = m_dataTypes.get(m_currentIndex);
                // Signedness is only reported for types TypeUtilities counts as numeric; every
                // other type gets null, whatever its m_unsignedAttr holds.
                if (TypeUtilities.isApproximateNumericType(type.m_sqlType) ||
                   TypeUtilities.isExactNumericType(type.m_sqlType) ||
                   TypeUtilities.isIntegerType(type.m_sqlType)) {
                   if (m_dataTypes.get(m_currentIndex).m_unsignedAttr) {
                       data.setSmallInt(1);
                   }
                   else {
                       data.setSmallInt(0);
                   }
                }
                else {
                    data.setNull(5);
                }
                return false;
            case FIXED_PREC_SCALE:
                // Written as a boolean, unlike the 0/1 small ints used for CASE_SENSITIVE and
                // UNSIGNED_ATTRIBUTE; every row leaves it false.
                data.setBoolean(m_dataTypes.get(m_currentIndex).m_fixedPrecScale);
                return false;
            case AUTO_UNIQUE:
                type = m_dataTypes.get(m_currentIndex);
                if (TypeUtilities.isApproximateNumericType(type.m_sqlType) ||
                    TypeUtilities.isExactNumericType(type.m_sqlType) ||
                    TypeUtilities.isIntegerType(type.m_sqlType)) {
                    // No entry overrides the constructor's -1, so this branch is taken for every
                    // numeric row and the column comes out null on all rows.
                    if (-1 == m_dataTypes.get(m_currentIndex).m_autoUnique) {
                        data.setNull(5);
                    }
                    else {
                        data.setSmallInt(m_dataTypes.get(m_currentIndex).m_autoUnique);
                    }
                }
                else {
                    data.setNull(5);
                }
                return false;
            case LOCAL_TYPE_NAME:
                return DSITypeUtilities.outputVarCharStringData(m_dataTypes.get(m_currentIndex).m_typeName, data, offset, maxLength);
            case MINIMUM_SCALE:
                type = m_dataTypes.get(m_currentIndex);
                // TIME (92) and TIMESTAMP (93) are listed explicitly, so those rows report their
                // default scale 0 rather than null.
                if (TypeUtilities.isExactNumericType(type.m_sqlType) ||
                    TypeUtilities.isIntegerType(type.m_sqlType) ||
                    -7 == type.m_sqlType  || // java.sql.Types.BIT
                    92 == type.m_sqlType  || // java.sql.Types.TIME
                    93 == type.m_sqlType) { // java.sql.Types.TIMESTAMP
                    data.setSmallInt(m_dataTypes.get(m_currentIndex).m_minScale);
                }
                else {
                    data.setNull(5);
                }
                return false;
            case MAXIMUM_SCALE:
                type = m_dataTypes.get(m_currentIndex);
                // Kept in step with the MINIMUM_SCALE condition so that a row has both scales or
                // neither.
                if (TypeUtilities.isExactNumericType(type.m_sqlType) ||
                    TypeUtilities.isIntegerType(type.m_sqlType) ||
                    -7 == type.m_sqlType  || // java.sql.Types.BIT
                    92 == type.m_sqlType  || // java.sql.Types.TIME
                    93 == type.m_sqlType) { // java.sql.Types.TIMESTAMP
                    data.setSmallInt(m_dataTypes.get(m_currentIndex).m_maxScale);
                }
                else {
                    data.setNull(5);
                }
                return false;
            case SQL_DATA_TYPE:
                // The verbose code is derived from the concise one rather than stored, so it
                // always follows DATA_TYPE.
                data.setSmallInt(TypeUtilities.getVerboseTypeFromConciseType(m_dataTypes.get(m_currentIndex).m_sqlType));
                return false;
            case SQL_DATETIME_SUB:
                short intervalCode = TypeUtilities.getIntervalCodeFromConciseType(m_dataTypes.get(m_currentIndex).m_sqlType);
                // An interval code of 0 means the type has no datetime subcode, and that case is
                // sent as null.
                if (0 == intervalCode) {
                    data.setNull(5);
                }
                else {
                    data.setSmallInt(intervalCode);
                }
                return false;
            case NUM_PREC_RADIX:
                type = m_dataTypes.get(m_currentIndex);
                // Approximate numerics report radix 2, exact and integer types 10, and anything
                // else null. This null passes 4 instead of the 5 used by the small-int columns,
                // matching the setInteger used for this column's values.
                if (TypeUtilities.isApproximateNumericType(type.m_sqlType)) {
                    data.setInteger(2);
                }
                else if (TypeUtilities.isExactNumericType(type.m_sqlType) ||
                         TypeUtilities.isIntegerType(type.m_sqlType)) {
                    data.setInteger(10);
                }
                else {
                    data.setNull(4);
                }
                return false;
            case INTERVAL_PRECISION:
                // Written as null for every row, without looking at the current type.
                data.setNull(5);
                return false;
            case USER_DATA_TYPE:
                /* This is undefined for us. 
                 */
                data.setSmallInt(0);
                return false;
            default:
                // Any column tag without a case above raises a column-not-found error that names
                // the tag.
                throw BQDriver.s_BQMessages.createGeneralException(BQMessageKey.METADATA_COLUMN_NOT_FOUND_ERR.name(), new String[]{columnTag.toString()});
        }
    }

    /**
     * Looks one past the current index and ignores m_isFetching. Before the first move the index
     * is 0, so with nine types this gives true; after the move that lands on index 8 it gives
     * false.
     */
    @Override
    public boolean hasMoreRows()
    {
        LogUtilities.logFunctionEntrance(m_logger);

        return m_currentIndex + 1 < m_dataTypes.size();
    }

    /**
     * The first call after construction or closeCursor selects row 0, and later calls advance by
     * one. Once the index passes the last type it is left at the list size, where getMetadata must
     * not be called. With nine types, calls one to nine return true and the tenth returns false.
     */
    @Override
    public boolean moveToNextRow()
    {
        LogUtilities.logFunctionEntrance(m_logger);

        if (m_isFetching) {
            m_currentIndex++;
        }
        else {
            m_isFetching = true;
            m_currentIndex = 0;
        }

        return m_currentIndex < m_dataTypes.size();
    }

    /**
     * A plain record of one type's catalog attributes; its fields are public and are set directly
     * by initializeDataTypes after construction.
     */
    private static class TypeInfo
    {
       /*
        * m_autoUnique: if the data type is an autoincrementing type or not. -1 for "unknown"
        * m_caseSensitive: if the data type is case sensitive or not.
        * m_columnSize: the maximum column size that the server supports for this data type.
        * m_createParams: the creation parameters for this data type.
        * m_fixedPrecScale: if the data type always has the same accuracy or not.
        * m_literalPrefix: the character or characters used to prefix a literal.
        * m_literalSuffix: the character or characters used to suffic a literal.
        * m_maxScale: max scale supported by data source for this data type.
        * m_minScale: min scale supported by data source for this data type.
        * m_nullable: if the type can be NULL or not.
        * m_searchable: ways in which you may search for the this data type.
        * m_typeName: the name for this data type.
        * m_sqlType: the concise SQL data type.
        * m_unsignedAttr: if the data type is unsigned.
        */
        public short m_autoUnique;
        public boolean m_caseSensitive;
        public int m_columnSize;
        public String m_createParams;
        public boolean m_fixedPrecScale;
        public String m_literalPrefix;
        public String m_literalSuffix;
        public short m_maxScale;
        public short m_minScale;
        public Nullable m_nullable;
        public Searchable m_searchable;
        public String m_typeName;
        public int m_sqlType;
        public boolean m_unsignedAttr;

        /**
         * Sets the three attributes every type needs and defaults the rest, which each entry then
         * overwrites as required.
         */
        public TypeInfo(int type, String typeName, int columnSize) {
            m_sqlType = type;
            m_typeName = typeName;
            m_columnSize = columnSize;
            m_literalPrefix = null;
            m_literalSuffix = null;
            m_createParams = null;
            m_nullable = Nullable.NULLABLE;
            m_caseSensitive = false;
            m_searchable = Searchable.SEARCHABLE;
            // Unsigned defaults to true, so signed numeric entries must clear it themselves, as
            // FLOAT64 and INT64 do.
            m_unsignedAttr = true;
            m_fixedPrecScale = false;
            m_autoUnique = -1;
            m_minScale = 0;
            m_maxScale = 0;
        }
    }
}
