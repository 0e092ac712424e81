package com.brameto.googlebigquery.sqlengine.dsiext.dataengine.metadata;

import com.brameto.googlebigquery.dsi.core.impl.DSIDriver;
import com.brameto.googlebigquery.dsi.core.utilities.DataAccessApiContext;
import com.brameto.googlebigquery.dsi.core.utilities.OdbcContext;
import com.brameto.googlebigquery.dsi.dataengine.filters.IFilter;
import com.brameto.googlebigquery.dsi.dataengine.interfaces.IColumn;
import com.brameto.googlebigquery.dsi.dataengine.utilities.DSITypeUtilities;
import com.brameto.googlebigquery.dsi.dataengine.utilities.DataWrapper;
import com.brameto.googlebigquery.dsi.dataengine.utilities.MetadataSourceColumnTag;
import com.brameto.googlebigquery.dsi.dataengine.utilities.Nullable;
import com.brameto.googlebigquery.dsi.dataengine.utilities.ParameterType;
import com.brameto.googlebigquery.dsi.dataengine.utilities.TypeMetadata;
import com.brameto.googlebigquery.dsi.dataengine.utilities.TypeUtilities;
import com.brameto.googlebigquery.dsi.utilities.DSIMessageKey;
import com.brameto.googlebigquery.sqlengine.dsiext.dataengine.IMetadataHelper;
import com.brameto.googlebigquery.sqlengine.dsiext.dataengine.Identifier;
import com.brameto.googlebigquery.sqlengine.dsiext.dataengine.ProcedureParameterMetadata;
import com.brameto.googlebigquery.sqlengine.dsiext.dataengine.SqlDataEngine;
import com.brameto.googlebigquery.sqlengine.dsiext.dataengine.StoredProcedure;
import com.brameto.googlebigquery.support.ILogger;
import com.brameto.googlebigquery.support.LogUtilities;
import com.brameto.googlebigquery.support.exceptions.ErrorException;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * <i>Implementation Notes</i> This metadata source walks the rows of each
 * procedure in two passes. First it loads the parameters and returns those.
 * When the parameters have been fully returned it loads the columns of the
 * current result metadata and returns those.
 * 
 */
public class DSIExtProcedureColumnsMetadataSource extends DSIExtPartiallyFilteredMetadataSource {

	// Current stored procedure.
	private StoredProcedure m_curProcedure = null;

	// Current parameter or column.
	private ParamOrColumnIterator m_curRow;

	// Has the next row been previously loaded?
	private boolean nextRowLoaded = false;

	// DSI Logger
	private ILogger m_logger;

	// Data Engine
	private SqlDataEngine m_dataEngine;

	@Deprecated
	public DSIExtProcedureColumnsMetadataSource(ILogger logger, Map<MetadataSourceColumnTag, String> filters,
			IMetadataHelper metadataHelper, SqlDataEngine dataEngine) {
		super(filters, metadataHelper, MetadataSourceColumnTag.PROCEDURE_NAME, dataEngine.getIsODBC2());
		init(logger, filters, dataEngine);
	}

	public DSIExtProcedureColumnsMetadataSource(ILogger logger, Map<MetadataSourceColumnTag, String> filters,
			IMetadataHelper metadataHelper, SqlDataEngine dataEngine, List<IFilter> filterList) {
		super(metadataHelper, MetadataSourceColumnTag.PROCEDURE_NAME, dataEngine.getIsODBC2(), filterList);
		init(logger, filters, dataEngine);
	}

	@Override
	public void close() {
		LogUtilities.logFunctionEntrance(m_logger);
	}

	/**
	 * Callback function invoked when closing the cursor from
	 * IStatement.closeCursor().
	 */
	@Override
	public void closeCursor() throws ErrorException {
		LogUtilities.logFunctionEntrance(m_logger);
		m_dataEngine = null;
	}

	/**
	 * Writes the value of the given metadata column for the current row into the
	 * buffer.
	 *
	 * @param metadataColTag The name of the current metadata column.
	 * @param buffer         The wrapper that receives the value.
	 */
	@Override
	public boolean getMetadata(MetadataSourceColumnTag metadataColTag, long startPosition, long bufferLen,
			DataWrapper buffer) throws ErrorException {
		LogUtilities.logFunctionEntrance(m_logger, metadataColTag, startPosition, bufferLen);

		boolean dataWasNull = false;
		// Callers must have positioned the source with moveToNextRow first; the procedure fields
		// come from m_curProcedure and the rest from the current parameter or column.
		switch (metadataColTag) {
		case CATALOG_NAME:
			dataWasNull = DSITypeUtilities.outputVarCharStringData(m_curProcedure.getCatalogName(), buffer,
					startPosition, bufferLen);
			break;
		case SCHEMA_NAME:
			dataWasNull = DSITypeUtilities.outputVarCharStringData(m_curProcedure.getSchemaName(), buffer,
					startPosition, bufferLen);
			break;
		case PROCEDURE_NAME:
			dataWasNull = DSITypeUtilities.outputVarCharStringData(m_curProcedure.getProcedureName(), buffer,
					startPosition, bufferLen);
			break;
		case COLUMN_NAME:
			dataWasNull = DSITypeUtilities.outputVarCharStringData(m_curRow.getName(), buffer, startPosition, bufferLen);
			break;
		case PROCEDURE_COLUMN_TYPE:
			buffer.setSmallInt(m_curRow.getType());
			break;
		case DATA_TYPE:
			buffer.setSmallInt(m_curRow.getDataType());
			break;
		case DATA_TYPE_NAME:
			dataWasNull = DSITypeUtilities.outputVarCharStringData(m_curRow.getTypeName(), buffer, startPosition,
					bufferLen);
			break;
		case COLUMN_SIZE:
			// getColumnSize returns a wider value than the int column, so sizes above
			// Integer.MAX_VALUE are written as Integer.MAX_VALUE.
			buffer.setInteger(Math.min(Integer.MAX_VALUE, TypeUtilities.getColumnSize(m_curRow.m_meta)));
			break;
		case BUFFER_LENGTH:
			buffer.setInteger(m_curRow.getBufferLength());
			break;
		case DECIMAL_DIGITS:
			buffer.setSmallInt(m_curRow.getDecimalDigits());
			break;
		case NUM_PREC_RADIX:
			buffer.setSmallInt(m_curRow.getNumPrecRadix());
			break;
		case NULLABLE:
			// The value written is the enum's declaration position, so reordering Nullable changes
			// the output.
			buffer.setSmallInt(m_curRow.getNullable().ordinal());
			break;
		case REMARKS:
			buffer.setVarChar(m_curRow.getRemarks());
			break;
		case COLUMN_DEF:
			buffer.setVarChar(m_curRow.getColumnDef());
			break;
		case SQL_DATA_TYPE:
			buffer.setSmallInt(TypeUtilities.getVerboseTypeFromConciseType(m_curRow.getSqlDataType()));
			break;
		case SQL_DATETIME_SUB:
			buffer.setSmallInt(m_curRow.getSqlDateTimeSub());
			break;
		case CHAR_OCTET_LENGTH: {
			Integer length = m_curRow.getCharOctetLength();
			// Non-character, non-binary rows have no octet length and get an INTEGER null rather
			// than a value.
			if (null == length) {
				// 4 is the INTEGER type code.
				buffer.setNull(4);
			} else {
				buffer.setInteger(length.intValue());
			}
			break;
		}
		case ORDINAL_POSITION:
			buffer.setInteger(m_curRow.getOrdinal());
			break;
		case IS_NULLABLE:
			dataWasNull = DSITypeUtilities.outputVarCharStringData(m_curRow.getNullable().isNullable(), buffer,
					startPosition, bufferLen);
			break;
		case IS_RESULT_SET:
			// Parameters are reported as 0 and result columns as 1.
			buffer.setSmallInt(m_curRow.m_isParam ? 0 : 1);
			break;
		case USER_DATA_TYPE:
			buffer.setSmallInt(0);
			break;
		case SPECIFIC_NAME:
			dataWasNull = DSITypeUtilities.outputVarCharStringData("", buffer, startPosition, bufferLen);
			break;
		default:
			throw DSIDriver.s_DSIMessages.createGeneralException(
					DSIMessageKey.INVALID_METADATA_COLUMN_TAG.name(), metadataColTag.name());
		}
		return dataWasNull;
	}

	/**
	 * Peeks without consuming: a found row is held in nextRowLoaded so repeated calls return true
	 * until moveToNextRow clears it. Each pass with no matching rows (empty parameters, empty
	 * columns) recurses once, so a run of empty procedures deepens the stack by a few frames each.
	 */
	@Override
	public boolean hasMoreRows() throws ErrorException {
		LogUtilities.logFunctionEntrance(m_logger);

		// Has a row been previously loaded?
		if (nextRowLoaded || m_curRow.moveToNext()) {
			// Check for row already loaded.
			nextRowLoaded = true;

			return true;
		}

		if (m_curRow.m_isParam) {
			// Move to columns.
			assert null != m_curProcedure;
			// Leave the parameter pass first so a failed load moves on to the next procedure.
			m_curRow.fromColumns(null);
			// A null list is accepted; fromColumns then holds no iterator and the column pass
			// yields no rows.
			List<? extends IColumn> colList = m_curProcedure.getCurrentResultMetadata();
			m_curRow.fromColumns(colList);

			return hasMoreRows();
		}

		// Procedures for which openProcedure returns null are skipped; the loop ends only on an
		// opened procedure or when the identifiers run out.
		for (m_curProcedure = null; null == m_curProcedure;) {

			// Next procedure
			Identifier next = super.getNextProcedureOrTable();
			if (null == next) { return false; }

			m_curProcedure = m_dataEngine.openProcedure(next.getCatalog(), next.getSchema(), next.getName());
		}

		// Move params.
		List<? extends ProcedureParameterMetadata> paramsList = m_curProcedure.getParameters();
		m_curRow.fromParams(paramsList);

		// If the parameters list is empty, move to columns.
		return hasMoreRows();
	}

	@Override
	public boolean moveToNextRow() {
		LogUtilities.logFunctionEntrance(m_logger);

		// If the next row has not been loaded, iterate until the next row exists
		// or return false.
		boolean hasNextRow = nextRowLoaded;
		if (!hasNextRow) {
			while (true) {
				try {
					// Retrying cannot loop on the same failure: a failure in openProcedure leaves
					// m_curProcedure null, and one in getParameters or getCurrentResultMetadata
					// leaves the row in the column pass with no iterator, so the next call moves
					// on to the next procedure.
					hasNextRow = hasMoreRows();
					break;
				} catch (ErrorException err) {
					LogUtilities.logError(err, m_logger);
				} // Try again.
			}
		}

		// Clear the next row loaded flag.
		nextRowLoaded = false;

		return hasNextRow;
	}

	/**
	 * This is a wrapper on the IColumn and ProcedureParameterMetadata classes which
	 * iterates the outputs from each, filtered by column name.
	 */
	private final class ParamOrColumnIterator {

		private static final int SQL_NO_TOTAL = -3;

		// Whether this row comes from a parameter or column.
		boolean m_isParam = false;
		// The current iterator.
		Iterator<?> m_iterator = null;
		// The current column, or null if a parameter.
		IColumn m_col = null;
		// The current parameter, or null if from columns.
		ProcedureParameterMetadata m_param = null;
		// The type metadata of the current row.
		TypeMetadata m_meta = null;
		// The (1-based) ordinal of the current row.
		int m_ordinal = -1;
		// Our column name filter.
		private String m_filter;

		ParamOrColumnIterator(String filter) {
			m_filter = filter;
		}

		/**
		 * Loads the iterator from the columns.
		 * 
		 * @param cols Iterable of columns.
		 */
		void fromColumns(List<? extends IColumn> cols) {
			m_iterator = null == cols ? null : cols.iterator();
			m_isParam = false;
			// Result columns are numbered from 1 independently of the parameters.
			m_ordinal = 0;
			m_param = null;
		}

		/**
		 * Loads the iterator from the parameters.
		 * 
		 * @param coll Collection of parameters.
		 */
		void fromParams(List<? extends ProcedureParameterMetadata> coll) {
			m_iterator = null == coll ? null : coll.iterator();
			m_isParam = true;
			// With a leading RETURN_VALUE the ordinal starts at -1, so after the increment in
			// moveToNext the return value gets 0 and the first real parameter gets 1. Without one,
			// parameters start at 1.
			if (null != coll && !coll.isEmpty()
					&& coll.get(0).getParameterType() == ParameterType.RETURN_VALUE) {
				// Result is initial parameter.
				m_ordinal = -1;
			} else {
				m_ordinal = 0;
			}

			m_col = null;
		}

		/**
		 * Attempts to move to the next column, if present. return True if a column is
		 * found, or false otherwise.
		 */
		boolean moveToNext() {

			// Skip rows that do not match the column name filter.
			while (true) {
				if (null != m_iterator && m_iterator.hasNext()) {
					if (m_isParam) {
						m_param = (ProcedureParameterMetadata) m_iterator.next();
						m_meta = m_param.getTypeMetadata();
					} else {
						m_col = (IColumn) m_iterator.next();
						m_meta = m_col.getTypeMetadata();
					}

					// Incremented before the filter check, so a matching row keeps its position in
					// the full list. With params a, b, c and filter "c", the single row returned
					// has ordinal 3.
					m_ordinal++;
					// Validates the filter if any.
					if (null == m_filter || m_filter.equals(getName())) {
						return true;
					}
				} else {
					// No more.
					m_iterator = null;
					m_col = null;
					m_param = null;
					m_meta = null;
					return false;
				}
			}
		}

		/**
		 * Returns PROCEDURECOLUMN_XXX for current row.
		 */
		short getType() {
			// Result columns always report type 3; only parameters carry their own parameter type.
			return m_isParam ? (short) m_param.getParameterType().getIntValue()
					: (short) 3;
		}

		/**
		 * Returns the name of the current row.
		 */
		String getName() {
			return m_isParam ? m_param.getName() : m_col.getName();
		}

		/**
		 * Returns the data type of the current row.
		 */
		int getDataType() {
			return m_meta.getType();
		}

		/**
		 * Returns the type name of the current row.
		 */
		String getTypeName() {
			return m_meta.getTypeName();
		}

		/**
		 * Returns the column length of the current row.
		 */
		long getLength() {
			return m_isParam ? m_param.getColumnLength() : m_col.getColumnLength();
		}

		/**
		 * Returns the max possible buffer size of the current row.
		 */
		int getBufferLength() {
			if (m_meta.isCharacterType()) {
				return computeBufferSize(getLength(),
						DSIExtProcedureColumnsMetadataSource.this.getMaxCodepointSize(m_meta));
			} else if (m_meta.isBinaryType()) {
				return computeBufferSize(getLength(), 1);
			} else {
				return TypeUtilities.getSizeInBytes(m_meta.getType());
			}
		}

		/**
		 * Returns the number of decimal digits of the current row. Null if not
		 * applicable.
		 */
		Integer getDecimalDigits() {
			// -1 marks "not applicable"; a negative precision or scale from the metadata also ends
			// up as null.
			short value = (short) -1;
			// 93 is TIMESTAMP, 92 is TIME.
			if (m_meta.isIntervalType() || 93 == m_meta.getType()
					|| 92 == m_meta.getType()) {
				// Difference between interval and datetime is that interval has static
				// precision/scale and datetime is based on the fraction decimal digits.
				value = m_meta.getPrecision();
			} else if (m_meta.isExactNumericType()) {
				value = m_meta.getScale();
			} else if (m_meta.isIntegerType()) {
				value = 0;
			}
			// The short is widened to Integer, so null is written for types that have no decimal
			// digits.
			return value < 0 ? null : Integer.valueOf(value);
		}

		/**
		 * Returns the radix of the current row. Null if not applicable.
		 */
		Integer getNumPrecRadix() {
			int value = -1;
			if (m_meta.isIntegerType() || m_meta.isExactNumericType()) {
				value = 10;
			} else if (m_meta.isApproximateNumericType()) {
				value = 2;
			}
			return value < 0 ? null : Integer.valueOf(value);
		}

		/**
		 * Returns the nullability of the current row.
		 */
		Nullable getNullable() {
			return m_isParam ? m_param.getNullable() : m_col.getNullable();
		}

		/**
		 * Returns the comment for the current row.
		 */
		String getRemarks() {
			return null;
		}

		/**
		 * Returns the default value for the current row.
		 */
		String getColumnDef() {
			return null;
		}

		/**
		 * Returns the SQL data type of the current row.
		 */
		int getSqlDataType() {
			return getDataType();
		}

		/**
		 * Returns the sub data type of the current row. Null if not applicable.
		 */
		Integer getSqlDateTimeSub() {
			short sqlSub = TypeUtilities.getIntervalCodeFromConciseType(getDataType());
			// A code of 0 means the type is not an interval, reported as null.
			return sqlSub == 0 ? null : Integer.valueOf(sqlSub);
		}

		/**
		 * Returns the octet length of the current row. Null if not applicable.
		 */
		Integer getCharOctetLength() {
			if (m_meta.isCharacterType()) {
				// Octet length always counts 2 bytes per codepoint, unlike BUFFER_LENGTH, which
				// uses the API's maximum codepoint size.
				return computeBufferSize(getLength(), 2L);
			} else if (m_meta.isBinaryType()) {
				return computeBufferSize(getLength(), 1L);
			} else {
				return null;
			}
		}

		/**
		 * Returns the ordinal of the current row.
		 */
		int getOrdinal() {
			return m_ordinal;
		}

		/**
		 * Computes the number of bytes in a buffer of the given length. Does not allow
		 * overflow but inhibits when the length is too long.
		 * 
		 * @param length     Length in codepoints.
		 * @param multiplier Number of bytes per codepoint.
		 */
		private int computeBufferSize(long length, long multiplier) {
			assert length >= 0;
			assert multiplier > 0;

			// Checking the quotient avoids computing the overflowing product. With multiplier 4
			// the limit is 536870911 codepoints: length 100 gives 400, length 600000000 gives
			// SQL_NO_TOTAL. The zero test keeps the division valid when assertions are disabled.
			if (0 == multiplier || (Integer.MAX_VALUE / multiplier) < length) {
				// Unbounded buffer length.
				return SQL_NO_TOTAL;
			} else {
				return (int) (length * multiplier);
			}
		}
	}

	private long getMaxCodepointSize(TypeMetadata type) {

		assert type.isCharacterType();

		// Needs m_dataEngine, which closeCursor sets to null, so buffer lengths for character rows
		// can only be computed before the cursor is closed.
		DataAccessApiContext api = m_dataEngine.getParentStatement().getParentConnection()
				.getDataAccessApiContext();

		// Only an ODBC context supplies sizes per C character type; every other API uses the UTF-8
		// bound below.
		if (DataAccessApiContext.Api.ODBC.equals(api.GetApi())) {
			OdbcContext context = (OdbcContext)api;
			// Wide and narrow C character types can have different maximum codepoint sizes, so the
			// SQL type picks which one applies.
			return isWideChar(type) ? (long) context.getSqlCWCharMaxCodepointSize()
					: context.getSqlCCharMaxCodepointSize();
		}

		// A 32 bit unicode codepoint is at most 4 bytes in utf8.
		return 4L;
	}

	private static boolean isWideChar(TypeMetadata type) {
		switch (type.getType()) {
		// WLONGVARCHAR, WVARCHAR, WCHAR
		case -10:
		case -9:
		case -8:
			return true;
		default:
			return false;
		}
	}
	
	private void init(ILogger logger, Map<MetadataSourceColumnTag, String> filters,
			SqlDataEngine dataEngine) {
		m_logger = logger;
		m_dataEngine = dataEngine;

		// Get a filter for the specific column name if one exists.
		m_curRow = new ParamOrColumnIterator(
				filters.get(MetadataSourceColumnTag.COLUMN_NAME));
	}
}
