package com.brameto.googlebigquery.googlebigquery.dataengine.metadata;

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

import java.util.ArrayList;

/**
 * Implementation of IMetadataSource for catalogs
 */
public class BQCatalogOnlyMetadataSource implements IMetadataSource {

    /**
     * The logger for this instance.
     */
    private final ILogger m_logger;

    /**
     * A list of catalog names (project ids) from which to retrieve the metadata.
     */
    private ArrayList<String> m_projectIds = null;

    /**
     * A variable that indicates whether fetching has started.
     */
    private boolean m_hasStartedFetch = false;

    /**
     * A variable that indicates the index of the current row.
     */
    private int m_currentIndex = -1;

    /**
     * Initialize the BQCatalogOnlyMetadataSource.
     *
     * @param i_log The statement log information.
     * @param conn The connection object containing information about the client
     *             used to make requests to a BQ instance, among other things.
     * @throws ErrorException if the connection is failed.
     */
    public BQCatalogOnlyMetadataSource(
            ILogger i_log,
            BQConnection conn) throws ErrorException {
        LogUtilities.logFunctionEntrance(i_log, i_log);
        m_logger = i_log;
        // The project list is read once, here; the rows are its entries in list order.
        m_projectIds = conn.getClient().getProjects();
    }

    /**
     * Close the metadata source. Close any resources used by the metadata
     * source. A previously closed metadata source should never be reopened.
     */
    @Override
    public void close() {
        LogUtilities.logFunctionEntrance(m_logger);
        closeCursor();
    }

    /**
     * Close the cursor. Close the cursor on the metadata source to retrieve
     * more metadata.
     */
    @Override
    public void closeCursor() {
        LogUtilities.logFunctionEntrance(m_logger);
        // Only the started flag is reset; m_currentIndex stays where it was, so a later
        // moveToNextRow goes on after the last row reached rather than from the first.
        m_hasStartedFetch = false;
    }

    /**
     * Retrieve metadata for the requested column specified by the tag.
     *
     * @param i_tag The column to retrieve.
     * @param i_startOffset The 1-based offset into the data.
     * @param i_maxLength The maximum length of the data to retrieve.
     * @param i_outWrapper The output data wrapper.
     * @return {@code true} if there is more data for this value and
     *         {@code false} if all the data has been returned.
     * @throws ErrorException if {@code i_tag} cannot be interpreted,
     *             {@code i_startOffset} is invalid for the SQL type, or
     *             the operation fails for another reason.
     */
    @Override
    public boolean getMetadata(
            MetadataSourceColumnTag i_tag,
            long i_startOffset,
            long i_maxLength,
            DataWrapper i_outWrapper) throws ErrorException {
        LogUtilities.logFunctionEntrance(
        m_logger,
        i_tag,
        i_startOffset,
        i_maxLength,
        i_outWrapper);

        // Only CATALOG_NAME is served. It reads the row at m_currentIndex, so moveToNextRow must
        // have returned true first; at index -1, ArrayList.get throws IndexOutOfBoundsException.
        switch (i_tag) {
            case CATALOG_NAME:
                return DSITypeUtilities.outputVarCharStringData(
                    m_projectIds.get(m_currentIndex),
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
     * Determines if there are rows not yet fetched.
     *
     * @return true if there are rows not yet fetched.
     * @throws ErrorException if an error occurs.
     */
    @Override
    public boolean hasMoreRows() throws ErrorException {
        LogUtilities.logFunctionEntrance(m_logger);
        // This is true only until the first successful move and false after it, even while rows
        // remain; the end of the rows is signalled by moveToNextRow returning false.
        return !m_hasStartedFetch; 
    }

    /**
     * Move the metadata source to the next row. If moveToNextRow() is not
     * called first, a call to getData() will be on an invalid row which
     * will produce undefined results.
     *
     * @return True if there is a row to move to and
     *         false if at the end of the rows.
     */
    @Override
    public boolean moveToNextRow() {
        LogUtilities.logFunctionEntrance(m_logger);
        // With no projects, size() - 1 is -1, so the first call returns false and the fetch never
        // starts; three projects allow indexes 0, 1 and 2.
        if (m_currentIndex >= (m_projectIds.size() - 1)) {
            return false;
        }

        ++m_currentIndex;
        if (!m_hasStartedFetch) {
            m_hasStartedFetch = true;
        }
        return true;
    }

}
