package com.brameto.googlebigquery.googlebigquery.dataengine.metadata;

import com.brameto.googlebigquery.dsi.dataengine.filters.IFilter;
import com.brameto.googlebigquery.dsi.dataengine.utilities.DSITypeUtilities;
import com.brameto.googlebigquery.dsi.dataengine.utilities.DataWrapper;
import com.brameto.googlebigquery.dsi.dataengine.utilities.MetadataSourceColumnTag;
import com.brameto.googlebigquery.googlebigquery.core.BQConnection;
import com.brameto.googlebigquery.googlebigquery.core.BQDriver;
import com.brameto.googlebigquery.googlebigquery.exceptions.BQMessageKey;
import com.brameto.googlebigquery.support.ILogger;
import com.brameto.googlebigquery.support.LogUtilities;
import com.brameto.googlebigquery.support.exceptions.ErrorException;

import java.util.Map;

/**
 * The {@link IMetadataSource} that provides the catalog/schema data for tables
 * in the Google BigQuery database.
 */
public class BQCatalogSchemaOnlyMetadataSource extends BQMetadataSource {
	/**
	 * The constructor for the BQCatalogSchemaOnlyMetadataSource instance.
	 * 
	 * @param in_log
	 *            The logger for the metadata source.
	 * @param in_connection
	 *            The {@link BQConnection} for use by the metadata source.
	 * @param in_restrictions
	 *            The restrictions for the metadata search.
	 * @throws ErrorException
	 *             On error to construct, log, or populate restrictions.
	 */
	public BQCatalogSchemaOnlyMetadataSource(ILogger in_log,
												BQConnection in_connection,
												Map<MetadataSourceColumnTag, String> in_restrictions)
			throws ErrorException {
		super(in_log, in_connection, in_restrictions);
		LogUtilities.logFunctionEntrance(m_logger, in_log);

		// Sized for CATALOG_FILTER_IDX (0) and SCHEMA_FILTER_IDX (1), the only filter slots this
		// source holds.
		m_filters = new IFilter[2];
	}

	/**
	 * Close the metadata source by closing its cursor.
	 */
	@Override
	public void close() {
		LogUtilities.logFunctionEntrance(m_logger);

		closeCursor();
	}

	@Override
	public void closeCursor() {
		LogUtilities.logFunctionEntrance(m_logger);

		// Clearing the flag makes hasMoreRows true again. The next moveToNextSchema then restarts
		// at index 0 from the result already held, without a second remote fetch.
		m_hasStartedSchemasFetch = false;
	}

	@Override
	public boolean getMetadata(MetadataSourceColumnTag in_tag,
									 long in_offset,
									 long in_length,
									 DataWrapper out_data)
			throws ErrorException {
		LogUtilities.logFunctionEntrance(m_logger, in_tag, in_offset, in_length);

		/* If an error had been cached while moving the cursor, throw it. */
		if (null != m_cachedException) {
			// The cached error is never cleared here, so every later getMetadata call throws it
			// again.
			throw m_cachedException;
		}

		switch (in_tag) {
			case CATALOG_NAME:
				// m_schemaIdx is valid only after moveToNextRow has returned true.
				return DSITypeUtilities.outputVarCharStringData(m_schemas.get(
				        m_schemaIdx).getProjectId(), out_data, in_offset, in_length);
			case SCHEMA_NAME:
				return DSITypeUtilities.outputVarCharStringData(m_schemas.get(
				        m_schemaIdx).getDatasetId(), out_data, in_offset, in_length);
			default:
				throw BQDriver.s_BQMessages.createGeneralException(BQMessageKey.METADATA_COLUMN_NOT_FOUND_ERR.name(),
						new String[]{ in_tag.toString() });
		}
	}

	@Override
	public boolean hasMoreRows() {
		LogUtilities.logFunctionEntrance(m_logger);

		// This is true only before the first move, because moveToNextSchema sets the flag. After
		// that, the end of the rows is signalled by moveToNextRow returning false.
		return !m_hasStartedSchemasFetch;
	}

	@Override
	public boolean moveToNextRow() {
		LogUtilities.logFunctionEntrance(m_logger);

		boolean nextSchemaExists = false;
		try {
			nextSchemaExists = moveToNextSchema();
		} catch (ErrorException e) {
			/*
			 * If we cannot proceed and find the next schemas, cache the thrown
			 * exception and throw it upon a fetch.
			 */
			m_cachedException = e;
			// Reporting a row keeps the caller going into getMetadata, where the cached error
			// surfaces instead of the result just looking empty.
			nextSchemaExists = true;
		}
		return nextSchemaExists;
	}
}
