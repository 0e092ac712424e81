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

import java.sql.Types;
import java.util.Calendar;
import java.util.TimeZone;

/**
 * Google BigQuery utilities.
 */
public class BQCoreUtils extends CommonCoreUtils   {

    /**
     * This is a lock used for static class members.
     */
    private static final Object s_timestampFallbackLock = new Object();
    /**
     * Timestamp fallback value, used when the exact timestamp type is not
     * known.
     */
    private static boolean s_timestampFallback = false;
    /**
     * This value is set once and timestamp fallback value is known before
     * use.
     */
    private static boolean s_timestampFallbackSet = false;
    /**
     * Factor to be used for convertion of unix timestamp value (in seconds)
     * to millis.
     */
    private static final int MILLIS_MULTIPLIER = 1000;

    /**
     * Factor to be used for convertion of unix timestamp value (in seconds)
     * to nanos.
     */
    private static final int SEC_TO_NANOS_MULTIPLIER = 1000000000;

    /**
     * Matching ignores case because the name is upper-cased first; a null name throws
     * NullPointerException. Composite, INTERVAL and GEOGRAPHY values are exposed as VARCHAR text.
     * Any unlisted name throws METADATA_INCORRECT_TYPE_ERR.
     */
    public static int bigqueryToSqlTypeConverter(String typeName)
            throws ErrorException {
        int sqlType;
        typeName = typeName.toUpperCase();

        switch (typeName) {
            case "STRING":
            case "ARRAY":
            case "STRUCT":
            case "RECORD":
            case "INTERVAL":
            case "GEOGRAPHY":
                sqlType = Types.VARCHAR;
                break;
            case "INT64":
            case "INTEGER":
                sqlType = Types.BIGINT;
                break;
            case "FLOAT64":
            case "FLOAT":
                sqlType = Types.DOUBLE;
                break;
            case "NUMERIC":
            case "BIGNUMERIC":
                sqlType = Types.NUMERIC;
                break;
            case "BOOL":
            case "BOOLEAN":
                sqlType = Types.BOOLEAN;
                break;
            case "TIMESTAMP":
            case "DATETIME":
                sqlType = Types.TIMESTAMP;
                break;
            case "BYTES":
                sqlType = Types.VARBINARY;
                break;
            case "DATE":
                sqlType = Types.DATE;
                break;
            case "TIME":
                sqlType = Types.TIME;
                break;
            default:
                throw BQDriver.s_BQMessages.createGeneralException(
                        BQMessageKey.METADATA_INCORRECT_TYPE_ERR.name(), typeName);
        }
        return sqlType;
    }

    /**
     * This is not the inverse of bigqueryToSqlTypeConverter: TIMESTAMP and TIMESTAMP_WITH_TIMEZONE
     * map to STRING, not TIMESTAMP. Any unlisted JDBC type throws METADATA_INCORRECT_TYPE_ERR.
     */
    public static String convertSqlTypeToBigQueryType(int sqlType)
            throws ErrorException {
        String typeName;

        switch (sqlType) {
            case Types.BINARY:
            case Types.LONGVARBINARY:
            case Types.VARBINARY:
                typeName = "BYTES";
                break;
            case Types.BIGINT:
            case Types.INTEGER:
            case Types.SMALLINT:
            case Types.TINYINT:
                typeName = "INT64";
                break;
            case Types.BOOLEAN:
            case Types.BIT:
                typeName = "BOOL";
                break;
            case Types.DECIMAL:
            case Types.NUMERIC:
                typeName = "NUMERIC";
                break;
            case Types.REAL:
            case Types.FLOAT:
            case Types.DOUBLE:
                typeName = "FLOAT64";
                break;
            case Types.CHAR:
            case Types.VARCHAR:
            case Types.LONGNVARCHAR:
            case Types.LONGVARCHAR:
            case Types.NVARCHAR:
            case Types.NCHAR:
                typeName = "STRING";
                break;
            case Types.DATE:
                typeName = "DATE";
                break;
            case Types.TIME:
                typeName = "TIME";
                break;
            case Types.TIMESTAMP_WITH_TIMEZONE:
            case Types.TIMESTAMP:
                typeName = "STRING";
                break;
            default:
                throw BQDriver.s_BQMessages.createGeneralException(
                        BQMessageKey.METADATA_INCORRECT_TYPE_ERR.name());
        }

        return typeName;
    }

    /**
     * Converts fractional epoch seconds to a UTC TimestampTz. A null value fails when unboxed, and
     * that failure is rethrown as RESULT_TIMESTAMP_PARSE_ERR.
     */
    public static TimestampTz convertUnixToTimestamp(Double unix)
            throws ErrorException {
        try {
            Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
            long seconds = 0;
            int nanos = 0;

            if (0 <= unix) {
                seconds = unix.longValue();
            } else if (0 > unix && 0 != unix % 1) {
                seconds = unix.longValue() - 1;
            } else {
                seconds = unix.longValue();
            }
            nanos = (int) ((unix - seconds) * SEC_TO_NANOS_MULTIPLIER);
            // For example, 123456789 nanos becomes (123456789 + 500) / 1000 * 1000 = 123457000.
            nanos = (nanos + 500) / 1000 * 1000; // round to microseconds.

            TimestampTz tsTz = new TimestampTz(seconds * MILLIS_MULTIPLIER,
                    nanos, calendar);
            return tsTz;
        } catch (Exception e) {
            throw BQDriver.s_BQMessages.createGeneralException(
                    BQMessageKey.RESULT_TIMESTAMP_PARSE_ERR.name(), e.getMessage());
        }
    }

    /**
     * Get the string value of the TableFieldSchema type corresponding to the
     * given dialect. For SQL dialect, convert all ARRAYs and STRUCTs to the
     * correct values. For legacy dialect, we can get the string directly from
     * the schema.
     *
     * @param dialect The dialect for which to get the type
     * @param schema  The schema containing the type value
     * @return The corresponding string value
     */
    public static String getBqTypeFromDialect(BQConnectionOptions.QueryDialect dialect,
                                              TableFieldSchema schema) {
        // In the SQL dialect, a REPEATED field always reports ARRAY, whatever its element type.
        boolean isArray = BQCoreUtils.isRepeated(schema);

        if (dialect.equals(BQConnectionOptions.QueryDialect.SQL)) {
            String value = null;
            switch (schema.getType()) {
                case "INTEGER":
                    value = "INT64";
                    break;
                case "FLOAT":
                    value = "FLOAT64";
                    break;
                case "RECORD":
                    value = "STRUCT";
                    break;
                default:
                    if (isArray) {
                        value = "ARRAY";
                        break;
                    }
                    if (null == value) {
                        value = schema.getType();
                    }
            }
            // The INTEGER, FLOAT and RECORD cases break before the default branch's array check.
            // This override is what still turns repeated fields of those types into ARRAY.
            if (isArray) {
                value = "ARRAY";
            }
            return value;
        }
     /* assuming that the Legacy and Standard schemas match if getType()
        returns the same values */
        return schema.getType();
    }

    /**
     * Takes the value of the given parameter as a string.
     *
     * @param value The ParameterInputValue containing the actual value
     * @return the value as string
     */
    public static String getParamValueAsText(ParameterInputValue value)
            throws ErrorException {
        // Null values of every type come back as null, not as the text "null". VARBINARY is sent
        // as Base64 text.
        DataWrapper vDW = null;
        String paramValue = null;
        try {
            vDW = value.getData();
        } catch (Exception e) {
            throw BQDriver.s_BQMessages.createGeneralException(
                    BQMessageKey.EXEC_PARAM_REPLACE_ERR.name(), e.getMessage());
        }

        try {
            switch (vDW.getType()) {
                case Types.VARBINARY:
                    byte[] byteVal = vDW.getVarBinary();
                    if (null == byteVal) {
                        paramValue = null;
                    } else {
                        paramValue = Base64.encodeBase64String(byteVal);
                    }
                    break;
                case Types.VARCHAR:
                    String strVal = vDW.getVarChar();
                    if (null == strVal) {
                        paramValue = null;
                    } else {
                        paramValue = strVal.toString();
                    }
                    break;
                case Types.TIMESTAMP:
                case Types.TIMESTAMP_WITH_TIMEZONE:
                    TimestampTz timeStamp = vDW.getTimestampTz();
                    if (null == timeStamp) {
                        paramValue = null;
                    } else {
                        paramValue = timeStamp.getAdjustedTimestamp().toString();
                    }
                    break;
                default:
                    if (null == vDW.getObject()) {
                        paramValue = null;
                    } else {
                        // Takes the text after the first '|' of the wrapper's string form. With no
                        // '|', indexOf gives -1, so index is 0 and the whole string is used.
                        int index = vDW.toString().indexOf ("|") + 1;
                        paramValue = vDW.toString().substring(index);
                    }
                    break;
            }
        } catch (IncorrectTypeException e) {
            throw BQDriver.s_BQMessages.createGeneralException(
                    BQMessageKey.EXEC_PARAM_REPLACE_ERR.name(),
                    new String[]{e.toString()});
        }

        return paramValue;
    }

    /**
     * Returns false until setTimestampFallbackValue runs, which looks the same as an explicit
     * false. Use isTimestampFallbackSet to tell the two apart.
     */
    public static boolean getTimestampFallbackValue() {
        boolean timestampFallback;
        synchronized (s_timestampFallbackLock){
          timestampFallback = s_timestampFallback;
        }
        return timestampFallback;
    }

    public static boolean isTimestampFallbackSet() {
        boolean timestampFallbackSet;
        synchronized (s_timestampFallbackLock){
          timestampFallbackSet = s_timestampFallbackSet;
        }
        return timestampFallbackSet;
    }

    /**
     * Both flags are written under one lock, so the value is in place by the time the set flag
     * reads true.
     */
    public static void setTimestampFallbackValue(boolean bUseLegacyType) {
        synchronized (s_timestampFallbackLock){
            s_timestampFallback = bUseLegacyType;
            s_timestampFallbackSet = true;
        }
    }

    /**
     * Short values (four characters or fewer) are fully replaced with "****". Longer ones keep
     * only their last four characters behind a fixed six-star prefix, so "abcdefgh" becomes
     * "******efgh" and the original length is hidden. A null value throws.
     */
    public static String stringConcealer(String value){
        String mask = "******";
        if (value.length() <= 4){
            return "****";
        }else{
            int lastIndex = value.length()-4;
            for(int i = lastIndex; i < value.length(); i++){
                mask += value.charAt(i);
            }
        }
        return mask;
    }

    /**
     * Determine if the given TableFieldSchema is repeated or not.
     *
     * @param tfs The TableFieldSchema.
     * @return True if repeated, false if not repeated.
     */
    public static boolean isRepeated(TableFieldSchema tfs) {
        // Compared as constant.equals, so a null mode counts as not repeated.
        return "REPEATED".equals(tfs.getMode());
    }

    /**
     * Determine if the given TableFieldSchema is a record or not.
     *
     * @param tfs The TableFieldSchema.
     * @return True if record, false if not record.
     */
    public static boolean isRecord(TableFieldSchema tfs) {
        // A null type counts as not a record.
        return "RECORD".equals(tfs.getType());
    }

    /**
     * Returns the scale value for NUMERIC and BIGNUMERIC data type
     * @param value String value for the expected data type
     * @return Scale value
     */
    public static Short getNumericScale(String value)
    {
        // This match is exact and case-sensitive, unlike getNumericPrecision. Every other string
        // gets scale 9.
        return (value.equals("BIGNUMERIC") ?
                (short) 38 : (short) 9);
    }

    /**
     * Returns the precision value for NUMERIC and BIGNUMERIC data type
     * @param value String value for the expected data type
     * @return Precision value
     */
    public static short getNumericPrecision(String value)
    {
        // Case-insensitive match; any other string gets precision 38.
        return (value.equalsIgnoreCase("BIGNUMERIC") ?
                (short) 77 : (short) 38);
    }
}
