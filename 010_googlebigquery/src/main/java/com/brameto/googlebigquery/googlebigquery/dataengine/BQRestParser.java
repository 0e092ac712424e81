package com.brameto.googlebigquery.googlebigquery.dataengine;

import com.google.api.client.util.Base64;
import com.google.api.services.bigquery.model.TableCell;
import com.google.api.services.bigquery.model.TableFieldSchema;
import com.brameto.googlebigquery.dsi.dataengine.utilities.DSITypeUtilities;
import com.brameto.googlebigquery.dsi.dataengine.utilities.DataWrapper;
import com.brameto.googlebigquery.googlebigquery.BigQuery;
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
import java.sql.Types;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Static helpers that turn BigQuery REST cell text into DataWrapper values or into nested
 * {"v":...}/{"f":[...]} text. The class is never instantiated.
 */
public class BQRestParser {

	private BQRestParser() {
	}
	
	/**
	 * This method will parse the data from the old API.
	 * Note that Decimal/Numeric use old format
	 * 
	 * @param type sql type
	 * @param format bigquery format
	 * @param position start index of the data
	 * @param length max length of buffer
	 * @param dw data wrapper
	 * @param data where the actual data is stored
	 * @return if the byte is truncated
	 * @throws ErrorException
	 */
	public static boolean getDataOldAPI(short type, String format, long position, long length, DataWrapper dw, 
			String data, ILogger log, IWarningListener listener) throws ErrorException{
		LogUtilities.logFunctionEntrance(log);
		// SQL types without a case fall through to the final return false and leave dw unset.
		switch(type){
		case Types.VARBINARY:{
			// BYTES is not a valid data type, it has to be encoded and sent as a string
			byte decoded[] =  Base64.decodeBase64(data);
			// Only VARBINARY and VARCHAR can report truncation, via the buffer window given by
			// position and length.
			return DSITypeUtilities.outputVarBinary(decoded, dw, position, length);
			
		}		
		case Types.BIGINT:{
			// Non-integer text makes BigInteger throw NumberFormatException, and this method does
			// not catch it.
			BigInteger integer = new BigInteger(data);
			dw.setBigInt(integer);
			return false;
		}
		case Types.DOUBLE:{
			dw.setDouble(Double.parseDouble(data));
			return false;
		}
	
		case Types.BOOLEAN:{
			// Boolean.parseBoolean yields true only for "true" in any case. Every other text,
			// including "1", gives false.
			dw.setBoolean(Boolean.parseBoolean(data));
			return false;
		}
		case Types.DECIMAL:
		case Types.NUMERIC:{
			numDecimalToString(dw, data, listener, format);
			return false;
		}
		case Types.DATE:{
			try {
				// The parse uses the JVM default time zone, and only the yyyy-MM-dd prefix of the
				// text is used.
				DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
				java.util.Date parsedDate = dateFormat.parse(data);
				java.sql.Date formattedDate = new java.sql.Date(parsedDate.getTime());
				dw.setDate(formattedDate);
				return false;
			} catch(ParseException e){
				throw  BQDriver.s_BQMessages.createGeneralException(BQMessageKey.RESULT_DATE_PARSE_ERR.name(), e.getMessage());
			}
		}
		case Types.TIME:{
			//Time as a String
			timeToString(dw, data, listener);
			return false;
		}
		case Types.TIMESTAMP:{
			String typeName = format;
			// format must be non-null here. "TIMESTAMP" means the data is epoch seconds; any other
			// name means ISO-style local text.
			if(typeName.equals("TIMESTAMP")) {
				/* A default TIMESTAMP arrives as unix time.
				   Unixtime in UTC, hence use setTimestamp and not setDateTime
				 */
				dw.setTimestamp(java.sql.Timestamp.valueOf(BQCoreUtils.convertUniversalSecondsToString(new BigDecimal(data))));
			}else {
				// Timestamp.valueOf needs a space between date and time, e.g.
				// "2020-01-02T03:04:05" becomes "2020-01-02 03:04:05".
				dw.setTimestamp(java.sql.Timestamp.valueOf(data.replace('T', ' ')));
			}
			return false;
		}
		case Types.VARCHAR:{
			return DSITypeUtilities.outputVarCharStringData(data, dw, position, length);
		}
		}
		
		return false;
		} 
	
	/**
	 * This method will parse the array data with the new API
	 * 
	 * @param index
	 * @param columnMetadata
	 * @param sb
	 * @param cellList
	 * @throws ErrorException
	 */
	public static void arrayToString(int index, BQColumnMetadata columnMetadata, StringBuilder sb,
			List<TableCell> cellList) throws ErrorException {
		// An empty cell map means a null array, and its toString form is appended.
		Object nestObj[] = cellList.get(index).values().toArray();
		if(0 == nestObj.length){
			//then the array is null
			sb.append(cellList.get(index).toString());
		}else if(nestObj[0] instanceof ArrayList<?>){
			//it's a nested array
			ArrayList<Object> nestList = (ArrayList<Object>) nestObj[0];
			// The lowercased BigQuery type is passed as the format and is narrowed per element by
			// getType.
			parseRestAPIArray(sb, columnMetadata.getNestedTypes(), nestList, columnMetadata.getBQType().toLowerCase());
		} //any other case is ignored and appends nothing
	}

	/**
	 * This method will parse the struct data with the new API
	 * 
	 * @param index
	 * @param columnMetadata
	 * @param sb
	 * @param cellList
	 * @throws ErrorException
	 */
	public static void structToString(int index, BQColumnMetadata columnMetadata, StringBuilder sb,
			List<TableCell> cellList) throws ErrorException{
		Object nestObj[] = cellList.get(index).values().toArray();
		if(0 == nestObj.length){
			//then the struct is null
			sb.append(cellList.get(index).toString());
		} else if(nestObj[0] instanceof Map<?, ?>){
			// getList unwraps nested maps until it finds the list of field cells. It returns null
			// if there is none.
			ArrayList<Object> nestList = getList((AbstractMap<?, ?>) nestObj[0]);
			if (null != nestList) {
				sb.append("{\"v\":");
				parseRestAPIStruct(columnMetadata.getNestedTypes(), sb, nestList);
				sb.append("}");
			} else {
				// there is an error, append the object as a string.
				sb.append(cellList.get(index).toString());
			}
		}
	}	
	
	/**
	 * This method parses the data with the new rest API
	 * It's basically just casting it
	 * 
	 * @param sb
	 * @param data
	 * @param format
	 * @throws ErrorException
	 */
	private static void parseDataToStringRestAPI(StringBuilder sb, String data, String format) throws ErrorException {
		// Matching is case-insensitive. Any unlisted type is appended unchanged.
		switch(format.toUpperCase()){
		case "DATE":
			DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
			try {
				java.util.Date date = dateFormat.parse(data);
				sb.append(new java.sql.Date(date.getTime()).toString());
			} catch(ParseException e){
				throw  BQDriver.s_BQMessages.createGeneralException(BQMessageKey.RESULT_DATE_PARSE_ERR.name(), e.getMessage());
			}
			
			break;
		case "DATETIME":
			//needs to show as timestamp (with a T). sql timestamps expect a space
			sb.append(data.replace('T', ' '));
			break;
		case "TIMESTAMP":
			//Convert unix timestamp to yyyy-MM-dd hh:MM:ss.fffffffff in UTC
			sb.append(BQCoreUtils.convertUniversalSecondsToString(new BigDecimal(data)));
			break;
		case "BOOLEAN":
			// Nested booleans are written as 1 or 0, not true or false.
			if(Boolean.parseBoolean(data)){
				sb.append("1");
			}else{
				//booleans are 0/1 when nested
				sb.append("0");
			}
			break;
		case "FLOAT"://sends float as non-convertable double
			sb.append(Double.toString(Double.parseDouble(data)));
			break;
		case "DECIMAL":
		case "NUMERIC":
		case "BIGNUMERIC":
			//use get numeric to return proper scale
			ConversionResult conversion = new ConversionResult();
			// Scale and precision come from the type name. setScale without a rounding mode throws
			// ArithmeticException if digits would be dropped.
			short numericSca = BQCoreUtils.getNumericScale(format);
			int precision = BQCoreUtils.getNumericPrecision(format);
			BigDecimal decimal = CharConverter.toExactNum(data, conversion, precision, numericSca).setScale(numericSca);
			// toPlainString avoids exponent form, e.g. 1E+3 is written as 1000.
			sb.append(decimal.toPlainString()); //don't want unnecessary .0000000
			break;
		case "TIME":
			//truncate what is returned
			sb.append(CharConverter.toTime(data,new ConversionResult(), BigQuery.TIMETYPE_FRACTIONAL_PRECISION, null).toString());
			break;
		default:
			// don't need parsing(strings)
			sb.append(data);
		}
	}	
	
	/**
	 * This method is for parsing arrays with the new API format.
	 * If there is another level of struct or arrays, it calls functions
	 * to parse those too.
	 * 
	 * @param sb
	 * @param list
	 * @param dataList
	 * @param format
	 * @throws ErrorException 
	 */
	private static void parseRestAPIArray(StringBuilder sb, List<TableFieldSchema> list, ArrayList<Object> dataList, String format) throws ErrorException {
		// Output shape is {"v":[{"v":"a"},{"v":"b"}]}. Elements that are not maps are skipped.
		sb.append("{");
		sb.append("\"v\":");
		sb.append("[");
		for( int i = 0, arr =0; i < dataList.size(); i++ ){
			if(dataList.get(i) instanceof Map<?, ?>){
				AbstractMap<?, ?> mapping = (AbstractMap<?, ?>) dataList.get(i);
				sb.append("{");
				sb.append("\"v\":\"");
				if(list != null){
					//struct case
					sb.deleteCharAt(sb.length() -1);
					parseRestAPIStruct(list, sb, getList((AbstractMap<?, ?>) mapping.get("v")));
					sb.append("},");
					++arr;
				} else {
					// Normalisation is idempotent, so reusing format on later elements gives the
					// same result.
					format = getType(format);
					try{
						parseDataToStringRestAPI(sb, (String)mapping.get("v"), format);
					}catch(ClassCastException e){
						sb.append("null");
					}
					sb.append("\"},");
				}
			}
		}
		//remove final comma. non-struct and struct arrays have one extra final comma unless empty
		if (sb.charAt(sb.length() -1) == ',') {
			sb.deleteCharAt(sb.length() -1);
		}
		sb.append("]}");
	}
	
	/**
	 * This parses struct data with the new API
	 * Will recursively call parseRestAPIArray
	 * if there are nested arrays
	 * 
	 * @param list
	 * @param sb
	 * @param cells
	 * @throws ErrorException
	 */
	private static void parseRestAPIStruct(List<TableFieldSchema> list, StringBuilder sb, ArrayList<Object> cells) throws ErrorException {
		// Output shape is {"f":[...]}. i walks the cells and s walks the schema fields, and s
		// advances only for map cells.
		sb.append("{");// first char
		sb.append("\"f\":[");
		// The loop stops once every schema field has been consumed, even if cells remain.
		for( int i = 0, s = 0; ( i < cells.size() ) && s != list.size(); i++ ){
			 if( cells.get(i) instanceof Map<?, ?> ){
				AbstractMap<?, ?> mapping = (AbstractMap<?, ?>) cells.get(i);
				if(mapping.get("v") instanceof Map<?, ?> ){
					ArrayList<Object> nestList = getList(mapping);
					if (null != nestList) {
						sb.append("{");
						sb.append("\"v\":");
						parseRestAPIStruct(list.get(s).getFields(), sb, nestList);
						sb.append("}");
						if( i < cells.size() - 1 ){
							sb.append(",");
						}
						s++;
					} else {
						// If the nested struct cannot be unwrapped, the fields written so far are
						// closed off and the rest are dropped.
						break;
					}
				}else if(mapping.get("v") instanceof ArrayList<?>){
					parseRestAPIArray(sb, list.get(s).getFields(), (ArrayList<Object>) mapping.get("v"), list.get(s).getType().toLowerCase());
					if ( i < cells.size()-1 ){
						sb.append(",");
					}
					s++;
				}else{
				sb.append("{");		
				sb.append("\"v\":");
				String format = list.get(s).getType();
				sb.append("\"");
				try{
					parseDataToStringRestAPI(sb, (String) mapping.get("v"), format);
					sb.append("\"}");
				}catch(ClassCastException e){
					//it's null
					sb.deleteCharAt(sb.length()-1);
					sb.append("null");
					sb.append("}");
				}
				if(i < cells.size()-1){
					sb.append(",");
				}
				s++;
				}
			}
		}
		sb.append("]}");//close f and the last curly brace
	}
	
	/**
	 * Used to format the Decimal if we get it.
	 *
	 * @param dataWrapper
	 * @param data
	 */
	private static void numDecimalToString(DataWrapper dataWrapper, String data, IWarningListener listener, String typeName) {
		ConversionResult conversion = new ConversionResult();
		short decimalScale = BQCoreUtils.getNumericScale(typeName);
		int decimalPrecision = BQCoreUtils.getNumericPrecision(typeName);
		// Scale and precision follow the type name, as in parseDataToStringRestAPI.
		BigDecimal decimal = CharConverter.toExactNum(data, conversion, decimalPrecision, decimalScale).setScale(decimalScale);
		
		dataWrapper.setNumeric(decimal);

		// Throw a warning for invalid char val for cast
		if (ConversionResult.TypeConversionState.INVALID_CHAR_VAL_FOR_CAST.equals(conversion.getState()) && null != listener) {
			listener.postWarning(new Warning(WarningCode.GENERAL_WARNING, 101, BQMessageKey.RESULT_NUMERIC_INVALID_CHAR_VAL.name()));
		}
	}
	
	/**
	 *	Used to format the TIME if we get it.
	 *
	 * @param dataWrapper
	 * @param data
	 */
	private static void timeToString(DataWrapper dataWrapper, String data, IWarningListener listener) {
		ConversionResult conversion = new ConversionResult();
		
		// fractional seconds are kept to a scale of 6
		dataWrapper.setTime(CharConverter.toTime(data, conversion, BigQuery.TIMETYPE_FRACTIONAL_PRECISION, null));
		
		// At most one warning is posted, for the first matching state. Nothing is posted without a
		// listener.
		if(ConversionResult.TypeConversionState.INVALID_CHAR_VAL_FOR_CAST.equals(conversion.getState())){
			if (null != listener) {
				listener.postWarning(new Warning(WarningCode.GENERAL_WARNING, 101, BQMessageKey.RESULT_TIME_INVALID_CHAR_VAL.name()));
			}
		} else if(ConversionResult.TypeConversionState.DATETIME_OVERFLOW.equals(conversion.getState())){
			if (null != listener) {
				listener.postWarning(new Warning(WarningCode.GENERAL_WARNING, 101, BQMessageKey.RESULT_TIME_DATETIME_OVERFLOW.name()));
			}
		} else if(ConversionResult.TypeConversionState.FRAC_TRUNCATION_ROUNDED_DOWN.equals(conversion.getState())){
			if (null != listener) {
				listener.postWarning(new Warning(WarningCode.FRACTIONAL_TRUNCATION, 101, BQMessageKey.RESULT_TIME_FRAC_TRUNCATION_ROUNDED_DOWN.name()));
			}
		}
	}
	
	/**
	 * returns an arraylist from a map 
	 * @param map the map
	 * @return the arraylist corresponding to the map
	 */
	private static ArrayList<Object> getList(Map<?, ?> map) {
		ArrayList<Object> nestList = null;
		if (null == map) {
			return null;
		}
		// Only the first map value is examined. Deeper maps recurse until a list is found, and
		// anything else yields null.
		Object nestedObjectTmpArray[] = map.values().toArray();
		if (0 == nestedObjectTmpArray.length) {
			// then the list is null
		} else if (nestedObjectTmpArray[0] instanceof Map<?, ?>) {
			// calls the same function with the child as the parameter
			nestList = getList((AbstractMap<?, ?>) nestedObjectTmpArray[0]);
		} else if (nestedObjectTmpArray[0] instanceof ArrayList<?>) {
			nestList = (ArrayList<Object>) nestedObjectTmpArray[0];
		}

		return nestList;
	}
	
	/**
	 * The types that are being sent back from the rest API array call do not
	 * match the types we have, so the known type names are matched by substring
	 * and mapped to the type handled in parseDataToStringRestAPI.
	 * 
	 * @param format The type that didn't match any of the given values
	 * @return The appropriate type when going through the cases in the switch statement
	 */
	private static String getType(String format) {
		// The order matters because matching is by substring. DATETIME must be tested before DATE,
		// BIGNUMERIC before NUMERIC, and TIMESTAMP before TIME. Unmatched names come back
		// uppercased.
		format = format.toUpperCase();
		
		//if it contains one of the given strings set it to that type
		if(format.contains("BOOLEAN")) format = "BOOLEAN";
		else if(format.contains("DATETIME")) format = "DATETIME";
		else if(format.contains("DATE")) format = "DATE";
		else if(format.contains("DOUBLE")) format = "FLOAT";
		else if(format.contains("BIGNUMERIC")) format = "BIGNUMERIC";
		else if(format.contains("NUMERIC") || format.contains("DECIMAL")) format = "NUMERIC";
		else if(format.contains("TIMESTAMP")) format = "TIMESTAMP";
		else if(format.contains("TIME")) format = "TIME";
		
		
		return format;
	}
}
