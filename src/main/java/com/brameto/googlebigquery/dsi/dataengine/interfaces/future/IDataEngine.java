package com.brameto.googlebigquery.dsi.dataengine.interfaces.future;

import com.brameto.googlebigquery.dsi.dataengine.utilities.MetadataSourceID;
import com.brameto.googlebigquery.dsi.dataengine.utilities.OrderType;
import com.brameto.googlebigquery.dsi.exceptions.ParsingException;
import com.brameto.googlebigquery.support.exceptions.ErrorException;

import java.util.List;

/**
 * Prepares queries, runs batches of queries and answers metadata requests for a statement.
 */
public interface IDataEngine
{
    /**
     * What a metadata request asks for.
     */
    final class MetadataParameters
    {
        private final MetadataSourceID m_id;

        private final List<String> m_filterValues;

        private final String m_escapeChar;

        private final String m_identifierQuoteChar;

        private final boolean m_filterAsIdentifier;

        private final OrderType m_orderType;

        /**
         * @param in_id                  The kind of metadata.
         * @param in_filterValues        The filters, in the order the kind of metadata takes them.
         * @param in_escapeChar          The escape character of the patterns in the filters.
         * @param in_identifierQuoteChar The character that quotes identifiers.
         * @param in_filterAsIdentifier  True when the filters are identifiers rather than patterns.
         * @param in_orderType           The order of the rows.
         */
        public MetadataParameters(
            MetadataSourceID in_id,
            List<String> in_filterValues,
            String in_escapeChar,
            String in_identifierQuoteChar,
            boolean in_filterAsIdentifier,
            OrderType in_orderType)
        {
            m_id = in_id;
            // The list is kept by reference, not copied. Later changes the caller makes to it show
            // through GetFilterValues and toString.
            m_filterValues = in_filterValues;
            m_escapeChar = in_escapeChar;
            m_identifierQuoteChar = in_identifierQuoteChar;
            m_filterAsIdentifier = in_filterAsIdentifier;
            m_orderType = in_orderType;
        }

        /**
         * @return The kind of metadata.
         */
        public MetadataSourceID GetID()
        {
            return m_id;
        }

        /**
         * @return The filters, in the order the kind of metadata takes them.
         */
        public List<String> GetFilterValues()
        {
            // Returns the same list the constructor got, so changing it changes these parameters
            // too.
            return m_filterValues;
        }

        /**
         * @return The escape character of the patterns in the filters.
         */
        public String getEscapeChar()
        {
            return m_escapeChar;
        }

        /**
         * @return The character that quotes identifiers.
         */
        public String getIdentifierQuoteChar()
        {
            return m_identifierQuoteChar;
        }

        /**
         * @return True when the filters are identifiers rather than patterns.
         */
        public boolean getFilterAsIdentifier()
        {
            return m_filterAsIdentifier;
        }

        /**
         * @return The order of the rows.
         */
        public OrderType getOrderType()
        {
            return m_orderType;
        }

        /**
         * Shows only the id and the filters. For example, an id with a java.util list of "a" and
         * "%" gives the id followed by " [a, %]". The escape, quote, identifier and order settings
         * never appear, and a null filter list prints as "null".
         */
        @Override
        public String toString()
        {
            return m_id + " " + m_filterValues;
        }
    }

    /**
     * What a prepare asks for.
     */
    final class PrepareParameters
    {
        private final String m_query;

        private final boolean m_isExecDirect;

        /**
         * @param in_query        The SQL text.
         * @param in_isExecDirect True when the query is executed once, right after the prepare.
         */
        public PrepareParameters(String in_query, boolean in_isExecDirect)
        {
            m_query = in_query;
            m_isExecDirect = in_isExecDirect;
        }

        /**
         * @return The SQL text.
         */
        public String getQuery()
        {
            return m_query;
        }

        /**
         * @return True when the query is executed once, right after the prepare.
         */
        public boolean isExecDirect()
        {
            return m_isExecDirect;
        }

        @Override
        public String toString()
        {
            // Returns the query text itself. A null query therefore gives null rather than the
            // text "null", and the exec-direct flag is not shown.
            return m_query;
        }
    }

    /**
     * @param in_parameters What is asked for.
     * @return The metadata rows.
     * @throws ErrorException If the metadata cannot be given.
     */
    IResultSet makeNewMetadataResult(MetadataParameters in_parameters) throws ErrorException;

    /**
     * @param in_parameters The query and how it is run.
     * @return The executor of the prepared query.
     * @throws ParsingException If the query is not valid.
     * @throws ErrorException   If the query cannot be prepared.
     */
    IQueryExecutor prepareQuery(PrepareParameters in_parameters) throws ParsingException, ErrorException;

    /**
     * Runs queries without parameters as one batch.
     *
     * @param in_statements The queries.
     * @return The outcome of each query, in order.
     * @throws ErrorException If the batch cannot be run.
     */
    IBatchResult executeBatch(List<String> in_statements) throws ErrorException;

    /**
     * Frees what the data engine holds.
     */
    void close();
}
