package com.brameto.googlebigquery.googlebigquery.dataengine;

import com.brameto.googlebigquery.dsi.dataengine.utilities.DataWrapper;
import com.brameto.googlebigquery.support.exceptions.ErrorException;

/**
 * Source of row and column data for query results.
 */
interface IBQDataHandler {

    /**
     * Moves to the next row of the query results.
     *
     * @return if a row of data exists to be returned
     * @throws ErrorException
     */
    boolean moveToNextRow() throws ErrorException;

    /**
     * Retrieve column data for the the current row.
     *
     * @throws ErrorException
     */
    boolean retrieveData(int columnNumber, long offset, long bufferLength, DataWrapper ptr) throws ErrorException;

}
