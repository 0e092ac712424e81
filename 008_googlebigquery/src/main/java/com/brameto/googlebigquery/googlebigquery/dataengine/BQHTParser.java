package com.brameto.googlebigquery.googlebigquery.dataengine;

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
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

import javax.xml.bind.DatatypeConverter;

import org.apache.avro.Conversions;
import org.apache.avro.LogicalType;
import org.apache.avro.LogicalTypes;
import org.apache.avro.Schema;
import org.apache.avro.generic.GenericArray;
import org.apache.avro.generic.IndexedRecord;
import org.joda.time.DateTime;
import org.joda.time.chrono.ISOChronology;

/**
 * This class contains helper methods for the BQ/HT driver
 *
 */
public class BQHTParser
{
    /**
     * Private constructor prevents instantiation
     */
    private BQHTParser(){}

    public static final int MILLIS_TO_NANOS_MULTIPLIER = 1000000;

    /**
     * Convert a given value to a string/double/int
     *
     * @param valueObject
     *            the value to convert
     * @param sqlType
     *            the SQL type of the value
     * @param typeMetadata
     *            the typeMetadata of the field
     * @param offset
     *            the current offset the data wrapper should put the value to
     * @param length
     *            the length of the data
     * @param wrapper
     *            the data wrapper used to wrap the converted object
     * @param valueSchema
     *            the field schema of valueObject
     * @param logger
     *            the logger to use
     *
     * @return boolean represents if the wrapped value is wasTruncated
     *
     * @throws ErrorException
     *             if an exception is encountered
     */
    @SuppressWarnings({"rawtypes", "unchecked"})
    public static boolean getDataHTAPI(short sqlType, TypeMetadata typeMetadata, long offset, long length,
                                       DataWrapper wrapper, Object valueObject, Schema.Field valueSchema,
                                       ILogger logger) throws ErrorException
    {

        LogUtilities.logFunctionEntrance(logger);

        String typeName = typeMetadata.getTypeName();

        boolean wasTruncated = false;

        switch(sqlType){
        // DATE
        case Types.DATE:
        {
            wrapper.setDate(dateToString(valueObject));
            break;
        }
        // TIME
        case Types.TIME:
        {
            timeToString(valueObject, null, wrapper);
            break;
        }
        // TIMESTAMP
        case Types.TIMESTAMP:
        {
            //Account for the distinction in timestamps without time zone
            if (typeName.equals("TIMESTAMP"))
            {
                wrapper.setTimestamp(
                    timetampToString(valueObject));
            }
            else
            {
                wrapper.setTimestamp(Timestamp.valueOf(
                    valueObject.toString().replace('T', ' ')));
            }
        
            break;
        }
        case Types.VARCHAR:
        {
            //Convert result to string
            wasTruncated = DSITypeUtilities.outputVarCharStringData(
                valueObject.toString(), wrapper, offset, length);
            break;
        }
        case Types.BIGINT:
        {
            wrapper.setBigInt((long) valueObject);
            break;
        }
        case Types.BOOLEAN:
        {
            wrapper.setBoolean((boolean) valueObject);
            break;
        }
        case Types.DOUBLE:
        {
            wrapper.setDouble((double) valueObject);
            break;
        }
        case Types.VARBINARY:
        {
            wrapper.setVarBinary(((ByteBuffer) valueObject).array());
            break;
        }
        case Types.NUMERIC:
        case Types.DECIMAL:
        {
            wrapper.setNumeric(
                numDecimalToString(
                    valueObject, typeMetadata.getPrecision(),
                    typeMetadata.getScale(), valueSchema.schema()));
            break;
        }
        default:
            //The bool for the truncated value was initialized to false so simply
            //return here would be fine
            return wasTruncated;
        }
        
        return wasTruncated;
    }


    /**
     * Convert Avro Array to String
     *
     * @param avroArray
     *            the avro array to convert
     * @param builder
     *            the string builder to use to build the string
     * @param logicalType
     *            the previous type's logical type
     * @param allColumnMetadata
     *            the array of column metadata use to check for special handling
     * @param valueColumnindex
     *            the column index of the Struct
     *
     * @return the string that represents the AvroArray data
     *
     * @throws ErrorException if an error occurs
     */
    @SuppressWarnings({ "rawtypes", "unchecked" })
    private static <T>  String avroArrayToString(Object avroArray, StringBuilder builder, LogicalType logicalType,
                                                 int valueColumnindex, ArrayList<ColumnMetadata> allColumnMetadata) throws ErrorException
    {
        GenericArray<T> genericArray = (GenericArray<T>) avroArray;
        builder.append("[");

        int counter = 0;
        //Get element type is used for arrays
        Schema s =  genericArray.getSchema();
        Schema.Type type = s.getElementType().getType();

        for (Object value: genericArray)
        {
            if (null != value)
            {
                //Format the object depending on the value
                avroToString(value, type, builder, logicalType, s, valueColumnindex, allColumnMetadata);
            }
            else
            {
                //Appending
                builder.append(avroArray.hashCode());
            }

            //For the outputted representation, Commas separate the elements
            if(++counter < genericArray.size())
            {
                builder.append(",");
            }
        }
        builder.append("]");

        return builder.toString();
    }

    /**
     * Convert Avro data to String
     *
     * @param valueObject               the avro data to convert
     * @param builder            the string builder to use to build the string
     * @param logicalType        the previous type's logical type
     * @param valueColumnindex   the column index of the Struct
     * @param allColumnMetadata  the column metadata of the Struct
     *
     * @return string which represents the Avro data
     *
     * @throws ErrorException if an error occurs
     */
    @SuppressWarnings({"rawtypes", "unchecked"})
    public static <T> String avroToString(T valueObject, Schema.Type valueColumnType, StringBuilder builder,
                                          LogicalType logicalType, Schema parentUnionSchema,
                                          int valueColumnindex, ArrayList<ColumnMetadata> allColumnMetadata) throws ErrorException
    {

        // Avro json array elements are encoded as {"v":value of element}
        // or {"v": whatever is in the array}.
        builder.append("{");
        builder.append("\"v\":");

        //Handle arrays separately
        //For the array there could be multiple values that we have to keep track off.
        if (Schema.Type.ARRAY == valueColumnType)
        {
            avroArrayToString(valueObject, builder, logicalType, valueColumnindex, allColumnMetadata);
        }
        else if (Schema.Type.RECORD == valueColumnType)
        {
            avroStructToString((IndexedRecord) valueObject, builder, logicalType, valueColumnindex, allColumnMetadata);
        }
        else
        {
            //Check for null
            if (null != valueObject )
            {
                builder.append("\"");
                //If the schema is a bytes type then we handle it as a Bytes type first
                if (Schema.Type.BYTES == valueColumnType && null == logicalType)
                {
                    logicalType = new LogicalType(Schema.Type.BYTES.toString().toLowerCase());
                }

                //Handle all the logical types
                if (null != logicalType)
                {
                    String logicalTypeName = logicalType.getName();
                    // TIMESTAMP
                    if (logicalTypeName.contains("TIMESTAMP".toLowerCase()))
                    {
                        builder.append(timetampToString(valueObject).toString());
                    }
                    // TIME
                    else if (logicalTypeName.contains("TIME".toLowerCase()))
                    {
                        timeToString(valueObject, builder, null);
                    }
                    //There are cases where NUMERIC is inside of a struct as bytes
                    else if (logicalTypeName.contains("NUMERIC".toLowerCase())
                             ||  logicalTypeName.equals("DECIMAL".toLowerCase())
                                 || (logicalTypeName.equals(Schema.Type.BYTES.getName().toLowerCase()) && -1 != valueColumnindex && ((BQColumnMetadata) allColumnMetadata.get(valueColumnindex)).getBQType().toLowerCase().contains("NUMERIC".toLowerCase())))
                    {

                        builder.append(numDecimalToString(valueObject, logicalType instanceof LogicalTypes.Decimal ? ((LogicalTypes.Decimal) logicalType).getPrecision() : 38,
                                logicalType instanceof LogicalTypes.Decimal ? ((LogicalTypes.Decimal) logicalType).getScale() : 9, parentUnionSchema).toString());
                    }
                    // DATE
                    else if (logicalTypeName.equals("DATE".toLowerCase()))
                    {
                        builder.append(dateToString(valueObject).toString());
                    }
                    //handle the case for bytes that are not decimal
                    else if (logicalTypeName.equals(Schema.Type.BYTES.getName().toLowerCase()))
                    {
                        builder.append(DatatypeConverter.printBase64Binary(((ByteBuffer) valueObject).array()));
                    }
                    else
                    {
                        //Appending
                        builder.append(valueObject);
                    }
                }
                else
                {
                    StringBuilder logicalTypeNameFromUnionSchema = null;
                    String logicalTypeName = null;
                    if(valueColumnType != null){
                        logicalTypeNameFromUnionSchema = new StringBuilder(valueColumnType.getName());
                        logicalTypeName = logicalTypeNameFromUnionSchema.append("").toString();
                    }

                    if(valueColumnType == Schema.Type.STRING && parentUnionSchema != null){
                        if(parentUnionSchema.getType() == Schema.Type.UNION && parentUnionSchema.getTypes().get(1).getObjectProps().size() != 0)
                            logicalTypeName = (String) parentUnionSchema.getTypes().get(1).getObjectProps().get("logicalType");
                        else if(parentUnionSchema.getType() == Schema.Type.ARRAY)
                            logicalTypeName = (String) parentUnionSchema.getElementType().getObjectProps().get("logicalType");
                    }

                    if(logicalTypeName != null && logicalTypeName.equalsIgnoreCase("datetime")){
                        builder.append(valueObject.toString().replace('T', ' '));
                    } else if(logicalTypeName != null && logicalTypeName.equalsIgnoreCase("boolean")){
                        if(valueObject.toString().equalsIgnoreCase("true"))
                            builder.append("1");
                        else
                            builder.append("0");
                    }else
                        builder.append(valueObject);
                }
                builder.append("\"");
            }
            else
            {
                builder.append(valueObject);
            }

        }

        builder.append("}");
        return builder.toString();
    }

    private static String avroStructToString(IndexedRecord structField, StringBuilder builder, LogicalType logicalType,
                                             int valueColumnindex, ArrayList<ColumnMetadata> allColumnMetadata) throws ErrorException {
        //Avro structs have field name and then value, we pull the value only here
        //Anonymous structs has the field name as "f"
        builder.append("{");
        builder.append("\"f\":[");

        int fieldCount = structField.getSchema().getFields().size();

        for (int k = 0; k < fieldCount; k++)
        {
            //Need to check if the field is a union or not
            Schema s = structField.getSchema().getFields().get(k).schema();
            if (Schema.Type.UNION == s.getType())
            {
                //Do all but just take the NON null into account for UNIONS
                //The second entry in UNION type is the non null one
                LogicalType fieldLogicalType = s.getTypes().get(1).getLogicalType();
                List<Schema> typeList = s.getTypes();
                for (Schema type: typeList)
                {

                    Schema.Type t = type.getType();
                    //The NULL branch of the union is skipped
                    if (Schema.Type.NULL != t)
                    {
                        avroToString(structField.get(k), t, builder, fieldLogicalType, s, valueColumnindex, allColumnMetadata);
                    }
                }
            }
            else
            {
                //Fields can have multiple elements but since we are dealing with Avro the array of Struct
                // will return back one element.
                avroToString(structField.get(k), s.getType(), builder, Schema.Type.ARRAY == s.getType()
                        ? s.getElementType().getLogicalType() : s.getLogicalType(), null, valueColumnindex, allColumnMetadata);
            }

            if (k < fieldCount - 1)
                builder.append(",");
        }
        builder.append("]}");
        return builder.toString();
    }

    /**
     * Convert date to string
     *
     * @param dateObj
     *            the date object to convert
     *
     * @return the date as a java.sql.Date
     */
    private static <T> Date dateToString(T dateObj)
    {
        //We use joda time to help encode the local date
        Long inMillis = (Long) (((Integer) dateObj).intValue() * 86400000L);
        inMillis -= (long)TimeZone.getDefault().getRawOffset();

        DateTime dateTime = new DateTime(inMillis, ISOChronology.getInstance());
        return new Date(dateTime.toLocalDate().toDate().getTime());
    }


    /**
     * Convert num decimal to string
     *
     * @param numericObject
     *            numeric object at of a certain precision
     * @param precision
     *            precision of the object
     * @param scale
     *            scale of the object
     * @param s
     *            schema of the object
     *
     * @return the numeric object as a BigDecimal
     */
    private static <T> BigDecimal numDecimalToString(T numericObject, int precision, int scale, Schema s)
    {
        //Construct bytes for ByteBuffer
        Conversions.DecimalConversion decimalConversion = new Conversions.DecimalConversion();
        LogicalType numDecimalLT = LogicalTypes.decimal(precision, scale);
        ByteBuffer bytes = (ByteBuffer) numericObject;
        bytes.position(0);
        BigDecimal bigDec = decimalConversion.fromBytes(bytes, s, numDecimalLT);
        return bigDec;
    }

    /**
     * Convert time to string
     *
     * @param timeObject
     *            time object to convert
     * @param builder
     *            the string builder to use to build the string
     * @param dw
     *            the data wrapper to set the time to, if using the wrapper approach instead
     *
     */
    private static <T> void timeToString(T timeObject, StringBuilder builder, DataWrapper dw)
    {
        Long timeAsLong = (Long) timeObject;

        //Convert from microseconds to milliseconds
        Long timeAsLongMillis = (Long) (timeAsLong/1000);

        // Extract hour minute and seconds
        final int hour = (int) (timeAsLongMillis / (60 * 60 * 1000) % 24);
        final int minute = (int) (timeAsLongMillis / (60 * 1000) % 60);
        final int second = (int) (timeAsLongMillis / 1000 % 60);
        // convert back to nanoseconds to be used later
        final int nanosecond = (int) (timeAsLong % 1000000 * 1000);
        //If the data wrapper is set then just set the time on it
        if (null != dw)
        {
            dw.setTime(hour, minute, second, nanosecond);
        }
        else if (null != builder)
        {
            //Create Calendar Instance
            Calendar calendar = Calendar.getInstance();
            //Set the calendar values
            calendar.set(1970, Calendar.JANUARY, 1, hour, minute, second);
            //Special case: Java produces milliseconds unlike the previous cases that have nanoseconds
            calendar.set(Calendar.MILLISECOND, nanosecond / MILLIS_TO_NANOS_MULTIPLIER);
            //Typecast to a Java version of a time represented in string format
            builder.append(new Time(calendar.getTimeInMillis()).toString());
        }

    }

    /**
     * Convert Unix to timestamp
     *
     * @param timetamp
     *            Unix timestamp to convert
     *
     * @return TimestampTz the Unix timestamp converted to timestamp
     *
     * @throws ErrorException
     *            if an error occurs
     */
    private static <T> TimestampTz timetampToString(T timetamp) throws ErrorException
    {
        //Preserve MicroSeconds as needed
        Long timestampAsLong = (Long) timetamp;
        Double timestampAsDouble = timestampAsLong.doubleValue();
        return BQCoreUtils.convertUnixToTimestamp(timestampAsDouble / 1000000);
    }
}
