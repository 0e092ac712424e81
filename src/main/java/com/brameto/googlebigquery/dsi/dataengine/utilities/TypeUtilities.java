package com.brameto.googlebigquery.dsi.dataengine.utilities;

import com.brameto.googlebigquery.dsi.utilities.DSIMessageKey;
import com.brameto.googlebigquery.support.exceptions.ErrorException;
import com.brameto.googlebigquery.support.exceptions.GeneralException;

import java.sql.JDBCType;
import java.sql.Types;

/**
 * Facts about the SQL types, by their java.sql.Types code. Besides the java.sql.Types codes, the data
 * sources may use the ODBC codes of the wide character types, of GUID and of the intervals.
 */
public final class TypeUtilities
{
    /** The first and last ODBC interval type codes. */
    private static final int FIRST_INTERVAL_TYPE = 101;
    /**
     * Both ends are included: 101 through 113 are intervals.
     */
    private static final int LAST_INTERVAL_TYPE = 113;

    /** The ODBC codes of the wide character types and of GUID. */
    static final int SQL_WCHAR = -8;
    static final int SQL_WLONGVARCHAR = -10;
    static final int SQL_GUID = -11;

    /** The display size of a DOUBLE, such as -1.7976931348623157E308. */
    private static final int DOUBLE_DISPLAY_SIZE = 24;

    /** The display size of a REAL, such as -3.4028235E38. */
    private static final int REAL_DISPLAY_SIZE = 14;

    /** The size of a GUID as text, such as 01234567-89ab-cdef-0123-456789abcdef. */
    private static final int GUID_SIZE = 36;

    /** The verbose type of the date, time and timestamp types. */
    private static final short SQL_DATETIME = 9;

    private TypeUtilities()
    {
    }

    public static boolean isApproximateNumericType(int in_type)
    {
        // FLOAT is treated as a double throughout: 8 bytes, column size 15, display size 24.
        return Types.DOUBLE == in_type || Types.FLOAT == in_type || Types.REAL == in_type;
    }

    public static boolean isExactNumericType(int in_type)
    {
        return Types.NUMERIC == in_type || Types.DECIMAL == in_type;
    }

    public static boolean isIntegerType(int in_type)
    {
        return Types.TINYINT == in_type || Types.SMALLINT == in_type || Types.INTEGER == in_type
            || Types.BIGINT == in_type;
    }

    public static boolean isCharacterType(int in_type)
    {
        // The ODBC wide codes are included so that they take their length as column size.
        return Types.CHAR == in_type || Types.VARCHAR == in_type || Types.LONGVARCHAR == in_type
            || Types.NCHAR == in_type || Types.NVARCHAR == in_type || Types.LONGNVARCHAR == in_type
            || SQL_WCHAR == in_type || SQL_WLONGVARCHAR == in_type;
    }

    public static boolean isBinaryType(int in_type)
    {
        return Types.BINARY == in_type || Types.VARBINARY == in_type || Types.LONGVARBINARY == in_type;
    }

    public static boolean isIntervalType(int in_type)
    {
        return FIRST_INTERVAL_TYPE <= in_type && LAST_INTERVAL_TYPE >= in_type;
    }

    /**
     * @param in_type A type code.
     * @return True if values of the type can be negative.
     */
    public static boolean isSigned(int in_type)
    {
        // BIT, BOOLEAN, character and date types are never signed.
        return isApproximateNumericType(in_type) || isExactNumericType(in_type) || isIntegerType(in_type);
    }

    /**
     * @param in_type A type code.
     * @return The size in bytes of a value of a fixed size type; 0 for the variable sized types.
     */
    public static int getSizeInBytes(int in_type)
    {
        // These are the sizes of stored values, not of their text: DATE and TIME 6, TIMESTAMP 16,
        // NUMERIC 19.
        switch (in_type)
        {
            case Types.BIT:
            case Types.BOOLEAN:
            case Types.TINYINT:
                return 1;
            case Types.SMALLINT:
                return 2;
            case Types.INTEGER:
            case Types.REAL:
                return 4;
            case Types.BIGINT:
            case Types.DOUBLE:
            case Types.FLOAT:
                return 8;
            case Types.DATE:
                return 6;
            case Types.TIME:
                return 6;
            case Types.TIMESTAMP:
            case Types.TIMESTAMP_WITH_TIMEZONE:
                return 16;
            case Types.NUMERIC:
            case Types.DECIMAL:
                return 19;
            default:
                // Character, binary, interval and GUID types give 0.
                return 0;
        }
    }

    /**
     * @param in_type A type code.
     * @return True if the code is a java.sql.Types code or one of the ODBC codes the data sources use.
     */
    static boolean isKnownType(int in_type)
    {
        // JDBCType.valueOf rejects the ODBC codes -10, -11 and 101 to 113, so they are checked
        // first.
        if (isIntervalType(in_type) || isCharacterType(in_type) || SQL_GUID == in_type)
        {
            return true;
        }
        try
        {
            // Called only for its exception; any code JDBCType lists counts as known.
            JDBCType.valueOf(in_type);
            return true;
        }
        catch (IllegalArgumentException e)
        {
            return false;
        }
    }

    /**
     * @param in_metadata The type.
     * @return The JDBC COLUMN_SIZE of the type: the precision of numbers, the length of character and
     *         binary values, the display length of date and time values.
     * @throws ErrorException If the type code is not known.
     */
    public static long getColumnSize(TypeMetadata in_metadata) throws ErrorException
    {
        short type = in_metadata.getType();
        switch (type)
        {
            case Types.BIT:
            case Types.BOOLEAN:
                return 1;
            case Types.TINYINT:
                return 3;
            case Types.SMALLINT:
                return 5;
            case Types.INTEGER:
                return 10;
            case Types.BIGINT:
                return 19;
            case Types.REAL:
                return 7;
            case Types.FLOAT:
            case Types.DOUBLE:
                return 15;
            case Types.NUMERIC:
            case Types.DECIMAL:
                return in_metadata.getPrecision();
            case Types.DATE:
                return 10;
            case Types.TIME:
                // A dot and the fraction digits are added only for a positive precision: TIME with
                // precision 3 is 12, as in hh:mm:ss.fff.
                return 8 + (0 < in_metadata.getPrecision() ? in_metadata.getPrecision() + 1 : 0);
            case Types.TIMESTAMP:
            case Types.TIMESTAMP_WITH_TIMEZONE:
                // TIMESTAMP with precision 6 is 19 + 7 = 26; with precision 0 it is 19.
                return 19 + (0 < in_metadata.getPrecision() ? in_metadata.getPrecision() + 1 : 0);
            case SQL_GUID:
                return GUID_SIZE;
            default:
                // Only codes that no case lists can throw. Intervals and known types without a
                // size, such as ARRAY, give 0.
                if (!isKnownType(type))
                {
                    throw new GeneralException(DSIMessageKey.COMPONENT_ID, DSIMessageKey.INVALID_SQL_TYPE.name(),
                        new String[] { String.valueOf(type) });
                }
                return isCharacterType(type) || isBinaryType(type) ? in_metadata.getLength() : 0;
        }
    }

    /**
     * @param in_metadata The type.
     * @return The most characters the values of the type take when printed.
     * @throws ErrorException If the type code is not known.
     */
    public static long getDisplaySize(TypeMetadata in_metadata) throws ErrorException
    {
        short type = in_metadata.getType();
        switch (type)
        {
            // The value prints as true or false, so the width is that of "false", 5.
            case Types.BIT:
            case Types.BOOLEAN:
                return "false".length();
            // A signed INTEGER gives 10 + 1 = 11, the width of -2147483648; a signed TINYINT gives
            // 3 + 1 = 4.
            case Types.TINYINT:
            case Types.SMALLINT:
            case Types.INTEGER:
            case Types.BIGINT:
                // The digits and, for a signed type, a sign.
                return getColumnSize(in_metadata) + (in_metadata.isSigned() ? 1 : 0);
            // NUMERIC(38, 2) gives 38 + 1 + 1 = 40. The sign is counted even for an unsigned type.
            case Types.NUMERIC:
            case Types.DECIMAL:
                // The digits, a sign, and a decimal point when there is a scale.
                return in_metadata.getPrecision() + 1L + (0 < in_metadata.getScale() ? 1 : 0);
            case Types.REAL:
                return REAL_DISPLAY_SIZE;
            case Types.FLOAT:
            case Types.DOUBLE:
                return DOUBLE_DISPLAY_SIZE;
            default:
                // A binary type of the default length 255 shows as 510 characters.
                if (isBinaryType(type))
                {
                    // Two hexadecimal digits a byte.
                    return 2 * in_metadata.getLength();
                }
                // Other types take their column size, so an unknown code throws here too.
                return getColumnSize(in_metadata);
        }
    }

    /**
     * @param in_type The type code a data source gives.
     * @return The java.sql.Types code of the type: the ODBC wide character codes become the national
     *         character types, GUID becomes CHAR and the intervals, which JDBC lacks, VARCHAR.
     */
    public static int mapDataTypes(int in_type)
    {
        switch (in_type)
        {
            case SQL_WCHAR:
                return Types.NCHAR;
            case SQL_WLONGVARCHAR:
                return Types.LONGNVARCHAR;
            case SQL_GUID:
                return Types.CHAR;
            default:
                // Any other code, known or not, passes through unchanged.
                return isIntervalType(in_type) ? Types.VARCHAR : in_type;
        }
    }

    /**
     * @param in_type A type code.
     * @return The SQL_DATETIME_SUB code of a date or time type (1 date, 2 time, 3 timestamp); 0 otherwise.
     */
    public static short getIntervalCodeFromConciseType(int in_type)
    {
        switch (in_type)
        {
            case Types.DATE:
                return 1;
            case Types.TIME:
                return 2;
            // A timestamp with time zone shares code 3 with TIMESTAMP.
            case Types.TIMESTAMP:
            case Types.TIMESTAMP_WITH_TIMEZONE:
                return 3;
            default:
                return 0;
        }
    }

    /**
     * @param in_type A type code.
     * @return The SQL_DATA_TYPE of the type: the datetime code for date and time types, else the type.
     */
    public static short getVerboseTypeFromConciseType(int in_type)
    {
        // DATE, TIME and the timestamps give 9; INTEGER gives 4, its own code.
        return 0 == getIntervalCodeFromConciseType(in_type) ? (short) in_type : SQL_DATETIME;
    }

    /**
     * @param in_type A type code.
     * @return The name of the type, such as VARCHAR.
     */
    public static String sqlTypeToString(short in_type)
    {
        try
        {
            return JDBCType.valueOf(in_type).getName();
        }
        catch (IllegalArgumentException e)
        {
            // Codes JDBCType lacks get their number as name, so interval code 101 is named "101".
            return String.valueOf(in_type);
        }
    }
}
