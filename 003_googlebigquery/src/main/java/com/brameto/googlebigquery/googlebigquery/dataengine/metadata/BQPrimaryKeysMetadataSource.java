package com.brameto.googlebigquery.googlebigquery.dataengine.metadata;

import com.brameto.googlebigquery.dsi.dataengine.filters.IFilter;
import com.brameto.googlebigquery.dsi.dataengine.utilities.DSITypeUtilities;
import com.brameto.googlebigquery.dsi.dataengine.utilities.DataWrapper;
import com.brameto.googlebigquery.dsi.dataengine.utilities.MetadataSourceColumnTag;
import com.brameto.googlebigquery.googlebigquery.client.metadata.BQMetadataExecutor;
import com.brameto.googlebigquery.googlebigquery.core.BQConnection;
import com.brameto.googlebigquery.googlebigquery.core.BQDriver;
import com.brameto.googlebigquery.googlebigquery.exceptions.BQMessageKey;
import com.brameto.googlebigquery.support.ILogger;
import com.brameto.googlebigquery.support.LogUtilities;
import com.brameto.googlebigquery.support.exceptions.ErrorException;

import java.sql.Types;
import java.util.List;
import java.util.Map;

/**
 * Table valued function that returns information on the primary keys of a table in BigQuery.
 */
public class BQPrimaryKeysMetadataSource extends BQMetadataSource
{
	/**
	 * Initialize a new BQPrimaryKeysMetadataSource.
	 *
	 * @param in_logger The logger object.
	 * @param in_connection The current BQConnection object.
	 * @param in_restrictions The list of restrictions on the metadata calls.
	 * @throws ErrorException Thrown when no table name restriction is given.
	 */
	public BQPrimaryKeysMetadataSource(
			ILogger in_logger,
			BQConnection in_connection,
			Map<MetadataSourceColumnTag, String> in_restrictions) throws ErrorException
	{
		super(in_logger, in_connection, in_restrictions);
		LogUtilities.logFunctionEntrance(in_logger, in_logger);
		// Slot 0 takes the catalog filter, 1 the schema filter and 2 the table filter, matching
		// the order used in passdownFilters.
		m_filters = new IFilter[3]; // catalog schema table
		// m_restrictions is read only after the superclass constructor runs. Without a table-name
		// restriction, construction fails and no object is created.
		if (null == m_restrictions.get(MetadataSourceColumnTag.PRIMARY_KEY_TABLE_NAME))
		{
			throw (BQDriver.s_BQMessages.createGeneralException(
					BQMessageKey.METADATA_FETCH_ERR.name(),
					new String[]{"Table name is required for listing primary keys."}));
		}
	}

	/**
	 * {@inheritDoc}.
	 */
	@Override
	public void close()
	{
		LogUtilities.logFunctionEntrance(m_logger);
		closeCursor();
	}

	/**
	 * {@inheritDoc}.
	 */
	@Override
	public void closeCursor()
	{
		LogUtilities.logFunctionEntrance(m_logger);
		m_hasStartedPrimaryKeysFetch = false;
	}

	/**
	 * {@inheritDoc}.
	 */
	@Override
	public void passdownFilters(
			List<IFilter> in_filters) throws ErrorException
	{
		LogUtilities.logFunctionEntrance(m_logger);

		// A later filter for the same column replaces an earlier one. A filter on any other column
		// aborts the whole call, leaving the slots set so far in place.
		for (IFilter filter : in_filters)
		{
			switch (filter.getColumnTag())
			{
				case PRIMARY_KEY_CATALOG_NAME:
					m_filters[0] = filter;
					break;
				case PRIMARY_KEY_SCHEMA_NAME:
					m_filters[1] = filter;
					break;
				case PRIMARY_KEY_TABLE_NAME:
					m_filters[2] = filter;
					break;
				default:
					throw (BQDriver.s_BQMessages.createGeneralException(
							BQMessageKey.METADATA_FETCH_ERR.name(),
							new String[]{filter.getColumnTag().toString()}));
			}
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean getMetadata(
			MetadataSourceColumnTag in_columnTag,
			long in_offset,
			long in_length,
			DataWrapper out_data) throws ErrorException
	{
		LogUtilities.logFunctionEntrance(m_logger, in_columnTag, in_offset, in_length);
		// Errors from moveToNextRow are cached and rethrown here, at the first column read after
		// the failed move.
		if (null != m_cachedException)
		{
			throw m_cachedException;
		}
		// Get the current primary key.
		BQPrimaryKey pk = m_primaryKeys.get(m_primaryKeyIdx);

		// Set the correct column.
		switch(in_columnTag)
		{
			case PRIMARY_KEY_CATALOG_NAME:
				return DSITypeUtilities.outputVarCharStringData(
						pk.getCatalogName(),
						out_data,
						in_offset,
						in_length);
			case PRIMARY_KEY_SCHEMA_NAME:
				return DSITypeUtilities.outputVarCharStringData(
						pk.getSchemaName(),
						out_data,
						in_offset,
						in_length);
			case PRIMARY_KEY_TABLE_NAME:
				return DSITypeUtilities.outputVarCharStringData(
						pk.getTableName(),
						out_data,
						in_offset,
						in_length);
			case PRIMARY_KEY_COLUMN_NAME:
				return DSITypeUtilities.outputVarCharStringData(
						pk.getColumnName(),
						out_data,
						in_offset,
						in_length);
			case KEY_SEQ:
				out_data.setSmallInt(pk.getSequenceNumber());
				break;
			case PRIMARY_KEY_NAME:
				// The key name is always reported as NULL.
				out_data.setNull(Types.VARCHAR);
				break;
			default:
				throw (BQDriver.s_BQMessages.createGeneralException(
						BQMessageKey.METADATA_FETCH_ERR.name(),
						new String[]{in_columnTag.toString()}));
		}

		// Only the string columns can return something other than false.
		return false;
	}

	/**
	 * {@inheritDoc}.
	 */
	@Override
	public boolean hasMoreRows()
	{
		LogUtilities.logFunctionEntrance(m_logger);

		// True only until the first move. It then stays false whatever the index, until
		// closeCursor clears the flag.
		return !m_hasStartedPrimaryKeysFetch;
	}

	/**
	 * {@inheritDoc}.
	 */
	@Override
	public boolean moveToNextRow()
	{
		LogUtilities.logFunctionEntrance(m_logger);
		try
		{
			int i = 0;
			return moveToNextPrimaryKey();
		}
		catch (ErrorException e)
		{
			// Cache the exception so it is thrown from getMetadata.
			m_cachedException = e;
			// Returning true makes the caller read a column, and that read rethrows the cached
			// error.
			return true;
		}
	}

	// Move to the next primary key.
	protected boolean moveToNextPrimaryKey() throws ErrorException
	{
		LogUtilities.logFunctionEntrance(m_logger);

		// Make sure we fetch the PK data if we haven't yet.
		if (!m_hasStartedMetadataFetch)
		{
			// The fetch runs only while the inherited m_hasStartedMetadataFetch flag is unset.
			m_metadataResult = executeFetch(BQMetadataExecutor.FetchType.PRIMARYKEY);
		}

		// Move to the next primary key.
		if (!m_hasStartedPrimaryKeysFetch)
		{
			// This is the first move after construction or closeCursor: rewind to 0 and take the
			// key list from the result.
			m_primaryKeyIdx = 0;
			m_hasStartedPrimaryKeysFetch = true;
			m_primaryKeys = m_metadataResult.getPrimaryKeys();
		}
		else
		{
			++m_primaryKeyIdx;
		}

		// With three keys, the moves return true at indexes 0, 1 and 2, and false at 3.
		if (!m_primaryKeys.isEmpty() &&
			m_primaryKeyIdx < m_primaryKeys.size())
		{
			// There was a PK to return data for
			return true;
		}

		// There is no more data to return
		return false;
	}

	// The list of primary keys.
	protected List<BQPrimaryKey> m_primaryKeys;

	// The current primary key index.
	protected int m_primaryKeyIdx = 0;

	// Whether we've started the PK fetch
	protected boolean m_hasStartedPrimaryKeysFetch = false;
}
