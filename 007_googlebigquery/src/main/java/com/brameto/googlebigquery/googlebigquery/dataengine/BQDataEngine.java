/*
 * Turns statement requests into metadata sources and query executors for this driver's connection.
 * Metadata requests arrive with a map from column tags to search patterns. makeNewMetadataSource
 * strips backslashes from every pattern, adjusts a lone "%" catalog for the function and procedure
 * cases, and picks a source by request type. getMetadataResultImplementation hands the filters to
 * sources that can use them, then leaves the rest to the base class. prepare and prepareBatch
 * rewrite JDBC escapes according to the connection's query dialect and wrap the results in an
 * executor, copying in the direct-execute and metadata-needed flags as they stand at that moment.
 */
package com.brameto.googlebigquery.googlebigquery.dataengine;

import com.brameto.googlebigquery.dsi.dataengine.filters.IFilter;
import com.brameto.googlebigquery.dsi.dataengine.impl.DSIDataEngine;
import com.brameto.googlebigquery.dsi.dataengine.impl.DSIEmptyMetadataSource;
import com.brameto.googlebigquery.dsi.dataengine.impl.DSITableTypeOnlyMetadataSource;
import com.brameto.googlebigquery.dsi.dataengine.interfaces.IMetadataSource;
import com.brameto.googlebigquery.dsi.dataengine.interfaces.IQueryExecutor;
import com.brameto.googlebigquery.dsi.dataengine.interfaces.IResultSet;
import com.brameto.googlebigquery.dsi.dataengine.utilities.MetadataSourceColumnTag;
import com.brameto.googlebigquery.dsi.dataengine.utilities.MetadataSourceID;
import com.brameto.googlebigquery.dsi.dataengine.utilities.OrderType;
import com.brameto.googlebigquery.dsi.exceptions.ParsingException;
import com.brameto.googlebigquery.dsi.utilities.DSIMessageKey;
import com.brameto.googlebigquery.googlebigquery.core.BQConnection;
import com.brameto.googlebigquery.googlebigquery.core.BQConnectionOptions;
import com.brameto.googlebigquery.googlebigquery.core.BQDriver;
import com.brameto.googlebigquery.googlebigquery.core.BQStatement;
import com.brameto.googlebigquery.googlebigquery.dataengine.metadata.BQCatalogOnlyMetadataSource;
import com.brameto.googlebigquery.googlebigquery.dataengine.metadata.BQCatalogSchemaOnlyMetadataSource;
import com.brameto.googlebigquery.googlebigquery.dataengine.metadata.BQColumnsMetadataSource;
import com.brameto.googlebigquery.googlebigquery.dataengine.metadata.BQForeignKeysMetadataSource;
import com.brameto.googlebigquery.googlebigquery.dataengine.metadata.BQFunctionColumnMetadataSource;
import com.brameto.googlebigquery.googlebigquery.dataengine.metadata.BQFunctionsMetadataSource;
import com.brameto.googlebigquery.googlebigquery.dataengine.metadata.BQPrimaryKeysMetadataSource;
import com.brameto.googlebigquery.googlebigquery.dataengine.metadata.BQTablesMetadataSource;
import com.brameto.googlebigquery.googlebigquery.dataengine.metadata.BQTypeInfoMetadataSource;
import com.brameto.googlebigquery.googlebigquery.dataengine.metadata.IFilterableMetadataSource;
import com.brameto.googlebigquery.googlebigquery.exceptions.BQMessageKey;
import com.brameto.googlebigquery.support.ILogger;
import com.brameto.googlebigquery.support.JDBCEscaper;
import com.brameto.googlebigquery.support.LogUtilities;
import com.brameto.googlebigquery.support.exceptions.ErrorException;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

/**
 * The custom data engine for the driver.
 */
public class BQDataEngine extends DSIDataEngine {
    /**
     * Taken from the parent statement; it supplies the settings and the logger, and every metadata
     * source and executor built here receives it.
     */
    private final BQConnection m_connection;
    /**
     * Both flags start false and are copied by value into each executor at prepare time, so
     * setting them after prepare does not change an executor already returned.
     */
    private boolean m_isDirectExecute;
    private boolean m_isMetadataNeeded;
    private final ILogger m_logger;
    /**
     * Shared by prepare and prepareBatch; each escaping call is given a new dialect-specific
     * replacer.
     */
    private JDBCEscaper m_jdbcEscaper = new JDBCEscaper();

    /**
     * Constructor for the data engine.
     *
     * @param parentStatement parent statement for this engine
     */
    public BQDataEngine(BQStatement parentStatement) {
        super(parentStatement);
        LogUtilities.logFunctionEntrance(parentStatement.getLog(), parentStatement);
        // The cast requires the parent connection to be a BQConnection; any other type fails here
        // with a ClassCastException.
        m_connection = (BQConnection) getParentStatement().getParentConnection();
        m_isDirectExecute = false;
        m_isMetadataNeeded = false;
        // The connection's log, not the statement's, is used for all later logging in this engine.
        m_logger = m_connection.getConnectionLog();
    }

    @Override
    protected IResultSet getMetadataResultImplementation(
        MetadataSourceID type,
        Map<MetadataSourceColumnTag, String> requestedColumnsToPatternMap,
        IMetadataSource source,
        List<IFilter> filters,
        OrderType orderBy)
        throws ErrorException
    {
        // Filterable metadata sources receive the filters so they can decide which of them apply.
        if(source instanceof IFilterableMetadataSource) {
            ((IFilterableMetadataSource)source).passdownFilters(filters);
        }
        // The same filter list still goes to the base implementation after the passdown, so a
        // filterable source sees it twice, once directly and once through the base class.
        return super.getMetadataResultImplementation(type, requestedColumnsToPatternMap, source, filters, orderBy);
    }

    @Override
    protected IMetadataSource makeNewMetadataSource(MetadataSourceID type,
            Map<MetadataSourceColumnTag, String> requestedColumnsToPatternMap,
            String projection,
            String realCondition,
            boolean ignoreConditionsOnMissingColumns)
        throws ErrorException
    {
        LogUtilities.logFunctionEntrance(m_logger, type, requestedColumnsToPatternMap, projection, realCondition, ignoreConditionsOnMissingColumns);
        // Remove the '\' characters from the pattern variables, so the escaped
        // pattern is matched as the unescaped value.
        // Example:
        // Escaped input:   "Catalog: 'Users\'"
        // Unescaped input: "Catalog: 'Users'"
        // Resulting regex: "Users"
        // A literal "\%" value cannot be searched for this way.
        for(Map.Entry<MetadataSourceColumnTag, String> entry: requestedColumnsToPatternMap.entrySet()) {
            // Every backslash is removed, not only those before wildcard characters. The map is
            // changed in place through the entry, so the caller and the sources built below all
            // see the stripped values.
            entry.setValue( entry.getValue().replace( "\\",""));
        }

        // Types without a case fall to the default and get an empty source rather than an error.
        switch(type) {
        case TYPE_INFO:
            // Type information depends only on the connection settings, so no patterns are passed.
            return new BQTypeInfoMetadataSource(m_logger, m_connection.getSettings());
        case CATALOG_SCHEMA_ONLY:
            return new BQCatalogSchemaOnlyMetadataSource(m_logger, m_connection, requestedColumnsToPatternMap);
        case CATALOG_ONLY:
            // Catalog listing takes no patterns; the pattern map is not passed.
            return new BQCatalogOnlyMetadataSource(m_logger, m_connection);
        case COLUMNS:
            return new BQColumnsMetadataSource(m_logger, m_connection, requestedColumnsToPatternMap);
        case TABLES:
            return new BQTablesMetadataSource(m_logger, m_connection, requestedColumnsToPatternMap);
        case PRIMARY_KEYS:
            return new BQPrimaryKeysMetadataSource(m_logger, m_connection, requestedColumnsToPatternMap);
        case FOREIGN_KEYS:
            return new BQForeignKeysMetadataSource(m_logger, m_connection, requestedColumnsToPatternMap);
        case TABLETYPE_ONLY:
            // The table types reported are this fixed list of five, in this order.
            final List<String> allowedTypes = new ArrayList<>();
            allowedTypes.add("TABLE");
            allowedTypes.add("VIEW");
            allowedTypes.add("EXTERNAL");
            allowedTypes.add("MATERIALIZED_VIEW");
            allowedTypes.add("SNAPSHOT");
            return new DSITableTypeOnlyMetadataSource(m_logger, allowedTypes);
        case PROCEDURES:
            // A catalog pattern of exactly "%" becomes an empty string for procedures and JDBC4
            // functions; the two column cases below remove the key instead.
            if(requestedColumnsToPatternMap.containsKey(MetadataSourceColumnTag.CATALOG_NAME))
            {
                String catalog = requestedColumnsToPatternMap.get(MetadataSourceColumnTag.CATALOG_NAME);
                if(1 == catalog.length() && catalog.equals("%")) {
                    requestedColumnsToPatternMap.put(MetadataSourceColumnTag.CATALOG_NAME, "");
                }
            }
            // The trailing false is the only difference from the FUNCTIONS_JDBC4 call below, which
            // uses the shorter constructor.
            return new BQFunctionsMetadataSource(m_logger, m_connection, requestedColumnsToPatternMap, false);
        case FUNCTIONS_JDBC4:
            if(requestedColumnsToPatternMap.containsKey(MetadataSourceColumnTag.CATALOG_NAME))
            {
                String catalog = requestedColumnsToPatternMap.get(MetadataSourceColumnTag.CATALOG_NAME);
                if(1 == catalog.length() && catalog.equals("%")) {
                    requestedColumnsToPatternMap.put(MetadataSourceColumnTag.CATALOG_NAME, "");
                }
            }
            return new BQFunctionsMetadataSource(m_logger, m_connection, requestedColumnsToPatternMap);
        case PROCEDURE_COLUMNS:
            if(requestedColumnsToPatternMap.containsKey(MetadataSourceColumnTag.CATALOG_NAME))
            {
                String catalog = requestedColumnsToPatternMap.get(MetadataSourceColumnTag.CATALOG_NAME);
                if(1 == catalog.length() && catalog.equals("%")) {
                    // Removing the key leaves the source with no catalog pattern at all, unlike
                    // the empty string used for procedures and functions.
                    requestedColumnsToPatternMap.remove(MetadataSourceColumnTag.CATALOG_NAME);
                }
            }
            // As with procedures, the trailing false is what sets this apart from the
            // FUNCTION_COLUMNS_JDBC4 call below.
            return new BQFunctionColumnMetadataSource(m_logger, m_connection, requestedColumnsToPatternMap, false);
        case FUNCTION_COLUMNS_JDBC4:
            if(requestedColumnsToPatternMap.containsKey(MetadataSourceColumnTag.CATALOG_NAME))
            {
                String catalog = requestedColumnsToPatternMap.get(MetadataSourceColumnTag.CATALOG_NAME);
                if(1 == catalog.length() && catalog.equals("%")) {
                    requestedColumnsToPatternMap.remove(MetadataSourceColumnTag.CATALOG_NAME);
                }
            }
            return new BQFunctionColumnMetadataSource(m_logger, m_connection, requestedColumnsToPatternMap);
        default:
            // The empty source still gets the logger, so unsupported requests return a result with
            // no rows.
            return new DSIEmptyMetadataSource(m_logger);
        }
    }

    @Override
    public IQueryExecutor prepare(String statement) throws ParsingException, ErrorException {
        LogUtilities.logFunctionEntrance(m_logger, statement);
        List<String> query = new ArrayList<String>();
        // The dialect is read from the settings on every call, so a settings change affects the
        // next prepare. Standard SQL pairs the standard replacer with BQSQLExecutor; the legacy
        // dialect pairs the legacy replacer with BQLegacySQLExecutor.
        if(BQConnectionOptions.QueryDialect.SQL == m_connection.getSettings().m_queryDialect) {
            query.add(m_jdbcEscaper.Apply(new BQStandardReplacer(), statement));
            return new BQSQLExecutor (m_logger, m_connection, query, m_isDirectExecute, m_isMetadataNeeded);
        }
        else
        if(BQConnectionOptions.QueryDialect.BIG_QUERY == m_connection.getSettings().m_queryDialect) {
            query.add(m_jdbcEscaper.Apply(new BQLegacyReplacer(), statement));
            return new BQLegacySQLExecutor (m_logger, m_connection, query, m_isDirectExecute, m_isMetadataNeeded);
        }
        // Reached only when the dialect matches neither value, for example when it is null; the
        // error names the QueryDialect option.
        throw BQDriver.s_BQMessages.createGeneralException(BQMessageKey.CONN_OPTION_GET_ERR.name(), new String[] { "QueryDialect" });
    }

    @Override
    public IQueryExecutor prepareBatch(List<String> statements)
            throws ParsingException, ErrorException {
        LogUtilities.logFunctionEntrance(m_logger);
        // Only standard SQL supports batches. Each statement is escaped separately and in list
        // order, and all of them go into one executor.
        if(BQConnectionOptions.QueryDialect.SQL == m_connection.getSettings().m_queryDialect) {
            List<String> query = new ArrayList<String>();
            statements.forEach(new Consumer<String>() {
                @Override
                public void accept(String stmt) {
                    // A new replacer is created for each statement, so no replacer state carries
                    // from one statement to the next.
                    query.add(m_jdbcEscaper.Apply(new BQStandardReplacer(), stmt));
                }});
            return new BQSQLExecutor (m_logger, m_connection, query, m_isDirectExecute, m_isMetadataNeeded);
        }
        else
        if (BQConnectionOptions.QueryDialect.BIG_QUERY == m_connection.getSettings().m_queryDialect) {
            // A legacy-dialect batch is rejected as not implemented, rather than being split into
            // separate executors.
            throw BQDriver.s_BQMessages.createGeneralException(DSIMessageKey.NOT_IMPLEMENTED.name());
        }
        throw BQDriver.s_BQMessages.createGeneralException(BQMessageKey.CONN_OPTION_GET_ERR.name(), new String[] { "QueryDialect" });
    }

    @Override
    public void setDirectExecute() {
        LogUtilities.logFunctionEntrance(m_logger);
        // One-way: no method here sets the flag back to false, so every later prepare on this
        // engine passes true.
        m_isDirectExecute = true;
    }

    @Override
    public void setMetadataNeeded(boolean needsMetadata) {
        LogUtilities.logFunctionEntrance(m_logger, needsMetadata);
        // Takes effect only for executors created by later prepare or prepareBatch calls.
        m_isMetadataNeeded = needsMetadata;
    }
}
