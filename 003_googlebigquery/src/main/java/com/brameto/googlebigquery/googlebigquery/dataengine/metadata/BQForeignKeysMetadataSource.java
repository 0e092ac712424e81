/*
 * Serves foreign-key metadata rows for one table as a forward-only cursor over a list of
 * BQForeignKey objects. The constructor checks the restrictions and chooses the fetch type.
 * moveToNextRow runs executeFetch while the base class reports no metadata fetch started, then
 * loads the list and advances an index. getMetadata reads one column of the key at that index. A
 * failure while moving is kept in m_cachedException and rethrown by the next getMetadata call, and
 * closeCursor clears the started flag so the next move begins again at index 0.
 */
package com.brameto.googlebigquery.googlebigquery.dataengine.metadata;

import com.brameto.googlebigquery.dsi.dataengine.filters.IFilter;
import com.brameto.googlebigquery.dsi.dataengine.utilities.DSITypeUtilities;
import com.brameto.googlebigquery.dsi.dataengine.utilities.DataWrapper;
import com.brameto.googlebigquery.dsi.dataengine.utilities.MetadataSourceColumnTag;
import com.brameto.googlebigquery.googlebigquery.client.metadata.BQMetadataExecutor;
import com.brameto.googlebigquery.googlebigquery.core.BQConnection;
import com.brameto.googlebigquery.googlebigquery.core.BQDriver;
import com.brameto.googlebigquery.googlebigquery.exceptions.BQMessageKey;
import com.brameto.googlebigquery.support.ILogger;
import com.brameto.googlebigquery.support.LogUtilities;
import com.brameto.googlebigquery.support.exceptions.ErrorException;

import java.util.List;
import java.util.Map;

/**
 * Each *_FILTER_IDX constant names one slot of the six-element m_filters array, and
 * passdownFilters stores a filter in the slot matching its column tag.
 */
public class BQForeignKeysMetadataSource extends BQMetadataSource {

    // Filters
    public static final int FOREIGN_CATALOG_FILTER_IDX = 0;
    public static final int FOREIGN_SCHEMA_FILTER_IDX = 1;
    public static final int FOREIGN_TABLE_FILTER_IDX = 2;
    public static final int PRIMARY_CATALOG_FILTER_IDX = 3;
    public static final int PRIMARY_SCHEMA_FILTER_IDX = 4;
    public static final int PRIMARY_TABLE_FILTER_IDX = 5;

    // Foreign Keys retrieved flag
    protected boolean m_hasStartedforeignKeysFetch = false;

    // Index of current foreign key.
    protected int m_foreignKeyIdx = 0;

    // All the filtered foreign keys.
    protected List<BQForeignKey> m_foreignKeys;

    // Fetch type of metadata. Default is FOREIGNKEY.
    protected BQMetadataExecutor.FetchType m_foreignKeyType = BQMetadataExecutor.FetchType.FOREIGNKEY;

    /**
     * Creates an instance of the foreign keys metadata source and sets the table
     * restrictions.
     *
     * @param in_log
     *        Logger object.
     * @param in_connection
     *        BQ connection object.
     * @param in_restrictions
     *        The restrictions on the metadata table.
     * @throws ErrorException
     *         Table name is required.
     */
    public BQForeignKeysMetadataSource(final ILogger in_log, BQConnection in_connection,
                                       Map<MetadataSourceColumnTag, String> in_restrictions)
        throws ErrorException
    {
        // The checks below read m_restrictions rather than in_restrictions, so they depend on the
        // base constructor having set it.
        super(in_log, in_connection, in_restrictions);

        LogUtilities.logFunctionEntrance(m_logger);

        // One slot per *_FILTER_IDX constant, indices 0 to 5, and each slot stays null until
        // passdownFilters fills it.
        m_filters = new IFilter[6];

        // A catalog or schema restriction requires the matching table name, and
        // at least one table name must be given.
        //
        if ((m_restrictions.get(MetadataSourceColumnTag.PRIMARY_KEY_SCHEMA_NAME) == null
             && m_restrictions.get(MetadataSourceColumnTag.PRIMARY_KEY_CATALOG_NAME) == null)
            || m_restrictions.get(MetadataSourceColumnTag.PRIMARY_KEY_TABLE_NAME) != null)
        {
            // The foreign side follows the same rule, so {FOREIGN_KEY_SCHEMA_NAME: "s"} alone
            // falls to the else branch and throws, while {FOREIGN_KEY_TABLE_NAME: "t"} passes.
            if ((m_restrictions.get(MetadataSourceColumnTag.FOREIGN_KEY_SCHEMA_NAME) == null
                  && m_restrictions.get(MetadataSourceColumnTag.FOREIGN_KEY_CATALOG_NAME) == null)
                 || m_restrictions.get(MetadataSourceColumnTag.FOREIGN_KEY_TABLE_NAME) != null)
            {
                // An empty restriction map reaches this branch and throws. With only the primary
                // table given, the type becomes EXPORTFOREIGNKEY. With the foreign table given,
                // with or without a primary table, FOREIGNKEY stays.
                if (m_restrictions.get(MetadataSourceColumnTag.PRIMARY_KEY_TABLE_NAME) == null
                    && m_restrictions.get(MetadataSourceColumnTag.FOREIGN_KEY_TABLE_NAME) == null)
                {
                    throw BQDriver.s_BQMessages.createGeneralException(
                        BQMessageKey.METADATA_FETCH_ERR.name(),
                        new String[]{"Table name is required for listing foreign keys."});
                }
                else if (m_restrictions.get(MetadataSourceColumnTag.PRIMARY_KEY_TABLE_NAME) != null
                         && m_restrictions.get(MetadataSourceColumnTag.FOREIGN_KEY_TABLE_NAME) == null)
                {
                    // Export foreign keys metadata.
                    //
                    m_foreignKeyType = BQMetadataExecutor.FetchType.EXPORTFOREIGNKEY;
                }
            }
            else
            {
                throw BQDriver.s_BQMessages.createGeneralException(
                    BQMessageKey.METADATA_FETCH_ERR.name(),
                    new String[]{"Table name is required for listing foreign keys."});
            }
        }
        else
        {
            // Reached when a primary schema or catalog is given without PRIMARY_KEY_TABLE_NAME,
            // and all three rejections carry the same message.
            throw BQDriver.s_BQMessages.createGeneralException(
                BQMessageKey.METADATA_FETCH_ERR.name(),
                new String[]{"Table name is required for listing foreign keys."});
        }
    }

    @Override
    public void close()
    {
        LogUtilities.logFunctionEntrance(m_logger);

        // Closing only resets the cursor flag through closeCursor.
        closeCursor();
    }

    @Override
    public void closeCursor()
    {
        LogUtilities.logFunctionEntrance(m_logger);

        // Clearing this flag makes hasMoreRows report true again, and the next moveToNextForeinKey
        // restarts at index 0 and re-reads the list from m_metadataResult, which is not cleared
        // here.
        m_hasStartedforeignKeysFetch = false;
    }

    @Override
    public void passdownFilters(List<IFilter> in_filters)
        throws ErrorException
    {
        LogUtilities.logFunctionEntrance(m_logger);

        // Each filter goes into the slot named after its column tag, so a second filter with the
        // same tag replaces the first, and an empty list leaves every slot null.
        for (IFilter filter : in_filters)
        {
            switch (filter.getColumnTag())
            {
                case PRIMARY_KEY_CATALOG_NAME:
                    m_filters[PRIMARY_CATALOG_FILTER_IDX] = filter;
                    break;
                case PRIMARY_KEY_SCHEMA_NAME:
                    m_filters[PRIMARY_SCHEMA_FILTER_IDX] = filter;
                    break;
                case PRIMARY_KEY_TABLE_NAME:
                    m_filters[PRIMARY_TABLE_FILTER_IDX] = filter;
                    break;
                case FOREIGN_KEY_CATALOG_NAME:
                    m_filters[FOREIGN_CATALOG_FILTER_IDX] = filter;
                    break;
                case FOREIGN_KEY_SCHEMA_NAME:
                    m_filters[FOREIGN_SCHEMA_FILTER_IDX] = filter;
                    break;
                case FOREIGN_KEY_TABLE_NAME:
                    m_filters[FOREIGN_TABLE_FILTER_IDX] = filter;
                    break;
                default:
                    // An unsupported tag throws after the filters before it in the list have
                    // already been stored.
                    throw BQDriver.s_BQMessages.createGeneralException(
                        BQMessageKey.METADATA_FUNCTION_NOT_FOUND_ERR.name(),
                        new String[]{filter.getColumnTag().toString()});
            }
        }
    }

    @Override
    public boolean getMetadata(
        final MetadataSourceColumnTag in_columnTag,
        long in_cellOffset,
        long in_maxCellSize,
        DataWrapper in_dataWrapper)
        throws ErrorException
    {
        LogUtilities.logFunctionEntrance(
            m_logger, in_columnTag, in_cellOffset, in_maxCellSize);

        // moveToNextRow sets this when moving failed, so the failure surfaces on the first column
        // read of that row.
        if (null != m_cachedException)
        {
            throw m_cachedException;
        }

        // Precondition: the last moveToNextRow returned true, so m_foreignKeys is loaded and
        // m_foreignKeyIdx is inside its bounds. Otherwise this get fails on a null list or an
        // out-of-range index.
        BQForeignKey currentPrimary = m_foreignKeys.get(m_foreignKeyIdx);

        switch (in_columnTag)
        {
            case PRIMARY_KEY_CATALOG_NAME:
                // String cells go through outputVarCharStringData with the caller's offset and
                // maximum cell size, and its result becomes this method's result.
                return DSITypeUtilities.outputVarCharStringData(currentPrimary.getPKCatalogName(),
                                                                in_dataWrapper, in_cellOffset,
                                                                in_maxCellSize);
            case PRIMARY_KEY_SCHEMA_NAME:
                return DSITypeUtilities.outputVarCharStringData(currentPrimary.getPKSchemaName(),
                                                                in_dataWrapper, in_cellOffset,
                                                                in_maxCellSize);
            case PRIMARY_KEY_TABLE_NAME:
                return DSITypeUtilities.outputVarCharStringData(currentPrimary.getPKTableName(),
                                                                in_dataWrapper, in_cellOffset,
                                                                in_maxCellSize);
            case FOREIGN_KEY_CATALOG_NAME:
                return DSITypeUtilities.outputVarCharStringData(currentPrimary.getFKCatalogName(),
                                                                in_dataWrapper, in_cellOffset,
                                                                in_maxCellSize);
            case FOREIGN_KEY_SCHEMA_NAME:
                return DSITypeUtilities.outputVarCharStringData(currentPrimary.getFKSchemaName(),
                                                                in_dataWrapper, in_cellOffset,
                                                                in_maxCellSize);
            case FOREIGN_KEY_TABLE_NAME:
                return DSITypeUtilities.outputVarCharStringData(currentPrimary.getFKTableName(),
                                                                in_dataWrapper, in_cellOffset,
                                                                in_maxCellSize);
            case PRIMARY_KEY_COLUMN_NAME:
                return DSITypeUtilities.outputVarCharStringData(currentPrimary.getPKColumnName(),
                                                                in_dataWrapper, in_cellOffset,
                                                                in_maxCellSize);
            case FOREIGN_KEY_COLUMN_NAME:
                return DSITypeUtilities.outputVarCharStringData(currentPrimary.getFKColumnName(),
                                                                in_dataWrapper, in_cellOffset,
                                                                in_maxCellSize);
            case KEY_SEQ:
                // KEY_SEQ is written as a small integer in one call, and false is returned as for
                // every non-string cell here.
                in_dataWrapper.setSmallInt(currentPrimary.getKeySequence());
                return false;
            case FOREIGN_KEY_NAME:
                return DSITypeUtilities.outputVarCharStringData(currentPrimary.getForeignKeyName(),
                                                                in_dataWrapper, in_cellOffset,
                                                                in_maxCellSize);
            case PRIMARY_KEY_NAME:
                return DSITypeUtilities.outputVarCharStringData(currentPrimary.getFKColumnName(),
                                                                in_dataWrapper, in_cellOffset,
                                                                in_maxCellSize);
            case FOREIGN_KEY_UPDATE_RULE:
                // Update rule, delete rule and deferrability are always written as SQL NULL of
                // type SMALLINT, whatever the key.
                in_dataWrapper.setNull(java.sql.Types.SMALLINT);
                return false;
            case FOREIGN_KEY_DELETE_RULE:
                in_dataWrapper.setNull(java.sql.Types.SMALLINT);
                return false;
            case DEFERRABILITY:
                in_dataWrapper.setNull(java.sql.Types.SMALLINT);
                return false;
            default:
                // Any other tag throws METADATA_FUNCTION_NOT_FOUND_ERR carrying the tag's name.
                throw BQDriver.s_BQMessages.createGeneralException(
                    BQMessageKey.METADATA_FUNCTION_NOT_FOUND_ERR.name(),
                    new String[]{in_columnTag.toString()});
        }
    }

    @Override
    public boolean hasMoreRows()
    {
        LogUtilities.logFunctionEntrance(m_logger);

        // True only before the first move. Once moveToNextForeinKey sets the flag this returns
        // false, and the caller must rely on moveToNextRow's result to continue.
        return !m_hasStartedforeignKeysFetch;
    }

    @Override
    public boolean moveToNextRow()
    {
        LogUtilities.logFunctionEntrance(m_logger);

        try
        {
            // This override declares no checked exception, so failures from the helper are caught
            // below rather than passed on.
            return moveToNextForeinKey();
        }
        catch (ErrorException e)
        {
            m_cachedException = e;
            // Returning true makes the caller go on to read the row, and getMetadata then rethrows
            // the stored error.
            return true;
        }
    }

    /**
     * Attempt to move the cursor pointing to a foreign key. Will need to make
     * a request on first call.
     *
     * @return True if the cursor has not yet left the result set.
     * @throws ErrorException
     *         Thrown in case of an error.
     */
    protected boolean moveToNextForeinKey()
        throws ErrorException
    {
        LogUtilities.logFunctionEntrance(m_logger);

        // Fetches with the type chosen in the constructor, FOREIGNKEY or EXPORTFOREIGNKEY, only
        // while the base class reports the metadata fetch as not started.
        if (!m_hasStartedMetadataFetch)
        {
            m_metadataResult = executeFetch(m_foreignKeyType);
        }

        if (!m_hasStartedforeignKeysFetch)
        {
            // First move after construction or closeCursor: the index starts at 0 and the list is
            // taken from the fetched result.
            m_foreignKeyIdx = 0;
            m_hasStartedforeignKeysFetch = true;
            m_foreignKeys = m_metadataResult.getForeignKeys();
        }
        else
        {
            // Each later move advances one key.
            m_foreignKeyIdx++;
        }

        // With two keys, the first three moves see indices 0, 1 and 2 and return true, true and
        // false. An empty list returns false on the first move.
        if (m_foreignKeys.isEmpty() || m_foreignKeyIdx >= m_foreignKeys.size())
        {
            return false;
        }

        return true;
    }
}
