/*
 * Runs one constraint lookup for a single table and returns it as a BQMetadataResult: primary
 * keys, the foreign keys the table imports, or the foreign keys that reference it. The FetchType
 * given at construction picks the lookup. Each lookup runs inside a BQMetadataRetryRequest. A 404
 * from the service, found as the cause of the thrown exception, becomes an empty list. Any other
 * failure is rethrown. The table-fetching task submits one of these per table for the PRIMARYKEY,
 * FOREIGNKEY and EXPORTFOREIGNKEY types.
 */
package com.brameto.googlebigquery.googlebigquery.client.metadata;

import com.google.api.client.googleapis.json.GoogleJsonResponseException;
import com.brameto.googlebigquery.dsi.dataengine.utilities.MetadataSourceColumnTag;
import com.brameto.googlebigquery.googlebigquery.client.metadata.BQMetadataExecutor.FetchType;
import com.brameto.googlebigquery.googlebigquery.dataengine.metadata.BQForeignKey;
import com.brameto.googlebigquery.googlebigquery.dataengine.metadata.BQMetadataUtils;
import com.brameto.googlebigquery.googlebigquery.dataengine.metadata.BQPrimaryKey;
import com.brameto.googlebigquery.googlebigquery.dataengine.metadata.BQTable;
import com.brameto.googlebigquery.support.ILogger;
import com.brameto.googlebigquery.support.LogUtilities;
import com.brameto.googlebigquery.support.exceptions.ErrorException;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

public class BQFetchTableConstraintsTask implements Callable<BQMetadataResult> {
    private BQMetadataUtils m_bqMetadataUtils;
    private final ILogger m_connLogger;
    private BQTable m_table;
    /**
     * Selects which of the three lookups call() runs; any other FetchType produces an empty
     * result.
     */
    private FetchType m_constraintType;
    /**
     * Only getForeignKeys reads this map, through its PRIMARY_KEY_* tags, so it must be non-null
     * when the type is FOREIGNKEY.
     */
    private Map<MetadataSourceColumnTag, String> m_restrictions;

    public BQFetchTableConstraintsTask(ILogger connLogger, BQMetadataUtils bqMetadataUtils, BQTable table,
                                       FetchType constraintType, Map<MetadataSourceColumnTag, String> restrictions ) {
        m_bqMetadataUtils = bqMetadataUtils;
        m_connLogger = connLogger;
        m_table = table;
        m_constraintType = constraintType;
        m_restrictions = restrictions;
    }

    @Override
    public BQMetadataResult call() throws Exception
    {
        // Created before the switch so that unhandled types still return a non-null, empty result.
        BQMetadataResult result = new BQMetadataResult();

        switch (m_constraintType)
        {
            case PRIMARYKEY:
            {
                result.addPrimaryKeys(getPrimaryKeys());
            }break;

            case FOREIGNKEY:
            {
                result.addForeignKey(getForeignKeys());
            }break;

            case EXPORTFOREIGNKEY:
            {
                // Exported keys go into the same foreign-key slot as imported ones, so which kind
                // a result holds follows only from the task's FetchType.
                result.addForeignKey(getExportForeignKeys());
            }break;

            default:
                break;
        }

        return result;
    }

    /**
     * Queries GBQ for primary keys information.
     *
     */
    public List<BQPrimaryKey> getPrimaryKeys() throws ErrorException
    {
        LogUtilities.logFunctionEntrance(m_connLogger);
        // execute() is the body that executeWithRetry runs, and it is run again on each attempt,
        // so it must not carry state between attempts.
        return new BQMetadataRetryRequest<List<BQPrimaryKey>>(m_connLogger) {
            @Override
            public List<BQPrimaryKey> execute() throws Exception {
                try {
                    return m_bqMetadataUtils.getPrimaryKeys(m_table);
                } catch (Exception e) {
                    // The HTTP error comes wrapped as the cause of the thrown exception, so the
                    // test is on getCause(). Only status 404 is turned into an empty result;
                    // everything else goes back to the retry wrapper.
                    if (e.getCause() != null && e.getCause() instanceof GoogleJsonResponseException &&
                            ((GoogleJsonResponseException) e.getCause()).getStatusCode() == 404) {
                        LogUtilities.logDebug(
                                String.format("Table %s.%s.%s was not found.", m_table.getCatalogName(),
                                        m_table.getSchemaName(), m_table.getTableName()),
                                m_connLogger);

                        return new ArrayList<>();
                    } else {
                        throw e;
                    }
                }
            }
        }.executeWithRetry();
    }

    /**
     * Queries GBQ for foreign keys information.
     *
     */
    public List<BQForeignKey> getForeignKeys() throws ErrorException
    {
        LogUtilities.logFunctionEntrance(m_connLogger);
        return new BQMetadataRetryRequest<List<BQForeignKey>>(m_connLogger) {
            @Override
            public List<BQForeignKey> execute() throws Exception {
                try {
                    // removeIf below edits this list in place, so the list returned by
                    // getForeignKeys must be mutable.
                    List<BQForeignKey> keys = m_bqMetadataUtils.getForeignKeys(m_table);

                    // keep only the keys that reference the restricted primary key catalog/schema/table
                    if(m_restrictions.get(MetadataSourceColumnTag.PRIMARY_KEY_TABLE_NAME) != null) {
                        String restrictTableName = m_restrictions.get(MetadataSourceColumnTag.PRIMARY_KEY_TABLE_NAME);
                        String restrictSchemaName = m_restrictions.get(MetadataSourceColumnTag.PRIMARY_KEY_SCHEMA_NAME);
                        String restrictCatalogName = m_restrictions.get(MetadataSourceColumnTag.PRIMARY_KEY_CATALOG_NAME);
                        // A key is kept only if its primary-key table equals the restricted table
                        // exactly, and it also matches the schema and catalog restrictions when
                        // those are set. Example: with table "orders", no schema and catalog "p1",
                        // a key pointing at p1.any.orders stays and one pointing at
                        // p1.any.customers is removed.
                        keys.removeIf(key -> !key.getPKTableName().equals(restrictTableName)
                                || (restrictSchemaName != null && !key.getPKSchemaName().equals(restrictSchemaName))
                                || (restrictCatalogName != null && !key.getPKCatalogName().equals(restrictCatalogName)));
                    }

                    return keys;
                } catch (Exception e) {
                    // a table that is not found yields no keys
                    if (e.getCause() != null && e.getCause() instanceof GoogleJsonResponseException &&
                            ((GoogleJsonResponseException) e.getCause()).getStatusCode() == 404) {
                        LogUtilities.logDebug(
                                String.format("Table %s.%s.%s was not found.", m_table.getCatalogName(),
                                        m_table.getSchemaName(), m_table.getTableName()),
                                m_connLogger);

                        return new ArrayList<>();
                    } else {
                        throw e;
                    }
                }
            }
        }.executeWithRetry();
    }

    /**
     * Queries GBQ for exported foreign keys information.
     *
     */
    public List<BQForeignKey> getExportForeignKeys() throws ErrorException
    {
        LogUtilities.logFunctionEntrance(m_connLogger);
        return new BQMetadataRetryRequest<List<BQForeignKey>>(m_connLogger) {
            @Override
            public List<BQForeignKey> execute() throws Exception {
                try {
                    // Unlike the other two lookups, a 404 here returns an empty list without a
                    // debug log.
                    return m_bqMetadataUtils.getExportForeignKeys(m_table);
                } catch (Exception e) {
                    if (e.getCause() != null && e.getCause() instanceof GoogleJsonResponseException &&
                            ((GoogleJsonResponseException) e.getCause()).getStatusCode() == 404) {
                        return new ArrayList<>();
                    } else {
                        throw e;
                    }
                }
            }
        }.executeWithRetry();
    }
}
