/*
 * Presents a BigQuery query result to the driver's result-set framework as rows of typed column
 * values. Rows come either from REST result pages, fetched through a BQBufferManager and read as
 * lists of TableCell, or as Avro GenericRecords when high-throughput reading is on.
 * doMoveToNextRow positions the cursor on the next row from one of these sources, and getData then
 * converts one column of that row into a DataWrapper, so a move must come before any getData.
 * Repeated and record columns become JSON-like text of nested {"v":...} and {"f":[...]} objects,
 * with timestamp, time, date, numeric and bytes values converted to readable strings along the
 * way.
 */
package com.brameto.googlebigquery.googlebigquery.dataengine;

import com.google.api.client.util.Data;
import com.google.api.services.bigquery.model.GetQueryResultsResponse;
import com.google.api.services.bigquery.model.Job;
import com.google.api.services.bigquery.model.TableCell;
import com.google.api.services.bigquery.model.TableFieldSchema;
import com.google.api.services.bigquery.model.TableSchema;
import com.brameto.googlebigquery.dsi.dataengine.impl.DSISimpleResultSet;
import com.brameto.googlebigquery.dsi.dataengine.utilities.ColumnMetadata;
import com.brameto.googlebigquery.dsi.dataengine.utilities.DSITypeUtilities;
import com.brameto.googlebigquery.dsi.dataengine.utilities.DataWrapper;
import com.brameto.googlebigquery.dsi.dataengine.utilities.TypeMetadata;
import com.brameto.googlebigquery.googlebigquery.core.BQConnection;
import com.brameto.googlebigquery.googlebigquery.core.BQConnectionOptions;
import com.brameto.googlebigquery.googlebigquery.core.BQDriver;
import com.brameto.googlebigquery.googlebigquery.dataengine.metadata.BQColumnMetadata;
import com.brameto.googlebigquery.googlebigquery.exceptions.BQMessageKey;
import com.brameto.googlebigquery.googlebigquery.utils.BQCoreUtils;
import com.brameto.googlebigquery.support.ILogger;
import com.brameto.googlebigquery.support.LogUtilities;
import com.brameto.googlebigquery.support.Warning;
import com.brameto.googlebigquery.support.WarningCode;
import com.brameto.googlebigquery.support.conv.CharConverter;
import com.brameto.googlebigquery.support.conv.ConversionResult;
import com.brameto.googlebigquery.support.exceptions.ErrorException;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import javax.xml.bind.DatatypeConverter;

import org.apache.avro.Conversions;
import org.apache.avro.LogicalType;
import org.apache.avro.LogicalTypes;
import org.apache.avro.Schema;
import org.apache.avro.generic.GenericArray;
import org.apache.avro.generic.GenericRecord;
import org.apache.avro.generic.IndexedRecord;
import org.joda.time.DateTime;
import org.joda.time.chrono.ISOChronology;

public class BQResultSet extends DSISimpleResultSet {

	// Used in HT API
	private static final String NUMERIC = "numeric";
	/**
	 * Matched with contains as well as equalsIgnoreCase, so it covers the BigQuery type name and
	 * Avro logical type names that contain it.
	 */
	private static final String TIMESTAMP = "timestamp";
	/**
	 * Dividing nanoseconds by this gives milliseconds, for example 456000000 nanos gives 456 ms.
	 */
	private static final int MILLIS_TO_NANOS_MULTIPLIER = 1000000;
	private static final String DATE = "date";
	private static final String TIME = "time";
	private static final String BYTES = "bytes";
	private static final String DECIMAL = "decimal";

	// Current page of REST API results
	private GetQueryResultsResponse m_bqResults = null;

	/**
	 * Stays null when the constructor is told it has the entire result set, and after
	 * doCloseCursor; every use outside the REST page fetches is guarded by a null check.
	 */
	private BQBufferManager m_bufferManager;
	/**
	 * Index into the rows of m_bqResults; starting at -1 lets the first increment in
	 * doMoveToNextRow land on row 0.
	 */
	private int m_currPageRowNum;

	/**
	 * Number of rows delivered so far across all pages; it rises only after a row has been
	 * positioned, and is compared with m_totalRowCount.
	 */
	private long m_currOverallRowNum = 0;

	/**
	 * Built once per schema, in schema order, with positions starting at 1; getData indexes it
	 * from 0.
	 */
	private final ArrayList<ColumnMetadata> m_columns = new ArrayList<ColumnMetadata>();
	private final BQConnectionOptions m_connectionOptions;
	private final ILogger m_logger;

	/**
	 * Cells of the current row on the REST path; only refreshed when the high-throughput path is
	 * not in use.
	 */
	private List<TableCell> m_rowData;
	/**
	 * Current Avro record on the high-throughput path, where columns are looked up by name rather
	 * than position.
	 */
	private GenericRecord m_row;

	/**
	 * Left at 0 by the Job constructor, which makes hasMoreRows false and doMoveToNextRow return
	 * false at once.
	 */
	private long m_totalRowCount;

	/**
	 * When isEntireRset is true no buffer manager is created, so the caller must supply the page
	 * through setQueryResult before rows are read; otherwise later pages are fetched by job id.
	 */
	public BQResultSet(ILogger logger, BQConnection connection, GetQueryResultsResponse getQueryResultsResponse,
			boolean isEntireRset) throws ErrorException {
		LogUtilities.logFunctionEntrance(logger, connection, getQueryResultsResponse, isEntireRset);

		m_logger = logger;
		m_connectionOptions = connection.getSettings();

		m_currPageRowNum = -1;

		// totalRows is a BigInteger in the response; it fixes the row count for the whole cursor,
		// not just this page.
		m_totalRowCount = getQueryResultsResponse.getTotalRows().longValue();
		TableSchema tableSchema = getQueryResultsResponse.getSchema();
		if ((null == tableSchema) || (null == tableSchema.getFields())) {
			throw (ErrorException) BQDriver.s_BQMessages
					.createGeneralException(BQMessageKey.RESULT_JOB_TABLE_SCHEMA.name());
		}
		// Columns are built before the buffer manager, so a missing schema fails before one
		// exists.
		initializeColumns(tableSchema.getFields());
		if (!isEntireRset) {
			String jobId = getQueryResultsResponse.getJobReference().getJobId();
			if (null == jobId) {
				throw (ErrorException) BQDriver.s_BQMessages.createGeneralException(BQMessageKey.EXEC_JOB_GET_ERR.name());
			}
			// Both the job id and its location are passed, as later pages of the same job are
			// fetched through this manager.
			m_bufferManager = new BQBufferManager(m_logger, connection, jobId,
					getQueryResultsResponse.getJobReference().getLocation());
		}
	}

	/**
	 * Used for a job rather than a result page; columns are only built for a dry run, so a
	 * non-dry-run job yields no columns and no rows.
	 */
	public BQResultSet(ILogger logger, BQConnection connection, Job job) throws ErrorException {
		LogUtilities.logFunctionEntrance(logger, connection, job);
		m_logger = logger;
		m_connectionOptions = connection.getSettings();

		m_currPageRowNum = -1;
		if (null == job.getConfiguration()) {
			throw BQDriver.s_BQMessages.createGeneralException(BQMessageKey.RESULT_JOB_TABLE_SCHEMA.name());
		}

		// getDryRun returns a Boolean that may be null; the null check avoids an unboxing
		// exception.
		if ((null != job.getConfiguration().getDryRun()) && job.getConfiguration().getDryRun()) {
			if ((null == job.getStatistics()) || (null == job.getStatistics().getQuery())
					|| (null == job.getStatistics().getQuery().getSchema())
					|| (null == job.getStatistics().getQuery().getSchema().getFields())) {
				throw BQDriver.s_BQMessages.createGeneralException(BQMessageKey.RESULT_JOB_TABLE_SCHEMA.name());
			} else {
				initializeColumns(job.getStatistics().getQuery().getSchema().getFields());
			}
		}
	}

	@Override
	public void close() {
		try {
			closeCursor();
		} catch (ErrorException e) {
			// Safely discard exception if close channel fails
		}
	}

	// Used in both API
	@Override
	public boolean getData(int index, long offset, long maxLength, DataWrapper dataWrapper) throws ErrorException {
		LogUtilities.logFunctionEntrance(m_logger, index, offset, maxLength, dataWrapper);
		boolean wasTruncated = false;
		Object fieldValue = null;
		BQColumnMetadata column = (BQColumnMetadata) m_columns.get(index);

		TypeMetadata expectedTypeMetadata = column.getTypeMetadata();

		short type = expectedTypeMetadata.getType();

		// This test must match the one in doMoveToNextRow, otherwise the value would be read from
		// a stale m_row or m_rowData.
		if ((m_connectionOptions.m_forceHTAPI || m_connectionOptions.m_enableHighThroughPutAPI)
				&& null != m_bufferManager && m_bufferManager.isHTAPIReading()) {
			fieldValue = m_row.get(column.getName());
		} else {
			fieldValue = m_rowData.get(index).getV();
		}

		// Ensures the data is not null
		if ((null != fieldValue) && !Data.isNull(fieldValue)) {
			String fieldValueAsString = fieldValue.toString();
			String typeName = expectedTypeMetadata.getTypeName();

			if ((m_connectionOptions.m_forceHTAPI || m_connectionOptions.m_enableHighThroughPutAPI)
					&& null != m_bufferManager && m_bufferManager.isHTAPIReading()) {
				if (column.isRepeated()) {
					StringBuilder jsonObject = new StringBuilder();

					// The array's element logical type is passed so that timestamp, time, date or
					// numeric elements are converted inside the array.
					fieldValueAsString = avroToString(fieldValue, Schema.Type.ARRAY, jsonObject,
							m_row.getSchema().getField(column.getName()).schema().getElementType().getLogicalType(),
							(Schema) null, index);

					wasTruncated = DSITypeUtilities.outputVarCharStringData(fieldValueAsString, dataWrapper, offset,
							maxLength);
				} else if (column.isRecord()) {

					StringBuilder jsonObject = new StringBuilder();
					// No logical type is passed for a record; avroStructToString takes one from
					// each field's own schema.
					fieldValueAsString = avroToString(fieldValue, Schema.Type.RECORD, jsonObject, null,
							(Schema) null, index);

					wasTruncated = DSITypeUtilities.outputVarCharStringData(fieldValueAsString, dataWrapper, offset,
							maxLength);
				} else {
					wasTruncated = getDataHTAPI(type, expectedTypeMetadata, offset, maxLength, dataWrapper, fieldValue,
							m_row.getSchema().getField(column.getName()));
				}
			} else {
				// A REST struct cell looks like {"v":{"f":[{"v":...},...]}}; only structs holding
				// time types are rebuilt so timestamps inside can be converted, the rest fall
				// through to the raw text below.
				if (column.isRecord()
						&& (null != column.getNestedTypes() && hasTimeType(column.getNestedTypes()))) {
					StringBuilder jsonObject = new StringBuilder();
					Object[] innerValue = m_rowData.get(index).values().toArray();

					// If innerValue is TableCell rather than Map, no time types
					if (0 == innerValue.length) {
						jsonObject.append((m_rowData.get(index)).toString());
					} else {
						// Parse time types in struct
						Object temp = innerValue[0];
						if (temp instanceof Map) {
							// getList unwraps the nested map down to the field list, for example
							// {"f":[a,b]} gives [a,b]; null means the shape was not as expected
							// and the raw cell text is used instead.
							ArrayList<Object> nestedFields = getList((AbstractMap) temp);
							if(null != nestedFields){
								jsonObject.append("{\"v\":");
								parseRestAPIStruct(column.getNestedTypes(), jsonObject, nestedFields);
								jsonObject.append("}");
							}else{
								jsonObject.append((m_rowData.get(index)).toString());
							}
						}
					}
					wasTruncated = DSITypeUtilities.outputVarCharStringData(jsonObject.toString(), dataWrapper, offset,
							maxLength);

				} else if (column.isRepeated() && column.getBQType().toLowerCase().contains(TIMESTAMP)) {
					StringBuilder jsonObject = new StringBuilder();
					Object[] innerValue = m_rowData.get(index).values().toArray();
					if (0 == innerValue.length) {
						jsonObject.append((m_rowData.get(index)).toString());
					} else {
						if(innerValue[0] instanceof ArrayList){
							parseRestAPIArray(jsonObject,(ArrayList<Object>)innerValue[0],column.getBQType().toLowerCase());
						}
					}
					wasTruncated = DSITypeUtilities.outputVarCharStringData(jsonObject.toString(), dataWrapper, offset,
							maxLength);
				} else if (column.isRepeated() || column.isRecord()) {
					// Other repeated or record values are output as the cell's own JSON text
					// without conversion.
					wasTruncated = DSITypeUtilities.outputVarCharStringData((m_rowData.get(index)).toString(),
							dataWrapper, offset, maxLength);
				} else {
					wasTruncated = getDataOldAPI(type, typeName, offset, maxLength, dataWrapper, fieldValueAsString);
				}
			}
		} else {
			// Null values are reported with the column's SQL type.
			dataWrapper.setNull(type);
		}

		return wasTruncated;
	}

	@Override
	public long getRowCount() {
		LogUtilities.logFunctionEntrance(m_logger);
		return m_totalRowCount;
	}

	@Override
	public ArrayList<ColumnMetadata> getSelectColumns() {
		LogUtilities.logFunctionEntrance(m_logger);
		return m_columns;
	}

	@Override
	public boolean hasMoreRows() {
		LogUtilities.logFunctionEntrance(m_logger);
		// The row count is known up front, so no fetch is needed to answer this.
		return m_currOverallRowNum < m_totalRowCount;
	}

	@Override
	public boolean hasRowCount() {
		LogUtilities.logFunctionEntrance(m_logger);
		// Always true, since the total comes from the response or is 0.
		return true;
	}

	/**
	 * Replaces the current page only; doMoveToNextRow resets m_currPageRowNum when it fetches a
	 * page itself.
	 */
	public void setQueryResult(GetQueryResultsResponse queryResults) {
		LogUtilities.logFunctionEntrance(m_logger);
		m_bqResults = queryResults;
	}

	@Override
	protected void doCloseCursor() throws ErrorException {
		LogUtilities.logFunctionEntrance(m_logger);

		m_currOverallRowNum = 0;
		m_bqResults = null;

		if (null != m_bufferManager) {
			m_bufferManager.stop();
			m_bufferManager.cleanUp();
			m_bufferManager = null;
		}
	}

	@Override
	protected boolean doMoveToNextRow() throws ErrorException {
		LogUtilities.logFunctionEntrance(m_logger);
		// If all rows have been retrieved
		if (m_currOverallRowNum >= m_totalRowCount) {

			// clean up the query job
			if (null != m_bufferManager) {
				// Fetching stops at the end, but the manager is kept so doCloseCursor can still
				// clean it up.
				m_bufferManager.stop();
			}
			return false;
		}

		// If HT API is used to read the buffer
		if ((m_connectionOptions.m_forceHTAPI || m_connectionOptions.m_enableHighThroughPutAPI)
				&& null != m_bufferManager && m_bufferManager.isHTAPIReading()) {

			m_row = (GenericRecord) m_bufferManager.getNextRow();

			// Could happen only when streaming API throws an exception
			if (null == m_row) {
				// The manager is stopped before throwing so no more reads are attempted for this
				// cursor.
				m_bufferManager.stop();
				throw (ErrorException) BQDriver.s_BQMessages.createGeneralException(
						BQMessageKey.RESULT_STREAM_GET_ERR.name(),
						"Expecting " + m_totalRowCount + " rows but retrieved only " + m_currOverallRowNum);
			}
		} else {
			// If there's no page or page has been read

			if (null == m_bqResults) {
				// Reached on the first move when no page was supplied; with m_currPageRowNum at -1
				// the next check selects row 0.
				setQueryResult(m_bufferManager.getNextBuffer());
			}

			// If there are rows remaining in current page
			if (m_currPageRowNum + 1 < m_bqResults.getRows().size()) {
				m_currPageRowNum++;
			} else {
				// Move to next page
				setQueryResult(m_bufferManager.getNextBuffer());
				m_currPageRowNum = 0;
			}

			m_rowData = (m_bqResults.getRows().get(m_currPageRowNum)).getF();

		}
		// Counted only after a row was positioned, so hasMoreRows and the end check see the number
		// of rows actually delivered.
		m_currOverallRowNum++;
		return true;
	}

	private void initializeColumns(List<TableFieldSchema> schema) throws ErrorException {
		LogUtilities.logFunctionEntrance(m_logger, schema);
		// Clearing first keeps the list in step with the given schema if this is called again.
		m_columns.clear();
		int index = 0;
		for (TableFieldSchema field : schema) {
			BQColumnMetadata column = new BQColumnMetadata(m_connectionOptions.m_projectId,
					null, null, field, m_connectionOptions);
			index++;
			// Incremented before use, so the first field gets position 1.
			column.setPosition(index);
			m_columns.add(column);
		}
	}

	/**
	 * REST values arrive as strings, so each SQL type is parsed from text; the switch is on the
	 * column's mapped JDBC type.
	 */
	private boolean getDataOldAPI(short type, String typeName, long offset, long maxLength, DataWrapper dataWrapper,
			String fieldValueAsString) throws ErrorException {
		boolean wasTruncated = false;
		LogUtilities.logFunctionEntrance(m_logger);
		switch (type) {
		case Types.TIMESTAMP:
			// For TIMESTAMP columns REST returns epoch seconds as a decimal string, possibly in
			// exponent form, which Double.parseDouble accepts. Other types mapped to TIMESTAMP
			// arrive as ISO text, whose 'T' separator is replaced by a space to fit
			// Timestamp.valueOf's format.
			if (typeName.equals("TIMESTAMP")) {
				Double timeStampInMicro = Double.parseDouble(fieldValueAsString);
				Timestamp time = BQCoreUtils.convertUnixToTimestamp(timeStampInMicro);
				dataWrapper.setTimestamp(time);
			} else {
				fieldValueAsString = fieldValueAsString.replace('T', ' ');
				dataWrapper.setTimestamp(Timestamp.valueOf(fieldValueAsString));
			}
			break;

		case Types.DATE:
			// The date text is parsed in the default time zone; a parse failure becomes the
			// driver's date parse error.
			SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
			try {
				Date date = simpleDateFormat.parse(fieldValueAsString);
				dataWrapper.setDate(new java.sql.Date(date.getTime()));
			} catch (ParseException e) {
				throw BQDriver.s_BQMessages.createGeneralException(BQMessageKey.RESULT_DATE_PARSE_ERR.name(),
						e.getMessage());
			}
			break;

		case Types.TIME:
			ConversionResult convResultTime = new ConversionResult();

			// The time is set even when conversion reports a problem; the state is then checked
			// only to post a warning, and only if a listener is registered.
			dataWrapper.setTime(CharConverter.toTime(fieldValueAsString, convResultTime, (short) 6, (String) null));
			if (ConversionResult.TypeConversionState.INVALID_CHAR_VAL_FOR_CAST.equals(convResultTime.getState())) {
				// Post the warning.
				if (null != getWarningListener()) {
					getWarningListener().postWarning(new Warning(WarningCode.GENERAL_WARNING,
							101, BQMessageKey.RESULT_TIME_INVALID_CHAR_VAL.name()));
				}
			} else if (ConversionResult.TypeConversionState.DATETIME_OVERFLOW.equals(convResultTime.getState())) {
				// Post the warning.
				if (null != getWarningListener()) {
					getWarningListener().postWarning(new Warning(WarningCode.GENERAL_WARNING,
							101, BQMessageKey.RESULT_TIME_DATETIME_OVERFLOW.name()));
				}
			} else if (ConversionResult.TypeConversionState.FRAC_TRUNCATION_ROUNDED_DOWN
					.equals(convResultTime.getState())) {
				// Post the warning.
				if (null != getWarningListener()) {
					getWarningListener().postWarning(new Warning(WarningCode.FRACTIONAL_TRUNCATION,
							101,
							BQMessageKey.RESULT_TIME_FRAC_TRUNCATION_ROUNDED_DOWN.name()));
				}
			}
			break;

		case Types.BOOLEAN:
			// Any text other than "true", in any case, gives false.
			boolean booleanVal = Boolean.parseBoolean(fieldValueAsString);
			dataWrapper.setBoolean(booleanVal);
			break;

		case Types.VARBINARY:
			// REST returns bytes as base64 text.
			byte[] binaryVal = DatatypeConverter.parseBase64Binary(fieldValueAsString);
			wasTruncated = DSITypeUtilities.outputVarBinary(binaryVal, dataWrapper, offset, maxLength);
			break;

		case Types.VARCHAR:
			wasTruncated = DSITypeUtilities.outputVarCharStringData(fieldValueAsString, dataWrapper, offset, maxLength);
			break;

		case Types.BIGINT:
			// Parsed into a BigInteger, so any 64-bit value in the text fits.
			BigInteger intVal = new BigInteger(fieldValueAsString);
			dataWrapper.setBigInt(intVal);
			break;

		case Types.DOUBLE:
			double doubleVal = Double.parseDouble(fieldValueAsString);
			dataWrapper.setDouble(doubleVal);
			break;

		case Types.NUMERIC:
		case Types.DECIMAL:
			ConversionResult convResult = new ConversionResult();
			// Parsed with precision 38 and scale 9; an invalid character state still leaves the
			// returned value set, with a warning posted.
			BigDecimal bigDecVal = CharConverter.toExactNum(fieldValueAsString, convResult, (short) 38, (short) 9);
			dataWrapper.setNumeric(bigDecVal);

			if (ConversionResult.TypeConversionState.INVALID_CHAR_VAL_FOR_CAST.equals(convResult.getState())) {
				// Post the warning.
				if (null != getWarningListener()) {
					getWarningListener().postWarning(new Warning(WarningCode.GENERAL_WARNING,
							101, BQMessageKey.RESULT_NUMERIC_INVALID_CHAR_VAL.name()));
				}
			}
			break;
		}

		return wasTruncated;
	}

	// Get data
	private boolean getDataHTAPI(short type, TypeMetadata typeMetadata, long offset, long maxLength,
			DataWrapper dataWrapper, Object fieldValue, Schema.Field fieldSchema) throws ErrorException {
		boolean wasTruncated = false;
		LogUtilities.logFunctionEntrance(m_logger);
		String typeName = typeMetadata.getTypeName();
		switch (type) {
		case Types.TIMESTAMP:
			if (typeName.equals("TIMESTAMP")) {
				// Despite the name the value is in seconds, for example 1500000000123456 micros
				// gives 1500000000.123456.
				Double timeStampInMicro = Double.valueOf(((Long) fieldValue).doubleValue() / 1000000.0);
				Timestamp time = BQCoreUtils.convertUnixToTimestamp(timeStampInMicro);
				dataWrapper.setTimestamp(time);
			} else {
				fieldValue = fieldValue.toString().replace('T', ' ');
				dataWrapper.setTimestamp(Timestamp.valueOf(fieldValue.toString()));
			}
			break;

		case Types.DATE:
			// Converts days to millis
			Integer days = (Integer) fieldValue;
			// Days since the epoch are turned into milliseconds and shifted by the default zone's
			// raw offset; the multiplication is done in long, so no int overflow. Example: day 1
			// in a zone at +1 hour gives 86400000 - 3600000 = 82800000, which is local midnight of
			// that day.
			Long dateAsMillis = Long.valueOf(days.intValue() * TimeUnit.DAYS.toMillis(1)
					- TimeZone.getDefault().getRawOffset());
			// calculate the offset between epoch and the default timeZone

			DateTime dt = new DateTime(dateAsMillis, ISOChronology.getInstance());
			java.sql.Date date = new java.sql.Date(dt.toLocalDate().toDate().getTime());
			dataWrapper.setDate(date);

			break;

		case Types.TIME:
			// Micro second to Nano second
			Long timeInMicros = (Long) fieldValue;
			Long timeInMilis = timeInMicros / 1000;
			// Example: 3723000456 micros gives 3723000 ms, so hour 1, minute 2, second 3, and 456
			// leftover micros give 456000 nanos.
			int hour = (int) ((timeInMilis / 3600000) % 24); // 60*60*1000
			int min = (int) ((timeInMilis / 60000) % 60); // 60*1000
			int sec = (int) ((timeInMilis / 1000) % 60); // 1000
			int nano = (int) ((timeInMicros % 1000000) * 1000); // 1000

			dataWrapper.setTime(hour, min, sec, nano);
			break;

		case Types.BOOLEAN:
			dataWrapper.setBoolean((Boolean) fieldValue);
			break;

		case Types.VARBINARY:
			ByteBuffer binary = (ByteBuffer) fieldValue;
			// Sends the buffer's whole backing array, independent of its position.
			dataWrapper.setVarBinary(binary.array());
			break;

		case Types.VARCHAR:
			wasTruncated = DSITypeUtilities.outputVarCharStringData(fieldValue.toString(), dataWrapper, offset,
					maxLength);
			break;

		case Types.BIGINT:
			dataWrapper.setBigInt(((Long) fieldValue).longValue());
			break;

		case Types.DOUBLE:
			dataWrapper.setDouble(((Double) fieldValue).doubleValue());
			break;

		case Types.DECIMAL:
		case Types.NUMERIC:
			Conversions.DecimalConversion decimalConverter = new Conversions.DecimalConversion();
			

			// Precision and scale come from the column's metadata rather than the Avro schema.
			LogicalTypes.Decimal decimalSchema = LogicalTypes.decimal(typeMetadata.getPrecision(),
					typeMetadata.getScale());

			ByteBuffer bytesToConvert = (ByteBuffer) fieldValue;
			// Rewinding matters because fromBytes reads the remaining bytes, and the same buffer
			// may already have been read; the bytes are a two's-complement unscaled value, so
			// unscaled 1234 with scale 2 gives 12.34.
			bytesToConvert.position(0);

			BigDecimal value = decimalConverter.fromBytes(bytesToConvert, (Schema)fieldSchema.schema(), (LogicalType)decimalSchema);
			
			
			dataWrapper.setNumeric(value);
			break;
		}
		return wasTruncated;
	}

	// Recursively parses Avro Array
	@SuppressWarnings({ "rawtypes", "unchecked" })
	private <T> String avroArrayToString(Object array, StringBuilder sb, LogicalType logicalType, int index) throws ErrorException {
		GenericArray arr = (GenericArray) array;
		Iterator<?> itr = arr.iterator();
		sb.append("[");
		int counter = 0;
		// The element type comes from the array's own schema, so arrays of records or arrays
		// recurse correctly.
		Schema.Type parsedType = arr.getSchema().getElementType().getType();
		while (itr.hasNext()) {
			T currItem = (T) itr.next();
			if (null != currItem) {
				avroToString(currItem, parsedType, sb, logicalType, (Schema) null, index);
			} else {
				sb.append(array.hashCode());
			}

			counter++;
			// The counter puts commas between elements but not after the last one.
			if (counter < arr.size()) {
				sb.append(",");
			}
		}
		sb.append("]");
		return sb.toString();
	}

	// Converts avro object to JSON
	@SuppressWarnings("unchecked")
	private <T> String avroToString(T avroField, Schema.Type type, StringBuilder sb, LogicalType logicalType,
			Schema fieldSchema, int index) throws ErrorException {
		sb.append("{");
		sb.append("\"v\":");

		if (Schema.Type.ARRAY == type) {
			avroArrayToString((GenericArray<?>) avroField, sb, logicalType, index);

		} else if (Schema.Type.RECORD == type) {
			avroStructToString((IndexedRecord) avroField, sb, logicalType, index);
		} else if (null == avroField) {
			sb.append(avroField);
		} else {
			sb.append("\"");

			if (type == Schema.Type.BYTES && null == logicalType) {
				// Plain bytes get a synthetic "bytes" logical type so they reach the numeric or
				// base64 branches below.
				logicalType = new LogicalType(BYTES);
			}

			if (null != logicalType) {
				String logicalTypeName = logicalType.getName();
				// Timestamp must be tested before time, since any name containing "timestamp" also
				// contains "time".
				if (logicalTypeName.contains(TIMESTAMP)) {
					// Convert to double
					Double timeStampInMicro = Double.valueOf(((Long) avroField).doubleValue() / 1000000.0);
					sb.append(BQCoreUtils.convertUnixToTimestamp(timeStampInMicro).toString());
				} else if (logicalTypeName.contains(TIME)) {
					/*
					 * By default, time is stored in micro second
					 * Therefore, it needs to be converted into milli, in
					 * order to be used by sql.Time
					 */
					Long time = (Long) avroField;
					// Convert to miliseconds
					Long timeInMilis = time / 1000;

					int hour = (int) ((timeInMilis / 3600000) % 24); // 60*60*1000
					int min = (int) ((timeInMilis / 60000) % 60); // 60*1000
					int sec = (int) ((timeInMilis / 1000) % 60); // 1000
					int nano = (int) ((time % 1000000) * 1000); // 1000;

					Calendar cal = Calendar.getInstance();

					// Date is irrelevant for time
					cal.set(1970, 0, 1, hour, min, sec);
					cal.set(Calendar.MILLISECOND, nano / MILLIS_TO_NANOS_MULTIPLIER);

					java.sql.Time sqlTime = new Time(cal.getTimeInMillis());
					sb.append(sqlTime.toString());
				} else if (logicalTypeName.contains(NUMERIC) || logicalTypeName.equals(DECIMAL)
						|| logicalTypeName.equals(BYTES.toLowerCase()) && -1 != index && ((BQColumnMetadata) m_columns.get(index)).getBQType().toLowerCase().contains(NUMERIC)) {
					Conversions.DecimalConversion decimalConverter = new Conversions.DecimalConversion();
					// Bytes without a decimal logical type are read with precision 38 and scale 9.
					LogicalTypes.Decimal decimalSchema = (logicalType instanceof LogicalTypes.Decimal)
							? (LogicalTypes.Decimal) logicalType : LogicalTypes.decimal(38, 9);

					ByteBuffer bytesToConvert = (ByteBuffer) avroField;
					bytesToConvert.position(0);

					BigDecimal value = decimalConverter.fromBytes(bytesToConvert, fieldSchema, decimalSchema);
					sb.append(value.toString());
				} else if (logicalTypeName.equals(DATE)) {
					Integer days = (Integer) avroField;
					// Same day-to-date conversion as the DATE case of getDataHTAPI.
					Long currentTimeInMilis = Long.valueOf(days.intValue() * TimeUnit.DAYS.toMillis(1)
							- TimeZone.getDefault().getRawOffset());
					DateTime dt = new DateTime(currentTimeInMilis, ISOChronology.getInstance());
					java.sql.Date date = new java.sql.Date(dt.toLocalDate().toDate().getTime());
					sb.append(date.toString());
				} else if (logicalTypeName.equals(Schema.Type.BYTES.getName().toLowerCase())) {
					// Bytes that are not numeric are printed as base64, matching the REST form.
					sb.append(DatatypeConverter.printBase64Binary(((ByteBuffer) avroField).array()));
				} else {
					// For printing string out
					sb.append(avroField);
				}

			} else {
				// Values without a logical type, such as strings, longs and booleans, print with
				// their toString.
				sb.append(avroField);
			}
			sb.append("\"");
		}

		sb.append("}");
		return sb.toString();
	}

	// Recursively parses Avro Struct
	private String avroStructToString(IndexedRecord nestedAvroField, StringBuilder sb, LogicalType logicalType,
			int index) throws ErrorException {
		sb.append("{");
		sb.append("\"f\":[");
		Schema.Type innerType;
		int fieldSize = nestedAvroField.getSchema().getFields().size();
		// Repeat search for every column of the struct field
		for (int j = 0; j < fieldSize; j++) {
			Schema schemaToPrint = ((Schema.Field) nestedAvroField.getSchema().getFields().get(j)).schema();
			innerType = schemaToPrint.getType();

			if (Schema.Type.UNION == innerType) {
				// Member 1 is taken as the value type, which for a nullable [null, T] union is T.
				logicalType = ((Schema) schemaToPrint.getTypes().get(1)).getLogicalType();
				
				// Print every non-null member of the union
				for (Schema s : schemaToPrint.getTypes()) {
					innerType = s.getType();
					if (Schema.Type.NULL != innerType) {
						
						//Special handling for decimal logical type  
						if ((null != logicalType) && logicalType.getName().equals(DECIMAL)){
							// For decimals the union schema is passed on as the field schema for
							// the bytes conversion.
							avroToString(nestedAvroField.get(j), innerType, sb, logicalType, schemaToPrint, index);
						}
						else{
							avroToString(nestedAvroField.get(j), innerType, sb, logicalType, (Schema) null, index);
						}
					}
				}
			} else {
				// Arrays pass their element logical type, other fields their own, so nested values
				// are converted.
				avroToString(nestedAvroField.get(j), innerType, sb, Schema.Type.ARRAY == innerType
						? schemaToPrint.getElementType().getLogicalType() : schemaToPrint.getLogicalType(), null, index);
			}
			if (j < fieldSize - 1) {
				sb.append(",");
			}
		}
		sb.append("]}");

		return sb.toString();

	}

	@SuppressWarnings("unchecked")
	private void parseRestAPIStruct(List<TableFieldSchema> fieldSchemas, StringBuilder jsonObject,
			ArrayList<Object> innerValue) throws ErrorException {

		// Iterate over all values
		int fields = 0;
		jsonObject.append("{");
		jsonObject.append("\"f\":[");

		for (int i = 0; i < innerValue.size(); i++) {
			// # of fields > fieldSchemas, there is no time stamp to parse
			if (fields == fieldSchemas.size()) {
				break;
			}

			if (!(innerValue.get(i) instanceof Map<?, ?>)) {
				continue;
			}
			AbstractMap<Object, Object> tempMap = (AbstractMap<Object, Object>) innerValue.get(i);
			if (tempMap.get("v") instanceof Map) {
				ArrayList<Object> nestedFields = getList(tempMap);
				// When we reached the Object, structure object is different
				if (null == nestedFields) {
					// If the nested map has no list inside, the rest of the struct is left out and
					// the brackets are closed below.
					break;
				}

				jsonObject.append("{");
				jsonObject.append("\"v\":");
				parseRestAPIStruct(fieldSchemas.get(fields).getFields(), jsonObject, nestedFields);
				jsonObject.append("}");
				if (i < innerValue.size() - 1) {
					jsonObject.append(",");
				}

				fields++;
			} else if (tempMap.get("v") instanceof ArrayList<?>) {
				parseRestAPIArray(jsonObject,(ArrayList<Object>) tempMap.get("v"), fieldSchemas.get(fields++).getType().toLowerCase());
				if (i < innerValue.size() - 1) {
					jsonObject.append(",");
				}
			}  else {

				// Leaf values in REST struct cells arrive as strings.
				String tempValue = (String) tempMap.get("v");
				jsonObject.append("{");
				jsonObject.append("\"v\":\"");

				// Timestamp values in a struct are returned as epoch seconds
				String type = fieldSchemas.get(fields++).getType();
				if (!type.equalsIgnoreCase(TIMESTAMP)) {
					jsonObject.append(tempValue);
					jsonObject.append("\"}");
					if (i < innerValue.size() - 1) {
						jsonObject.append(",");
					}
				} else {
					// Epoch-second text is converted to Timestamp text.
					jsonObject.append(BQCoreUtils.convertUnixToTimestamp(Double.parseDouble(tempValue)).toString());
					jsonObject.append("\"}");
					if (i < innerValue.size() - 1) {
						jsonObject.append(",");
					}
				}

			}
		}
		jsonObject.append("]}");
	}
	
	@SuppressWarnings("unchecked")
	private void parseRestAPIArray(StringBuilder jsonObject, ArrayList<Object> arr, String typeName) throws ErrorException{
		jsonObject.append("{");
		jsonObject.append("\"v\":");
		jsonObject.append("[");

		for (Object object : arr) {
			if(!(object instanceof Map<?, ?>)){
				continue;
			}

			String tempValue = (String) ((AbstractMap<Object, Object>) object).get("v");

			jsonObject.append("{");
			jsonObject.append("\"v\":\"");

			if(typeName.contains(TIMESTAMP)){
				jsonObject.append(BQCoreUtils.convertUnixToTimestamp(Double.parseDouble(tempValue)).toString());
			}else{
				jsonObject.append(tempValue);
			}
			
			// Each element is followed by a comma; the last one is removed after the loop.
			jsonObject.append("\"},");
			}
		// Drop the trailing separator, if any element was written
		if (jsonObject.charAt(jsonObject.length() - 1) == ',') {
			jsonObject.deleteCharAt(jsonObject.length()-1);
		}
		jsonObject.append("]}");
	}

	

	@SuppressWarnings("unchecked")
	private ArrayList<Object> getList(Map<?, ?> map) {
		if (null == map) {
			return null;
		}
		Object[] arrayToBeParsed = (map.values().toArray());
		if (0 == arrayToBeParsed.length) {
			return null;
		}
		if (arrayToBeParsed[0] instanceof Map) {
			return getList((AbstractMap<Object, Object>) arrayToBeParsed[0]);
		} else if (arrayToBeParsed[0] instanceof ArrayList) {
			return (ArrayList<Object>) arrayToBeParsed[0];
		}

		return null;
	}

	// checks if the struct object has time type
	private boolean hasTimeType(List<TableFieldSchema> fields) {
		for (TableFieldSchema field : fields) {
			if (null != field.getFields()) {
				if (hasTimeType(field.getFields())) {
					return true;
				}
			} else if (field.getType().equalsIgnoreCase(TIMESTAMP) || field.getType().equalsIgnoreCase(TIME)) {
				return true;
			}
		}
		return false;

	}

}
