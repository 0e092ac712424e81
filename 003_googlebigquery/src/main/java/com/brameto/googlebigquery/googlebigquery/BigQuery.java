/*
 * Collects BigQuery constants in one place: the subprotocol and component names, an error return
 * code, a clause that makes a query return no rows, display lengths and precision or scale per
 * data type, field mode and type strings, and enums naming JDBC escape scalar functions and
 * timestamp intervals.
 */
package com.brameto.googlebigquery.googlebigquery;

/*
 * Constants specific to BigQuery
 */
public class BigQuery
{
    /*
     * The name of the BigQuery subprotocol.
     */
    public static final String BQ_SUBPROTOCAL_NAME = "bigquery";

    /*
     * BigQuery component name.
     */
    public static final String BQ_COMPONENT_NAME = "BigQueryJDBCDriver";

    /*
     * Return code when an error occurs.
     */
    public static final int BQ_ERROR = 101;

    /*
     * Limit clause that returns no rows.
     */
    public static final String LIMIT_0_CLAUSE = " limit 0";

    /*
     * Lengths and precision/scale for various BQ data types.
     */
    public static final long BOOL_LENGTH = 1;
    /**
     * 19 is the digit count of the largest signed 64-bit value, 9223372036854775807.
     */
    public static final long BIGINT_LENGTH = 19;
    public static final long DOUBLE_LENGTH = 15;
    /**
     * 10 fits the text form YYYY-MM-DD.
     */
    public static final long DATE_LENGTH = 10;
    /**
     * A precision of 38 with a scale of 9 leaves 29 digits before the decimal point.
     */
    public static final int NUMERIC_PRECISION = 38;
    public static final int NUMERIC_SCALE = 9;
    /**
     * A precision of 77 with a scale of 38 leaves 39 digits before the decimal point.
     */
    public static final int BIGNUMERIC_PRECISION = 77;
    public static final int BIGNUMERIC_SCALE = 38;
    public static final short TIMETYPE_FRACTIONAL_PRECISION = 6; // microseconds - includes up to six decimal digits of sub second precision
    /**
     * 65535 is the largest unsigned 16-bit value; the character length below uses the same limit.
     */
    public static final long VARBINARY_LENGTH = 65535;
    public static final long CHAR_LENGTH = 65535;
    /**
     * 15 fits HH:MM:SS (8 characters), a point and six fractional digits.
     */
    public static final long TIME_LENGTH = 15;
    /**
     * 26 fits YYYY-MM-DD HH:MM:SS (19 characters) plus a point and six microsecond digits;
     * DATETIME uses the same width.
     */
    public static final long TIMESTAMP_LENGTH = 26;
    public static final long DATETIME_LENGTH = 26;

    /*
     * Field modes.
     */
    public static final String MODE_REPEATED = "REPEATED";

    /*
     * Field types.
     */
    public static final String RECORD_TYPE = "RECORD";

    /*
     * JDBC Scalar Functions.
     */
    static public enum JDBCScalarFunctions
    {
        ASCII,
        BIT_LENGTH,
        CHAR,
        CHAR_LENGTH,
        CHARACTER_LENGTH,
        CONCAT,
        DIFFERENCE,
        INSERT,
        LCASE,
        LEFT,
        LENGTH,
        LOCATE,
        LTRIM,
        OCTET_LENGTH,
        REPEAT,
        POSITION,
        REPLACE,
        RIGHT,
        RTRIM,
        SOUNDEX,
        SPACE,
        SUBSTRING,
        UCASE,
        ABS,
        ACOS,
        ASIN,
        ATAN,
        ATAN2,
        CEILING,
        COS,
        COT,
        DEGREES,
        EXP,
        FLOOR,
        LOG,
        LOG10,
        MOD,
        PI,
        POWER,
        RADIANS,
        RAND,
        ROUND,
        SIGN,
        SIN,
        SQRT,
        TAN,
        TRUNCATE,
        CURDATE,
        CURRENT_DATE,
        CURRENT_TIME,
        CURRENT_TIMESTAMP,
        CURTIME,
        DAY,
        DAYNAME,
        DAYOFMONTH,
        DAYOFWEEK,
        DAYOFYEAR,
        EXTRACT,
        HOUR,
        MINUTE,
        MONTH,
        MONTHNAME,
        NOW,
        QUARTER,
        SECOND,
        TIMESTAMPADD,
        TIMESTAMPDIFF,
        WEEK,
        YEAR,
        CONVERT,
        /**
         * Unlike the other constants, this one does not name a JDBC scalar function.
         */
        NOT_RECOGNIZED
    }

    /**
     * Constants are ordered from the smallest unit to the largest, so ordinals rise with interval
     * size.
     */
    static public enum JDBCTimestampInterval
    {
        SQL_TSI_FRAC_SECOND,
        SQL_TSI_SECOND,
        SQL_TSI_MINUTE,
        SQL_TSI_HOUR,
        SQL_TSI_DAY,
        SQL_TSI_WEEK,
        SQL_TSI_MONTH,
        SQL_TSI_QUARTER,
        SQL_TSI_YEAR,
    }
}
