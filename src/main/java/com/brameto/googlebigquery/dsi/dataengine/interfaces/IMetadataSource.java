package com.brameto.googlebigquery.dsi.dataengine.interfaces;

import com.brameto.googlebigquery.dsi.dataengine.utilities.DataWrapper;
import com.brameto.googlebigquery.dsi.dataengine.utilities.MetadataSourceColumnTag;
import com.brameto.googlebigquery.support.exceptions.ErrorException;

/**
 * Rows of metadata (catalogs, tables, columns, ...) whose values are asked for by column tag.
 */
public interface IMetadataSource
{
    void close();

    /**
     * Ends the row cursor only; close frees the whole source.
     */
    void closeCursor();

    /**
     * Puts the value of a column of the current row into the wrapper.
     *
     * @param in_tag       The column.
     * @param in_offset    The 0-based offset into character data.
     * @param in_maxLength The most characters to get; negative for all.
     * @param out_data     The wrapper.
     * @return True if character data remains after the part put.
     */
    boolean getMetadata(MetadataSourceColumnTag in_tag, long in_offset, long in_maxLength, DataWrapper out_data)
        throws ErrorException;

    /**
     * Unlike moveToNextRow, this reports whether rows remain without stepping to one.
     */
    boolean hasMoreRows() throws ErrorException;

    /**
     * @return False when there are no more rows.
     */
    boolean moveToNextRow() throws ErrorException;
}
