package com.brameto.googlebigquery.googlebigquery.utils;

import com.google.api.client.util.Base64;
import com.google.api.services.bigquery.model.TableFieldSchema;
import com.brameto.googlebigquery.dsi.dataengine.utilities.DataWrapper;
import com.brameto.googlebigquery.dsi.dataengine.utilities.ParameterInputValue;
import com.brameto.googlebigquery.dsi.dataengine.utilities.TimestampTz;
import com.brameto.googlebigquery.dsi.exceptions.IncorrectTypeException;
import com.brameto.googlebigquery.googlebigquery.core.BQConnectionOptions;
import com.brameto.googlebigquery.googlebigquery.core.BQDriver;
import com.brameto.googlebigquery.googlebigquery.exceptions.BQMessageKey;
import com.brameto.googlebigquery.jdbc.common.CommonCoreUtils;
import com.brameto.googlebigquery.support.exceptions.ErrorException;

import java.sql.Timestamp;
import java.sql.Types;
import java.util.Calendar;
import java.util.TimeZone;

/**
 * General utility functions.
 */
public class BQCoreUtils extends CommonCoreUtils
{
    // Factor of 1000 between seconds and milliseconds, and between
    // microseconds and nanoseconds.
    private static final int MILLIS_MULTIPLIER = 1000;

    // We need to multiply each second by a billion to get nanoseconds.
    private static final int SEC_TO_NANOS_MULTIPLIER = 1000000000;

    // True when timestamp fallback was set, else false. Can be read only when
    // s_timestampFallbackSet is true.
    private static boolean s_timestampFallback = false;

    // True indicates that timestamp fallback is already set, else is false
    private static boolean s_timestampFallbackSet = false;

    // Lock used for synchronization while setting timestamp fallback.
    private static final Object s_timestampFallbackLock = new Object();

    /**
     * Maps a BigQuery type name to the corresponding `java.sql.Types` integer value.
     *
     * @param bigqueryTypeName The BigQuery type name.
     * @return The `java.sql.Types` integer value.
     * @throws ErrorException If the BigQuery type name cannot be mapped.
     */
    public static int bigqueryToSqlTypeConverter(String bigqueryTypeName) throws ErrorException {
        // Matching is case-insensitive, and the upper-cased name is what appears in the error. A
        // null name throws NullPointerException before the switch is reached.
        String upperTypeName = bigqueryTypeName.toUpperCase();
        switch (upperTypeName) {
            case "INT64":
            case "INTEGER": return Types.BIGINT;
            case "BOOL":
            case "BOOLEAN": return Types.BOOLEAN;
            case "GEOGRAPHY":
            case "STRING":
            // Geography, arrays and nested records have no closer JDBC type in this mapping, so
            // all are reported as VARCHAR.
            case "ARRAY":
            case "RECORD":
            case "STRUCT": return Types.VARCHAR;
            case "BYTES": return Types.VARBINARY;
            case "FLOAT64":
            case "FLOAT": return Types.DOUBLE;
            case "TIME": return Types.TIME;
            case "DATE": return Types.DATE;
            // Both TIMESTAMP and DATETIME report as TIMESTAMP, so the two cannot be told apart
            // from the returned value.
            case "TIMESTAMP":
            case "DATETIME": return Types.TIMESTAMP;
            case "NUMERIC":
            case "BIGNUMERIC": return Types.NUMERIC;
            default: {
                throw BQDriver.s_BQMessages.createGeneralException(
                BQMessageKey.METADATA_INCORRECT_TYPE_ERR.name(), upperTypeName);
            }
        }
    }

    /**
     * Maps a `java.sql.Types` integer value to the corresponding BigQuery type name.
     *
     * @param sqlType The `java.sql.Types` integer value.
     * @return The BigQuery type name.
     * @throws ErrorException If the `java.sql.Types` value cannot be mapped to a BigQuery type.
     */
    public static String convertSqlTypeToBigQueryType(int sqlType) throws ErrorException {
        switch (sqlType) {
            case Types.BIGINT:
            case Types.INTEGER:
            case Types.SMALLINT:
            case Types.TINYINT:
                return "INT64";
            case Types.BOOLEAN:
            case Types.BIT:
                return "BOOL";
            case Types.FLOAT:
            case Types.REAL:
            case Types.DOUBLE:
                return "FLOAT64";
            case Types.VARCHAR:
            case Types.CHAR:
            case Types.NCHAR:
            case Types.NVARCHAR:
            case Types.LONGNVARCHAR:
            case Types.LONGVARCHAR:
                return "STRING";
            case Types.VARBINARY:
            case Types.BINARY:
            case Types.LONGVARBINARY:
                return "BYTES";
            case Types.DECIMAL:
            case Types.NUMERIC:
                return "NUMERIC";
            case Types.TIME: return "TIME";
            case Types.DATE: return "DATE";
            // Timestamp types map to STRING rather than TIMESTAMP, matching getParamValueAsText,
            // which renders timestamp parameters as text.
            case Types.TIMESTAMP:
            case Types.TIMESTAMP_WITH_TIMEZONE: return "STRING";
            // Unlike bigqueryToSqlTypeConverter, this error carries no type name.
            default: {
                throw BQDriver.s_BQMessages.createGeneralException(
                        BQMessageKey.METADATA_INCORRECT_TYPE_ERR.name());
            }
        }
    }

    /**
     * Converts Unix epoch time to a TimestampTz to be set in the row buffer. Epoch time is
     * the number of seconds that have elapsed since 00:00:00 Coordinated Universal Time (UTC), 1
     * January 1970, not counting leap seconds.
     *
     * @param epochSeconds The Unix epoch time represented as a double: the integer part as the
     *     number of seconds and the fractional part as the fraction of a second.
     * @return A TimestampTz containing the Timestamp value, with nanoseconds rounded to
     *     microseconds.
     * @throws ErrorException If the value could not be converted.
     */
    public static TimestampTz convertUnixToTimestamp(Double epochSeconds) throws ErrorException
    {
        try
        {
            // The calendar is fixed to UTC so that the JVM default zone does not shift the epoch
            // value.
            Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
            long seconds = 0, milliseconds = 0, nanoseconds = 0;

            // Fractional negatives need the floor, not the truncation toward zero that longValue
            // gives, so that the remainder below always falls in [0, 1). For -1.25, longValue is
            // -1; using -2 leaves 0.75 s, which is 750,000,000 ns. Whole negatives such as -3.0
            // need no adjustment. A null argument fails on unboxing here and is reported as
            // RESULT_TIMESTAMP_PARSE_ERR.
            if (0 > epochSeconds)
            {
                // Special case: epochSeconds is negative
                if (epochSeconds % 1 != 0)
                {
                    seconds = epochSeconds.longValue() - 1;
                }
                else
                {
                    seconds = epochSeconds.longValue();
                }
            }
            else
            {
                seconds = epochSeconds.longValue();
            }

            nanoseconds = (long)((epochSeconds - seconds) * SEC_TO_NANOS_MULTIPLIER);
            // Rounds half up to whole microseconds, so 123,456,789 ns becomes 123,457,000 ns.
            nanoseconds = (nanoseconds + MILLIS_MULTIPLIER / 2) / MILLIS_MULTIPLIER * MILLIS_MULTIPLIER;
            // Only whole seconds go into the millisecond value. The sub-second part travels solely
            // in the nanoseconds argument.
            milliseconds = MILLIS_MULTIPLIER * seconds;

            return new TimestampTz(milliseconds, (int) nanoseconds, calendar);
        }
        catch (Exception e)
        {
            throw BQDriver.s_BQMessages.createGeneralException(
                    BQMessageKey.RESULT_TIMESTAMP_PARSE_ERR.name(), e.getMessage());
        }
       
    }

    /**
     * Extracts and converts type names to the legacy names, in a query source
     * column field to match the dialect the user is currently using.
     *
     * @param dialect : The query dialect the user is using.
     * @param col : The query source column.
     * @return the correct datatype name.
     */
    public static String getBqTypeFromDialect(BQConnectionOptions.QueryDialect dialect,
            TableFieldSchema col)
    {
        String bqType = null;
        boolean isArray = isRepeated(col);

        // Only standard SQL gets renamed types. Legacy SQL returns the schema type unchanged, and
        // there a repeated field is not reported as ARRAY.
        if (dialect.equals(BQConnectionOptions.QueryDialect.SQL))
        {
            switch (col.getType())
            {
                case "RECORD":
                    bqType = "STRUCT";
                    break;

                case "INTEGER":
                    bqType = "INT64";
                    break;

                case "FLOAT":
                    bqType = "FLOAT64";
                    break;
                    
                default:
                {
                    if (isArray)
                    {
                        bqType = "ARRAY";
                    }

                    // Do not skip the null check for else branch. it's needed
                    // when processing nested fields, might reach this point
					// twice
                    if (null == bqType)
                    {
                        bqType = col.getType();
                    }
                    break;
                }
            }

            // Check whether the type is repeated/array.
            if (isArray)
            {
                bqType = "ARRAY";
            }
        }
        // Type is already of the legacy type, i.e: query dialect is legacySQL
        // then:
        else
        {
            bqType = col.getType();
        }

        return bqType;
    }

    /**
     * Returns the text representation of a ParameterValue to append to the query string.
     *
     * @param val DataEngine parameter.
     * @return string to append to query.
     * @throws ErrorException if an exception occurs whilst trying to parse the parameter.
     */
    public static String getParamValueAsText(ParameterInputValue val) throws ErrorException
    {
        String paramValue = null;

        DataWrapper value;
        try
        {
            // A failure while reading the parameter data is wrapped as EXEC_PARAM_REPLACE_ERR.
            value = val.getData();
        }
        catch (Exception e)
        {

            throw BQDriver.s_BQMessages.createGeneralException(
                BQMessageKey.EXEC_PARAM_REPLACE_ERR.name(), e.getMessage());

        }

        try
        {
            // Every branch leaves paramValue null when the wrapped value is null, so a null
            // parameter returns null rather than text.
            switch(value.getType())
            {

                case Types.VARBINARY:
                {
                    byte[] inputBytes = value.getVarBinary();
                    if (null != inputBytes)
                    {
                        // Google BQ api doesn't perform any implicit conversion
                        // from other types to BYTES.
                        // User has to provide binary values in base 64 in query string.
                        // Encode to Base64 String.

                        paramValue = Base64.encodeBase64String(inputBytes);
                    }
                    break;
                }
                case Types.VARCHAR:
                {
                    // Do not modify this object, it points to the data wrapper's
                    // underlying object
                    CharSequence inputString = value.getVarChar();
                    if (null != inputString)
                    {
                        paramValue = inputString.toString();
                    }
                    break;
                }
                case Types.TIMESTAMP:
                case Types.TIMESTAMP_WITH_TIMEZONE:
                {
                    TimestampTz inputTimestamp = value.getTimestampTz();
                    if (null != inputTimestamp)
                    {
                        Timestamp timestamp = inputTimestamp.getAdjustedTimestamp();
                        // Timestamp.toString yields the escape form yyyy-mm-dd hh:mm:ss.fffffffff.
                        paramValue = timestamp.toString();
                    }
                    break;
                }
                default:
                {
                    Object o = value.getObject();
                    if (null != o)
                    {
                        /* The type line takes form <Type>|<Value>,
                         * or <Type>| if the value is null. We want the value
                         * after the | in the line
                         */
                        int start = value.toString().indexOf("|");
                        // For "Type|42", start becomes 5 and the result is "42". If there is no
                        // '|', indexOf gives -1, and the increment makes the whole string the
                        // value.
                        start++;
                        paramValue = value.toString().substring(start);
                    }
                    break;
                }
                
            }
            
        }
        catch (IncorrectTypeException e)
        {
            // Only IncorrectTypeException from the typed getters is wrapped; other runtime
            // exceptions propagate unchanged.
            throw BQDriver.s_BQMessages.createGeneralException(
                BQMessageKey.EXEC_PARAM_REPLACE_ERR.name(), new String[]{e.toString()});
        }
        return paramValue;
    }

    /**
     * Static method to get timestamp fallback value.
     *
     */
    public static boolean getTimestampFallbackValue()
    {
        // Both fields are read and written under the same lock. A reader that sees the set
        // indicator therefore also sees the value stored with it.
        synchronized (s_timestampFallbackLock)
        {
            return s_timestampFallback;
        }
    }

    /**
     * Static method to get timestamp fallback set indicator value.
     *
     */
    public static boolean isTimestampFallbackSet()
    {
        synchronized (s_timestampFallbackLock)
        {
            return s_timestampFallbackSet;
        }
    }

    /**
     * Method to set the timestamp fallback and set indicator value.
     *
     * @param timestampFallback
     *            timestamp fallback value to be set.
     */
    public static void setTimestampFallbackValue(boolean timestampFallback)
    {
        synchronized (s_timestampFallbackLock)
        {
            s_timestampFallback = timestampFallback;
            // Once set, the indicator stays true for the life of the class. Later calls only
            // replace the value.
            s_timestampFallbackSet = true;
        }
    }

    /*
     * Masks a string, keeping only its last four characters visible. Strings
     * of four characters or fewer are fully masked.
     */
    public static String stringConcealer(String normalString)
    {
        // The fixed mask hides the length as well: "ab" and "abcd" both give "****", and
        // "abcdefgh" gives "******efgh". A null argument throws NullPointerException.
        if (normalString.length() <= 4)
        {
            return "****";
        }
        
        String concealedString = "******";
        
        for (int i = normalString.length() - 4; i < normalString.length(); i++)
        {
            concealedString += normalString.charAt(i);
        }

        return concealedString;
    }

    /**
     * Determine if a BigQuery table field schema is in REPEATED mode.
     */
    public static boolean isRepeated(TableFieldSchema fieldSchema)
    {
        return "REPEATED".equals(fieldSchema.getMode());
    }

    /**
     * Determine if a BigQuery table field schema is a RECORD type.
     * 
     * @param fieldSchema  The table field schema to check.
     * @return True if the field schema has "RECORD" type, otherwise false.
     */
    public static boolean isRecord(TableFieldSchema fieldSchema)
    {
        return "RECORD".equals(fieldSchema.getType());
    }
        
    public static short getNumericPrecision(String logicalType){
        // The comparison is case-insensitive: "bignumeric" gives 77 and any other value gives 38.
        return logicalType.equalsIgnoreCase("BIGNUMERIC")? (short)77 : (short)38;
    }
    
    /**
     * @param logicalType
     * @return 38 for BIGNUMERIC, 9 otherwise
     */
    public static Short getNumericScale(String logicalType) {
        // The comparison is case-sensitive, so only exactly "BIGNUMERIC" gets scale 38.
        return logicalType.equals("BIGNUMERIC") ? (short)38 : (short)9;
    }
}
