package com.brameto.googlebigquery.googlebigquery.dataengine.metadata;

import com.google.api.services.bigquery.model.TableFieldSchema;
import com.brameto.googlebigquery.dsi.dataengine.utilities.ColumnMetadata;
import com.brameto.googlebigquery.dsi.dataengine.utilities.Nullable;
import com.brameto.googlebigquery.dsi.dataengine.utilities.Searchable;
import com.brameto.googlebigquery.dsi.dataengine.utilities.TypeMetadata;
import com.brameto.googlebigquery.dsi.dataengine.utilities.TypeUtilities;
import com.brameto.googlebigquery.dsi.dataengine.utilities.Updatable;
import com.brameto.googlebigquery.dsi.exceptions.NumericOverflowException;
import com.brameto.googlebigquery.googlebigquery.core.BQConnectionOptions;
import com.brameto.googlebigquery.googlebigquery.core.BQDriver;
import com.brameto.googlebigquery.googlebigquery.exceptions.BQMessageKey;
import com.brameto.googlebigquery.googlebigquery.utils.BQCoreUtils;
import com.brameto.googlebigquery.support.ILogger;
import com.brameto.googlebigquery.support.LogUtilities;
import com.brameto.googlebigquery.support.exceptions.ErrorException;

import java.sql.Types;
import java.util.List;

/**
 * The {@link ColumnMetadata} implementation for BigQuery.
 * 
 * Keeps track of column attributes of a returned result that is specific to
 * BigQuery and not captured in the base column metadata.
 */
public class BQColumnMetadata extends ColumnMetadata {
	/**
	 * A flag to indicate whether this column is repeated.
	 */
	private boolean m_isRepeated = false;

	/**
	 * A flag to indicate whether this column is a record (structure).
	 */
	private boolean m_isRecord = false;

	/**
	 * The nested column types if this column is a record or if this column is
	 * repeated. Can also be used if this column is a record nested in a record.
	 */
	private List<TableFieldSchema> nestedTypes = null;

	/**
	 * Position of the column in the table.
	 */
	private int m_columnPosition;

	/**
	 * The logical size, in bytes, necessary to store the data.
	 */
	private long m_byteLength;

	/**
	 * Constructor for the BQColumnMetadata.
	 * 
	 * @param in_log
	 *            The DSI logger.
	 * @param catalogName
	 *            The catalog name for the column
	 * @param schemaName
	 *            The schema name for the column
	 * @param tableName
	 *            The table name for the column
	 * @param columnSchema
	 *            The Google API schema
	 * @param in_settings
	 *            The BigQuery connection settings. Generally used to fill in
	 *            column data that is missing / not provided in the result set
	 *            (see schemaless query)
	 * @throws ErrorException
	 *             On error to convert or set metadata properties.
	 */
	public BQColumnMetadata(ILogger in_log,
							final String catalogName,
							final String schemaName,
							final String tableName,
							TableFieldSchema columnSchema,
							BQConnectionOptions in_settings)
			throws ErrorException {

		// Repeated and record columns are exposed as VARCHAR. The choice is made inline because
		// the super call must come first.
		super(TypeMetadata.createTypeMetadata(BQCoreUtils.isRepeated(columnSchema)
				|| BQCoreUtils.isRecord(columnSchema) ? Types.VARCHAR
				: BQCoreUtils.bigqueryToSqlTypeConverter(columnSchema.getType())));

		TypeMetadata thisTypeMetadata = getTypeMetadata();

		m_isRepeated = BQCoreUtils.isRepeated(columnSchema);
		m_isRecord = BQCoreUtils.isRecord(columnSchema);

		if (m_isRecord || m_isRepeated) {
			// This stays null for scalar columns, which getNestedTypes passes on to its callers.
			nestedTypes = columnSchema.getFields();
		}

		/* Set the remote type name and local type name. */
		String bqType = BQCoreUtils.getBqTypeFromDialect(in_settings.m_queryDialect, columnSchema);

		thisTypeMetadata.setLocalTypeName(bqType);
		thisTypeMetadata.setTypeName(bqType);

		/* Get scale and precision */
		if (thisTypeMetadata.isExactNumericType()) {
		    // A precision or scale carried by the schema wins. Otherwise the default for the
		    // BigQuery type name is used.
		    short precision = null != columnSchema.getPrecision() ? 
                    columnSchema.getPrecision().shortValue() : BQCoreUtils.getNumericPrecision(bqType);
            short scale = null != columnSchema.getScale() ?
                    columnSchema.getScale().shortValue() : BQCoreUtils.getNumericScale(bqType).shortValue();

            thisTypeMetadata.setPrecision(precision);
            thisTypeMetadata.setScale(scale);
		}

		/* Set the database and table properties of the column. */
		setCatalogName(catalogName);
		setSchemaName(schemaName);
		setTableName(tableName);
		String name = columnSchema.getName();
		setName(name);

		// The label is the plain field name, with no catalog, schema or table prefix.
		setLabel(name);

		short columnType = thisTypeMetadata.getType();

		if (thisTypeMetadata.isCharacterOrBinaryType()) {
			long length;
			// Length is taken in this order: the schema's max length, then 65535 for binary, then
			// the configured string column length.
			if (null != columnSchema.getMaxLength()) {
				length = columnSchema.getMaxLength();
			} else if (thisTypeMetadata.isBinaryType()) {
				length = 65535L;
			} else {
				length = in_settings.m_stringColumnLength;
			}

			// For example, a length of 3,000,000,000 is logged and stored as 2,147,483,647.
			if (length > Integer.MAX_VALUE) {
				LogUtilities.logWarning(
						"Column length " + length
								+ " exceeds supported maximum, truncating to " + Integer.MAX_VALUE
								+ ".",
						in_log);
				length = Integer.MAX_VALUE;
			}

			try {
				setColumnLength(length);
			} catch (NumericOverflowException exception) {
				// Overflow from setColumnLength is rethrown as a driver error with the
				// result-column key.
				throw BQDriver.s_BQMessages.createGeneralException(
						BQMessageKey.RESULT_COLUMN_INIT_ERR.name(), exception);
			}
		}

		// TIME and TIMESTAMP always get precision 6, whatever the schema says.
		switch (columnType) {
		    case Types.TIME:
		    case Types.TIMESTAMP:
		        thisTypeMetadata.setPrecision((short) 6);
		        break;
		}

		/* The follow items are hardcoded for BigQuery. */
		setAutoUnique(false);
		setCaseSensitive(false);
		// A null mode, or any mode other than NULLABLE or REQUIRED (such as REPEATED), leaves the
		// nullability at the base class setting.
		if (null != columnSchema.getMode()) {
			String mode = columnSchema.getMode();
			if (mode.equals("NULLABLE")) {
				setNullable(Nullable.NULLABLE);
			} else if (mode.equals("REQUIRED")) {
				setNullable(Nullable.NO_NULLS);
			}
		}
		setSearchable(Searchable.SEARCHABLE);
		setUpdatable(Updatable.WRITE);

		/* Need to calculate the logical number of bytes; wide character types (-8, -9, -10) take two bytes per character. */
		if (columnType == -8 || columnType == -9
				|| columnType == -10) {
			// For example, a column length of 100 gives 200 bytes.
			m_byteLength = getColumnLength() * 2L;
		} else if (thisTypeMetadata.isCharacterOrBinaryType()) {
			m_byteLength = getColumnLength();
		} else {
			// Non-character types use the fixed size of their SQL type.
			m_byteLength = TypeUtilities.getSizeInBytes(columnType);
		}
	}

	/**
	 * Get the number of bytes required to store the column in its decoded form.
	 * 
	 * @return The logical number of bytes.
	 */
	public long getByteLength() {
		return m_byteLength;
	}

	/**
	 * Check if this column is a record type
	 * 
	 * @return
	 *         True iff this column is a record
	 */
	public boolean isRecord() {
		return m_isRecord;
	}

	/**
	 * Check if this column is a repeated column (array of objects)
	 * 
	 * @return
	 *         True iff this column contains repeated values
	 */
	public boolean isRepeated() {
		return m_isRepeated;
	}

	/**
	 * Get the position of the column in the table.
	 * 
	 * @return The position.
	 */
	public int getPosition() {
		return m_columnPosition;
	}

	/**
	 * Set the position of the column in the table.
	 * 
	 * @param pos
	 *            The position.
	 */
	public void setPosition(final int pos) {
		// The constructor never sets this, so the position stays 0 until this is called.
		m_columnPosition = pos;
	}

	/**
	 * Most of the time, there will be none
	 * This is only for struct or repeated columns
	 * @return the nested metadata if this is a complex type, null otherwise
	 */
	public List<TableFieldSchema> getNestedTypes() {
		return nestedTypes;
	}
}
