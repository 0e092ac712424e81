package com.brameto.googlebigquery.googlebigquery.dataengine.metadata;

import com.brameto.googlebigquery.dsi.core.impl.DSIConnection;
import com.brameto.googlebigquery.dsi.dataengine.interfaces.IMetadataSource;
import com.brameto.googlebigquery.dsi.dataengine.utilities.DSITypeUtilities;
import com.brameto.googlebigquery.dsi.dataengine.utilities.DataWrapper;
import com.brameto.googlebigquery.dsi.dataengine.utilities.MetadataSourceColumnTag;
import com.brameto.googlebigquery.googlebigquery.core.BQConnection;
import com.brameto.googlebigquery.googlebigquery.core.BQDriver;
import com.brameto.googlebigquery.googlebigquery.exceptions.BQMessageKey;
import com.brameto.googlebigquery.support.ILogger;
import com.brameto.googlebigquery.support.LogUtilities;
import com.brameto.googlebigquery.support.exceptions.ErrorException;

import java.util.List;
import java.util.Map;

/**
 * One row per BQTable in the connection's current catalog that matches the restrictions; the list
 * is fetched once, in the constructor.
 */
public class BQTablesMetadataSource implements IMetadataSource
{

    /* m_tables: the list of tables and their metadata.
     * m_currentIndex: the current table we're streaming from.
     */
    private List<BQTable> m_tables;
    private int m_currentIndex;

    /*
     * m_bqMetadataUtils: utility class to perform some metadata operations.
     */
    private final BQMetadataUtils m_bqMetadataUtils;

    /*
     * m_connection: the connection we use for metadata retrieval
     */
    private final BQConnection m_connection;

    /*
     * m_hasStartedFetch: if we have `moveToNextRow`; used to facilitate `hasMoreRows`
     */
    private boolean m_hasStartedFetch;
    /*
     * m_logger: the logger.
     */
    private final ILogger m_logger;

    /*
     * m_projectId: the project here.
     */
    private final String m_projectId;

    /*
     * m_restrictions: all of the restrictions.
     */
    private final Map<MetadataSourceColumnTag, String> m_restrictions;

    /**
     * Constructs a BigQuery metadata source of tables. The BQTablesMetadataSource will use
     * the provided connection to perform metadata retrieval based on the restrictions provided.
     * @param logger the logger.
     * @param connection the connection.
     * @param restrictions the restrictions on the result set.
     * @throws ErrorException on any error during retrieval.
     */
    public BQTablesMetadataSource(final ILogger logger, BQConnection connection, Map<MetadataSourceColumnTag, String> restrictions) throws ErrorException
    {
        LogUtilities.logFunctionEntrance(logger, logger);
        m_hasStartedFetch = false;
        m_logger = logger;
        m_tables = null;
        m_currentIndex = -1;
        m_connection = connection;

        /* Read the configuration used.
         */
        m_projectId = m_connection.getProperty(DSIConnection.DSI_CONN_CURRENT_CATALOG).getString();
        m_restrictions = restrictions;

        m_bqMetadataUtils = new BQMetadataUtils(logger, connection);

        // This must come last, because initializeTables reads m_restrictions, m_projectId and
        // m_bqMetadataUtils, which are all assigned above.
        initializeTables();
    }

    @Override
    public void close()
    {
        LogUtilities.logFunctionEntrance(m_logger);

        /* Right now, there's no use case for us to have a column have multiple cursors.
         * close() and closeCursor() therefore have the same functionality.
         */
        closeCursor();
    }

    @Override
    public void closeCursor()
    {
        // As in the catalog source, m_currentIndex is not reset here.
        LogUtilities.logFunctionEntrance(m_logger);

        /* Nothing to do; all our resources are cleared up by default.
         */
        m_hasStartedFetch = false;
    }

    @Override
    public boolean getMetadata(MetadataSourceColumnTag columnTag, long offset, long maxLength,
                               DataWrapper data) throws ErrorException
    {
        LogUtilities.logFunctionEntrance(m_logger, columnTag, offset, maxLength);

        switch (columnTag) {
            case CATALOG_NAME:
                // The catalog is the connection's current catalog, not the catalog name held by
                // the BQTable.
                return DSITypeUtilities.outputVarCharStringData(m_projectId, data, offset, maxLength);
            case SCHEMA_NAME:
                // These read m_currentIndex, which is valid only after moveToNextRow has returned
                // true.
                return DSITypeUtilities.outputVarCharStringData(m_tables.get(m_currentIndex).getSchemaName(), data, offset, maxLength);
            case TABLE_NAME:
                return DSITypeUtilities.outputVarCharStringData(m_tables.get(m_currentIndex).getTableName(), data, offset, maxLength);
            case TABLE_TYPE:
                return DSITypeUtilities.outputVarCharStringData(m_tables.get(m_currentIndex).getTableType(), data, offset, maxLength);
            case REMARKS:
                /* Table remarks are left empty.
                 */
                return DSITypeUtilities.outputVarCharStringData(null, data, offset, maxLength);
            default:
                throw BQDriver.s_BQMessages.createGeneralException(BQMessageKey.METADATA_COLUMN_NOT_FOUND_ERR.name(), new String[]{columnTag.toString()});
        }
    }

    @Override
    public boolean hasMoreRows()
    {
        LogUtilities.logFunctionEntrance(m_logger);

        /* m_currentIndex should otherwise be signifying how many moves we have done
         * so far. The cursor isn't pointing to the next row until `moveToNextRow` is called.
         * m_hasStartedFetch is used to facilitate this.
         */
        return !m_hasStartedFetch;
    }

    /**
     * This is public, so calling it again re-queries and replaces m_tables without resetting
     * m_currentIndex.
     */
    public void initializeTables() throws ErrorException
    {
        LogUtilities.logFunctionEntrance(m_logger);

        // A restriction missing from the map is passed on to getTables as null.
        String schemaName = m_restrictions.get(MetadataSourceColumnTag.SCHEMA_NAME);
        String tableName = m_restrictions.get(MetadataSourceColumnTag.TABLE_NAME);
        String tableType = m_restrictions.get(MetadataSourceColumnTag.TABLE_TYPE);
        m_tables = m_bqMetadataUtils.getTables(m_projectId, schemaName, tableName, tableType);
    }

    @Override
    public boolean moveToNextRow()
    {
        LogUtilities.logFunctionEntrance(m_logger);

        // An empty list makes the first call return false; two tables allow indexes 0 and 1.
        if (m_currentIndex >= m_tables.size() - 1) {
            return false;
        }

        m_currentIndex++;
        if (!m_hasStartedFetch) {
            m_hasStartedFetch = true;
        }
        return true;
    }
}
