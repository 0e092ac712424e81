package com.brameto.googlebigquery.dsi.dataengine.interfaces;

/**
 * The count of rows a statement affected.
 */
public interface IRowCountResult
{
    /**
     * @return The number of rows affected; -1 when it is not known.
     */
    long getRowCount();
}
