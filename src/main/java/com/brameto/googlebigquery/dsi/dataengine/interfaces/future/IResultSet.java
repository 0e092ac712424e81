package com.brameto.googlebigquery.dsi.dataengine.interfaces.future;

import com.brameto.googlebigquery.dsi.dataengine.interfaces.IColumn;
import com.brameto.googlebigquery.support.IWarningListener;
import com.brameto.googlebigquery.support.exceptions.ErrorException;

import java.util.List;

/**
 * A forward-only cursor over rows; the values of the current row are read through the sources of its
 * columns ({@link #getSqlDataSource(int)}).
 */
public interface IResultSet extends ISqlDataSourceVector
{
    /**
     * @return The columns of the rows.
     */
    List<? extends IColumn> getSelectColumns();

    /**
     * Moves to the next row; must be called before the first row is read.
     *
     * @return False when there are no more rows.
     * @throws ErrorException If the rows cannot be read.
     */
    boolean moveToNextRow() throws ErrorException;

    /**
     * @return True if the number of rows is known.
     */
    boolean hasRowCount();

    /**
     * @return The number of rows; -1 when it is not known.
     * @throws ErrorException If it cannot be given.
     */
    long getRowCount() throws ErrorException;

    /**
     * @return True if {@link #hasMoreRows()} may be called.
     */
    boolean supportsHasMoreRows();

    /**
     * @return True if a row follows the current one.
     * @throws ErrorException If this cannot be told.
     */
    boolean hasMoreRows() throws ErrorException;

    /**
     * @param in_listener Receives the warnings of the result set.
     */
    void registerWarningListener(IWarningListener in_listener);

    /**
     * Frees the rows; no row can be read after it.
     *
     * @throws ErrorException If they cannot be freed.
     */
    void closeCursor() throws ErrorException;
}
