package com.brameto.googlebigquery.dsi.dataengine.interfaces.future;

import com.brameto.googlebigquery.support.exceptions.ErrorException;

/**
 * Gives the sources of the values of a row (the columns of a result set, or the output parameters of
 * an execution) by their index.
 */
public interface ISqlDataSourceVector
{
    /**
     * @param in_index The 0-based index of the column or parameter.
     * @return Its source, which reads the value of the current row.
     * @throws ErrorException If the source cannot be given.
     */
    IJDBCDataSource getSqlDataSource(int in_index) throws ErrorException;
}
