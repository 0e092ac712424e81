package com.brameto.googlebigquery.googlebigquery.dataengine;

import com.google.api.client.util.Base64;
import com.brameto.googlebigquery.dsi.dataengine.utilities.ColumnMetadata;
import com.brameto.googlebigquery.dsi.dataengine.utilities.DSITypeUtilities;
import com.brameto.googlebigquery.dsi.dataengine.utilities.DataWrapper;
import com.brameto.googlebigquery.dsi.dataengine.utilities.TimestampTz;
import com.brameto.googlebigquery.googlebigquery.dataengine.metadata.BQColumnMetadata;
import com.brameto.googlebigquery.googlebigquery.utils.BQCoreUtils;
import com.brameto.googlebigquery.support.ILogger;
import com.brameto.googlebigquery.support.LogUtilities;
import com.brameto.googlebigquery.support.exceptions.ErrorException;

import java.math.BigDecimal;
import java.nio.ByteBuffer;
import java.sql.Date;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.apache.avro.Conversions;
import org.apache.avro.LogicalType;
import org.apache.avro.LogicalTypes;
import org.apache.avro.Schema;
import org.apache.avro.generic.GenericArray;
import org.apache.avro.generic.IndexedRecord;
import org.json.JSONObject;

/**
 * BQHTParser is just static class with the purpose to contain all type of helper methods for high throughput(HT) parsing.
 *
 */
public class BQHTParser {
    /**
     * Constants related to the Avro Schema.
     */
    public static final String AVRO_SCHEMA_LOGICALTYPE = "logicalType";
    public static final String AVRO_SCHEMA_PRECISION = "precision";
    public static final String AVRO_SCHEMA_SCALE = "scale";

    /**
     * Constants related to the Avro Logical Types.
     */
    // logicalType : date , values: The number of days from unix epoch (1970-1-1)
    public static final String AVRO_LOGICAL_DATE = "date";
    // logicalType : decimal , values: bytes
    public static final String AVRO_LOGICAL_DECIMAL = "decimal";
    // logicalType : time-micros , values: The number of microseconds after midnight, 00:00:00.000000.
    public static final String AVRO_LOGICAL_TIME_MICROS = "time-micros";
    // logicalType : time-millis, values : The number of milliseconds after midnight, 00:00:00.000
    public static final String AVRO_LOGICAL_TIME_MILLIS = "time-millis";
    // logicalType : timestamp-micros, values: The number of microseconds from the unit epoch, 1 January 1970 00:00:00.000000 UTC
    public static final String AVRO_LOGICAL_TIMESTAMP_MICROS = "timestamp-micros";
    // logicalType : timestamp-millis, values : The number of milliseconds from the unit epoch, 1 January 1970 00:00:00.000 UTC
    public static final String AVRO_LOGICAL_TIMESTAMP_MILLIS = "timestamp-millis";

    /**
     * Constants related to the Avro Primitive Types.
     */
    public static final String AVRO_PRIMITIVE_BYTES = "bytes";
    // Nanoseconds per millisecond; also microseconds per second, used during time conversion.
    public static final int MILLIS_TO_NANOS_MULTIPLIER = 1000000;

    // create a ht parser.
    private BQHTParser(){}

    /**
     *  Get data from Avro record and simultaneously write to the output DataWrapper.
     *
     * @param sqlType the SQL type code of the object to get from the given Avro record.
     * @param sqlTypeName The name of SQL type.
     * @param offset from the pointer where we read data.
     * @param length of the data we want to write to wrapper.
     * @param wrapper data wrapper
     * @param data The column object to get data from
     * @param field Avro field of the column.
     * @param logger To log the messages.
     * @return For character data, the result of writing it to the wrapper; false otherwise.
     * @throws ErrorException If the data cannot be converted.
     */
    public static boolean getDataHTAPI(short sqlType, String sqlTypeName, long offset, long length, DataWrapper wrapper,
                                 Object data, Schema.Field field, ILogger logger) throws ErrorException {
        LogUtilities.logFunctionEntrance(logger);

        switch(sqlType) {
            case Types.BIGINT:
                wrapper.setBigInt((Long) data);
                break;
            case Types.DECIMAL:
            case Types.NUMERIC:
                wrapper.setNumeric(numDecimalToString(logger,data,field.schema()));
                break;
            case Types.VARCHAR:
                if(needsStringFormatCorrection(sqlTypeName)) {
                    return DSITypeUtilities.outputVarCharStringData(stringDatatoCorrectFormat(sqlTypeName, data, logger), wrapper, offset, length);
                }
                return DSITypeUtilities.outputVarCharStringData(data.toString(), wrapper, offset, length);
            case Types.DATE:
                wrapper.setDate(dateToString(data));
                break;
            case Types.TIME:
                timeToString(data,null,wrapper);
                break;
            case Types.TIMESTAMP:
                if(sqlTypeName.equals("TIMESTAMP")){
                    wrapper.setTimestamp(timetampToString(data));
                }else{
                    String time = data.toString();
                    time = time.replace('T', ' ');
                    wrapper.setTimestamp(Timestamp.valueOf(time));
                }
                break;
            case Types.DOUBLE:
                wrapper.setDouble((Double) data);
                break;
            case Types.VARBINARY:
                wrapper.setVarBinary(((ByteBuffer) data).array());
                break;
            case Types.BOOLEAN:
                wrapper.setBoolean((boolean) data);
                break;
            default:
                // other types are simply ignored
                break;
        }

        return false;
    }

    /**
     * Parse the given Avro Array, as a String, and write it to the given StringBuilder.
     *
     * Parse the given Avro Array that has atleast one nested level as a String and append the result JSON representation to the
     * given StringBuilder.
     *
     * @param logger Logger
     * @param data Avro Array.
     * @param sb StringBuilder to append the result representation.
     * @param type To parse according to the avro logical types.
     * @param columnMetaDataIndex index of the columnMetadata used to get more information about the column
     * @param columnMetadata Structure of each column. List of columnMetadata
     * @param <T> Avro Array and hence T should just be of type Array
     * @return Contents of the StringBuilder with new data appended.
     */
    private static <T> String avroArrayToString(ILogger logger, Object data, StringBuilder sb,
                                                LogicalType type, int columnMetaDataIndex,List<ColumnMetadata> columnMetadata) throws ErrorException {
        GenericArray<Object> avroArray = (GenericArray<Object>) data;
        sb.append("[");
        int size=0;
        Schema.Type arrSchemaType = avroArray.getSchema().getElementType().getType();
        for (Object obj : avroArray) {
            if(null!=obj){
                avroToString(logger, obj, arrSchemaType, sb, type,avroArray.getSchema(), columnMetaDataIndex,columnMetadata); //Recursively call avroToString to parse the values
            }else{
                sb.append(data.hashCode());
            }
            size++;
            if(size < avroArray.size()) {
                sb.append(","); //Separate all elements with a ","
            }
        }
        sb.append("]");
        return  sb.toString();
    }

    /**
     * Convert the given data of type T to a String parsing the given logical types and primitive type info and append it
     * to the given StringBuilder.
     *
     * @param logger Logger
     * @param data Value of the column.
     * @param primitiveType primitive type of the data.
     * @param sb StringBuilder used to append the results.
     * @param type object representing the logical type.
     * @param structSchema schema of the enclosing field or array, may be null.
     * @param columnMetaDataIndex index of the columnMetadata used to get more information about the column
     * @param columnMetadata Structure of each column. List of columnMetadata
     * @param <T> object representing the data of the primitive type.
     * @return Contents of the StringBuilder with new data appended.
     */
    public static <T> String avroToString(ILogger logger, T data, Schema.Type primitiveType, StringBuilder sb,
                                          LogicalType type, Schema structSchema, int columnMetaDataIndex,List<ColumnMetadata> columnMetadata) throws ErrorException {
        sb.append("{");
        sb.append("\"v\":");

        String HTRangeTypeValue = "";
        // Handle the high throughput for range data type .
        if( structSchema != null && structSchema.getType() != null){
            if( structSchema.getType().equals( Schema.Type.ARRAY ) &&
                    structSchema.getElementType() != null &&
                    structSchema.getElementType().getName() != null &&
                    (structSchema.getElementType().getName().contains("RANGE") || structSchema.getElementType().getName().equalsIgnoreCase("INTERVAL"))){
                HTRangeTypeValue = structSchema.getElementType().getName();
            }else if(structSchema.getType().equals(Schema.Type.UNION)  &&
                    structSchema.getTypes().size() > 1 &&
                    structSchema.getTypes().get(1).getName() != null &&
                    (structSchema.getTypes().get(1).getName().contains("RANGE") || structSchema.getTypes().get(1).getName().equalsIgnoreCase("INTERVAL"))){
                HTRangeTypeValue = structSchema.getTypes().get(1).getName();
            }
        }

        if (null == data) {
            sb.append(data);
        } else if (Schema.Type.ARRAY ==  primitiveType){ //Extra processing needed for parsing nested array.
            avroArrayToString(logger, data, sb, type, columnMetaDataIndex, columnMetadata);
        } else if (Schema.Type.RECORD == primitiveType && HTRangeTypeValue.isEmpty()){ //Extra processing needed for parsing nested struct.
            avroStructToString(logger, (IndexedRecord) data, sb, type,columnMetaDataIndex, columnMetadata);
        }else if (HTRangeTypeValue.contains("RANGE")){
            sb.append(String.format("\"%s\"",convertHTRangeTypeValue(HTRangeTypeValue, data.toString())));
        }else if(HTRangeTypeValue.equalsIgnoreCase("INTERVAL")){
            sb.append(convertIntervalDataToCorrectFormat(logger, data, true));
        } else {
            sb.append("\"");
            // bytes require special handling and need to be explicitly converted to base 64
            // avro seems to fail to identify proper logical type for BigNumeric
            if (Schema.Type.BYTES == primitiveType && null == type) {
                type = new LogicalType(AVRO_PRIMITIVE_BYTES);
            }
            if (null != type) {
                switch (type.getName().toLowerCase()) {
                    case AVRO_LOGICAL_DATE:
                        sb.append(dateToString(data).toString());
                        break;
                    case AVRO_LOGICAL_TIMESTAMP_MILLIS:
                    case AVRO_LOGICAL_TIMESTAMP_MICROS:
                        sb.append(timetampToString(data).toString());
                        break;
                    case AVRO_LOGICAL_TIME_MILLIS:
                    case AVRO_LOGICAL_TIME_MICROS:
                        timeToString(data, sb,null);
                        break;
                    case AVRO_LOGICAL_DECIMAL:
                        sb.append(numDecimalToString(logger,data,structSchema).toString());
                        break;
                    case AVRO_PRIMITIVE_BYTES:
                        boolean numericOrBigNumeric = (-1 != columnMetaDataIndex) &&
                                (((BQColumnMetadata) columnMetadata.get(columnMetaDataIndex)).getBQType().toUpperCase().contains("NUMERIC") ||
                                        ((BQColumnMetadata) columnMetadata.get(columnMetaDataIndex)).getBQType().toUpperCase().contains("BIGNUMERIC"));
                        if (numericOrBigNumeric) {
                            sb.append(numDecimalToString(logger, data, structSchema).toString());
                        } else {
                            sb.append(Base64.encodeBase64String(((ByteBuffer)data).array()));
                        }
                        break;
                    default:
                        sb.append(BQCoreUtils.escapeString(String.valueOf(data)));
                }
            }else{
                // Handling special cases like BOOLEAN,DATETIME
                String prop = null;
                if(primitiveType!=null){
                    prop = primitiveType.getName();
                }
                // Handling special cases like DATETIME
                if(primitiveType == Schema.Type.STRING && structSchema != null){
                    if (Schema.Type.UNION == structSchema.getType() && structSchema.getTypes().get(1).getObjectProps().size() != 0 ){
                        prop = (String)structSchema.getTypes().get(1).getObjectProps().get("logicalType");
                    }else if (Schema.Type.ARRAY == structSchema.getType()){
                        prop = (String)structSchema.getElementType().getObjectProps().get("logicalType");
                    }
                }

                if (prop != null && prop.equalsIgnoreCase("DATETIME")){
                    String str = data.toString();
                    str = str.replace('T', ' ');
                    sb.append(str);
                }else if(prop != null && prop.equalsIgnoreCase("boolean")){
                    if(data.toString().equalsIgnoreCase("true")){
                        sb.append("1");
                    }else{
                        sb.append("0");
                    }
                }else{
                    sb.append(BQCoreUtils.escapeString(String.valueOf(data)));
                }
            }
            sb.append("\"");
        }

        sb.append("}");
        return sb.toString();
    }

    /**
     * Parse the given nested Avro Struct, as a String, and write it to the given StringBuilder
     *
     * @param logger Logger
     * @param record Avro Struct
     * @param sb StringBuilder to append the result representation
     * @param type To parse according to the avro logical types.
     * @param columnMetaDataIndex index of the columnMetadata used to get more information about the column
     * @param columnMetadata Structure of each column. List of columnMetadata
     * @return Contents of the StringBuilder with new data appended.
     */
    private static String avroStructToString(ILogger logger, IndexedRecord record, StringBuilder sb,
                                             LogicalType type, int columnMetaDataIndex,List<ColumnMetadata> columnMetadata) throws ErrorException {
        sb.append("{");
        // Each field needs to be in a sub object called "f".
        sb.append("\"f\":[");
        int size = record.getSchema().getFields().size();
        for (int i = 0; i < size; i++) {
            Schema schema = record.getSchema().getFields().get(i).schema();
            if (Schema.Type.UNION == schema.getType()) { // Nullable field, represented as a Union
                type = schema.getTypes().get(1).getLogicalType();
                // In HTAPI, value is not explicitly named. Have to iterate to see which value is the right one
                for (Schema s : schema.getTypes()) {
                    Schema.Type t = s.getType();
                    if (Schema.Type.NULL == t) continue;
                    avroToString(logger, record.get(i), t, sb, type,schema,columnMetaDataIndex,columnMetadata);
                }
            } else {
                avroToString(logger, record.get(i), schema.getType(), sb, Schema.Type.ARRAY == schema.getType()
                        ? schema.getElementType().getLogicalType() : schema.getLogicalType(),schema,columnMetaDataIndex,columnMetadata);
            }
            if (i < size - 1) { // Add a "," for each element except for the last one
                sb.append(",");
            }
        }
        sb.append("]}");
        return sb.toString();
    }

    /**
     * Parse the given value as DATE in avro logical data type to a Date.
     *
     * @param data A value of type T.
     * @param <T> the given value, in the avro logical type format.
     * @return Result date.
     */
    private static  <T> Date dateToString(T data){
        Long delta = Long.valueOf((Integer) data * 24L * 60 * 60 * 1000);
        long timeZoneOffset = TimeZone.getDefault().getRawOffset();
        delta = delta - timeZoneOffset;
        org.joda.time.DateTime dateTime = new org.joda.time.DateTime(delta, org.joda.time.chrono.ISOChronology.getInstance());
        java.sql.Date date = new Date(dateTime.toLocalDate().toDate().getTime());
        return date;
    }

    /**
     * Parse the given value as Decimal in avro logical data type to a BigDecimal.

     * @param data data A value of type T, of the avro logical type.
     * @param fieldSchema schema of type T of the field.
     * @return Result decimal represented as a BigDecimal type.
     * @throws RuntimeException
     */
    private static <T> BigDecimal numDecimalToString(ILogger logger, T data, Schema fieldSchema) throws RuntimeException{
        int precision = 38;
        int scale = 9;
        try{
            String strPrecision = null;
            String strScale = null;
            // Extract precision and scale values.
            if (Schema.Type.UNION == fieldSchema.getType()) {
                strPrecision = fieldSchema.getTypes().get(1).getObjectProp(AVRO_SCHEMA_PRECISION).toString();
                strScale =  fieldSchema.getTypes().get(1).getObjectProp(AVRO_SCHEMA_SCALE).toString();
            }else if (Schema.Type.ARRAY == fieldSchema.getType()) {
                strPrecision = fieldSchema.getElementType().getObjectProp(AVRO_SCHEMA_PRECISION).toString();
                strScale = fieldSchema.getElementType().getObjectProp(AVRO_SCHEMA_SCALE).toString();
            }else{
                strPrecision = fieldSchema.getObjectProp(AVRO_SCHEMA_PRECISION).toString();
                strScale = fieldSchema.getObjectProp(AVRO_SCHEMA_SCALE).toString();
            }
            // When precision or scale value is not present. Default it to Numeric values
            precision = Integer.valueOf(strPrecision);
            scale = Integer.valueOf(strScale);
        }catch(RuntimeException exe){
            LogUtilities.logError(exe, logger);
            LogUtilities.logError("Error parsing Precision/Scale from Array or Struct. Defaulting to Numeric.",logger);
        }
        Conversions.DecimalConversion dc = new Conversions.DecimalConversion();
        LogicalTypes.Decimal decimalType = LogicalTypes.decimal(precision, scale);
        ByteBuffer bytes = (ByteBuffer) data;
        // Rewind the buffer before decoding.
        bytes.position(0);
        BigDecimal value = dc.fromBytes(bytes, fieldSchema, decimalType);

        return value;
    }

    /**
     *  Parse the given value as TIME in avro logical data type to a String representation in the format "hh:mm:ss".
     * If the given DataWrapper is not null, then write the value to the wrapper, otherwise append to the provided
     * StringBuilder
     *
     * @param data A value of type T.
     * @param sb StringBuilder representing the result.
     * @param wrapper A valid DataWrapper to write the result. If null, then the result is appended to StringBuilder.
     * @param <T> the given value, in the avro logical type format.
     */
    private static  <T> void timeToString(T data, StringBuilder sb, DataWrapper wrapper){
        Long remainingTime = (Long) data / 1000; // convert to Millisecond
        int hours = (int) ((remainingTime / (60 * 60 * 1000)) % 24);
        int minutes = (int)((remainingTime / (1000 * 60)) % 60);
        int seconds = (int) (remainingTime / 1000) % 60 ;
        int nanoseconds = (int) (((Long)data % MILLIS_TO_NANOS_MULTIPLIER) * 1000);
        if (null != wrapper) {
            wrapper.setTime(hours, minutes, seconds, nanoseconds);
            return;
        }
        if (null != sb) {
            Calendar c = Calendar.getInstance();
            c.set(1970, 0, 1, hours, minutes, seconds); //Since only time is represented, set date to new Date(0)
            c.set(Calendar.MILLISECOND, ((nanoseconds / MILLIS_TO_NANOS_MULTIPLIER)));
            java.sql.Time time = new java.sql.Time(c.getTimeInMillis());
            sb.append(time.toString());
        }
    }

    /**
     *
     * Parse the given value as TIMESTAMP in avro logical data type to a timestamp in UTC Timezone.
     *
     * @param data A value of type T.
     * @param <T> the given value, in the avro logical type format.
     * @return The converted timestamp.
     * @throws ErrorException If there is an error converting from UNIXTIME format to TIMESTAMP.
     */
    private static  <T> TimestampTz timetampToString(T data) throws ErrorException {
        double timeStamp = Double.valueOf(((Long)data).doubleValue());
        timeStamp = timeStamp/1000000;
        return BQCoreUtils.convertUnixToTimestamp(timeStamp);
    }

    /**
     * Convert Range Type values to String representation.
     *
     * @param HTRangeType type of high throughput range data type. this is later used to identify different conversion methods.
     * @param data JSON text of the range value.
     * @return String representation of the converted data.
     */
    private static String convertHTRangeTypeValue(String HTRangeType ,String data) throws ErrorException {
        String processedData= "";
        JSONObject json = new JSONObject(data);
        switch(HTRangeType.toUpperCase()){
            case "RANGE_DATE": {
                String start = json.isNull("start") ? "UNBOUNDED" : dateToString(json.get("start")).toString();
                String end = json.isNull("end") ? "UNBOUNDED" : dateToString(json.get("end")).toString();
                processedData = String.format("[%s, %s)",start ,end);
            }
            break;
            case "RANGE_DATETIME": {
                String start = json.isNull("start") ? "UNBOUNDED" : json.getString("start");
                start = start != null ? start.replace('T', ' ') : null;
                String end = json.isNull("end") ? "UNBOUNDED" : json.getString("end");
                end = end != null ? end.replace('T', ' ') : null;
                processedData = String.format("[%s, %s)",start ,end);
            }
            break;
            case "RANGE_TIMESTAMP":
                String start = json.isNull("start") ? "UNBOUNDED" : BQCoreUtils.convertUnixToTimestamp( Double.valueOf(String.format(Locale.ROOT, "%.6f", Long.parseLong(json.get("start").toString())/1000000.0))).toString();
                String end = json.isNull("end") ? "UNBOUNDED" : BQCoreUtils.convertUnixToTimestamp( Double.valueOf(String.format(Locale.ROOT, "%.6f", Long.parseLong(json.get("end").toString())/1000000.0))).toString();
                processedData = String.format("[%s, %s)",start ,end);
                break;
            case "RANGE":
            default: {
                String startRange = json.isNull("start") ? "UNBOUNDED" : json.getString("start");
                String endRange = json.isNull("end") ? "UNBOUNDED" : json.getString("end");
                processedData = String.format("[%s, %s)",startRange ,endRange);
            }
            break;
        }
        return processedData;
    }
    private static boolean needsStringFormatCorrection(String sqlTypeName){
        return sqlTypeName.contains("RANGE") || sqlTypeName.equalsIgnoreCase("INTERVAL");
    }

    private static String stringDatatoCorrectFormat(String HTDataType ,Object data, ILogger logger) throws ErrorException {
        String processedData= "";
        if (HTDataType.contains("RANGE")) {
            processedData = convertHTRangeTypeValue(HTDataType, data.toString());
        }else if( HTDataType.equalsIgnoreCase("INTERVAL")){
            processedData = convertIntervalDataToCorrectFormat(logger, data, false);
        }else{
            processedData = data.toString();
        }
        return processedData;
    }
    /*
    converts interval type from high throughput to uniform format with old restapi result set
     */
    private static String convertIntervalDataToCorrectFormat(ILogger logger,Object data ,boolean isAvroFormat) {
        JSONObject json = new JSONObject(data.toString());
        int months = 0;
        if (!json.isNull("months")) {
            months = json.getInt("months");
        }else{
            LogUtilities.logError("month in interval column was null.defaulting to zero.",logger);
        }
        int days = 0;
        if (!json.isNull("days")) {
            days = json.getInt("days");
        }else{
            LogUtilities.logError("days in interval column was null.defaulting to zero.",logger);
        }
        long microseconds = 0;
        if (!json.isNull("microseconds")) {
            microseconds = json.getBigInteger("microseconds").longValue();
        }else{
            LogUtilities.logError("microseconds in interval column was null.defaulting to zero.",logger);
        }
        String yearSign = "";
        String timeSign = "";
        if (months < 0) {
            yearSign = "-";
            months = -months;
        }
        if (microseconds < 0) {
            timeSign = "-";
            microseconds = -microseconds;
        }
        long seconds = (microseconds / (1000000));
        long milliseconds = microseconds % 1000000;
        StringBuilder sb = new StringBuilder();
        /*
        In avro format the value is wrapped in double quotes.
         */
        if(isAvroFormat){
            sb.append("\"");
        }
        sb.append(yearSign).append(months / 12).append("-").append(months % 12).append(" ");
        sb.append(days).append(" ");
        sb.append(timeSign).append(seconds / 3600).append(":").append((seconds % 3600) / 60);
        sb.append(":").append(seconds % 60);
        if (milliseconds > 0) {
            if (milliseconds % 1000 > 0) {
                sb.append(".").append(String.format(Locale.ROOT, "%06d", milliseconds));
            } else {
                sb.append(".").append(String.format(Locale.ROOT, "%03d", milliseconds / 1000));
            }
        }
        if(isAvroFormat){
            sb.append("\"");
        }
        return sb.toString();
    }
}
