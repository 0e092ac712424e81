package com.brameto.googlebigquery.dsi.dataengine.filters;

import com.brameto.googlebigquery.dsi.dataengine.utilities.DataWrapper;
import com.brameto.googlebigquery.dsi.dataengine.utilities.MetadataSourceColumnTag;

/**
 * A condition on one metadata column.
 */
public interface IFilter
{
    /**
     * @return The column the condition is on.
     */
    MetadataSourceColumnTag getColumnTag();

    /**
     * @param in_data The value of the column.
     * @return True if the value passes the condition.
     */
    boolean filter(DataWrapper in_data);
}
