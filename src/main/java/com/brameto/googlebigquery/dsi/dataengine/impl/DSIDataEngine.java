package com.brameto.googlebigquery.dsi.dataengine.impl;

import com.brameto.googlebigquery.dsi.core.impl.DSIStatement;
import com.brameto.googlebigquery.dsi.dataengine.filters.IFilter;
import com.brameto.googlebigquery.dsi.dataengine.filters.PatternFilter;
import com.brameto.googlebigquery.dsi.dataengine.interfaces.IDataEngine;
import com.brameto.googlebigquery.dsi.dataengine.interfaces.IMetadataSource;
import com.brameto.googlebigquery.dsi.dataengine.interfaces.IQueryExecutor;
import com.brameto.googlebigquery.dsi.dataengine.interfaces.IResultSet;
import com.brameto.googlebigquery.dsi.dataengine.utilities.MetadataSourceColumnTag;
import com.brameto.googlebigquery.dsi.dataengine.utilities.MetadataSourceID;
import com.brameto.googlebigquery.dsi.dataengine.utilities.OrderType;
import com.brameto.googlebigquery.dsi.utilities.DSIMessageKey;
import com.brameto.googlebigquery.support.exceptions.ErrorException;
import com.brameto.googlebigquery.support.exceptions.GeneralException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

/**
 * A base for data engines: turns a metadata request into the restrictions and filters that the
 * subclass's metadata source gets, and its rows into the JDBC result.
 */
public abstract class DSIDataEngine implements IDataEngine
{
    private final DSIStatement m_parentStatement;

    protected DSIDataEngine(DSIStatement in_parentStatement)
    {
        m_parentStatement = in_parentStatement;
    }

    public DSIStatement getParentStatement()
    {
        return m_parentStatement;
    }

    @Override
    public IQueryExecutor prepareBatch(List<String> in_statements) throws ErrorException
    {
        // This base has no batch support; it always throws.
        throw new GeneralException(DSIMessageKey.COMPONENT_ID, DSIMessageKey.NOT_IMPLEMENTED.name());
    }

    @Override
    public void setDirectExecute()
    {
    }

    @Override
    public void setMetadataNeeded(boolean in_needsMetadata)
    {
    }

    /**
     * The metadata source gets each restriction that names one value (a pattern without wildcards,
     * with its escapes, or an empty catalog); the rows of the result are those that match every
     * restriction.
     */
    @Override
    @SuppressWarnings("unchecked")
    public IResultSet makeNewMetadataResult(
        MetadataSourceID in_id,
        Map<MetadataSourceColumnTag, Object> in_restrictions,
        String in_escapeChar,
        OrderType in_orderBy) throws ErrorException
    {
        Map<MetadataSourceColumnTag, String> requested = new EnumMap<>(MetadataSourceColumnTag.class);
        List<IFilter> filters = new ArrayList<>();
        for (Map.Entry<MetadataSourceColumnTag, Object> restriction : in_restrictions.entrySet())
        {
            Object value = restriction.getValue();
            // A null restriction is dropped. An empty string is passed to the source as an empty
            // value but gets no filter, so it does not narrow the rows here.
            if (null == value || "".equals(value))
            {
                if (null != value)
                {
                    requested.put(restriction.getKey(), "");
                }
                continue;
            }
            // A List restriction gives several patterns; any other value is one pattern, taken by
            // its text.
            List<String> patterns = value instanceof List
                ? (List<String>) value
                : Collections.singletonList(value.toString());
            // Every non-empty restriction becomes a filter, so the result keeps only matching rows
            // whatever the source does with what it is given.
            filters.add(new PatternFilter(restriction.getKey(), patterns, in_escapeChar));
            // Only a single pattern with no unescaped wildcard is handed to the source, still in
            // its escaped form. Lists and wildcard patterns are left to the filters alone.
            if (1 == patterns.size() && !PatternFilter.hasWildcard(patterns.get(0), in_escapeChar))
            {
                requested.put(restriction.getKey(), patterns.get(0));
            }
        }
        // The source gets the same map that is passed on here. The three trailing arguments are
        // the fixed values JDBC requests use.
        return getMetadataResultImplementation(
            in_id, requested, makeNewMetadataSource(in_id, requested, null, null, false), filters, in_orderBy);
    }

    /**
     * @param in_type                          The kind of metadata.
     * @param in_requestedColumnsToPatternMap  The restrictions that name one value, by column.
     * @param in_projection                    Not used by JDBC requests; null.
     * @param in_realCondition                 Not used by JDBC requests; null.
     * @param in_ignoreConditionsOnMissingColumns Not used by JDBC requests; false.
     * @return The source of the metadata rows.
     */
    protected abstract IMetadataSource makeNewMetadataSource(
        MetadataSourceID in_type,
        Map<MetadataSourceColumnTag, String> in_requestedColumnsToPatternMap,
        String in_projection,
        String in_realCondition,
        boolean in_ignoreConditionsOnMissingColumns) throws ErrorException;

    /**
     * @return The JDBC result of the source's rows that pass the filters, in the requested order.
     */
    protected IResultSet getMetadataResultImplementation(
        MetadataSourceID in_type,
        Map<MetadataSourceColumnTag, String> in_requestedColumnsToPatternMap,
        IMetadataSource in_source,
        List<IFilter> in_filters,
        OrderType in_orderBy) throws ErrorException
    {
        return new DSIMetadataResultSet(in_type, in_source, in_filters, in_orderBy);
    }

    @Override
    public void close()
    {
    }
}
