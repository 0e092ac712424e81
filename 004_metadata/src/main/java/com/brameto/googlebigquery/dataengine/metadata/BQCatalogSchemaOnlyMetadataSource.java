package com.brameto.googlebigquery.dataengine.metadata;

import com.google.api.services.bigquery.model.DatasetList;
import com.google.api.services.bigquery.model.DatasetReference;
import com.brameto.dsi.dataengine.interfaces.IMetadataSource;
import com.brameto.dsi.dataengine.utilities.DSITypeUtilities;
import com.brameto.dsi.dataengine.utilities.DataWrapper;
import com.brameto.dsi.dataengine.utilities.MetadataSourceColumnTag;
import com.brameto.googlebigquery.client.BQClient;
import com.brameto.googlebigquery.core.BQConnection;
import com.brameto.googlebigquery.core.BQDriver;
import com.brameto.googlebigquery.exceptions.BQMessageKey;
import com.brameto.support.ILogger;
import com.brameto.support.LogUtilities;
import com.brameto.support.exceptions.ErrorException;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Implementation of IMetadataSource for catalogs and schemas.
 */
public class BQCatalogSchemaOnlyMetadataSource implements IMetadataSource {
    /**
     * The logger for this instance.
     */
    private final ILogger m_logger;

    /**
     * The connection stored to retrieve user info and client.
     */
    private final BQConnection m_connection;

    /**
     * The list of all the schemas.
     */
    private final List<Map.Entry<String, String>> m_schemas;

    /**
     * Project whose datasets become the rows; read once from the connection and passed to every
     * dataset list call.
     */
    private String m_projectId = null;

    /**
     * Whether fetching has started.
     */
    private boolean m_hasStartedFetch = false;

    /**
     * Which schema the current row is fetching.
     */
    private int m_currentIndex = -1;

    /**
     * Initialize Bigquery Catalog and Schema only Metadata source object.
     *
     * @param i_log  logger object.
     * @param conn  The conn object.
     */
    public BQCatalogSchemaOnlyMetadataSource(
            ILogger i_log,
            BQConnection conn) throws ErrorException {
        LogUtilities.logFunctionEntrance(i_log, i_log);
        m_logger = i_log;
        m_schemas = new ArrayList<>();
        m_connection = conn;
        // Get catalog name from connection
        m_projectId = m_connection.getProperty(22).getString();

        // All dataset lists are fetched here, so a listing failure makes the constructor throw and
        // no partial row set is ever exposed.
        initializeSchemas();
    }

    /**
     * Collects one (project id, dataset id) pair per dataset, in the order the client returns
     * them. A dataset without a reference aborts the whole load rather than being skipped.
     */
    private void initializeSchemas() throws ErrorException {
        LogUtilities.logFunctionEntrance(m_logger);

        try {
            BQClient client = m_connection.getClient();
            List<DatasetList> datasets = client.getDatasetLists(m_projectId);

            for (DatasetList dataset : datasets) {
                List<DatasetList.Datasets> dataSets = dataset.getDatasets();

                for (DatasetList.Datasets datasetData : dataSets){
                    DatasetReference dataSetRef = datasetData.getDatasetReference();
                    if(dataSetRef != null) {
                        m_schemas.add(
                            new AbstractMap.SimpleEntry<>(
                                dataSetRef.getProjectId(),
                                dataSetRef.getDatasetId()));
                    } else {
                        throw BQDriver.s_BQMessages.createGeneralException(
                            BQMessageKey.METADATA_CATALOG_SCHEMA_ERR.name());
                    }
                }
            }
        } catch (ErrorException e) {
            // Rethrown unchanged so the specific message key is not wrapped inside a second
            // general error.
            throw e;
        } catch (Exception e) {
            // Any other failure, including runtime ones from the client, is reported under the
            // same key with the original exception text attached.
            throw BQDriver.s_BQMessages.createGeneralException(
                BQMessageKey.METADATA_CATALOG_SCHEMA_ERR.name(),
                new String[] { e.toString() });
        }
    }

    /**
     * Close any resources used by the metadata source.
     * A previously closed metadata source should never be reopened.
     */
    @Override
    public void close() {
        LogUtilities.logFunctionEntrance(m_logger);
        // Nothing to close but we still clean up the state of the metadata source
        closeCursor();
    }

    /**
     * Close the cursor on the metadata source to retrieve more metadata.
     */
    @Override
    public void closeCursor() {
        LogUtilities.logFunctionEntrance(m_logger);
        // Only the fetch flag is reset; m_currentIndex is left unchanged.
        m_hasStartedFetch = false;
    }

    /**
     * Get the data for a column.
     *
     * @param i_tag The column to retrieve.
     * @param i_startOffset The offset into the data.
     * @param i_maxLength The maximum length of data to retrieve.
     * @param i_outWrapper The output data wrapper.
     * @return True if there is more data and false if there is not more.
     * @throws ErrorException if error occurs.
     */
    @Override
    public boolean getMetadata(
            MetadataSourceColumnTag i_tag,
            final long i_startOffset,
            final long i_maxLength,
            DataWrapper i_outWrapper) throws ErrorException {
        LogUtilities.logFunctionEntrance(m_logger, i_tag, i_startOffset, i_maxLength);

        // Valid only after moveToNextRow has returned true; with m_currentIndex still -1 the list
        // lookup throws IndexOutOfBoundsException.
        switch (i_tag) {
            case CATALOG_NAME:
                return DSITypeUtilities.outputVarCharStringData(
                    m_schemas.get(m_currentIndex).getKey(),
                    i_outWrapper,
                    i_startOffset,
                    i_maxLength);
            case SCHEMA_NAME:
                return DSITypeUtilities.outputVarCharStringData(
                    m_schemas.get(m_currentIndex).getValue(),
                    i_outWrapper,
                    i_startOffset,
                    i_maxLength);
            default:
                throw BQDriver.s_BQMessages.createGeneralException(
                    BQMessageKey.METADATA_COLUMN_NOT_FOUND_ERR.name(),
                    new String[] { i_tag.toString() });
        }
    }

    /**
     * Computes if there are rows not yet fetched.
     *
     * @return True if there are rows not yet fetched.
     */
    @Override
    public boolean hasMoreRows() {
        LogUtilities.logFunctionEntrance(m_logger);
        // True until the first successful moveToNextRow, however many rows remain; the end of the
        // rows is signalled by moveToNextRow returning false.
        return !m_hasStartedFetch;
    }

    /**
     * Move the metadata source to the next row.
     * If moveToNextRow() is not called first, a call to getData
     * will be on an invalid row which will produce undefined results.
     *
     * @return true if there is a row to move to and
     *         false if at the end of the rows.
     */
    @Override
    public boolean moveToNextRow() {
        LogUtilities.logFunctionEntrance(m_logger);

        // With no schemas, size - 1 is -1, so the first call returns false and the index stays -1.
        // With 3 schemas, rows 0, 1 and 2 are visited and the call made at index 2 returns false.
        if (m_currentIndex >= (m_schemas.size() - 1)) {
            return false;
        }

        ++m_currentIndex;
        if (!m_hasStartedFetch) {
            m_hasStartedFetch = true;
        }
        return true;
    }
}
