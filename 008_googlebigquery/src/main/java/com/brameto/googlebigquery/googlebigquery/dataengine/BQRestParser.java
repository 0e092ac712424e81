package com.brameto.googlebigquery.googlebigquery.dataengine;

import com.google.api.services.bigquery.model.TableCell;
import com.google.api.services.bigquery.model.TableFieldSchema;
import com.brameto.googlebigquery.dsi.dataengine.utilities.DSITypeUtilities;
import com.brameto.googlebigquery.dsi.dataengine.utilities.DataWrapper;
import com.brameto.googlebigquery.googlebigquery.core.BQDriver;
import com.brameto.googlebigquery.googlebigquery.dataengine.metadata.BQColumnMetadata;
import com.brameto.googlebigquery.googlebigquery.exceptions.BQMessageKey;
import com.brameto.googlebigquery.googlebigquery.utils.BQCoreUtils;
import com.brameto.googlebigquery.support.ILogger;
import com.brameto.googlebigquery.support.IWarningListener;
import com.brameto.googlebigquery.support.LogUtilities;
import com.brameto.googlebigquery.support.Warning;
import com.brameto.googlebigquery.support.WarningCode;
import com.brameto.googlebigquery.support.conv.CharConverter;
import com.brameto.googlebigquery.support.conv.ConversionResult;
import com.brameto.googlebigquery.support.exceptions.ErrorException;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.xml.bind.DatatypeConverter;

/**
 * This class contains the common functionality for Data Parsing REST API
 *
 */
public class BQRestParser
{
   private BQRestParser()
   {
      // private constructor for a utility class
   }
   
   /**
    * Facilitates the parsing of the received data from the response with the
    * JSON format provided by the old Rest API.
    *
    * @param p_colType
    *           the data type
    * @param p_typeName
    *           the typename 
    * @param p_writeOffset
    *           offset to write the data to
    * @param p_length
    *           the length of the data in the column
    * @param p_out
    *           the DSI DataWrapper that will have the data of that column
    * @param p_data
    *           data to be written to p_out
    * @param logger
    *           the current logger
    * @param warningListener
    *           the warning listener
    * @return the result of writing character or binary data into p_out,
    *         false for all other types
    * @throws ErrorException
    */
   public static boolean getDataOldAPI(short p_colType, String p_typeName, long p_writeOffset, long p_length, DataWrapper p_out,
         String p_data, ILogger logger, IWarningListener warningListener) throws ErrorException
   {
      LogUtilities.logFunctionEntrance(logger);
      switch (p_colType)
      {
         case Types.VARCHAR:
         {
            return DSITypeUtilities.outputVarCharStringData(p_data, p_out, p_writeOffset, p_length);
         }
         case Types.VARBINARY:
         {
            byte[] binData = DatatypeConverter.parseBase64Binary(p_data);
            return DSITypeUtilities.outputVarBinary(binData, p_out, p_writeOffset, p_length);
         }
         case Types.DECIMAL:
         case Types.NUMERIC:
         {
            BQRestParser.numDecimalToString(p_out, p_data, warningListener);
            break;
         }
         case Types.BIGINT:
         {
            BigInteger bigIntVal = new BigInteger(p_data);
            p_out.setBigInt(bigIntVal);
            break;
         }
         case Types.BOOLEAN:
         {
            boolean boolVar = Boolean.parseBoolean(p_data);
            p_out.setBoolean(boolVar);
            break;
         }
         case Types.DOUBLE:
         {
            double doubleVal = Double.parseDouble(p_data);
            p_out.setDouble(doubleVal);
            break;
         }
         case Types.DATE:
         {
            DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
            try
            {
               java.util.Date date = dateFormat.parse(p_data);
               java.sql.Date sqlDate = new java.sql.Date(date.getTime());
               p_out.setDate(sqlDate);
            }
            catch (ParseException e)
            {
               throw BQDriver.s_BQMessages.createGeneralException(
                     BQMessageKey.RESULT_DATE_PARSE_ERR.name(), e.getMessage());
            }
            break;
         }
         case Types.TIME:
         {
            timeToString(p_out, p_data, warningListener);
            break;
         }
         case Types.TIMESTAMP:
         {

            if (p_typeName.equals("TIMESTAMP"))
            {
               Double val;
               // TIMESTAMP values are given as seconds, parsed as Double.
               val = Double.parseDouble(p_data);

               // Convert seconds from 1970-01-01 00:00:00 UTC
               Timestamp convertedTime = BQCoreUtils.convertUnixToTimestamp(val);
               p_out.setTimestamp(convertedTime);
            }
            else
            {
               String timeStampString = p_data;
               timeStampString = timeStampString.replace('T', ' ');
               p_out.setTimestamp(Timestamp.valueOf(timeStampString));
            }
            break;
         }
         default:
            break;
      }
      return false;
   }

   /**
    * Writes a repeated column cell as a {"v":[...]} string.
    *
    * @param p_column
    *           the column index in the row
    * @param p_colMetadata
    *           the metadata of the column
    * @param bld
    *           the StringBuilder to append to
    * @param p_rowData
    *           the cells of the current row
    * @throws ErrorException
    */
   public static void arrayToString(int p_column, BQColumnMetadata p_colMetadata, StringBuilder bld, List<TableCell> p_rowData) throws ErrorException
   {
      Object[] fieldData;
      fieldData = p_rowData.get(p_column).values().toArray();

      if (0 == fieldData.length)
      {
         bld.append(p_rowData.get(p_column).toString());
      }
      else
      {
         Object obj = fieldData[0];

         if (obj instanceof ArrayList <?>)
         {
            ArrayList<Object> arrObj = ((ArrayList<Object>)obj);
            BQRestParser.parseRestAPIArray(bld, p_colMetadata.getNestedTypes(),
                  arrObj, p_colMetadata.getBQType().toLowerCase());
         }
      }
   }
   /**
    * Writes a struct column cell as a {"v":{"f":[...]}} string.
    *
    * @param p_column
    *           the column index in the row
    * @param p_colMetadata
    *           the metadata of the column
    * @param bld
    *           the StringBuilder to append to
    * @param p_rowData
    *           the cells of the current row
    * @throws ErrorException
    */
   public static void structToString(int p_column, BQColumnMetadata p_colMetadata, StringBuilder bld, List<TableCell> p_rowData) throws ErrorException
   {
      Object[] fieldData;
      ArrayList<Object> arrObj;

      fieldData = p_rowData.get(p_column).values().toArray();

      if (0 == fieldData.length)
      {
         bld.append(p_rowData.get(p_column).toString());
      }
      else
      {
         if (fieldData[0] instanceof Map)
         {
            Object obj = fieldData[0];
            arrObj = getList((AbstractMap)obj);
            if (null != arrObj)
            {
               bld.append("{\"v\":");
               BQRestParser.parseRestAPIStruct(p_colMetadata.getNestedTypes(), bld, arrObj);
               bld.append("}");
            }
            else
            {
               bld.append(p_rowData.get(p_column).toString());
            }
         }
      }
   }
   
   /**
    * Converts a BigQuery DECIMAL or BigQuery NUMERIC string and sets it on
    * the output wrapper.
    *
    * @param out
    *           the data output wrapper to set the converted value.
    * @param data
    *           the data string to convert to a decimal
    * @param warningListener
    *           the warning listener to be notified with any warnings on
    *           converting.
    */
   private static void numDecimalToString(DataWrapper out, String data, IWarningListener warningListener)
   {
      ConversionResult result = new ConversionResult();
      BigDecimal decimal = CharConverter.toExactNum(data, result, (short) 38,
            (short) 9).setScale(9);
      out.setNumeric(decimal);

      if (ConversionResult.TypeConversionState.INVALID_CHAR_VAL_FOR_CAST.equals(result.getState()))
      {
         if (null != warningListener)
         {
            warningListener.postWarning(new Warning(WarningCode.GENERAL_WARNING, 101,
                  BQMessageKey.RESULT_NUMERIC_INVALID_CHAR_VAL.name()));
         }
      }
   }

   /**
    * Converts a time string from the big query service to JDBC TIME type.
    *
    * @param out
    *           the data output wrapper to set the converted value.
    *
    * @param data
    *           the time string
    * @param warningListener
    *           the warning listener to be notified with any warnings on
    *           converting.
    */
   private static void timeToString(DataWrapper out, String data, IWarningListener warningListener)
   {
      ConversionResult result = new ConversionResult();
      Time time = CharConverter.toTime(data, result, (short) 6, null);
      out.setTime(time);

      if (ConversionResult.TypeConversionState.INVALID_CHAR_VAL_FOR_CAST.equals(result.getState()))
      {
         if (null != warningListener)
         {
            warningListener.postWarning(
                  new Warning(WarningCode.GENERAL_WARNING, 101, BQMessageKey.RESULT_TIME_INVALID_CHAR_VAL.name()));
         }
      }
      else if (ConversionResult.TypeConversionState.DATETIME_OVERFLOW.equals(result.getState()))
      {
         if (null != warningListener)
         {
            warningListener
                  .postWarning(new Warning(WarningCode.GENERAL_WARNING, 101, BQMessageKey.RESULT_TIME_DATETIME_OVERFLOW.name()));
         }
      }
      else if (ConversionResult.TypeConversionState.FRAC_TRUNCATION_ROUNDED_DOWN.equals(result.getState()))
      {
         if (null != warningListener)
         {
            warningListener.postWarning(new Warning(WarningCode.FRACTIONAL_TRUNCATION, 101,
                  BQMessageKey.RESULT_TIME_FRAC_TRUNCATION_ROUNDED_DOWN.name()));
         }
      }
   }

   /**
    * Parses a struct from REST API response.
    *
    * @param p_type
    *           list of column schema to be retrieved
    * @param p_result
    *           the StirngBuilder .
    * @param p_data
    *           The current json object .
    * @throws ErrorException
    *            .
    */
   private static void parseRestAPIStruct(List<TableFieldSchema> p_type, StringBuilder p_result, ArrayList<Object> p_data) throws ErrorException
   {
      String afterColType;
      int afterDataCounter = 0;

      p_result.append("{");
      p_result.append("\"f\":[");

      for (int counter = 0; counter < p_data.size() && afterDataCounter != p_type.size(); counter++)
      {
         Object item = p_data.get(counter);

         if (item instanceof Map)
         {
            AbstractMap<String, Object> tableColumnMap = (AbstractMap<String, Object>)p_data.get(counter);

            // nested struct

            if (tableColumnMap.get("v") instanceof Map)
            {
               ArrayList<Object> arrObj = getList(tableColumnMap);

               if (null != arrObj)
               {
                  p_result.append("{");
                  p_result.append("\"v\":");

                  parseRestAPIStruct(p_type.get(afterDataCounter).getFields(), p_result, arrObj);

                  // adds row record end bracket
                  p_result.append("}");

                  if (afterDataCounter < p_data.size() - 1)
                  {
                     // adds comma after a closing column record bracket
                     p_result.append(",");
                  }
                  afterDataCounter++;
               }
               else
               {
                  break;
               }
            }
            else if (tableColumnMap.get("v") instanceof ArrayList)
            {
               BQRestParser.parseRestAPIArray(p_result, p_type.get(afterDataCounter).getFields(),
                     ((ArrayList<Object>)tableColumnMap.get("v")), p_type.get(afterDataCounter).getType().toLowerCase());

               if (afterDataCounter < p_data.size() - 1)
               {
                  // adds comma after a closing column record bracket
                  p_result.append(",");
               }
               afterDataCounter++;
            }
            else
            {
               // adds column record start bracket
               p_result.append("{");

               // adds value property start
               p_result.append("\"v\":\"");

               // gets the proper column type that matches with the current
               // column
               // of table values
               afterColType = p_type.get(afterDataCounter).getType();

               try
               {
                  // adds the data formatted for its type
                  parseDataToStringRestAPI(p_result, (String)tableColumnMap.get("v"), afterColType);
                  // adds value property end
                  p_result.append("\"}");

               }
               catch (ClassCastException e)
               {
                  p_result.deleteCharAt(p_result.length() - 1);
                  p_result.append("null");

                  // adds column record end bracket
                  p_result.append("}");
               }
               if (afterDataCounter < p_data.size() - 1)
               {
                  // adds comma after a closing column record bracket
                  p_result.append(",");
               }
               afterDataCounter++;
            }
         }
      }
      // closes the fields array and the record
      p_result.append("]}");
   }

   /**
    * Parses arrays from REST API response.
    *
    * @param p_result
    *           the StirngBuilder .
    * @param p_colType
    *           list of column schema to be retrieved
    * @param p_input
    *           The current json object .
    * @param p_afterElementType
    *           type of the array .
    * @throws ErrorException
    *            .
    */
   private static void parseRestAPIArray(StringBuilder p_result, List<TableFieldSchema> p_colType, ArrayList<Object> p_input,
         String p_afterElementType) throws ErrorException
   {
      // start of row record
      p_result.append("{");

      // start of field property
      p_result.append("\"v\":");

      // start of field rows array
      p_result.append("[");

      String arrayColType = p_afterElementType;

      // counter for nested struct fields
      int counter = 0;

      // iterate through rows array
      for (Object tableRow : p_input)
      {
         // only map elements are processed
         if (!(tableRow instanceof Map))
         {
            continue;
         }
         AbstractMap<String, Object> tableRowMap = (AbstractMap<String, Object>)tableRow;

         //start of field record
         p_result.append("{");

         //start of value property
         p_result.append("\"v\":\"");

         //if struct then use the nested types
         if (null != p_colType)
         {
            // remove the opening quote of the value
            p_result.deleteCharAt(p_result.length() - 1);

            BQRestParser.parseRestAPIStruct(p_colType, p_result,
                  getList((AbstractMap<String, Object>)tableRowMap.get("v")));

            //end of field record
            p_result.append("},");

            counter++;
         }
         else
         {
            arrayColType = getType(arrayColType);
            try
            {
               // append then value and the type
               BQRestParser.parseDataToStringRestAPI(p_result, (String)tableRowMap.get("v"), arrayColType);
            }
            // if this value is null
            catch (ClassCastException e)
            {
               p_result.append("null");
            }
            //end of value property
            p_result.append("\"},");
         }
      }

      //deleting the last comma
      if (',' == p_result.charAt(p_result.length() - 1))
      {
         p_result.deleteCharAt(p_result.length() - 1);
      }

      // end of field rows array
      p_result.append("]");

      //end of recored
      p_result.append("}");
   }

   /**
    * Formats the output string according to its type.
    *
    * @param p_result
    *           the StirngBuilder .
    * @param p_input
    *           the value of the cell.
    * @param p_colType
    *           the type of the cell.
    * @throws ErrorException
    *            .
    */
   private static void parseDataToStringRestAPI(StringBuilder p_result, String p_input, String p_colType)
         throws ErrorException
   {
      Date tempDate;

      if (p_colType.equalsIgnoreCase("BOOLEAN"))
      {

         if (Boolean.parseBoolean(p_input))
         {
            p_result.append("1");
         }
         else
         {
            p_result.append("0");
         }
      }
      else if (p_colType.equalsIgnoreCase("DATE"))
      {
         DateFormat df = new SimpleDateFormat("yyyy-MM-dd");
         try
         {
            tempDate = df.parse(p_input);
            java.sql.Date sqlDate = new java.sql.Date(tempDate.getTime());
            p_result.append(sqlDate.toString());
         }
         catch (ParseException e)
         {
            throw BQDriver.s_BQMessages.createGeneralException(
                  BQMessageKey.RESULT_DATE_PARSE_ERR.name(), e.getMessage());
         }
      }
      else if (p_colType.equalsIgnoreCase("DATETIME"))
      {
         p_result.append(p_input.replace('T', ' '));
      }
      else if (p_colType.equalsIgnoreCase("DECIMAL") || p_colType.equalsIgnoreCase("NUMERIC"))
      {
         p_result.append(CharConverter
               .toExactNum(p_input, new ConversionResult(), (short) 38, (short) 9)
               .setScale(9).toPlainString());

      }
      else if (p_colType.equalsIgnoreCase("FLOAT"))
      {

         p_result.append(Double.toString(Double.parseDouble(p_input)));

      }
      else if (p_colType.equalsIgnoreCase("TIME"))
      {
         p_result.append(CharConverter.toTime(p_input, new ConversionResult(), (short) 6, null).toString());
      }
      else if (p_colType.equalsIgnoreCase("TIMESTAMP"))
      {
         Double val = Double.parseDouble(p_input);
         // Convert seconds from 1970-01-01 00:00:00 UTC
         Timestamp convertedTime = BQCoreUtils.convertUnixToTimestamp(val);
         p_result.append(convertedTime.toString());
      }
      else
      {
         p_result.append(p_input);
      }
   }

   /**
    * Gets the List form the field properties.
    *
    * @param m
    *           the current map object .
    * @return ArrayList containing the record or array
    *
    */
   private static ArrayList<Object> getList(Map m)
   {
      Object[] value;
      if (null == m)
      {
         return null;
      }
      if (0 == (value = m.values().toArray()).length)
      {
         return null;
      }
      if (value[0] instanceof Map)
      {
         return getList((AbstractMap<String, Object>)value[0]);
      }
      //the string or None-nested
      else if (value[0] instanceof ArrayList)
      {
         return (ArrayList<Object>)value[0];
      }
      return null;
   }

   /**
    * Maps a lowercase type name to the type name used for formatting array
    * elements.
    *
    * @param type
    *			the lowercase type name .
    * @return returns the type of element.
    *
    */
   private static String getType(String type)
   {
      String elementType = type;
      if (type.contains("BOOLEAN".toLowerCase()))
      {
         elementType = "BOOLEAN";
      }
      else if (type.contains("DATETIME".toLowerCase()))
      {
         elementType = "DATETIME";
      }
      else if (type.contains("DATE".toLowerCase()))
      {
         elementType = "DATE";
      }
      else if (type.contains("DOUBLE".toLowerCase()))
      {
         elementType = "FLOAT";
      }
      else if (type.contains("NUMERIC".toLowerCase()) || type.contains("DECIMAL".toLowerCase()))
      {
         elementType = "NUMERIC";
      }
      else if (type.contains("TIMESTAMP".toLowerCase()))
      {
         elementType = "TIMESTAMP";
      }
      else if (type.contains("TIME".toLowerCase()))
      {
         elementType = "TIME";
      }
      return elementType;
   }
}
