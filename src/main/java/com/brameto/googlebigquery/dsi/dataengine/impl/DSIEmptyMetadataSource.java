/*
 * Provides a metadata source that never yields a row: every row query answers false, closing does
 * nothing, and only moveToNextRow uses the logger, to record its entry.
 */
package com.brameto.googlebigquery.dsi.dataengine.impl;

import com.brameto.googlebigquery.dsi.dataengine.interfaces.IMetadataSource;
import com.brameto.googlebigquery.dsi.dataengine.utilities.DataWrapper;
import com.brameto.googlebigquery.dsi.dataengine.utilities.MetadataSourceColumnTag;
import com.brameto.googlebigquery.support.ILogger;
import com.brameto.googlebigquery.support.LogUtilities;

/**
 * A metadata source without rows, for the kinds of metadata a data engine has nothing for.
 */
public class DSIEmptyMetadataSource implements IMetadataSource
{
    /**
     * Read only by moveToNextRow, for its entrance log.
     */
    private final ILogger m_logger;

    public DSIEmptyMetadataSource(ILogger in_logger)
    {
        m_logger = in_logger;
    }

    @Override
    public void close()
    {
    }

    @Override
    public void closeCursor()
    {
    }

    @Override
    public boolean getMetadata(MetadataSourceColumnTag in_tag, long in_offset, long in_maxLength, DataWrapper out_data)
    {
        // The method never writes out_data, so callers get no value for any column.
        return false;
    }

    @Override
    public boolean hasMoreRows()
    {
        return false;
    }

    @Override
    public boolean moveToNextRow()
    {
        LogUtilities.logFunctionEntrance(m_logger);
        // False on the first call, so a caller looping on this stops before reading any row.
        return false;
    }
}
