/*
 * Serves a statement's metadata requests and query preparation against BigQuery. A metadata call
 * arrives as a MetadataSourceID with a parameter map: makeNewMetadataSource normalises the
 * parameters and picks a source class, and getMetadataResultImplementation hands the request
 * filters to sources that can use them before the base class builds the result. prepare and
 * prepareBatch pass the SQL through a JDBCEscaper with a replacer chosen by the connection's query
 * dialect, then wrap the text in a dialect-specific executor. The direct-execute and
 * metadata-needed flags are copied into each executor when it is made, so they must be set before
 * prepare or prepareBatch to take effect.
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
import com.brameto.googlebigquery.googlebigquery.dataengine.metadata.BQFunctionColumnMetadataSource;
import com.brameto.googlebigquery.googlebigquery.dataengine.metadata.BQFunctionsMetadataSource;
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
 * Google BigQuery-specific class implementation of DSIDataEngine
 */
public class BQDataEngine extends DSIDataEngine {
    /**
     * Cast from the parent statement's connection, so the statement must belong to a BQConnection.
     */
    private final BQConnection m_connection;
    private final ILogger m_logger;
    /**
     * Both flags start false and are read only when an executor is created. Booleans are passed by
     * value, so changing a flag later leaves existing executors unchanged.
     */
    private boolean m_isDirectExecute;
    private boolean m_isMetadataNeeded;
    /**
     * One escaper per engine, reused by every prepare and prepareBatch call.
     */
    private JDBCEscaper m_jdbcEscaper = new JDBCEscaper();

    public BQDataEngine(BQStatement parentStatement) {
        super(parentStatement);
        // Entrance is logged to the statement's log because m_logger is assigned only a few lines
        // below.
        LogUtilities.logFunctionEntrance(parentStatement.getLog(), parentStatement);
        m_connection = (BQConnection) getParentStatement().getParentConnection();
        m_isDirectExecute = false;
        m_isMetadataNeeded = false;
        m_logger = m_connection.getConnectionLog();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected IResultSet getMetadataResultImplementation(
            MetadataSourceID metadataSourceID, Map<MetadataSourceColumnTag, String> parameters,
            IMetadataSource metadataSource, List<IFilter> filters, OrderType order) throws ErrorException {
        // Pass the filters down to metadata sources that can apply them.
        if (metadataSource instanceof IFilterableMetadataSource) {
            ((IFilterableMetadataSource) metadataSource).passdownFilters(filters);
        }
        // The filters are still passed to the base implementation after they are pushed down.
        return super.getMetadataResultImplementation(metadataSourceID, parameters, metadataSource, filters, order);
    }

    /**
     * Create a new metadata source based on what api calls the user made.
     */
    @Override
    protected IMetadataSource makeNewMetadataSource(
            MetadataSourceID metadataSourceID, Map<MetadataSourceColumnTag, String> parameters,
            String defaultCatalog, String defaultSchema, boolean hasOnlyTableType) throws ErrorException {
        LogUtilities.logFunctionEntrance(m_logger, metadataSourceID, parameters, defaultCatalog, defaultSchema,
                                         hasOnlyTableType);

        // Remove backslashes from the metadata parameters.
        for (Map.Entry<MetadataSourceColumnTag, String> entry : parameters.entrySet()) {
            // Edits the caller's map in place, so "my\_table" becomes "my_table" for the source
            // and for anything else holding the map. This runs before the catalog checks below, so
            // a catalog of "\%" is treated like "%".
            entry.setValue(entry.getValue().replace("\\", ""));
        }

        // Each call builds a new source, and no source is kept between metadata requests.
        switch (metadataSourceID) {
        case TYPE_INFO:
            return new BQTypeInfoMetadataSource(m_logger, m_connection.getSettings());
        case CATALOG_SCHEMA_ONLY:
            return new BQCatalogSchemaOnlyMetadataSource(m_logger, m_connection, parameters);
        case CATALOG_ONLY:
            return new BQCatalogOnlyMetadataSource(m_logger, m_connection, parameters);
        case COLUMNS:
            return new BQColumnsMetadataSource(m_logger, m_connection, parameters);
        case TABLES:
            return new BQTablesMetadataSource(m_logger, m_connection, parameters);
        case TABLETYPE_ONLY:
            // Table types reported by the driver.
            ArrayList<String> tableTypes = new ArrayList<>();
            tableTypes.add("TABLE");
            tableTypes.add("VIEW");
            tableTypes.add("EXTERNAL");
            tableTypes.add("MATERIALIZED_VIEW");
            return new DSITableTypeOnlyMetadataSource(m_logger, tableTypes);
        // PROCEDURES and FUNCTIONS_JDBC4 build the same source class with the same "%" handling;
        // they differ only in the trailing false argument passed here.
        case PROCEDURES :
            if(parameters.containsKey(MetadataSourceColumnTag.CATALOG_NAME)) {
                String catalog = parameters.get(MetadataSourceColumnTag.CATALOG_NAME);
                // A lone "%" catalog is passed on as an empty catalog.
                if((1 == catalog.length()) && (catalog.equals("%")))
                   parameters.put(MetadataSourceColumnTag.CATALOG_NAME,"");
            }
            return new BQFunctionsMetadataSource(m_logger, m_connection, parameters,false);
        case FUNCTIONS_JDBC4 :
            if(parameters.containsKey(MetadataSourceColumnTag.CATALOG_NAME)) {
                String catalog = parameters.get(MetadataSourceColumnTag.CATALOG_NAME);
                // A lone "%" catalog is passed on as an empty catalog.
                if((1 == catalog.length()) && (catalog.equals("%")))
                   parameters.put(MetadataSourceColumnTag.CATALOG_NAME,"");
            }
            return new BQFunctionsMetadataSource(m_logger, m_connection, parameters);
        // Unlike the function cases above, a lone "%" catalog is removed from the map rather than
        // replaced, so the source gets no catalog parameter at all.
        case PROCEDURE_COLUMNS:
            if(parameters.containsKey(MetadataSourceColumnTag.CATALOG_NAME)) {
                String catalog = parameters.get(MetadataSourceColumnTag.CATALOG_NAME);
                // if catalog is "%", getProcedureColumns should return all the columns
                // hence, remove catalog from parameters. 
                if((1 == catalog.length()) && (catalog.equals("%")))
                    parameters.remove(MetadataSourceColumnTag.CATALOG_NAME);
            }
            return new BQFunctionColumnMetadataSource(m_logger, m_connection, parameters,false);
        // Same handling as PROCEDURE_COLUMNS, without the trailing false argument.
        case FUNCTION_COLUMNS_JDBC4:
            if(parameters.containsKey(MetadataSourceColumnTag.CATALOG_NAME)) {
                String catalog = parameters.get(MetadataSourceColumnTag.CATALOG_NAME);
                // if catalog is "%", getProcedureColumns should return all the columns
                // hence, remove catalog from parameters.
                if((1 == catalog.length()) && (catalog.equals("%")))
                    parameters.remove(MetadataSourceColumnTag.CATALOG_NAME);
            }
            return new BQFunctionColumnMetadataSource(m_logger, m_connection, parameters);
        default:
            // Any other ID gets an empty metadata source rather than an exception.
            return new DSIEmptyMetadataSource(m_logger);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public IQueryExecutor prepare(String sql) throws ParsingException, ErrorException {
        LogUtilities.logFunctionEntrance(m_logger, sql);
        // A single statement still goes into a list because both executor types take a list of
        // queries.
        List<String> queries = new ArrayList<>();

        // The dialect is read from the connection settings on each call rather than stored in the
        // engine.
        if (BQConnectionOptions.QueryDialect.SQL == m_connection.getSettings().m_queryDialect) {
            // Standard SQL text is rewritten with BQStandardReplacer and legacy text with
            // BQLegacyReplacer, and the executor receives only the rewritten text.
            queries.add(
                m_jdbcEscaper.Apply(new BQStandardReplacer(), sql));
            return new BQSQLExecutor(m_logger, m_connection, queries, m_isDirectExecute, m_isMetadataNeeded);
        } else if (BQConnectionOptions.QueryDialect.BIG_QUERY == m_connection.getSettings().m_queryDialect) {
            queries.add(
                m_jdbcEscaper.Apply(new BQLegacyReplacer(), sql));
            return new BQLegacySQLExecutor(m_logger, m_connection, queries, m_isDirectExecute, m_isMetadataNeeded);
        } else {
            // SQL dialect should always be one of these values
            throw BQDriver.s_BQMessages.createGeneralException(BQMessageKey.CONN_OPTION_GET_ERR,
                    new String[]{"QueryDialect"});
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public IQueryExecutor prepareBatch(List<String> queries) throws ParsingException, ErrorException {
        // Only the standard SQL dialect supports batches; with the legacy dialect this throws
        // NOT_IMPLEMENTED before any query is processed.
        LogUtilities.logFunctionEntrance(m_logger);

        if (BQConnectionOptions.QueryDialect.SQL == m_connection.getSettings().m_queryDialect) {
            ArrayList<String> sqlList = new ArrayList<>();
            // Each query gets its own BQStandardReplacer, and forEach over the list keeps the
            // batch order. An empty list yields an executor with no queries.
            queries.forEach(new Consumer<String>() {
                @Override
                public void accept(String query) {
                    sqlList.add(m_jdbcEscaper.Apply(new BQStandardReplacer(), query));
                }
            });
            
            return new BQSQLExecutor(m_logger, m_connection, sqlList, m_isDirectExecute, m_isMetadataNeeded);
        } else if (BQConnectionOptions.QueryDialect.BIG_QUERY == m_connection.getSettings().m_queryDialect) {
            throw BQDriver.s_BQMessages.createGeneralException(DSIMessageKey.NOT_IMPLEMENTED.name());
        } else {
            // SQL dialect should always be one of these values
            throw BQDriver.s_BQMessages.createGeneralException(BQMessageKey.CONN_OPTION_GET_ERR,
                    new String[]{"QueryDialect"});
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setDirectExecute() {
        LogUtilities.logFunctionEntrance(m_logger);
        // Nothing in this class clears the flag, so once set it applies to every executor this
        // engine creates afterwards.
        m_isDirectExecute = true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setMetadataNeeded(boolean needed) {
        LogUtilities.logFunctionEntrance(m_logger, needed);
        // Unlike direct execute, this flag can be switched either way between prepares.
        m_isMetadataNeeded = needed;
    }
}
