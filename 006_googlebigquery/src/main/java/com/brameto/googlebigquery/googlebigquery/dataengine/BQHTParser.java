/*
 * Converts Avro values from BigQuery row data into driver column values. getDataHTAPI writes one
 * top-level value into a DataWrapper, choosing the conversion by java.sql.Types code. avroToString
 * serializes nested values as text: each value becomes a {"v":...} cell, arrays become bracketed
 * lists of cells, and records become {"f":[...]} rows, built by recursing through
 * avroArrayToString and avroStructToString. The shared helpers decode day-count dates,
 * byte-encoded decimals, microsecond times, and range and interval JSON objects. No state is kept
 * between calls; the caller's StringBuilder is appended to in place, and its whole content is
 * returned.
 */
package com.brameto.googlebigquery.googlebigquery.dataengine;

import com.google.api.client.util.Base64;
import com.brameto.googlebigquery.dsi.dataengine.utilities.ColumnMetadata;
import com.brameto.googlebigquery.dsi.dataengine.utilities.DSITypeUtilities;
import com.brameto.googlebigquery.dsi.dataengine.utilities.DataWrapper;
import com.brameto.googlebigquery.googlebigquery.BigQuery;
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
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.apache.avro.Conversions;
import org.apache.avro.LogicalType;
import org.apache.avro.LogicalTypes;
import org.apache.avro.Schema;
import org.apache.avro.generic.GenericArray;
import org.apache.avro.generic.IndexedRecord;
import org.joda.time.DateTime;
import org.joda.time.chrono.ISOChronology;
import org.json.JSONObject;

/**
 * This class is responsible for converting the AVRO row data into the
 * appropriate SQL data types. The following conversion is the use case for each
 * type of AVRO data: ARRAY (List): Passed as string data type- Will be returned
 * as a JSON consistent with REST RECORD (Struct): Passed as string data type-
 * Will be returned as a JSON consistent with REST DATE (Int): Pass as date
 * DECIMAL(Numeric): Generic avro data type of bytes TIME (Long): Passed as Time
 * MICRO (Long): Passed as Timestamp MILLI (Long): Passed as Timestamp BOOLEAN
 * (Boolean): Passed as boolean
 */
public class BQHTParser {

    /**
     * Every member is static, so the private constructor only stops instances from being created
     * outside the class.
     */
    private BQHTParser() {
    }

    /**
     * Constants necessary for avro data handling.
     */
    public static final String AVRO_SCHEMA_PRECISION = "precision";
    /**
     * The precision and scale property names are read from decimal schemas by numDecimalToString.
     */
    public static final String AVRO_SCHEMA_SCALE = "scale";
    public static final String AVRO_LOGICAL_DATE = "date";
    public static final String AVRO_LOGICAL_DECIMAL = "decimal";
    /**
     * These logical type names are matched in avroToString against the lowercased name of the
     * value's LogicalType.
     */
    public static final String AVRO_LOGICAL_TIME_MICROS = "time-micros";
    public static final String AVRO_LOGICAL_TIME_MILLIS = "time-millis";
    public static final String AVRO_LOGICAL_TIMESTAMP_MICROS = "timestamp-micros";
    public static final String AVRO_LOGICAL_TIMESTAMP_MILLIS = "timestamp-millis";
    /**
     * "bytes" is not an Avro logical type. avroToString builds a LogicalType with this name for
     * plain BYTES values so they reach the same switch as real logical types.
     */
    public static final String AVRO_PRIMITIVE_BYTES = "bytes";
    public static final String AVRO_SCHEMA_LOGICALTYPE = "logicalType";
    /**
     * timeToString divides nanoseconds by this to get milliseconds; for example 500000000 ns gives
     * 500 ms.
     */
    public static final int MILLIS_TO_NANOS_MULTIPLIER = 1000000;

    /**
     * Talks to the data wrapper object in order to set the appropriate type of
     * data. Takes the AVRO string Schema.Type and converts it to the
     * appropriate SQL data type.
     *
     * @param dataType
     * @param startOffset
     * @param maxLength
     * @param dataWrapper
     * @param res
     * @param logger
     * @return
     * @throws ErrorException
     */
    public static boolean getDataHTAPI(short dataType, String bqType, long startOffset, long maxLength,
            DataWrapper dataWrapper, @SuppressWarnings("rawtypes") Object res, Schema.Field field, ILogger logger)
            throws ErrorException {
        LogUtilities.logFunctionEntrance(logger);
        // The case is chosen by dataType alone, and bqType only changes the handling of VARCHAR
        // and TIMESTAMP. Only the VARCHAR branch returns the result of outputVarCharStringData;
        // every other branch falls through to return false.
        switch (dataType) {
            /**
             * DSI defined type for all signed integer types
             */
            case Types.BIGINT:
                // The cast requires res to be a Long, otherwise a ClassCastException is thrown.
                dataWrapper.setBigInt((Long) res);
                break;
            case Types.NUMERIC:
            case Types.DECIMAL:
                // The field's schema supplies the precision and scale, and res must be the
                // ByteBuffer holding the unscaled decimal bytes.
                dataWrapper.setNumeric(numDecimalToString(logger, res, field.schema()));
                break;
            case Types.DOUBLE:
                dataWrapper.setDouble((Double) res);
                break;
            case Types.VARCHAR:
                // RANGE, INTERVAL and PICOSECONDS columns arrive as JSON or ISO text and are
                // reshaped first. startOffset and maxLength are passed on so long strings can be
                // read in chunks.
                if (needsStringFormatCorrection(bqType))
                    return DSITypeUtilities.outputVarCharStringData(
                            stringDatatoCorrectFormat(bqType, res, logger), dataWrapper, startOffset,
                            maxLength);
                else
                    return DSITypeUtilities.outputVarCharStringData(res.toString(), dataWrapper, startOffset,
                            maxLength);
            case Types.DATE:
                // res must be an Integer count of days since the epoch; see dateToString.
                dataWrapper.setDate(dateToString(res));
                break;
            case Types.TIME:
                // A null builder makes timeToString write the hours, minutes, seconds and
                // nanoseconds straight into the wrapper.
                timeToString(res, null, dataWrapper);
                break;
            case Types.TIMESTAMP:
                // BigQuery TIMESTAMP values are numeric and go through convertUnixToTimestamp.
                // Other timestamp-mapped values are ISO text of the form yyyy-mm-ddThh:mm:ss, and
                // replacing the T with a space gives the layout Timestamp.valueOf accepts.
                if (bqType.equals("TIMESTAMP"))
                    dataWrapper.setTimestamp(
                            java.sql.Timestamp.valueOf(BQCoreUtils.convertUnixToTimestamp(new BigDecimal(res.toString()))));
                else {
                    dataWrapper.setTimestamp(Timestamp.valueOf(res.toString().replace('T', ' ')));
                }
                break;
            case Types.BOOLEAN:
                dataWrapper.setBoolean((Boolean) res);
                break;
            case Types.VARBINARY:
                // The whole backing array of the buffer is passed to the wrapper.
                dataWrapper.setVarBinary(((ByteBuffer) res).array());
                break;
            // For any other type code the wrapper is not written.
            default:
                // Unsupported type.
                break;
        }
        return false;
    }

    // Used to compute arrays; May contain List
    @SuppressWarnings("unchecked")
    private static <T> String avroArrayToString(ILogger logger, T obj, StringBuilder stringBuilder,
            LogicalType logicalType, int columnIndex, List<ColumnMetadata> columnMetadata) throws ErrorException {
        // The elements are written between brackets, and each one becomes its own {"v":...} cell
        // through avroToString.
        GenericArray<Object> childArray = (GenericArray<Object>) obj;
        stringBuilder.append("[");
        int index = 0;
        // The array's own schema is handed down as the parent schema. This lets avroToString spot
        // RANGE or INTERVAL element names, and lets numDecimalToString read precision and scale
        // from the element type.
        Schema schema = childArray.getSchema();
        Schema.Type childType = schema.getElementType().getType();
        for (Object value : childArray) {
            if (null != value) {
                avroToString(logger, value, childType, stringBuilder, logicalType, schema, columnIndex, columnMetadata);
            } else
                stringBuilder.append(obj.hashCode());// appended instead of null
            // The counter puts commas only between elements, so an array of 3 elements gets 2
            // commas.
            index++;
            if (index < childArray.size())
                stringBuilder.append(",");
        }
        stringBuilder.append("]");
        return stringBuilder.toString();
    }

    /**
     * Appends one {"v":value} cell for obj and returns the builder's whole content. objectType
     * picks nested handling; logicalType and schema pick the text form of scalars. columnIndex,
     * unless it is -1, selects the entry in columnMetadata whose BigQuery type decides whether
     * plain bytes are decoded as a decimal.
     */
    public static <T> String avroToString(ILogger logger, T obj, Schema.Type objectType, StringBuilder stringBuilder,
            LogicalType logicalType, Schema schema, int columnIndex, List<ColumnMetadata> columnMetadata)
            throws ErrorException {

        stringBuilder.append("{");
        stringBuilder.append("\"v\":");
        String avroType = "";
        // avroType is set only for RANGE or INTERVAL types. These can be the element of an array,
        // or the second branch of a union (the nullable [null, type] form). In every other case it
        // stays empty.
        if (schema != null && schema.getType() != null) {
            if (schema.getType().equals(Schema.Type.ARRAY) && schema.getElementType() != null
                    && schema.getElementType().getName() != null
                    && (schema.getElementType().getName().contains("RANGE")
                            || schema.getElementType().getName().equalsIgnoreCase("INTERVAL"))) {
                avroType = schema.getElementType().getName();
            } else if (schema.getType().equals(Schema.Type.UNION) && schema.getTypes().size() > 1
                    && schema.getTypes().get(1).getName() != null && (schema.getTypes().get(1).getName().contains("RANGE")
                            || schema.getTypes().get(1).getName().equalsIgnoreCase("INTERVAL"))) {
                avroType = schema.getTypes().get(1).getName();
            }
        }
        // StringBuilder.append(Object) writes a null reference as the text null, so the cell
        // becomes {"v":null}.
        if (null == obj) {
            stringBuilder.append(obj);
        } else if (Schema.Type.ARRAY == objectType) {
            avroArrayToString(logger, obj, stringBuilder, logicalType, columnIndex, columnMetadata);
        } else if (Schema.Type.RECORD == objectType && avroType.isEmpty()) {
            avroStructToString(logger, (IndexedRecord) obj, stringBuilder, logicalType, columnIndex,
                    columnMetadata);
        } else if (avroType.contains("RANGE")) {
            // For example, a range comes out as the quoted half-open text "[start, end)".
            stringBuilder.append(String.format("\"%s\"", convertHTRangeTypeValue(avroType, obj.toString())));
        } else if (avroType.equalsIgnoreCase("INTERVAL")) {
            // Passing true makes the interval text come back already wrapped in quotes.
            stringBuilder.append(convertIntervalDataToCorrectFormat(logger, obj, true));
        } else if (logicalType != null && logicalType.getName().toString().contains("PICOSECONDS")) {
            if (obj.toString().contains("T") && obj.toString().contains("Z")) {
                stringBuilder.append(
                        String.format("\"%s\"", obj.toString().replace("T", " ").replace("Z", "")));
            } else {
                stringBuilder.append(
                        String.format("\"%s\"", java.sql.Timestamp.valueOf(BQCoreUtils.convertUnixToTimestamp(new BigDecimal(obj.toString()))).toString()));
            }
        } else {
            stringBuilder.append("\"");
            // Plain BYTES with no logical type are given the synthetic bytes name, so they land in
            // the AVRO_PRIMITIVE_BYTES case below.
            if (Schema.Type.BYTES == objectType && null == logicalType) {
                logicalType = new LogicalType(AVRO_PRIMITIVE_BYTES);
            }
            if (null != logicalType) {
                // Lowercasing the name lets it match the lowercase constants whatever case the
                // schema used.
                switch (logicalType.getName().toLowerCase()) {
                    case AVRO_LOGICAL_TIME_MICROS:
                    case AVRO_LOGICAL_TIME_MILLIS:
                        // Both time logical types go through timeToString, which reads the value
                        // as microseconds since midnight and writes hh:mm:ss text into the
                        // builder.
                        timeToString(obj, stringBuilder, null);
                        break;

                    case AVRO_LOGICAL_TIMESTAMP_MICROS:
                    case AVRO_LOGICAL_TIMESTAMP_MILLIS:
                        // Timestamp logical types are read as numeric epoch values by
                        // convertUnixToTimestamp and written in Timestamp.toString form.
                        stringBuilder
                                .append(java.sql.Timestamp.valueOf(BQCoreUtils.convertUnixToTimestamp(new BigDecimal(obj.toString()))));
                        break;

                    case AVRO_LOGICAL_DECIMAL:
                        // Precision and scale come from the schema passed in, which may be a
                        // union, an array or the decimal schema itself.
                        stringBuilder.append(numDecimalToString(logger, obj, schema).toString());
                        break;

                    case AVRO_LOGICAL_DATE:
                        stringBuilder.append(dateToString(obj).toString());
                        break;

                    case AVRO_PRIMITIVE_BYTES:
                        boolean isNumeric = false;
                        // A columnIndex of -1 skips the metadata lookup, and the bytes are then
                        // Base64-encoded.
                        if (-1 != columnIndex) {
                            // The column's BigQuery type, uppercased, decides whether the raw
                            // bytes are an encoded NUMERIC or BIGNUMERIC rather than binary data.
                            String colType = ((BQColumnMetadata) columnMetadata.get(columnIndex)).getBQType().toUpperCase();
                            isNumeric = (colType.contains("NUMERIC") || colType.contains("BIGNUMERIC")) ? true : false;
                        }
                        if (isNumeric)
                            stringBuilder.append(numDecimalToString(logger, obj, schema).toString());
                        else
                            stringBuilder.append(Base64.encodeBase64String(((ByteBuffer) obj).array()));
                        break;
                    
                    default:
                        // Logical types not handled above are written as escaped text from
                        // String.valueOf.
                        stringBuilder.append(BQCoreUtils.escapeString(String.valueOf(obj)));
                        break;
                }
            } else {
                // With no logical type, the primitive type's lowercase name, such as "string" or
                // "long", stands in for it.
                String logicalTypeAVRO = null;
                if (objectType != null) {
                    logicalTypeAVRO = objectType.getName();
                }
                
                /*
                 * No logical type was given, so the primitive type name is used. For strings the
                 * logical type is read from the schema properties instead.
                 */
                if (objectType == Schema.Type.STRING && schema != null) {
                    // For strings, the logicalType property is read from the second union branch
                    // or from the array element schema. This is how DATETIME and boolean markers
                    // carried as schema properties are found.
                    if (Schema.Type.UNION == schema.getType() && schema.getTypes().get(1).getObjectProps().size() != 0) {
                        Map<String, Object> schemaMap = schema.getTypes().get(1).getObjectProps();
                        logicalTypeAVRO = (String) schemaMap.get(AVRO_SCHEMA_LOGICALTYPE);
                    } else if (Schema.Type.ARRAY == schema.getType()) {
                        Map<String, Object> schemaMap = schema.getElementType().getObjectProps();
                        logicalTypeAVRO = (String) schemaMap.get(AVRO_SCHEMA_LOGICALTYPE);
                    }
                }
                
                // DATETIME text only has its T separator replaced with a space.
                if (logicalTypeAVRO != null && logicalTypeAVRO.equalsIgnoreCase("DATETIME")) {
                    stringBuilder.append(obj.toString().replace('T', ' '));
                } else if (logicalTypeAVRO != null && logicalTypeAVRO.equalsIgnoreCase("boolean")) {
                    // Boolean values are written as "1" or "0", and any text other than "true" (in
                    // any case) counts as false.
                    if (obj.toString().equalsIgnoreCase("true")) {
                        stringBuilder.append("1");
                    } else {
                        stringBuilder.append("0");
                    }
                } else if (obj.toString().matches("\\d{4}-\\d{2}-\\d{2}T\\d{2}:\\d{2}:\\d{2}(\\.\\d+)?Z")) {
                    stringBuilder.append(obj.toString().replace('T', ' ').replace("Z", ""));
                } else {
                    // All remaining values are escaped by BQCoreUtils.escapeString before going
                    // inside the quotes.
                    stringBuilder.append(BQCoreUtils.escapeString(String.valueOf(obj)));
                }
            }
            // Closes the quote opened before the logical-type handling, so every scalar value in
            // this branch is a quoted string.
            stringBuilder.append("\"");
        }
        stringBuilder.append("}");
        return stringBuilder.toString();
    }

    /**
     * Writes a record as {"f":[cells]}, with one avroToString cell per field in schema order,
     * separated by commas.
     */
    private static String avroStructToString(ILogger logger, IndexedRecord obj, StringBuilder stringBuilder,
                                             LogicalType logicalType, int columnIndex, List<ColumnMetadata> columnMetadata)
            throws ErrorException {
        stringBuilder.append("{");
        stringBuilder.append("\"f\":[");
        int numberOfInnerTypes = obj.getSchema().getFields().size();
        for (int columnNumber = 0; columnNumber < numberOfInnerTypes; columnNumber++) {
            Schema currSchema = obj.getSchema().getFields().get(columnNumber).schema();
            Schema.Type typeOfInnerClass = currSchema.getType();
            // Null will be indicated by 2 types in the loop. We need to
            // report the non-null type only as ambiguity will occur.
            if (Schema.Type.UNION == typeOfInnerClass) {
                // The logical type is taken from union branch 1, which assumes the nullable [null,
                // type] layout. Each non-NULL branch writes a cell, so that layout yields exactly
                // one cell for the field.
                logicalType = currSchema.getTypes().get(1).getLogicalType();
                for (Schema schemaElement : currSchema.getTypes()) {
                    Schema.Type innerType = schemaElement.getType();
                    if (Schema.Type.NULL != innerType) {
                        avroToString(logger, obj.get(columnNumber), innerType, stringBuilder, logicalType, currSchema, columnIndex, columnMetadata);
                    }
                }
            } else {
                // An array schema has no logical type of its own, so the element type's logical
                // type is passed down instead.
                avroToString(logger, obj.get(columnNumber), typeOfInnerClass, stringBuilder, Schema.Type.ARRAY == typeOfInnerClass
                        ? currSchema.getElementType().getLogicalType() : currSchema.getLogicalType(), currSchema, columnIndex,
                        columnMetadata);
            }

            if (columnNumber < numberOfInnerTypes - 1)
                stringBuilder.append(",");
        }
        // Closes both the field list and the record object opened above.
        stringBuilder.append("]}");
        return stringBuilder.toString();
    }

    /**
     * Date objects with logical type of date will come in as int and will
     * contain the amount of days since Jan. 1 1970.
     *
     * @param obj
     * @return java.sql.Date
     */
    private static <T> Date dateToString(T obj) {
        // Days are turned into epoch milliseconds; for example 1 day gives 86400000. The default
        // zone's raw offset is then subtracted so that the local date read back by ISOChronology
        // is the same day number. For instance, at UTC+1, 86400000 − 3600000 falls at local
        // midnight of day 1.
        Long milliseconds = (Integer) obj * 86400000l;
        milliseconds -= TimeZone.getDefault().getRawOffset();
        DateTime dt = new DateTime(milliseconds, ISOChronology.getInstance());
        // The java.sql.Date is built from the start of that local date.
        return new java.sql.Date(dt.toLocalDate().toDate().getTime());
    }

    private static <T> BigDecimal numDecimalToString(ILogger log, T obj, Schema schema) throws RuntimeException {
        String precision;
        String scale;
        // The BigQuery NUMERIC precision and scale are the defaults. A missing property makes
        // toString throw, and parsing can fail too. Either failure is caught and logged, and any
        // value not yet assigned keeps its default.
        int decimalPrecision = BigQuery.NUMERIC_PRECISION;
        int decimalScale = BigQuery.NUMERIC_SCALE;
        try {
            if (Schema.Type.UNION == schema.getType()) {
                precision = schema.getTypes().get(1).getObjectProp(AVRO_SCHEMA_PRECISION).toString();
                scale = schema.getTypes().get(1).getObjectProp(AVRO_SCHEMA_SCALE).toString();
            } else if (Schema.Type.ARRAY == schema.getType()) {
                precision = schema.getElementType().getObjectProp(AVRO_SCHEMA_PRECISION).toString();
                scale = schema.getElementType().getObjectProp(AVRO_SCHEMA_SCALE).toString();
            } else {
                precision = schema.getObjectProp(AVRO_SCHEMA_PRECISION).toString();
                scale = schema.getObjectProp(AVRO_SCHEMA_SCALE).toString();
            }
            decimalPrecision = Integer.valueOf(precision);
            decimalScale = Integer.valueOf(scale);
        } catch (RuntimeException e) {
            LogUtilities.logError(e, log);
            LogUtilities.logError("Error parsing Precision/Scale from Array or Struct. Defaulting to Numeric.",
                    log);
        }
        // DecimalConversion reads the bytes as a big-endian two's-complement unscaled integer and
        // applies the scale. For example, bytes 0x04D2 (1234) with scale 2 give 12.34.
        Conversions.DecimalConversion conv = new Conversions.DecimalConversion();
        LogicalTypes.Decimal decimal = LogicalTypes.decimal(decimalPrecision, decimalScale);
        ByteBuffer bytes = ((ByteBuffer) obj);
        // The caller's buffer is rewound to position 0 so the whole value is decoded even if it
        // was read before.
        bytes.position(0);
        return conv.fromBytes(bytes, schema, decimal);
    }

    private static <T> void timeToString(T obj, StringBuilder localBuilder,DataWrapper localDataWrapper) {

        // The value is microseconds since midnight. For example, 3723500000 gives time 3723500 ms,
        // hours 1, minutes 2, seconds 3 and nanoseconds 500000000. The % 24 keeps hours within one
        // day.
        long micros = (Long) obj;
        long time = micros / 1000L;
        int hours = (int) (time / (3600000l) % 24);
        int minutes = (int) (time / (60000l) % 60);
        int seconds = (int) (time / (1000l) % 60);
        int nanoseconds = (int) (micros % 1000000l * 1000l);

        // The wrapper takes priority over the builder, and if both are null nothing is written.
        if (null != localDataWrapper) {
            localDataWrapper.setTime(hours, minutes, seconds, nanoseconds);
        } else if (null != localBuilder) {
            // The fields are set on 1970-01-01 in the default zone, and the builder receives the
            // hh:mm:ss text produced by Time.toString.
            Calendar cal = Calendar.getInstance();
            cal.set(1970, Calendar.JANUARY, 1, hours, minutes, seconds);
            cal.set(Calendar.MILLISECOND,(nanoseconds/MILLIS_TO_NANOS_MULTIPLIER));
            Time mySqlTime = new Time(cal.getTimeInMillis());
            localBuilder.append(mySqlTime.toString());
        }
    }

    private static String convertHTRangeTypeValue(String prefix, String myString) throws ErrorException {
        // myString must be a JSON object with start and end keys. A null bound is written as
        // BQCoreUtils.s_unbounded, and the output is always the half-open form "[start, end)".
        JSONObject json = new JSONObject(myString);
        String myStartTime = BQCoreUtils.s_unbounded;
        String myEndTime = BQCoreUtils.s_unbounded;
        switch (prefix.toUpperCase()) {
            case "RANGE_DATE":
                // RANGE_DATE bounds are day counts, and they must parse as Integer because
                // dateToString casts them.
                myString = String.format("[%s, %s)", json.isNull("start") ? myStartTime : dateToString(json.get("start")).toString(),
                        json.isNull("end") ? myEndTime : dateToString(json.get("end")).toString());
                break;
            case "RANGE_DATETIME":
                // RANGE_DATETIME bounds are ISO text, and the T is replaced with a space, as for
                // top-level DATETIME.
                myStartTime = json.isNull("start") ? myStartTime : json.getString("start");
                if (null != myStartTime)
                    myStartTime = myStartTime.replace('T', ' ');
                myEndTime = json.isNull("end") ? myEndTime : json.getString("end");
                if (null != myEndTime)
                    myEndTime = myEndTime.replace('T', ' ');
                myString = String.format("[%s, %s)", myStartTime, myEndTime);
                break;
            case "RANGE_TIMESTAMP":
                // RANGE_TIMESTAMP bounds are numeric epoch values, converted the same way as
                // TIMESTAMP columns.
                myStartTime = json.isNull("start") ? myStartTime
                        : BQCoreUtils.convertUnixToTimestamp(new BigDecimal(json.get("start").toString())).toString();
                myEndTime = json.isNull("end") ? myEndTime
                        : BQCoreUtils.convertUnixToTimestamp(new BigDecimal(json.get("end").toString())).toString();
                myString = String.format("[%s, %s)", myStartTime, myEndTime);
                break;
            default:
                // Other range kinds copy their bounds unchanged.
                myStartTime = json.isNull("start") ? myStartTime : json.getString("start");
                myEndTime = json.isNull("end") ? myEndTime : json.getString("end");
                myString = String.format("[%s, %s)", myStartTime, myEndTime);
                break;
        }
        return myString;
    }

    private static boolean needsStringFormatCorrection(String bqType) {
        // These checks select the VARCHAR values that stringDatatoCorrectFormat must reshape
        // before output.
        return bqType.contains("RANGE") || bqType.equalsIgnoreCase("INTERVAL") || bqType.contains("PICOSECONDS");
    }

    private static String stringDatatoCorrectFormat(String bqType, Object res, ILogger logger) throws ErrorException {
        // RANGE is checked first, so a bqType containing RANGE is always treated as a range.
        if (bqType.contains("RANGE"))
            return convertHTRangeTypeValue(bqType, res.toString());
        else if (bqType.equalsIgnoreCase("INTERVAL"))
            return convertIntervalDataToCorrectFormat(logger, res, false);
        else if (bqType.contains("PICOSECONDS"))
            return res.toString().replace("T", " ").replace("Z", "").toString();
        else
            return res.toString();
    }

    private static String convertIntervalDataToCorrectFormat(ILogger logger, Object res, boolean isNestedData) {
        // The input is a JSON object with months, days and microseconds. A null key is logged and
        // counted as zero.
        JSONObject json = new JSONObject(res.toString());
        int months = 0;
        if (!json.isNull("months"))
            months = json.getInt("months");
        else
            LogUtilities.logError("month in interval column was null.defaulting to zero.", logger);

        int day = 0;
        if (!json.isNull("days"))
            day = json.getInt("days");
        else
            LogUtilities.logError("days in interval column was null.defaulting to zero.", logger);

        long time = 0;
        if (!json.isNull("microseconds"))
            time = json.getBigInteger("microseconds").longValue();
        else
            LogUtilities.logError("microseconds in interval column was null.defaulting to zero.", logger);

        String yearSign = "";
        String timeSign = "";
        // The sign of months goes before the year-month part, and the sign of the microseconds
        // goes before the hours. Days are printed with their own sign.
        if (months < 0) {
            yearSign = "-";
            months = -months;
        }
        if (time < 0) {
            timeSign = "-";
            time = -time;
        }

        // For example, months 14, days 3 and microseconds 3723500000 give "1-2 3 1:2:3.500". Here
        // sec is 3723, microsec is 500000, and 500000 % 1000 == 0 selects three digits.
        long sec = time / 1000000L;
        long microsec = time % 1000000L;
        StringBuilder intervalBuilder = new StringBuilder();
        if (isNestedData) {
            intervalBuilder.append("\"");
        }
        intervalBuilder.append(yearSign).append(months / 12).append("-").append(months % 12).append(" ");
        intervalBuilder.append(day).append(" ");
        intervalBuilder.append(timeSign).append(sec / 3600).append(":").append((sec % 3600) / 60);
        intervalBuilder.append(":").append(sec % 60);
        // A fraction is written only when it is nonzero. It has three digits when it is a whole
        // number of milliseconds and six otherwise, so 123456 gives ".123456".
        if (microsec > 0)
            if (microsec % 1000 > 0)
                intervalBuilder.append(".").append(String.format(Locale.ROOT, "%06d", microsec));
            else
                intervalBuilder.append(".").append(String.format(Locale.ROOT, "%03d", microsec / 1000));
        // For nested data the text is quoted here because avroToString appends it without adding
        // quotes.
        if (isNestedData) {
            intervalBuilder.append("\"");
        }
        return intervalBuilder.toString();
    }
}
