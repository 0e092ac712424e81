/*
 * Serves a fixed list of table-type names as a metadata source with a single TABLE_TYPE column.
 * The constructor copies the list, moveToNextRow steps an index through it, and getMetadata
 * returns the name at that index, cut by offset and length.
 */
package com.brameto.googlebigquery.dsi.dataengine.impl;

import com.brameto.googlebigquery.dsi.dataengine.interfaces.IMetadataSource;
import com.brameto.googlebigquery.dsi.dataengine.utilities.DSITypeUtilities;
import com.brameto.googlebigquery.dsi.dataengine.utilities.DataWrapper;
import com.brameto.googlebigquery.dsi.dataengine.utilities.MetadataSourceColumnTag;
import com.brameto.googlebigquery.dsi.utilities.DSIMessageKey;
import com.brameto.googlebigquery.support.ILogger;
import com.brameto.googlebigquery.support.LogUtilities;
import com.brameto.googlebigquery.support.exceptions.ErrorException;
import com.brameto.googlebigquery.support.exceptions.GeneralException;

import java.util.ArrayList;
import java.util.List;

/**
 * The table types a data engine knows, one row each.
 */
public class DSITableTypeOnlyMetadataSource implements IMetadataSource
{
    private final ILogger m_logger;

    private final List<String> m_tableTypes;

    /**
     * Stays at -1 before the first row; closeCursor resets it to -1, so the rows can be walked
     * again from the start.
     */
    private int m_current = -1;

    public DSITableTypeOnlyMetadataSource(ILogger in_logger, List<String> in_tableTypes)
    {
        m_logger = in_logger;
        // The copy keeps later changes to the caller's list from altering the rows.
        m_tableTypes = new ArrayList<>(in_tableTypes);
    }

    @Override
    public void close()
    {
    }

    @Override
    public void closeCursor()
    {
        m_current = -1;
    }

    @Override
    public boolean getMetadata(MetadataSourceColumnTag in_tag, long in_offset, long in_maxLength, DataWrapper out_data)
        throws ErrorException
    {
        // Only TABLE_TYPE exists; any other tag is reported as a column that cannot be found,
        // naming that tag.
        if (MetadataSourceColumnTag.TABLE_TYPE != in_tag)
        {
            throw new GeneralException(DSIMessageKey.COMPONENT_ID,
                DSIMessageKey.COLUMN_NOT_FOUND.name(), new String[] { in_tag.name() });
        }
        // Needs a prior successful moveToNextRow, so that m_current is a valid index.
        return DSITypeUtilities.outputVarCharStringData(m_tableTypes.get(m_current), out_data, in_offset, in_maxLength);
    }

    @Override
    public boolean hasMoreRows()
    {
        return m_current + 1 < m_tableTypes.size();
    }

    @Override
    public boolean moveToNextRow()
    {
        LogUtilities.logFunctionEntrance(m_logger);
        if (!hasMoreRows())
        {
            return false;
        }
        ++m_current;
        return true;
    }
}
