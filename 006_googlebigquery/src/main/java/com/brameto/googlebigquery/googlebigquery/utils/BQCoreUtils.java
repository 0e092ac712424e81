package com.brameto.googlebigquery.googlebigquery.utils;

import com.google.api.client.util.Base64;
import com.google.api.services.bigquery.model.TableFieldSchema;
import com.brameto.googlebigquery.dsi.dataengine.utilities.DataWrapper;
import com.brameto.googlebigquery.dsi.dataengine.utilities.ParameterInputValue;
import com.brameto.googlebigquery.dsi.dataengine.utilities.TimestampTz;
import com.brameto.googlebigquery.dsi.exceptions.IncorrectTypeException;
import com.brameto.googlebigquery.googlebigquery.BigQuery;
import com.brameto.googlebigquery.googlebigquery.core.BQConnectionOptions;
import com.brameto.googlebigquery.googlebigquery.core.BQDriver;
import com.brameto.googlebigquery.googlebigquery.exceptions.BQMessageKey;
import com.brameto.googlebigquery.jdbc.common.CommonCoreUtils;
import com.brameto.googlebigquery.support.exceptions.ErrorException;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.Types;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.Map;

/**
 * Shared utility functions for the BigQuery driver core.
 */
public class BQCoreUtils extends CommonCoreUtils {

    private static final int MILLIS_MULTIPLIER = 1000;
    private static final int SEC_TO_NANOS_MULTIPLIER = 1000000000;

    //region Helper variables
    private static boolean s_timestampFallback = false;
    private static boolean s_timestampFallbackSet = false;
    private static final Object s_timestampFallbackLock = new Object();

    private static final Map<Character,String> s_escapeMap = initEscapeCharsMap();
    //endregion

    public static final String s_unbounded = "UNBOUNDED";

    //region Static methods
    /**
     * Convert BigQuery data type to SQL type
     * @param dataType Name of a BigQuery data type
     * @return SQL type corresponding to the BigQuery data type
     */
    public static int bigqueryToSqlTypeConverter(String dataType) throws ErrorException {
        dataType = dataType.toUpperCase(); // Convert to upper case so that the switch statement works
        switch (dataType) {
            case "STRING":
            case "RECORD":
            case "JSON":
            case "STRUCT":
            case "INTERVAL":
            case "GEOGRAPHY":
            case "ARRAY":
            case "RANGE":
                return Types.VARCHAR;
            case "BYTES":
                return Types.VARBINARY;
            case "INTEGER":
            case "INT64":
                return Types.BIGINT;
            case "FLOAT":
            case "FLOAT64":
                return Types.DOUBLE;
            case "NUMERIC":
            case "BIGNUMERIC":
                return Types.NUMERIC;
            case "BOOLEAN":
            case "BOOL":
                return Types.BOOLEAN;
            case "TIMESTAMP":
            case "DATETIME":
                return Types.TIMESTAMP;
            case "DATE":
                return Types.DATE;
            case "TIME":
                return Types.TIME;
            default:
                throw BQDriver.s_BQMessages.createGeneralException(BQMessageKey.METADATA_INCORRECT_TYPE_ERR.name(), dataType);
        }
    }

    /**
     * Convert BigQuery data type to SQL type
     * @param field Field schema of the data type
     * @return SQL type corresponding to the BigQuery data type
     */
    public static int bigqueryToSqlTypeConverter(TableFieldSchema field) throws ErrorException {
        String fieldType = field.getType();
        // Timestamps with 12 fractional digits are exposed as strings
        if(fieldType.equalsIgnoreCase("TIMESTAMP") && null != field.get("timestampPrecision") &&
                field.get("timestampPrecision").toString().equalsIgnoreCase(String.valueOf(12))){
            return Types.VARCHAR;
        }

        return bigqueryToSqlTypeConverter(fieldType);
    }

    /**
     * Converts SQL type to equivalent BQ type
     *
     * @param sqlType SQL type to be converted
     * @return BQ type as a String representation
     * @throws ErrorException if type does not translate
     */
    public static String convertSqlTypeToBigQueryType(int sqlType) throws ErrorException {
        switch (sqlType){
            case Types.TINYINT:
            case Types.BIGINT:
            case Types.SMALLINT:
            case Types.INTEGER:
                return "INT64";
            case Types.FLOAT:
            case Types.DOUBLE:
            case Types.REAL:
                return "FLOAT64";
            case Types.LONGVARCHAR:
            case Types.CHAR:
            case Types.VARCHAR:
            case Types.LONGNVARCHAR:
            case Types.NCHAR:
            case Types.NVARCHAR:
                return "STRING";
            case Types.BOOLEAN:
            case Types.BIT:
                return "BOOL";
            case Types.BINARY:
            case Types.VARBINARY:
            case Types.LONGVARBINARY:
                return "BYTES";
            case Types.TIME:
                return "TIME";
            case Types.DATE:
                return "DATE";
            case Types.TIMESTAMP_WITH_TIMEZONE:
            case Types.TIMESTAMP:
                return "STRING";
            case Types.NUMERIC:
            case Types.DECIMAL:
                return "NUMERIC";
            default:
                throw BQDriver.s_BQMessages.createGeneralException(BQMessageKey.METADATA_INCORRECT_TYPE_ERR.name());
        }
    }

    /**
     * Given a unix timestamp in microseconds, auto adjust to the correct precision, and convert to string
     *
     * @param value user passed in unix timestamp in microseconds
     * @return adjusted timestamp converted to string
     */
    public static String convertUnixToTimestamp(BigDecimal value) throws ErrorException {
        BigDecimal microsPerSecond = BigDecimal.valueOf(1000000);
        try {
            //Divide the given microseconds value by (10^6) to get timestamp value in seconds with
            //remaining scale to represent the fractional seconds of the given timestamp value.
            //Also strip off the trailing zeros that represent arithmetically insignificant digits that may added
            //to the scale
            BigDecimal secondsValue = value.divide(microsPerSecond).stripTrailingZeros();
            int precision = secondsValue.scale();

            //Adjust the precision to the max precision accepted where the precision represents
            //the fractional seconds of the timestamp value
            if (precision <= 0) {
                precision = 0; // If no precision ex 123e1, then treat it as 123
            } else if (precision > 12) {
                precision = 12; // Cap to at most 12 fractional digits
            }

            //Extract the whole timestamp value in seconds
            BigDecimal wholeSeconds = secondsValue.setScale(0, RoundingMode.FLOOR);
            long seconds = wholeSeconds.longValue();
            long nanoSeconds = 0;
            //If the precision of the fractional seconds is greater than 0 then extract
            //the fractional seconds value as an integer with 'precision' digits
            if (precision > 0) {
                long secMultiplier = (long) Math.pow(10, precision);
                nanoSeconds = secondsValue.subtract(wholeSeconds)
                                    .multiply(BigDecimal.valueOf(secMultiplier))
                                    .setScale(0, RoundingMode.HALF_UP)
                                    .longValue();
                //If rounding carried the fractional part up to a whole second,
                //add one second and set the fractional seconds to zero.
                if (nanoSeconds >= secMultiplier) {
                    seconds++;
                    nanoSeconds = 0;
                }
            }

            //Instant.ofEpochSecond is used so that the value is interpreted as seconds rather than millis
            String datetimeValue = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss").withZone(ZoneOffset.UTC).format(Instant.ofEpochSecond(seconds));
            if (precision <= 0) {
                return datetimeValue;
            } else {
                // Format string to make sure leading zeros of the fractional part are preserved
                String microSecondString = "%0" + precision + "d";
                return datetimeValue + "." + String.format(microSecondString, nanoSeconds);
            }
        } catch (Exception e) {
            throw BQDriver.s_BQMessages.createGeneralException(BQMessageKey.RESULT_TIMESTAMP_PARSE_ERR.name(), "Error converting auto-precision for " + value + ": " + e.getMessage());
        }

    }

    /**
     * Convert unix seconds to a UTC datetime string, keeping all fractional digits
     *
     * @param value user passed in Unix seconds value to be converted to string
     * @return converted timestamp value
     * @throws ErrorException if string cannot be parsed
     */
    public static String convertUniversalSecondsToString(BigDecimal value) throws ErrorException {
        try {
            BigDecimal preciseInstant = value.stripTrailingZeros();
            BigDecimal secondPart = preciseInstant.setScale(0, RoundingMode.FLOOR);
            long seconds = secondPart.longValue();
            BigDecimal fractionalSecondPart = preciseInstant.subtract(secondPart);
            String datetimeValue = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss").withZone(ZoneOffset.UTC).format(Instant.ofEpochSecond(seconds));
            if (fractionalSecondPart.compareTo(BigDecimal.ZERO) == 0){
                return datetimeValue;
            }
            String full = fractionalSecondPart.toPlainString();
            if (full.startsWith("0.")) {
                full = full.substring(2);
            }
            return datetimeValue + "." + full;
        } catch (Exception e) {
            throw BQDriver.s_BQMessages.createGeneralException(BQMessageKey.RESULT_TIMESTAMP_PARSE_ERR.name(), "Error converting auto-precision for " + value + ": " + e.getMessage());
        }
    }

    /**
     * Helper method to get string representation of type in BigQuery given a field schema and the client's current QueryDialect
     * @param queryDialect the current query dialect
     * @param field the field schema
     * @return the BigQuery type name
     */
    public static String getBqTypeFromDialect(BQConnectionOptions.QueryDialect queryDialect, TableFieldSchema field) {
        boolean isArrayType = BQCoreUtils.isRepeated(field);
        if (queryDialect.equals(BQConnectionOptions.QueryDialect.SQL)) {
            String typeName = null;
            switch (field.getType()) {
                // Map RECORD to STRUCT
                case "RECORD":
                    typeName = "STRUCT";
                    break;
                // Map INTEGER to INT64
                case "INTEGER":
                    typeName = "INT64";
                    break;
                // Map FLOAT to FLOAT64
                case "FLOAT":
                    typeName = "FLOAT64";
                    break;
                default:
                    if (isArrayType) {
                        typeName = "ARRAY";
                        break;
                    }
                    if (null == typeName){
                        typeName = field.getType();
                    }
            }
            if (isArrayType){
                typeName = "ARRAY";
            }
            return typeName;
        } else {
            return field.getType();
        }
    }

    /**
     * Helper method to get the string representation of the param value in ParameterInputValue object.
     *
     * @param paramInputValue parameter input value object.
     * @return the string of the parameter value
     */
    public static String getParamValueAsText(ParameterInputValue paramInputValue) throws ErrorException {
        DataWrapper data = null;

        try {
            data = paramInputValue.getData();
        } catch (Exception e){
            throw BQDriver.s_BQMessages.createGeneralException(BQMessageKey.EXEC_PARAM_REPLACE_ERR.name(), e.getMessage());
        }

        try {
            switch(data.getType()){
                case Types.VARBINARY:
                    byte[] bytes = data.getVarBinary();
                    return null == bytes ? null : Base64.encodeBase64String(bytes);
                case Types.TIMESTAMP:
                case Types.TIMESTAMP_WITH_TIMEZONE:
                    TimestampTz timestampTz = data.getTimestampTz();
                    return null == timestampTz ? null : timestampTz.getAdjustedTimestamp().toString();
                case Types.VARCHAR:
                    String varChar = data.getVarChar();
                    return null == varChar ? null : varChar.toString();
                default:
                    Object object = data.getObject();
                    if(null == object){
                        return null;
                    }
                    int firstPipe = data.toString().indexOf("|");
                    return data.toString().substring(firstPipe+1);
            }
        } catch (IncorrectTypeException e) {
            throw BQDriver.s_BQMessages.createGeneralException(BQMessageKey.EXEC_PARAM_REPLACE_ERR.name(), new String[]{e.toString()});
        }
    }

    /**
     * Get the value of the timestamp fallback flag.
     *
     * @return flag value, default false
     */
    public static boolean getTimestampFallbackValue(){
        synchronized (s_timestampFallbackLock){
            return BQCoreUtils.s_timestampFallback;
        }
    }

    /**
     * Check if the flag is explicitly set, or if the value is still the default
     *
     * @return flag setting, default false
     */
    public static boolean isTimestampFallbackSet(){
        synchronized (s_timestampFallbackLock){
            return BQCoreUtils.s_timestampFallbackSet;
        }
    }

    /**
     * Set the value of the timestamp fallback flag and mark that it has been set
     *
     * @param val new value of the flag
     */
    public static void setTimestampFallbackValue(boolean val){
        synchronized (s_timestampFallbackLock){
            BQCoreUtils.s_timestampFallback = val;
            BQCoreUtils.s_timestampFallbackSet = true;
        }
    }

    /**
     * Helper method to conceal a string: returns six '*' followed by the last 4 characters,
     * or "****" if the string has 4 characters or fewer.
     * 
     * @param val string
     * @return string
     */
    public static String stringConcealer(String val){
        if(val.length() <= 4) {
            return "****";
        }
        String result = "******";
        for(int i=val.length()-4; i<val.length(); i++){
            result += val.charAt(i);
        }
        return result;
    }

    /**
     * Returns True if the table field mode is 'REPEATED' (an array), else False.
     * @return True or False
     */
    public static boolean isRepeated(TableFieldSchema field) {
        return ( BigQuery.MODE_REPEATED.equals(field.getMode()));
    }

    /**
     * Returns True if the table field type is 'RECORD', else False.
     * @return True or False
     */
    public static boolean isRecord(TableFieldSchema field) {
        return ( BigQuery.RECORD_TYPE.equals(field.getType()));
    }

    public static short getNumericPrecision(String type) {
        return type.equalsIgnoreCase("BIGNUMERIC") ? (short)BigQuery.BIGNUMERIC_PRECISION : (short)BigQuery.NUMERIC_PRECISION;
    }

    public static Short getNumericScale(String type) {
        return (type.equals("BIGNUMERIC") ? (short)BigQuery.BIGNUMERIC_SCALE : (short)BigQuery.NUMERIC_SCALE);
    }

    /**
     *  Iterates over a string and replaces each char with its escaped counterpart
     *
     * @param val string
     * @return Escaped string
     * */
    public static String escapeString(String val){
        StringBuilder out = new StringBuilder();
        char[] in = val.toCharArray();
        for (char c : in) {
            if(s_escapeMap.containsKey(c)){
                out.append(s_escapeMap.get(c));
            }
            else{
                out.append(c);
            }
        }
        return out.toString();
    }

    /**
     * Initializes an escape character map for converting a string
     * into a valid escape representation.
     *
     * Every character not in the map is valid, otherwise replace it with the mapped string.
     *
     * @return Hash Map of escaped characters
     */
    private static Map<Character, String> initEscapeCharsMap(){
        Map<Character, String> escapeMap = new HashMap<>();

        //control characters
        escapeMap.put('\u0001',"\\u0001");
        escapeMap.put('\u0002',"\\u0002");
        escapeMap.put('\u0003',"\\u0003");
        escapeMap.put('\u0004',"\\u0004");
        escapeMap.put('\u0005',"\\u0005");
        escapeMap.put('\u0006',"\\u0006");
        escapeMap.put('\u0007',"\\u0007");
        escapeMap.put('\u0008',"\\u0008");
        escapeMap.put('\u0009',"\\t");
        escapeMap.put('\n',"\\n");
        escapeMap.put('\u000B',"\\u000b");
        escapeMap.put('\f',"\\f");
        escapeMap.put('\r',"\\r");
        escapeMap.put('\u000E',"\\u000e");
        escapeMap.put('\u000F',"\\u000f");
        escapeMap.put('\u0010',"\\u0010");
        escapeMap.put('\u0011',"\\u0011");
        escapeMap.put('\u0012',"\\u0012");
        escapeMap.put('\u0013',"\\u0013");
        escapeMap.put('\u0014',"\\u0014");
        escapeMap.put('\u0015',"\\u0015");
        escapeMap.put('\u0016',"\\u0016");
        escapeMap.put('\u0017',"\\u0017");
        escapeMap.put('\u0018',"\\u0018");
        escapeMap.put('\u0019',"\\u0019");
        escapeMap.put('\u001A',"\\u001a");
        escapeMap.put('\u001B',"\\u001b");
        escapeMap.put('\u001C',"\\u001c");
        escapeMap.put('\u001D',"\\u001d");
        escapeMap.put('\u001E',"\\u001e");
        escapeMap.put('\u001F',"\\u001f");

        //escape characters
        escapeMap.put('\"',"\\\"");
        escapeMap.put('\\',"\\\\");

        return escapeMap;

    }

    public static String convertRangeTimestamp(String value)throws ErrorException{
        String[] input = value.replaceAll("[\\[\\)]","").split(", ");
        StringBuilder builder = new StringBuilder();
        builder.append("[");
        for(int i = 0 ; i < input.length ; i++){
            if(s_unbounded.equals(input[i])){
                builder.append(s_unbounded);
            }
            else{
                builder.append(convertUnixToTimestamp(new BigDecimal(input[i])
                        .multiply(BigDecimal.valueOf(MILLIS_MULTIPLIER * MILLIS_MULTIPLIER))
                        .setScale(0, RoundingMode.DOWN) ) );
            }
            if(i < input.length - 1){
                builder.append(", ");
            }
        }
        builder.append(")");
        return builder.toString();
    }
//endregion
}
