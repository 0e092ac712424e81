package com.brameto.googlebigquery.dsi.dataengine.interfaces;

import com.brameto.googlebigquery.dsi.dataengine.utilities.ColumnMetadata;
import com.brameto.googlebigquery.dsi.dataengine.utilities.DataWrapper;
import com.brameto.googlebigquery.support.IWarningListener;
import com.brameto.googlebigquery.support.exceptions.ErrorException;

import java.util.List;

/**
 * A forward-only cursor over rows of data.
 */
public interface IResultSet
{
    /**
     * @return The columns of the rows.
     */
    List<ColumnMetadata> getSelectColumns();

    /**
     * Moves to the next row; must be called before the first row is read.
     *
     * @return False when there are no more rows.
     */
    boolean moveToNextRow() throws ErrorException;

    /**
     * Puts the value of a column of the current row into the wrapper.
     *
     * @param in_column    The 0-based column.
     * @param in_offset    The 0-based offset into character or binary data.
     * @param in_maxLength The most characters or bytes to get; negative for all.
     * @param out_data     The wrapper.
     * @return True if character or binary data remains after the part put.
     */
    boolean getData(int in_column, long in_offset, long in_maxLength, DataWrapper out_data) throws ErrorException;

    boolean hasRowCount();

    /**
     * Meaningful only when hasRowCount returns true.
     */
    long getRowCount();

    boolean hasMoreRows() throws ErrorException;

    /**
     * Warnings raised while rows are read go to this listener.
     */
    void registerWarningListener(IWarningListener in_listener);

    /**
     * Ends the cursor and can throw. Close frees the result set and throws no checked exception,
     * so it fits cleanup paths.
     */
    void closeCursor() throws ErrorException;

    void close();
}
