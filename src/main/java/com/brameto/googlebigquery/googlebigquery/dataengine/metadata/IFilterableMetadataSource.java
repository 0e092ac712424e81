package com.brameto.googlebigquery.googlebigquery.dataengine.metadata;

import com.brameto.googlebigquery.dsi.dataengine.filters.IFilter;
import com.brameto.googlebigquery.dsi.dataengine.interfaces.IMetadataSource;
import com.brameto.googlebigquery.support.exceptions.ErrorException;

import java.util.List;

/**
 * A metadata source that applies the request's filters while it fetches.
 */
public interface IFilterableMetadataSource extends IMetadataSource
{
    /**
     * Gives the source the filters to apply as it fetches.
     */
    void passdownFilters(List<IFilter> in_filters) throws ErrorException;
}
