package com.brameto.googlebigquery.googlebigquery.utils;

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

import javax.xml.bind.DatatypeConverter;

public class BQCoreUtils extends CommonCoreUtils {
  private static final int MILLIS_MULTIPLIER = 1000; // Millisecond multiplier
  private static final int SEC_TO_NANOS_MULTIPLIER = 1000000000; // Convert to nanoseconds
  private static boolean s_timestampFallback = false;
  private static boolean s_timestampFallbackSet = false;
  private static final Object s_timestampFallbackLock = new Object();

  /**
   * Converts BigQuery data types to SQL data types
   * 
   * @param bigqueryType The BigQuery data type
   * @return An integer representing the SQL data type
   * @throws ErrorException
   */
  public static int bigqueryToSqlTypeConverter(String bigqueryType) throws ErrorException {
    // Matching ignores case, so "int64" maps like "INT64". A null name throws NullPointerException
    // before the switch.
    bigqueryType = bigqueryType.toUpperCase();
    switch (bigqueryType) {
      case "INT64": // Fallthrough
      case "INTEGER":
        return Types.BIGINT;
      case "FLOAT64": // Fallthrough
      case "FLOAT":
        return Types.DOUBLE;
      case "BOOL": // Fallthrought
      case "BOOLEAN":
        return Types.BOOLEAN;
      case "STRING":
        return Types.VARCHAR;
      case "BYTES":
        return Types.VARBINARY;
      case "DATE":
        return Types.DATE;
      case "TIME":
        return Types.TIME;
      case "DATETIME":
      case "TIMESTAMP":
        return Types.TIMESTAMP;
      // Records and structs are returned as strings
      case "RECORD":
      case "STRUCT":
        return Types.VARCHAR;
      // Arrays are returned as strings
      case "ARRAY":
        return Types.VARCHAR;
      case "NUMERIC":
        return Types.NUMERIC;
      case "GEOGRAPHY": // Return Geography as STRING
        return Types.VARCHAR;
      // Any unlisted name throws METADATA_INCORRECT_TYPE_ERR carrying the upper-cased name.
      default:
        // Return an exception if the type is not found.
        throw BQDriver.s_BQMessages.createGeneralException(
            BQMessageKey.METADATA_INCORRECT_TYPE_ERR.name(), bigqueryType);
    }
  }

  /**
   * Converts SQL data types to BigQuery data types.
   * 
   * @param sqlType The SQL data type to be converted back to BigQuery type
   * @return A BigQuery-compliant data type based on SQL data type
   * @throws ErrorException
   */
  public static String convertSqlTypeToBigQueryType(int sqlType) throws ErrorException {
    switch (sqlType) {
      case Types.BIGINT: // Fallthrough
      case Types.SMALLINT:
      case Types.TINYINT: // Fallthrough
      case Types.INTEGER:
        return "INT64";
      case Types.DOUBLE: // Fallthrough
      case Types.REAL:
      case Types.FLOAT:
        return "FLOAT64";
      case Types.VARCHAR: // Fallthrough
      case Types.LONGVARCHAR:
      case Types.NCHAR:
      case Types.NVARCHAR:
      case Types.LONGNVARCHAR:
      case Types.CHAR:
        return "STRING";
      case Types.DATE:
        return "DATE";
      case Types.TIME:
        return "TIME";
      // This mapping is not the inverse of bigqueryToSqlTypeConverter for every type: TIMESTAMP
      // goes out as "STRING".
      case Types.TIMESTAMP:
        return "STRING";
      case Types.BOOLEAN: // Fall through
      case Types.BIT:
        return "BOOL";
      case Types.VARBINARY: // Fall through
      case Types.LONGVARBINARY:
      case Types.BINARY:
        return "BYTES";
      case Types.NUMERIC: // Fall through
      case Types.DECIMAL:
        return "NUMERIC";
      // Types such as ARRAY, STRUCT or OTHER throw here. Unlike the reverse mapping, the message
      // gets no type name.
      default:
        throw BQDriver.s_BQMessages
            .createGeneralException(BQMessageKey.METADATA_INCORRECT_TYPE_ERR.name());
    }
  }

  /**
   * Parses the Unix epoch decimal number to timestamp with nanoseconds precision.
   * 
   * @param timestampNum The unix epoch timestamp
   * @return a TimestampTz data type with return value.
   * @throws ErrorException
   */
  public static TimestampTz convertUnixToTimestamp(Double timestampNum) throws ErrorException {
    // Splits the value into whole seconds rounded toward negative infinity and a fraction in [0,
    // 1), so the nanosecond part is never negative. For example, 1.5 gives 1000 ms and 500,000,000
    // ns. For -1.25 the seconds are -2 and the fraction is 0.75, giving -2000 ms and 750,000,000
    // ns. A null argument fails on unboxing and, like any exception here, is reported as
    // RESULT_TIMESTAMP_PARSE_ERR.
    long secondsSinceEpoch;
    long milliseconds;
    try {
      // Set the exact Calendar
      Calendar time = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
      if (0 > timestampNum) {
        if (0 != timestampNum % 1) {
          // Round down if the number is negative
          secondsSinceEpoch = timestampNum.longValue() - 1; // Round down seconds
        } else { // Perfect round
          secondsSinceEpoch = timestampNum.longValue();
        }
      } else {
        secondsSinceEpoch = timestampNum.longValue(); // No offset
      }
      double fractionalSeconds = (timestampNum - secondsSinceEpoch); // Get fractional seconds
      double nanoSeconds = fractionalSeconds * SEC_TO_NANOS_MULTIPLIER; // Convert to nanoseconds
      // Adding 500 ns before the truncation below rounds half up to the nearest microsecond:
      // 1499.6 ns becomes 1000 ns, and 1500 ns becomes 2000 ns.
      nanoSeconds = nanoSeconds + MILLIS_MULTIPLIER / 2; // Handle rounding
      int nanos = (int) nanoSeconds; // Convert nanoseconds to integer
      // Milliseconds hold whole seconds only; the sub-second part travels solely in nanos.
      milliseconds = secondsSinceEpoch * MILLIS_MULTIPLIER; // Convert seconds to milliseconds
      nanos = (nanos / MILLIS_MULTIPLIER) * MILLIS_MULTIPLIER; // Truncate down to nearest
                                                               // microsecond
      // Return a timestampTz with the results
      return new TimestampTz(milliseconds, nanos, time);
    } catch (Exception e) {
      throw BQDriver.s_BQMessages.createGeneralException(
          BQMessageKey.RESULT_TIMESTAMP_PARSE_ERR.name(), e.getMessage());
    }
  }

  /**
   * Gets type from QueryDialect implementation.
   * 
   * @param queryDialect The query dialect implemented
   * @param tableSchema A schema to get table attributes from
   * @return A string type value based on the dialect.
   */
  public static String getBqTypeFromDialect(BQConnectionOptions.QueryDialect queryDialect,
      TableFieldSchema tableSchema) {
    // Only the standard SQL dialect renames types. Any other dialect returns the schema type
    // unchanged, even for repeated fields. A null queryDialect or tableSchema throws
    // NullPointerException.
    String type = null;
    boolean isRepeated = isRepeated(tableSchema);
    if (queryDialect.equals(BQConnectionOptions.QueryDialect.SQL)) {
      /*
       Standard SQL names the legacy INTEGER, FLOAT and RECORD types
       INT64, FLOAT64 and STRUCT. Repeated fields are reported as ARRAY.
       */
      switch (tableSchema.getType()) {
        case "INTEGER":
          type = "INT64";
          break;
        case "FLOAT":
          type = "FLOAT64";
          break;
        case "RECORD":
          type = "STRUCT";
          break;
        default:
          if (isRepeated) {
                    type = "ARRAY";
            break;
          }
          if (null == type) {
            type = tableSchema.getType();
          }
      }
      // This runs after the switch, so a repeated INTEGER, FLOAT or RECORD field is reported as
      // ARRAY rather than its renamed element type.
      if (isRepeated) {
                type = "ARRAY";
      }
    } else {
      type = tableSchema.getType();
    }
    return type;
  }

  /**
   * Gets String representation of a parameter value.
   *
   * @param parameterInputValue
   *        the parameter whose
   *        {@link com.brameto.googlebigquery.dsi.dataengine.utilities.DataWrapper}
   *        value is converted
   * @return String representation of value
   * @throws ErrorException
   */
  public static String getParamValueAsText(final ParameterInputValue parameterInputValue)
      throws ErrorException {
    String stringValue = null;
    DataWrapper paramData = null;
    int paramType;
    try {
      // Failures while reading the data are reported as EXEC_PARAM_REPLACE_ERR with the cause's
      // message.
      paramData = parameterInputValue.getData();
    } catch (final Exception e) { // Error when getting data
      throw BQDriver.s_BQMessages.createGeneralException(
          BQMessageKey.EXEC_PARAM_REPLACE_ERR.name(), e.getMessage());
    }
    try {
      paramType = paramData.getType(); // Get the Simba type
      if (Types.VARBINARY == paramType) {
        byte[] binaryValue = paramData.getVarBinary();
        // Binary values become Base64 text. A null array yields null, as does a null VARCHAR
        // below.
        stringValue = (null == binaryValue) ? null : DatatypeConverter.printBase64Binary(binaryValue);
      } else if (Types.VARCHAR == paramType) {
        CharSequence charSequence = paramData.getVarChar();
        stringValue = (null == charSequence) ? null : charSequence.toString();
      } else {
        // Returns everything after the first '|' of the wrapper's
        // string form
        String paramTypeString = paramData.toString();
        int pipePosition = paramTypeString.indexOf("|");
        // With no '|', indexOf returns -1 and substring(0) keeps the whole string.
        stringValue = paramTypeString.substring(pipePosition + 1);
      }
    } catch (IncorrectTypeException e) {
      // Only IncorrectTypeException is converted. Other runtime exceptions, such as one from a
      // null DataWrapper, propagate unwrapped.
      String[] eMessage = new String[1];
      eMessage[0] = e.toString();
      throw BQDriver.s_BQMessages.createGeneralException(
          BQMessageKey.EXEC_PARAM_REPLACE_ERR.name(), eMessage);
    }
    return stringValue;
  }

  /**
   * Gets the timestamp fallback flag.
   * 
   * @return true if connection is set to legacy timestamp mode, false otherwise.
   */
  public static boolean getTimestampFallbackValue() {
    // The fallback flag is process-wide static state shared by every connection. The setter writes
    // the value and its set-flag under one lock, and readers take the same lock.
    synchronized (s_timestampFallbackLock) {
      return BQCoreUtils.s_timestampFallback;
    }
  }

  /**
   * Gets whether the fallback property has been set yet.
   * 
   * @return true when fallback is set, false otherwise.
   */
  public static boolean isTimestampFallbackSet() {
    // This tells an explicit false apart from the default false held before any setter call.
    synchronized (s_timestampFallbackLock) {
      return BQCoreUtils.s_timestampFallbackSet;
    }
  }

  /**
   * Sets the timestamp fallback flag and marks it as set.
   */
  public static void setTimestampFallbackValue(boolean fallback) {
    synchronized (s_timestampFallbackLock) {
      BQCoreUtils.s_timestampFallback = fallback;
      BQCoreUtils.s_timestampFallbackSet = true;
    }
  }

  /**
   * Conceals the string, prevents display of the full string by replacing
   * with asterisk and displaying only the last 4 characters.
   * 
   * @param stringToBeConcealed The string to be concealed.
   * @return concealed string.
   */
  public static String stringConcealer(String stringToBeConcealed) {
    // A string of 4 or fewer characters becomes "****", revealing nothing. Longer strings get six
    // asterisks plus the last four characters, which also hides the length: "abcdefgh" gives
    // "******efgh". A null argument throws NullPointerException.
    if (4 >= stringToBeConcealed.length()) { // There are 4 or fewer characters
      return "****";
    } else {
      // Reveal only the last 4 characters
      int lastFourCharacters = stringToBeConcealed.length() - 4;
      String stringResult = "******";
      for (int i = lastFourCharacters; i < stringToBeConcealed.length(); i++) {
        stringResult += stringToBeConcealed.charAt(i);
      }
      return stringResult;
    }
  }

  /**
   * Determines if the schema is repeated
   * @param tableFieldSchema
   * @return true if schema is repeated, false if not
   */
  public static boolean isRepeated(TableFieldSchema tableFieldSchema){
    // With the constant first, a null mode counts as not repeated.
    return "REPEATED".equals(tableFieldSchema.getMode());
  }

  /**
   * Determines if the schema is RECORD
   * @param tableFieldSchema
   * @return true if schema is RECORD, false if not
   */
  public static boolean isRecord(TableFieldSchema tableFieldSchema){
    return "RECORD".equals(tableFieldSchema.getType());
  }
}
