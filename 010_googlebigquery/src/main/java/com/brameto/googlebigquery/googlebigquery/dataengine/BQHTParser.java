package com.brameto.googlebigquery.googlebigquery.dataengine;

import com.google.api.client.util.Base64;
import com.brameto.googlebigquery.dsi.dataengine.utilities.ColumnMetadata;
import com.brameto.googlebigquery.dsi.dataengine.utilities.DSITypeUtilities;
import com.brameto.googlebigquery.dsi.dataengine.utilities.DataWrapper;
import com.brameto.googlebigquery.dsi.dataengine.utilities.TimestampTz;
import com.brameto.googlebigquery.dsi.dataengine.utilities.TypeMetadata;
import com.brameto.googlebigquery.googlebigquery.dataengine.metadata.BQColumnMetadata;
import com.brameto.googlebigquery.googlebigquery.utils.BQCoreUtils;
import com.brameto.googlebigquery.support.ILogger;
import com.brameto.googlebigquery.support.LogUtilities;
import com.brameto.googlebigquery.support.exceptions.ErrorException;

import java.math.BigDecimal;
import java.nio.ByteBuffer;
import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

import org.apache.avro.Conversions;
import org.apache.avro.LogicalType;
import org.apache.avro.LogicalTypes;
import org.apache.avro.Schema;
import org.apache.avro.Schema.Type;
import org.apache.avro.generic.GenericArray;
import org.apache.avro.generic.IndexedRecord;
import org.joda.time.DateTime;
import org.joda.time.LocalDate;
import org.joda.time.chrono.ISOChronology;

/**
 * A utility class for converting data returned from the BQ high throughput API
 * into different data types.
 */
public class BQHTParser {
  public static final String AVRO_PRIMITIVE_BYTES = "bytes";
  public static final String AVRO_LOGICAL_DATE = "date";
  public static final String AVRO_LOGICAL_TIME_MILLIS = "time-millis";
  public static final String AVRO_LOGICAL_TIME_MICROS = "time-micros";
  public static final String AVRO_LOGICAL_TIMESTAMP_MILLIS = "timestamp-millis";
  public static final String AVRO_LOGICAL_TIMESTAMP_MICROS = "timestamp-micros";
  public static final String AVRO_LOGICAL_DECIMAL = "decimal";
  public static final String AVRO_SCHEMA_LOGICALTYPE = "logicalType";
  public static final String AVRO_SCHEMA_PRECISION = "precision";
  public static final String AVRO_SCHEMA_SCALE = "scale";

  public static final int MILLIS_TO_NANOS_MULTIPLIER = 1000000;

  private BQHTParser() {
    // Empty.
  }

  /**
   * Convert Object value to correct data type and set in wrapper.
   *
   * @param sqlType SQL type set by value.
   * @param columnMetadata column metadata.
   * @param bufferSize bufferSize.
   * @param allowedBufferSize allowedBufferSize.
   * @param dataWrapper wrapper.
   * @param value Value to set in wrapper.
   * @param field Avro field of the value.
   * @param logger The logger.
   * @return wasNull.
   * @throws ErrorException when declining data types
   */
  public static boolean getDataHTAPI(short sqlType, TypeMetadata columnMetadata, long bufferSize,
      long allowedBufferSize, DataWrapper dataWrapper, Object value, Schema.Field field,
      ILogger logger) throws ErrorException {
    LogUtilities.logFunctionEntrance(logger);
    boolean wasNull = false;
    String typeName = columnMetadata.getTypeName();

    switch (sqlType) {
      case Types.NUMERIC:
      case Types.DECIMAL:
        dataWrapper.setNumeric(numDecimalToString(logger, value, field.schema()));
        break;

      case Types.BOOLEAN: // BOOLEAN
        dataWrapper.setBoolean(((Boolean) value).booleanValue());
        break;

      case Types.DOUBLE: // FLOAT
        dataWrapper.setDouble((Double) value);
        break;

      case Types.BIGINT: // INTEGER
        dataWrapper.setBigInt(((Long) value).longValue());
        break;

      case Types.VARCHAR: // STRING
        // Has the capability for offset and length. When text extracted,
        // set the wrapper using the same methodology as OldAPI
        // OutputVarCharStringData(String, DataWrapper, long, long).
        wasNull =
            DSITypeUtilities.outputVarCharStringData(value.toString(), dataWrapper, bufferSize,
                allowedBufferSize);
        break;

      case Types.VARBINARY: // BYTES
        dataWrapper.setVarBinary(((ByteBuffer) value).array());
        break;

      case Types.DATE: // DATE
        dataWrapper.setDate(dateToString(value));
        break;

      case Types.TIMESTAMP: // TIMESTAMP
        if (typeName.equals("TIMESTAMP")) {
          dataWrapper.setTimestamp(timetampToString(value));
        } else {
          // DATETIME
          dataWrapper.setTimestamp(Timestamp.valueOf(value.toString().replace('T', ' ')));
        }
        break;

      case Types.TIME: // TIME
        timeToString(value, null, dataWrapper);
        break;
    }

    return wasNull;
  }

  /**
   * Converts an ARRAY AvroData object to it's String constructor equivalent
   * '[object, object]'.
   *
   * @param data The ARRAY of the AvroData Object.
   * @param outData The stringified version of the ARRAY cast as a StringBuilder.
   * @param schemaData Logical type of array element.
   * @return The String constructor stored in a StringBuilder for the ARRAY.
   * @throws ErrorException when declining data types
   */
  @SuppressWarnings("unchecked")
  private static <T> String avroArrayToString(ILogger logger, Object data, StringBuilder outData,
      LogicalType schemaData, int colIndex, List<ColumnMetadata> colMeta) throws ErrorException {
    GenericArray<String> arrayData = (GenericArray<String>) data;
    outData.append("[");
    int cntArray = 0;
    // Get Schema of Array
    Schema arraySchema = arrayData.getSchema();
    // Get Schema of Type inside the array
    Type typeArray = arraySchema.getElementType().getType();

    for (Object value : arrayData) {
      if (null != value) {
        avroToString(logger, value, typeArray, outData, schemaData, arraySchema, colIndex, colMeta);
      } else {
        outData.append(data.hashCode());
      }
      cntArray++;
      if (cntArray < arrayData.size()) {
        outData.append(",");
      }
    }

    outData.append("]");
    return outData.toString();
  }

  /**
   * Converts a BQ AvroData Object into its equivalent String constructor for a TableCell object.
   * Example: {"v":{"f":[{"v":"Type1"},{"v":"2019-02-14T15:22:11.239429
   * UTC"},{"v":"2019-02-19T15:26:57.000000"},{"v":"Heart"},{"v":3}]}} For the case where there is a
   * nested type embedded in the repeated/struct nested type, a recursive case will be called to
   * print out the insides: {"f":[{"v":"KS"},{"v":"GARY"},{"v":"33"},{"v":"Sedgwick"},{"v":{"f":[{"v":{"f":[{"v":"80"},{"v":"180"}]}},{"v":"33.33"},{"v":"11.11"},{"v":"77"}]}}
   *
   * @param data The Object to be converted to String.
   * @param outData Buffer containing the Object.
   * @param schemaData The LogicalType. Only used when referencing this method in Array types.
   * @return The String formatted object.
   * @throws ErrorException when declining data types
   */
  @SuppressWarnings("unchecked")
  public static <T> String avroToString(ILogger logger, T data, Type typeData,
      StringBuilder outData, LogicalType schemaData, Schema schemaTypeData, int colIndex,
      List<ColumnMetadata> colMeta) throws ErrorException {
    // Every value nested inside ths method is wrapped inside k:v {}.
    outData.append("{");
    outData.append("\"v\":");
    if (Type.ARRAY == typeData) {
      avroArrayToString(logger, data, outData, schemaData, colIndex, colMeta);
    } else if (Type.RECORD == typeData) {
      avroStructToString(logger, (IndexedRecord) data, outData, schemaData, colIndex, colMeta);
    } else {
      // Null data is written without quotes.
      if (null != data) {
        outData.append("\"");
        if (Type.BYTES == typeData && null == schemaData) {
          schemaData = new LogicalType(AVRO_PRIMITIVE_BYTES);
        }

        if (null != schemaData) {
          switch (schemaData.getName().toLowerCase()) {
            case AVRO_LOGICAL_TIMESTAMP_MICROS:
            case AVRO_LOGICAL_TIMESTAMP_MILLIS:
              outData.append(timetampToString(data).toString());
              break;

            case AVRO_LOGICAL_TIME_MICROS:
            case AVRO_LOGICAL_TIME_MILLIS:
              timeToString(data, outData, null);
              break;

            case AVRO_LOGICAL_DECIMAL:
              outData.append(numDecimalToString(logger, data, schemaTypeData).toString());
              break;

            case AVRO_LOGICAL_DATE:
              outData.append(dateToString(data).toString());
              break;

            case AVRO_PRIMITIVE_BYTES:
              boolean isNumeric = false;
              // This logic creates the edge case where the Avro format doesn't have the
              // field logicalType set for Decimals. i.e if numeric within an array.
              if (-1 != colIndex) {
                String colType = ((BQColumnMetadata) colMeta.get(colIndex)).getBQType().toUpperCase();
                isNumeric =
                    colType.contains("NUMERIC") || colType.contains("BIGNUMERIC") ? true : false;
              }

              if (isNumeric) {
                outData.append(numDecimalToString(logger, data, schemaTypeData).toString());
              } else {
                outData.append(Base64.encodeBase64String(((ByteBuffer) data).array()));
              }
              break;

            default:
              outData.append(data);
              break;
          }
        } else {
          String dataType = null;
          if (null != typeData) {
            dataType = typeData.getName();
          }
          if (typeData == Type.STRING && null != schemaTypeData) {
            if (Type.UNION == schemaTypeData.getType()
                && schemaTypeData.getTypes().get(1).getObjectProps().size() != 0) {
              dataType =
                  (String) schemaTypeData.getTypes().get(1).getObjectProps().get("logicalType");
            } else if (Type.ARRAY == schemaTypeData.getType()) {
              dataType =
                  (String) schemaTypeData.getElementType().getObjectProps().get("logicalType");
            }
          }
          // DATETIME comes out wrong ("yyyy-mm-ddThh:mm:ss.000000Z"), needs to be
          // reformatted so parser can read in (needs blank space in place of T).
          if (null != dataType && dataType.equalsIgnoreCase("DATETIME")) {
            outData.append(data.toString().replace('T', ' '));
          } else if (null != dataType && dataType.equalsIgnoreCase("boolean")) {
            // Final output for boolean is "1" or "0" instead of "true" or "false".
            if (data.toString().equalsIgnoreCase("true")) {
              outData.append("1");
            } else {
              outData.append("0");
            }
          } else {
            outData.append(data);
          }
        }
        outData.append("\"");
      } else {
        outData.append(data);
      }
    }
    outData.append("}");
    return outData.toString();
  }

  /**
   * Converts an STRUCT AvroData object to it's String constructor equivalent '{object}'.
   *
   * @param data The STRUCT of the AvroData Abject.
   * @param outData The stringified version of the STRUCT cast as a StringBuilder.
   * @param value Logical type of struct element.
   * @return The String constructor stored in a StringBuilder for the STRUCT.
   * @throws ErrorException when declining data types
   */
  private static String avroStructToString(ILogger logger, IndexedRecord data,
      StringBuilder outData, LogicalType value, int colIndex, List<ColumnMetadata> colMeta)
      throws ErrorException {
    LogicalType schemaLogicalType = value;
    outData.append("{");
    outData.append("\"f\":[");
    int cntStruct = 0;
    int fieldLength = data.getSchema().getFields().size();
    // Checks which object in Struct element.
    while (cntStruct < fieldLength) {
      Schema schema = data.getSchema().getFields().get(cntStruct).schema();
      schemaLogicalType = Type.ARRAY == schema.getType() ? schema.getElementType().getLogicalType() : schema.getLogicalType();
      // This signifies that the element is of type NULLABLE.
      if (Type.UNION == schema.getType()) {
        schemaLogicalType = schema.getTypes().get(1).getLogicalType();
        for (Schema innerSchema : schema.getTypes()) {
          Type type = innerSchema.getType();
          // The NULL branch of the union is skipped.
          if (Type.NULL != type) {
            avroToString(logger, data.get(cntStruct), type, outData, schemaLogicalType, schema,
                colIndex, colMeta);
          }
        }
      } else {
        avroToString(logger, data.get(cntStruct), schema.getType(), outData, schemaLogicalType, null,
            colIndex, colMeta);
      }
      if (cntStruct < fieldLength - 1) {
        outData.append(",");
      }
      cntStruct++;
    }
    outData.append("]}");
    return outData.toString();
  }

  /**
   * Converts a AvroData object to it's String constructor equivalent 'date'.
   *
   * @param data The date value stored in the AvroData Object, cast as "data".
   * @return The String constructor for Date.
   */
  private static <T> Date dateToString(T data) {
    int dateData = (Integer) data;
    Long longData = dateData * 86400000L;
    // Shift by the raw offset of the default time zone.
    longData -= TimeZone.getDefault().getRawOffset();
    DateTime dateTime = new DateTime(longData, ISOChronology.getInstance());

    LocalDate localDate = dateTime.toLocalDate();
    java.util.Date utilDate = localDate.toDate();
    return new Date(utilDate.getTime());
  }

  /**
   * Converts a AvroData object to it's String constructor equivalent 'decimal'. Returns a BigDecimal
   * for when the value inputted is a NUMERIC value.
   *
   * @param data The decimal value stored in the AvroData Object, cast as "data".
   * @return The String constructor for Decimal.
   */
  private static <T> BigDecimal numDecimalToString(ILogger logger, T data, Schema schemaTypeData)
      throws RuntimeException {
    // Start with default values if case of Schema Type failure.
    int precision = 38;
    int scale = 9;
    // Get Precision and Scale from array schema.
    try {
      String precisionObject = null;
      String scaleObject = null;
      if (Type.UNION == schemaTypeData.getType()) {
        precisionObject = schemaTypeData.getTypes().get(1).getObjectProp(AVRO_SCHEMA_PRECISION).toString();
        scaleObject = schemaTypeData.getTypes().get(1).getObjectProp(AVRO_SCHEMA_SCALE).toString();
      } else if (Type.ARRAY == schemaTypeData.getType()) {
        precisionObject = schemaTypeData.getElementType().getObjectProp(AVRO_SCHEMA_PRECISION).toString();
        scaleObject = schemaTypeData.getElementType().getObjectProp(AVRO_SCHEMA_SCALE).toString();
      } else {
        precisionObject = schemaTypeData.getObjectProp(AVRO_SCHEMA_PRECISION).toString();
        scaleObject = schemaTypeData.getObjectProp(AVRO_SCHEMA_SCALE).toString();
      }
      precision = Integer.valueOf(precisionObject);
      scale = Integer.valueOf(scaleObject);
    } catch (RuntimeException e) {
      LogUtilities.logError(e, logger);
      LogUtilities.logError("Error parsing Precision/Scale from Array or Struct. Defaulting to Numeric.", logger);
    }

    Conversions.DecimalConversion conv = new Conversions.DecimalConversion();
    LogicalTypes.Decimal newDecimal = LogicalTypes.decimal(precision, scale);
    ByteBuffer sourceArray = (ByteBuffer) data;
    sourceArray.position(0);
    return conv.fromBytes(sourceArray, schemaTypeData, newDecimal);
  }

  /**
   * Converts a AvroData object to it's String constructor equivalent 'time'.
   *
   * @param data The time value stored in the AvroData Object, cast as "data".
   * @return The String constructor for Time.
   */
  private static <T> void timeToString(T data, StringBuilder outData, DataWrapper wrapper) {
    Long timeSecondsData = (Long) data;
    timeSecondsData /= 1000;

    final int divider = 1000;

    int hour = (int) ((timeSecondsData / (3600 * divider)) % 24);
    int minute = (int) ((timeSecondsData / (60 * divider)) % 60);
    int second = (int) ((timeSecondsData / (divider)) % 60);
    int nanoSeconds = (int) (((Long) data) % (1000000L) * 1000L);

    if (null != wrapper) {
      wrapper.setTime(hour, minute, second, nanoSeconds);
    } else if (null != outData) {
      // Time stamp without date automatically defaulted to 01/01/1970.
      Calendar cal = Calendar.getInstance();
      cal.set(1970, 0, 1, hour, minute, second);
      // Millisecond part of the time.
      int millis = nanoSeconds / MILLIS_TO_NANOS_MULTIPLIER;
      cal.set(Calendar.MILLISECOND, millis);

      java.sql.Time str = new java.sql.Time(cal.getTimeInMillis());
      outData.append(str.toString());
    }
  }

  /**
   * Converts a AvroData object to it's String constructor equivalent 'timestamp'.
   *
   * @param data The timestamp value stored in the AvroData Object, cast as "data".
   * @return The String constructor for TimeStamp.
   * @throws ErrorException when declining data types
   */
  private static <T> TimestampTz timetampToString(T data) throws ErrorException {
    Double doubleDate = ((Long) data).doubleValue();
    doubleDate = doubleDate / 1000000;
    return BQCoreUtils.convertUnixToTimestamp(doubleDate);
  }
}
