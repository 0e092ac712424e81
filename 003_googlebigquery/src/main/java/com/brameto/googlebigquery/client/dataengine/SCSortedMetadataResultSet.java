/*
 * Presents catalog-metadata rows in a fixed sort order. The constructor drains every message from
 * a row cache into one data source: a single caching source, or a compound of several whose row
 * numbers continue across messages. It then sorts a list of row indexes with a comparator chosen
 * by the metadata source ID. Each comparator builds a key object once per row, by moving the data
 * source to that row and reading the columns that matter, and caches it. Keys compare field by
 * field and stop at the first difference, placing nulls before or after non-null values according
 * to the connection's null-collation setting. Row navigation walks the sorted index iterator and
 * moves the shared data source to each row in turn, and closing the cursor empties the iterator.
 */
package com.brameto.googlebigquery.client.dataengine;

import com.brameto.googlebigquery.client.communication.Message;
import com.brameto.googlebigquery.client.core.SCStatement;
import com.brameto.googlebigquery.client.dataengine.cache.RowCache;
import com.brameto.googlebigquery.client.protocol.slick.CachingResultsetDataSource;
import com.brameto.googlebigquery.client.protocol.slick.CompoundResultSetDataSource;
import com.brameto.googlebigquery.dsi.dataengine.utilities.MetadataSourceID;
import com.brameto.googlebigquery.dsi.dataengine.utilities.OrderType;
import com.brameto.googlebigquery.dsi.exceptions.ConversionFailed;
import com.brameto.googlebigquery.dsi.exceptions.IncorrectTypeException;
import com.brameto.googlebigquery.support.exceptions.ErrorException;
import com.brameto.googlebigquery.utilities.JDBCVersion;

import java.sql.DatabaseMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

/**
 * This implementation of SCBaseResultSet sorts rows from the underlying
 * datasource before returning them. It is used for Metadata ResultSets.
 *
 * @see SCBaseResultSet
 */
public class SCSortedMetadataResultSet extends SCBaseResultSet {
    /**
     * The column positions below are indexes passed to getSqlDataSource when sort keys are built,
     * with the catalog column at 0. Each group belongs to one metadata kind.
     */
    private static int COL_PRIV_COLUMN_NAME_COLUMN = 3;

    private static int COL_PRIV_PRIVILEGE_COLUMN = 6;

    /**
     * Read by FunctionsRowKey(boolean) for FUNCTIONS_JDBC4 rows. Here the specific name is at
     * index 5, but in the PROCEDURES layout below it is at 8.
     */
    private static int FUNCTIONS_CATALOG_COLUMN = 0;
    private static int FUNCTIONS_SCHEMA_COLUMN = 1;
    private static int FUNCTIONS_NAME_COLUMN = 2;
    private static int FUNCTIONS_SPECIFIC_NAME_COLUMN = 5;

    private static int PROCEDURES_CATALOG_COLUMN = 0;
    private static int PROCEDURES_SCHEMA_COLUMN = 1;
    private static int PROCEDURES_NAME_COLUMN = 2;
    private static int PROCEDURES_SPECIFIC_NAME_COLUMN = 8;

    /**
     * Read by ProcedureColsRowKey() for PROCEDURE_COLUMNS rows, while the FUNC_COLS_* group below
     * feeds the boolean overload. The specific name, column type and ordinal position sit at
     * different indexes in the two layouts.
     */
    private static int PROC_COLS_CATALOG_COLUMN = 0;
    private static int PROC_COLS_SCHEMA_COLUMN = 1;
    private static int PROC_COLS_NAME_COLUMN = 2;
    private static int PROC_COLS_SPECIFIC_NAME_COLUMN = 19;
    private static int PROC_COLS_COLTYPE_COLUMN = 4;
    private static int PROC_COLS_ORDINAL_POS_COLUMN = 17;

    private static int FUNC_COLS_CATALOG_COLUMN = 0;
    private static int FUNC_COLS_SCHEMA_COLUMN = 1;
    private static int FUNC_COLS_NAME_COLUMN = 2;
    private static int FUNC_COLS_SPECIFIC_NAME_COLUMN = 16;
    private static int FUNC_COLS_COLTYPE_COLUMN = 4;
    private static int FUNC_COLS_ORDINAL_POS_COLUMN = 14;

    private static int PSEUDO_COLS_CATALOG_COLUMN = 0;
    private static int PSEUDO_COLS_SCHEMA_COLUMN = 1;
    private static int PSEUDO_COLS_NAME_COLUMN = 2;
    private static int PSEUDO_COLS_COLUMN_NAME_COLUMN = 3;

    private static int PK_COLS_COLNAME_COL = 3;

    /**
     * Statistics keys order by non-unique flag, then index type, then index name, then ordinal
     * position, in that order of fields.
     */
    private static int STATISTICS_NON_UNIQUE_COL = 3;
    private static int STATISTICS_TYPE_COL = 6;
    private static int STATISTICS_NAME_COL = 5;
    private static int STATISTICS_ORDINAL_POS_COL = 7;

    private static int TYPE_INFO_TYPE_COL = 1;

    private static int SCHEMA_ONLY_CATALOG_COL = 0;
    private static int SCHEMA_ONLY_SCHEMA_COL = 1;

    /**
     * The data source that every comparator and every row move works on. It is assigned once in
     * the constructor, before sorting starts, so createComparator can reach it through
     * getDataSource.
     */
    private final IResultDataSource m_dataSource;
    /**
     * Row indexes in sorted order; each successful call to doMoveToNextRow consumes one.
     */
    private Iterator<Integer> m_rows;
    /**
     * Value of connection property 89, read once and passed to every key comparison.
     * RowKey.compare accepts only 0, 1, 2 and 4.
     */
    private final int m_nullCollation;

    public SCSortedMetadataResultSet(final SCStatement in_parentStatement, final List<SCColumn> in_columns, final RowCache cache,
        final Long maxRows, final WarningListenerProxy in_warningListenerProxy, final MetadataSourceID in_metadataID,
        final OrderType orderType, final JDBCVersion in_jdbcVer) throws ErrorException {
        super(maxRows, in_warningListenerProxy);

        // Get the null collation type (connection property 89).
        try {
            // Any failure while reading the property, including a checked one, is rethrown
            // unchecked, so the result set is never built without a collation value.
            m_nullCollation = in_parentStatement.getParentConnection().getProperty(89).getInt();
        } catch (final Exception e) {
            throw new RuntimeException(e);
        }

        // Drains the cache completely before any source is built. The loop stops at the first null
        // message, so every message fetched before that must be kept here.
        final List<Message> messages = new ArrayList<>();
        for (Message msg = cache.getNextMessage(); msg != null; msg = cache.getNextMessage()) {
            messages.add(msg);
        }

        // At least one message is expected. With assertions disabled, an empty list falls into the
        // compound branch below because its size is not 1.
        assert !messages.isEmpty();

        // Collects the raw caching sources, before any catalog-function wrapping, so that
        // setIgnoreWarnings can be called on each of them after sorting.
        final List<CachingResultsetDataSource> createdSources = new ArrayList<>();
        // A single message needs no compound source. Its rows start at global row 0, and it goes
        // through the same catalog-function wrapping step as the compound children.
        if (messages.size() == 1) {
            createdSources.add(new CachingResultsetDataSource(
                in_parentStatement, in_warningListenerProxy, in_columns, messages.get(0), 0L));

            m_dataSource = SCDataEngine.wrapResultDataSourceForCatalogFunctionIfNeeded(
                createdSources.get(0), in_warningListenerProxy, in_parentStatement.getConversionConfig(), in_metadataID, in_jdbcVer);
        } else {
            // Joins several messages. The factory turns each message into a child source whose
            // first row number continues from where the previous child ended.
            m_dataSource = new CompoundResultSetDataSource(messages, new CompoundResultSetDataSource.ChildSourceFactory() {
                // Running total of rows in the children created so far; it becomes the starting
                // offset of the next child. For example, children of 10 and 5 rows start at
                // offsets 0 and 10, and a third child would start at 15.
                private long m_rowOffset;

                @Override
                public IResultDataSource create(final Message msg) throws ErrorException {
                    createdSources.add(new CachingResultsetDataSource(
                        in_parentStatement, in_warningListenerProxy, in_columns, msg, m_rowOffset));
                    // Reads back the source just added, so its row count can advance the offset.
                    final IResultDataSource src = createdSources.get(createdSources.size() - 1);

                    // The offset grows only after the child has been built with the old value, so
                    // each child starts exactly where the previous one ended.
                    m_rowOffset += src.getNumRows();
                    return SCDataEngine.wrapResultDataSourceForCatalogFunctionIfNeeded(
                        src, in_warningListenerProxy, in_parentStatement.getConversionConfig(), in_metadataID, in_jdbcVer);
                }
            });
        }

        // Sorting happens eagerly here: the keys of all rows are read from the data source now,
        // and any read failure surfaces as a RuntimeException from this constructor.
        m_rows = fetchAndSort(createComparator(in_metadataID, orderType, getDataSource()));

        // Sorting is done; stop ignoring warnings on the created sources.
        for (final CachingResultsetDataSource source : createdSources) {
            source.setIgnoreWarnings(false);
        }
    }

    /**
     * Sorts row positions, not row data. The list holds 0 to numRows-1, and the comparator looks
     * up the key for each position. Collections.sort is stable, so rows with equal keys keep their
     * source order. With zero rows the returned iterator is simply empty.
     */
    private Iterator<Integer> fetchAndSort(final Comparator<Integer> comparator) {
        final int numRows = m_dataSource.getNumRows();
        final List<Integer> rows = new ArrayList<>(numRows);
        for (int i = 0; i < numRows; ++i) {
            rows.add(Integer.valueOf(i));
        }

        Collections.sort(rows, comparator);
        return rows.iterator();
    }

    /**
     * Create the comparator function used to sort rows depending on the MetaDataSourceID.
     * @param metadataID The source of the metadata retrieved.
     * @param orderType The type of ordering required.
     * @return Returns an appropriate comparator
     */
    private Comparator<Integer> createComparator(final MetadataSourceID metadataID, final OrderType orderType, final IResultDataSource dataSource) {
        // Picks the key class for the metadata kind. Each anonymous RowComparator only says how to
        // build one row's key; caching comes from RowComparator and null handling from RowKey. An
        // ID without a case here fails with a RuntimeException.
        switch (metadataID) {
        case COLUMN_PRIVILEGES:
            return new RowComparator<ColumnPrivilegesRowKey>(this.getDataSource()) {
                @Override
                protected ColumnPrivilegesRowKey doGetRowKey(IResultDataSource in_dataSource)
                    throws ErrorException, IncorrectTypeException, SQLException,
                        ConversionFailed {
                    return new ColumnPrivilegesRowKey();
                }
            };
        // FUNCTIONS_JDBC4 and PROCEDURES share FunctionsRowKey but call different constructors,
        // and so read different column indexes. The boolean value itself is never read.
        case FUNCTIONS_JDBC4:
            return new RowComparator<FunctionsRowKey>(this.getDataSource()) {
                @Override
                protected FunctionsRowKey doGetRowKey(IResultDataSource in_dataSource)
                    throws ErrorException, IncorrectTypeException, SQLException,
                        ConversionFailed {
                    return new FunctionsRowKey(true);
                }
            };
        // Function columns reuse the procedure-column key, with the FUNC_COLS_* indexes selected
        // by the boolean overload.
        case FUNCTION_COLUMNS_JDBC4:
            return new RowComparator<ProcedureColsRowKey>(this.getDataSource()) {
                @Override
                protected ProcedureColsRowKey doGetRowKey(IResultDataSource in_dataSource)
                    throws ErrorException, IncorrectTypeException, SQLException,
                        ConversionFailed {
                    return new ProcedureColsRowKey(true);
                }
            };
        case PROCEDURE_COLUMNS:
            return new RowComparator<ProcedureColsRowKey>(this.getDataSource()) {
                @Override
                protected ProcedureColsRowKey doGetRowKey(IResultDataSource in_dataSource)
                    throws ErrorException, IncorrectTypeException, SQLException,
                        ConversionFailed {
                    return new ProcedureColsRowKey();
                }
            };
        case PSEUDO_COLUMNS_JDBC41:
            return new RowComparator<PseudoColsRowKey>(this.getDataSource()) {
                @Override
                protected PseudoColsRowKey doGetRowKey(IResultDataSource in_dataSource)
                    throws ErrorException, IncorrectTypeException, SQLException,
                        ConversionFailed {
                    return new PseudoColsRowKey();
                }
            };
        case PRIMARY_KEYS:
            return new RowComparator<PKRowKey>(this.getDataSource()) {
                @Override
                protected PKRowKey doGetRowKey(IResultDataSource in_dataSource)
                    throws ErrorException, IncorrectTypeException, SQLException,
                        ConversionFailed {
                    return new PKRowKey();
                }
            };
        case PROCEDURES:
            return new RowComparator<FunctionsRowKey>(this.getDataSource()) {
                @Override
                protected FunctionsRowKey doGetRowKey(IResultDataSource in_dataSource)
                    throws ErrorException, IncorrectTypeException, SQLException,
                        ConversionFailed {
                    return new FunctionsRowKey();
                }
            };
        case STATISTICS:
            return new RowComparator<StatisticsRowKey>(this.getDataSource()) {
                @Override
                protected StatisticsRowKey doGetRowKey(IResultDataSource in_dataSource)
                    throws ErrorException, IncorrectTypeException, SQLException,
                        ConversionFailed {
                    return new StatisticsRowKey();
                }
            };
        case TYPE_INFO:
            return new RowComparator<TypeInfoRowKey>(this.getDataSource()) {
                @Override
                protected TypeInfoRowKey doGetRowKey(IResultDataSource in_dataSource)
                    throws ErrorException, IncorrectTypeException, SQLException,
                        ConversionFailed {
                    return new TypeInfoRowKey();
                }
            };
        case SCHEMA_ONLY:
            return new RowComparator<SchemaOnlyRowKey>(this.getDataSource()) {
                @Override
                protected SchemaOnlyRowKey doGetRowKey(IResultDataSource in_dataSource)
                    throws ErrorException, IncorrectTypeException, SQLException,
                        ConversionFailed {
                    return new SchemaOnlyRowKey();
                }
            };
        default:
            throw new RuntimeException("Unexpected metadata source ID " + metadataID);
        }
    }

    /**
     * Moves the shared data source to the next row in sorted order, so that later column reads on
     * this result set see that row. Returns false once every sorted index has been used.
     */
    @Override
    protected boolean doMoveToNextRow() throws ErrorException {
        if (m_rows.hasNext()) {
            getDataSource().setCurrentRow(m_rows.next().intValue());
            return true;
        } else {
            return false;
        }
    }

    @Override
    protected void doCloseCursor() throws ErrorException {
        // After the base close, the iterator is replaced by an empty one, so any further move
        // returns false and no longer moves the data source.
        super.doCloseCursor();
        m_rows = Collections.<Integer>emptyList().iterator();
    }

    @Override
    protected IResultDataSource getDataSource() {
        return m_dataSource;
    }

    // Specialization of comparator for schemas only metadata sorted by catalog and then schema.
    private class SchemaOnlyRowKey extends RowKey<SchemaOnlyRowKey> {
        private final String m_catalog;
        private final String m_schema;

        /**
         * Like every key constructor here, reads the row the data source is currently on;
         * RowComparator.getRowKey sets that row just before calling it.
         */
        public SchemaOnlyRowKey() throws
            IncorrectTypeException, ErrorException, SQLException, ConversionFailed {
            m_catalog = getSqlDataSource(SCHEMA_ONLY_CATALOG_COL).getString();
            m_schema  = getSqlDataSource(SCHEMA_ONLY_SCHEMA_COL ).getString();
        }

        @Override
        public int compareTo(final SchemaOnlyRowKey other, final int in_nullCollation) {
            // The catalog decides first, and the schema only breaks ties between rows with equal
            // catalogs.
            return mergeComparisons(
                compare(m_catalog, other.m_catalog, in_nullCollation),
                compare(m_schema,  other.m_schema,  in_nullCollation));
        }
    }

    // Specialization of comparator for type info sorted by data type.
    private class TypeInfoRowKey extends RowKey<TypeInfoRowKey> {
        private final Integer m_type;

        public TypeInfoRowKey() throws
            IncorrectTypeException, ErrorException, SQLException, ConversionFailed {
            // The data-type codes are compared as integers, so rows come out in ascending order of
            // type code.
            m_type = getSqlDataSource(TYPE_INFO_TYPE_COL).getInt();
        }

        @Override
        public int compareTo(final TypeInfoRowKey other, final int in_nullCollation) {
            return compare(m_type, other.m_type, in_nullCollation);
        }
    }

    // Specialization of comparator for statistics sorted by nonUnique, type, name and ordinalPos.
    private class StatisticsRowKey extends RowKey<StatisticsRowKey> {
        /**
         * Boxed types let a SQL NULL be held as null, so null collation can place it.
         */
        private final Boolean m_nonUnique;
        private final Integer m_type;
        private final String  m_name;
        private final Integer m_ordinalPos;

        public StatisticsRowKey() throws
            IncorrectTypeException, ErrorException, SQLException, ConversionFailed {
            // The value is read first and wasNull is checked on the same column right after. A SQL
            // NULL is therefore stored as null rather than as the primitive result, and null
            // collation then places it. Type and ordinal position use the same pattern.
            final boolean nonUnique = getSqlDataSource(STATISTICS_NON_UNIQUE_COL).getBoolean();
            m_nonUnique = getSqlDataSource(STATISTICS_NON_UNIQUE_COL).wasNull() ? null : nonUnique;

            final int type = getSqlDataSource(STATISTICS_TYPE_COL).getInt();
            m_type = getSqlDataSource(STATISTICS_TYPE_COL).wasNull() ? null : type;

            m_name = getSqlDataSource(STATISTICS_NAME_COL).getString();

            final int ordinalPos = getSqlDataSource(STATISTICS_ORDINAL_POS_COL).getInt();
            m_ordinalPos = getSqlDataSource(STATISTICS_ORDINAL_POS_COL).wasNull() ? null : ordinalPos;
        }

        @Override
        public int compareTo(final StatisticsRowKey other, final int in_nullCollation) {
            // Boolean compareTo puts false before true, so rows whose non-unique flag is false
            // sort first. Ties fall through to type, then name, then ordinal position.
            return mergeComparisons(
                compare(m_nonUnique, other.m_nonUnique, in_nullCollation),
                compare(m_type,      other.m_type,      in_nullCollation),
                compare(m_name,      other.m_name,      in_nullCollation),
                compare(m_ordinalPos, other.m_ordinalPos, in_nullCollation));
        }
    }

    // Specialization of comparator for primary keys sorted by column name
    private class PKRowKey extends RowKey<PKRowKey> {
        private final String m_columnName;

        public PKRowKey() throws IncorrectTypeException, ErrorException, SQLException,
            ConversionFailed {
            // Only the column name is read, so primary-key rows sort by column name alone, and
            // rows with the same name keep their source order.
            m_columnName = getSqlDataSource(PK_COLS_COLNAME_COL).getString();
        }

        @Override
        public int compareTo(final PKRowKey other, final int in_nullCollation) {
            return compare(m_columnName, other.m_columnName, in_nullCollation);
        }
    }

    // Specialization of comparator for pseudo columns sorted by catalog, schema, name then column name.
    private class PseudoColsRowKey extends RowKey<PseudoColsRowKey> {
        private final String m_catalog;
        private final String m_schema;
        private final String m_name;
        private final String m_columnName;

        public PseudoColsRowKey() throws IncorrectTypeException, ErrorException, SQLException, ConversionFailed {
            m_catalog    = getSqlDataSource(PSEUDO_COLS_CATALOG_COLUMN).getString();
            m_schema     = getSqlDataSource(PSEUDO_COLS_SCHEMA_COLUMN).getString();
            m_name       = getSqlDataSource(PSEUDO_COLS_NAME_COLUMN).getString();
            m_columnName = getSqlDataSource(PSEUDO_COLS_COLUMN_NAME_COLUMN).getString();
        }

        @Override
        public int compareTo(final PseudoColsRowKey other, final int in_nullCollation) {
            return mergeComparisons(
                compare(m_catalog,    other.m_catalog,    in_nullCollation),
                compare(m_schema,     other.m_schema,     in_nullCollation),
                compare(m_name,       other.m_name,       in_nullCollation),
                compare(m_columnName, other.m_columnName, in_nullCollation));
        }
    }

    // Specialization of comparator for procedure columns arranged
    // by catalog, schema, procedure name, specific name, column type, ordinal position
    private class ProcedureColsRowKey extends RowKey<ProcedureColsRowKey> {
        private final String m_catalog;
        private final String m_schema;
        private final String m_name;
        private final String m_specificName;
        private final Short m_columnType;
        private final Integer m_ordinalPos;

        public ProcedureColsRowKey() throws IncorrectTypeException, ErrorException, SQLException, ConversionFailed {
            m_catalog = getSqlDataSource(PROC_COLS_CATALOG_COLUMN).getString();
            m_schema = getSqlDataSource(PROC_COLS_SCHEMA_COLUMN).getString();
            m_name = getSqlDataSource(PROC_COLS_NAME_COLUMN).getString();
            m_specificName = getSqlDataSource(PROC_COLS_SPECIFIC_NAME_COLUMN).getString();
            final short columnType = getSqlDataSource(PROC_COLS_COLTYPE_COLUMN).getShort();
            // The raw column type is mapped to a rank before it is stored, so the key sorts by
            // role group rather than by the raw constant. A null type stays null.
            m_columnType = getProcedureColumnTypeComparisonKey(getSqlDataSource(PROC_COLS_COLTYPE_COLUMN).wasNull() ? null : columnType);
            final int ordinalPos = getSqlDataSource(PROC_COLS_ORDINAL_POS_COLUMN).getInt();
            m_ordinalPos = getSqlDataSource(PROC_COLS_ORDINAL_POS_COLUMN).wasNull() ? null : ordinalPos;
        }

        /**
         * The flag is not read. This overload exists to read the FUNC_COLS_* indexes, where the
         * specific name and ordinal position sit at 16 and 14 instead of 19 and 17.
         */
        public ProcedureColsRowKey(final boolean isJDBC4) throws IncorrectTypeException, ErrorException, SQLException, ConversionFailed {
            m_catalog = getSqlDataSource(FUNC_COLS_CATALOG_COLUMN).getString();
            m_schema = getSqlDataSource(FUNC_COLS_SCHEMA_COLUMN).getString();
            m_name = getSqlDataSource(FUNC_COLS_NAME_COLUMN).getString();
            m_specificName = getSqlDataSource(FUNC_COLS_SPECIFIC_NAME_COLUMN).getString();
            final short columnType = getSqlDataSource(FUNC_COLS_COLTYPE_COLUMN).getShort();
            m_columnType = getProcedureColumnTypeComparisonKey(getSqlDataSource(FUNC_COLS_COLTYPE_COLUMN).wasNull() ? null : columnType);
            final int ordinalPos = getSqlDataSource(FUNC_COLS_ORDINAL_POS_COLUMN).getInt();
            m_ordinalPos = getSqlDataSource(FUNC_COLS_ORDINAL_POS_COLUMN).wasNull() ? null : ordinalPos;
        }

        @Override
        public int compareTo(final ProcedureColsRowKey other, final int in_nullCollation) {
            // Column type is compared after the specific name, so within one routine the return
            // value comes first, then parameters, then result columns. Parameters share a rank, so
            // they then order by ordinal position.
            return mergeComparisons(
                compare(m_catalog,       other.m_catalog,       in_nullCollation),
                compare(m_schema,        other.m_schema,        in_nullCollation),
                compare(m_name,          other.m_name,          in_nullCollation),
                compare(m_specificName,  other.m_specificName,  in_nullCollation),
                compare(m_columnType,    other.m_columnType,    in_nullCollation),
                compare(m_ordinalPos,    other.m_ordinalPos,    in_nullCollation));
        }
    }

    // Specialization of comparator for procedures and functions
    // arranged by catalog, schema, procedure name, specific name
    private class FunctionsRowKey extends RowKey<FunctionsRowKey> {
        private final String m_catalog;
        private final String m_schema;
        private final String m_name;
        private final String m_specificName;

        public FunctionsRowKey() throws IncorrectTypeException, ErrorException, SQLException, ConversionFailed {
            m_catalog = getSqlDataSource(PROCEDURES_CATALOG_COLUMN).getString();
            m_schema = getSqlDataSource(PROCEDURES_SCHEMA_COLUMN).getString();
            m_name = getSqlDataSource(PROCEDURES_NAME_COLUMN).getString();
            m_specificName = getSqlDataSource(PROCEDURES_SPECIFIC_NAME_COLUMN).getString();
        }

        /**
         * Reads the FUNCTIONS_* indexes; the flag only selects this overload over the PROCEDURES_*
         * one.
         */
        public FunctionsRowKey(final boolean isJDBC4) throws IncorrectTypeException, ErrorException, SQLException, ConversionFailed {
            m_catalog = getSqlDataSource(FUNCTIONS_CATALOG_COLUMN).getString();
            m_schema = getSqlDataSource(FUNCTIONS_SCHEMA_COLUMN).getString();
            m_name = getSqlDataSource(FUNCTIONS_NAME_COLUMN).getString();
            m_specificName = getSqlDataSource(FUNCTIONS_SPECIFIC_NAME_COLUMN).getString();
        }

        @Override
        public int compareTo(final FunctionsRowKey other, final int in_nullCollation) {
            return mergeComparisons(
                compare(m_catalog,      other.m_catalog,      in_nullCollation),
                compare(m_schema,       other.m_schema,       in_nullCollation),
                compare(m_name,         other.m_name,         in_nullCollation),
                compare(m_specificName, other.m_specificName, in_nullCollation));
        }
    }

    // Specialization of comparator for column privileges
    private class ColumnPrivilegesRowKey extends RowKey<ColumnPrivilegesRowKey> {
        private final String m_columnName;
        private final String m_privilege;
        public ColumnPrivilegesRowKey() throws IncorrectTypeException, ErrorException, SQLException,
            ConversionFailed {
            // Sorts by column name first, then by privilege name.
            m_columnName = getSqlDataSource(COL_PRIV_COLUMN_NAME_COLUMN).getString();
            m_privilege = getSqlDataSource(COL_PRIV_PRIVILEGE_COLUMN).getString();
        }

        @Override
        public int compareTo(final ColumnPrivilegesRowKey other, final int in_nullCollation) {
            return mergeComparisons(
                compare(m_columnName, other.m_columnName, in_nullCollation),
                compare(m_privilege, other.m_privilege, in_nullCollation)
            );
        }
    }

    /**
     * Maps a procedure column type constant to a sort rank: procedureColumnReturn becomes 0;
     * procedureColumnIn, procedureColumnInOut and procedureColumnOut all become 1;
     * procedureColumnResult becomes 2; anything else becomes 3. For example, a return value and an
     * IN parameter of the same routine get 0 and 1, so the return value sorts first.
     */
    private static Short getProcedureColumnTypeComparisonKey(final Short columnType) {
        if (columnType == null) {
            return null;
        } else if (DatabaseMetaData.procedureColumnReturn == columnType.shortValue()) {
            return Short.valueOf((short)0);
        } else if (DatabaseMetaData.procedureColumnIn == columnType.shortValue()
            || DatabaseMetaData.procedureColumnInOut == columnType.shortValue()
            || DatabaseMetaData.procedureColumnOut == columnType.shortValue()) {
            return Short.valueOf((short)1);
        } else if (DatabaseMetaData.procedureColumnResult == columnType.shortValue()) {
            return Short.valueOf((short)2);
        } else {
            // Any other value is expected to be procedureColumnUnknown. With assertions disabled,
            // other values also get rank 3.
            assert DatabaseMetaData.procedureColumnUnknown == columnType.shortValue()
                : "Unknown column type " + columnType;
            return Short.valueOf((short)3);
        }
    }

    /**
     * A comparator over row indexes that caches each row's key and compares keys using the outer
     * m_nullCollation. Checked exceptions from reading a row cannot leave Comparator.compare, so
     * they are wrapped as RuntimeException.
     */
    private abstract class RowComparator<T extends RowKey<T>> implements Comparator<Integer> {
        private final IResultDataSource m_dataSource;
        private final List<T> m_keyCache;

        public RowComparator(IResultDataSource in_dataSource) {
            m_dataSource = in_dataSource;
            // Pre-sized with one null slot per row so getRowKey can use set. A null slot means the
            // key for that row has not been built yet.
            m_keyCache = new ArrayList<>(Collections.<T>nCopies(m_dataSource.getNumRows(), null));
        }

        @Override
        public int compare(final Integer first, final Integer second) {
            // Building a key moves the data source's current row, so after sorting the current row
            // is left on the last row whose key was built. doMoveToNextRow always sets the row
            // before it is used.
            return getRowKey(first).compareTo(getRowKey(second), m_nullCollation);
        }

        protected abstract T doGetRowKey(IResultDataSource in_dataSource) throws
            ErrorException, IncorrectTypeException, SQLException, ConversionFailed;

        private T getRowKey(final int row) {
            // Grows the cache if a row index beyond the initial row count arrives, so get and set
            // never go out of range.
            while (m_keyCache.size() <= row) {
                m_keyCache.add(null);
            }

            T key = m_keyCache.get(row);
            if (key == null) {
                try {
                    // Positions the data source first, because the key constructors read the
                    // current row through getSqlDataSource.
                    m_dataSource.setCurrentRow(row);
                    key = doGetRowKey(m_dataSource);
                    assert key != null;
                    m_keyCache.set(row, key);
                } catch (Exception in) {
                    // On failure the cache slot stays null, but the exception aborts the whole
                    // sort and, through it, the constructor.
                    throw new RuntimeException(in);
                }
            }

            return key;
        }
    }

    /**
     * Base for sort keys. Subclasses hold one row's column values and compare them field by field
     * using compare and mergeComparisons.
     */
    public static abstract class RowKey<Subclass extends RowKey<Subclass>> {

        /**
         * Compare the 2 rows and return 0 if both rows are represented
         * by the same key, a negative value if this key is smaller than the
         * other, a positive value if this key is bigger than the other.
         *
         * Note that NULL values are ordered before or after Non-NULL values
         * depending on the given null collation.
         */
        abstract public int compareTo(final Subclass other, final int in_nullCollation);

        /**
         * Compares two values that may be null. Two non-null values use their natural order; for
         * Strings that order is case-sensitive. Two nulls are equal. When only one is null, the
         * collation decides: with 0 or 4 null goes last, so compare(null, "a", 0) returns 1; with
         * 1 or 2 null goes first, so compare(null, "a", 1) returns -1. Any other collation value
         * throws, but only when such a mixed pair is actually met.
         */
        protected <T extends Comparable<T>> int compare(final T first, final T second, final int in_nullCollation) {
          if (first != null && second != null) {
              return first.compareTo(second);
          } else if (first == null && second == null) {
              return 0;
          } else {
              switch (in_nullCollation) {
                  // NULL sorts after Non-NULL values.
                  case 0:
                  case 4:
                      return first == null ? 1: -1;
                  // NULL sorts before Non-NULL values.
                  case 1:
                  case 2:
                      return first == null ? -1: 1;
                  default:
                      throw new RuntimeException(
                          "Invalid value for ConnPropertyKey.DSI_NULL_COLLATION: " + in_nullCollation);
              }
          }
        }

        /**
         * Returns the first non-zero result in argument order, or 0 when all results are zero or
         * none are given. The caller evaluates all arguments before this runs, so every field is
         * compared even when the first one already differs. For example, (0, -3, 5) gives -3.
         */
        protected int mergeComparisons(final int... comparisons) {
            for (final int comparison: comparisons) {
                if (0 != comparison) {
                    return comparison;
                }
            }
            return 0;
        }
    }
}
