package com.brameto.googlebigquery.client.dataengine;

import com.brameto.googlebigquery.client.communication.Message;
import com.brameto.googlebigquery.client.core.SCStatement;
import com.brameto.googlebigquery.dsi.dataengine.interfaces.future.ISqlDataSourceVector;
import com.brameto.googlebigquery.support.exceptions.ErrorException;

import java.util.List;

/**
 * The rows of a result set that the client holds (one or more ROWS replies), with a current row whose
 * values the column sources ({@link #getSqlDataSource(int)}) read.
 */
public interface IResultDataSource extends ISqlDataSourceVector
{
    /**
     * Moves to a row of the rows held.
     *
     * @param in_row The 0-based row; -1 for before the first row.
     * @throws ErrorException If the row holds an error, or its diagnostics cannot be posted.
     */
    void setCurrentRow(int in_row) throws ErrorException;

    /**
     * Replaces the rows held with those of a ROWS reply.
     *
     * @param in_rowsMessage    The ROWS reply.
     * @param in_firstRowNumber The number of rows of the result set before those of the reply.
     * @throws ErrorException If the reply cannot be read.
     */
    void loadChunk(Message in_rowsMessage, long in_firstRowNumber) throws ErrorException;

    /**
     * @return The statement the result set belongs to.
     */
    SCStatement getStatement();

    /**
     * @return The columns of the result set.
     */
    List<SCColumn> getSelectColumns();

    /**
     * @return The number of rows held.
     */
    int getNumRows();

    /**
     * @return The 0-based current row; -1 when before the first row.
     */
    int getCurrentRow();

    /**
     * Drops the rows held.
     */
    void clear();

    /**
     * Frees what the rows hold.
     */
    void close();
}
