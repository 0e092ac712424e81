package com.brameto.googlebigquery.dsi.dataengine.interfaces;

import com.brameto.googlebigquery.dsi.dataengine.utilities.MetadataSourceColumnTag;
import com.brameto.googlebigquery.dsi.dataengine.utilities.MetadataSourceID;
import com.brameto.googlebigquery.dsi.dataengine.utilities.OrderType;
import com.brameto.googlebigquery.dsi.utilities.DSIMessageKey;
import com.brameto.googlebigquery.support.exceptions.ErrorException;
import com.brameto.googlebigquery.support.exceptions.GeneralException;

import java.util.List;
import java.util.Map;

/**
 * Prepares statements and answers metadata requests for a statement. A data engine that serves these
 * through the future interface (dataengine.interfaces.future.IDataEngine) only implements
 * {@link #setMetadataNeeded(boolean)} and {@link #close()}; the others then answer that they are not
 * implemented.
 */
public interface IDataEngine
{
    /**
     * Engines that serve through the future interface leave this default, so a call fails with a
     * NOT_IMPLEMENTED GeneralException rather than returning a null executor.
     */
    default IQueryExecutor prepare(String in_sql) throws ErrorException
    {
        throw new GeneralException(DSIMessageKey.COMPONENT_ID, DSIMessageKey.NOT_IMPLEMENTED.name());
    }

    /**
     * Same default as prepare: without an override, a batch fails with NOT_IMPLEMENTED.
     */
    default IQueryExecutor prepareBatch(List<String> in_statements) throws ErrorException
    {
        throw new GeneralException(DSIMessageKey.COMPONENT_ID, DSIMessageKey.NOT_IMPLEMENTED.name());
    }

    /**
     * Marks the next prepare as one that is executed at once.
     */
    default void setDirectExecute()
    {
    }

    /**
     * Abstract, unlike the prepare and metadata methods, so every engine must implement it,
     * including those that serve through the future interface.
     */
    void setMetadataNeeded(boolean in_needsMetadata);

    /**
     * @param in_id           The kind of metadata.
     * @param in_restrictions The restrictions by column: identifiers, or patterns with % and _ wildcards
     *                        and the escape character; a List of Strings restricts to any of them.
     * @param in_escapeChar   The escape character of the patterns.
     * @param in_orderBy      The order of the rows.
     * @return The metadata rows that pass the restrictions, with the columns the kind gives.
     */
    default IResultSet makeNewMetadataResult(
        MetadataSourceID in_id,
        Map<MetadataSourceColumnTag, Object> in_restrictions,
        String in_escapeChar,
        OrderType in_orderBy) throws ErrorException
    {
        // Throwing instead of returning an empty result lets a caller tell an engine that serves
        // no metadata from a request that matched no rows.
        throw new GeneralException(DSIMessageKey.COMPONENT_ID, DSIMessageKey.NOT_IMPLEMENTED.name());
    }

    void close();
}
