package com.brameto.googlebigquery.client.dataengine.sources;

import com.brameto.googlebigquery.dsi.dataengine.interfaces.future.IJDBCDataSource;
import com.brameto.googlebigquery.dsi.dataengine.interfaces.future.IJDBCExecution;
import com.brameto.googlebigquery.support.exceptions.ErrorException;

import java.io.Closeable;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.sql.SQLException;

/**
 * Interface common to all client data sources
 */
public interface ClientDataSource extends IJDBCDataSource {
    /**
     * Get the number of rows that this data source holds
     * @return the number of rows
     */
    int getNumRows();
    /**
     * Get the current row
     * @return the current row
     */
    int getCurrentRow();
    /**
     * Set the current row. This should be within [0, numRows]
     * @param currentRow the row to set the data source to
     */
    void setCurrentRow(int currentRow);
    /**
     * Clear all the data in the rows
     */
    void clear();

    /**
     * Take a serialized set of bytes and deserialize it into a column
     * @param rowCount the # of rows to deserialize
     * @param payload the serialized rows
     * @param longDataSource the long data container
     * @throws ErrorException
     */
    void deserialize(int rowCount, ByteBuffer payload, ILongDataSource longDataSource) throws ErrorException;

    IJDBCExecution.RegistrationResult supportsRegistration(IJDBCExecution.OutputParameterRegistration outParam) throws SQLException;

    /**
     * Out-of-line values keyed by row index within the current batch. Fixed-width sources call
     * hasAnyLongData so they can reject long data outright.
     */
    interface ILongDataSource extends Closeable {
        boolean hasAnyLongData();
        boolean hasLongData(int rowIndex);
        /**
         * Callers check hasLongData for the row first, and implementations may throw for rows
         * without long data.
         */
        InputStream getLongData(int rowIndex) throws ErrorException;
        /**
         * Redeclared without IOException, so closing needs no checked-exception handling.
         */
        void close();
    }
}
