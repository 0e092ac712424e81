package com.brameto.googlebigquery.dataengine.metadata;

import com.brameto.dsi.dataengine.interfaces.IMetadataSource;
import com.brameto.dsi.dataengine.utilities.DSITypeUtilities;
import com.brameto.dsi.dataengine.utilities.DataWrapper;
import com.brameto.dsi.dataengine.utilities.MetadataSourceColumnTag;
import com.brameto.googlebigquery.core.BQConnection;
import com.brameto.googlebigquery.core.BQDriver;
import com.brameto.googlebigquery.exceptions.BQMessageKey;
import com.brameto.support.ILogger;
import com.brameto.support.LogUtilities;
import com.brameto.support.exceptions.ErrorException;

import java.sql.Types;
import java.util.List;
import java.util.Map;

/**
 * Represents the metadata source for the column result set.
 */
public class BQColumnsMetadataSource implements IMetadataSource {

    /**
     * The logger for this instance.
     */
    private final ILogger m_logger;

    /**
     * The connection the metadata is retrieved through.
     */
    private final BQConnection m_connection;

    /**
     * The map of metadata key/values to filter by.
     */
    private final Map<MetadataSourceColumnTag, String> m_restrictions;

    /**
     * A BQ project whose tables contain the column to be accessed.
     */
    private final String m_projectId;

    /**
     * The columns whose metadata is returned.
     */
    private List<BQColumnMetadata> m_columns = null;

    /**
     * A variable that indicates whether the data fetching has begun.
     */
    private boolean m_isFetching = false;

    /**
     * A variable that indicates the index of the current row.
     */
    private int m_currentIndex = -1;

    /**
     * Helper used to retrieve the column metadata.
     */
    private final BQMetadataUtils m_bqMetadataUtils;

    /**
     * Initialize a BQColumnsMetadataSource object.
     *
     * @param i_log The logger information.
     * @param i_connection The connection object containing information about the client,
     *                     among other things.
     * @param i_restrictions The metadata key-value pair to filter by.
     * @throws ErrorException if the connection property retrieval by keys or
     *                        connections fail.
     */
    public BQColumnsMetadataSource(
            final ILogger i_log,
            BQConnection i_connection,
            final Map<MetadataSourceColumnTag, String> i_restrictions) throws ErrorException {
        LogUtilities.logFunctionEntrance(i_log, i_log);
        m_logger = i_log;
        m_connection = i_connection;
        // Every row reports this project as its catalog, whatever catalog restriction was
        // supplied.
        m_projectId = m_connection.getProperty(22).getString();
        m_restrictions = i_restrictions;
        m_bqMetadataUtils = new BQMetadataUtils(m_logger, m_connection);
        // Rows are loaded eagerly, so a failed BigQuery call surfaces from the constructor. The
        // restrictions map must not be null.
        initializeData();
    }

    /**
     * Convert an SQL type to string representation.
     *
     * @param i_type The SQL type to convert.
     * @return A string representing the SQL type.
     * @throws ErrorException if type conversion fails.
     */
    private String getSqlTypeAsText(int i_type) throws ErrorException {
        switch (i_type) {
            case Types.BIGINT:
                return "BIGINT";
            case Types.DOUBLE:
                return "DOUBLE";
            case Types.VARCHAR:
                return "VARCHAR";
            case Types.TIMESTAMP:
                return "TIMESTAMP";
            case Types.BOOLEAN:
                return "BOOLEAN";
            case Types.VARBINARY:
                return "VARBINARY";
            default:
                throw BQDriver.s_BQMessages.createGeneralException(BQMessageKey.METADATA_INVALID_COLUMN_TYPE_ERR.name());
        }
    }

    /**
     * Obtain metadata information and initialize the table.
     *
     * @throws ErrorException if information could not be obtained or is invalid.
     */
    private void initializeData() throws ErrorException {
        LogUtilities.logFunctionEntrance(m_logger);

        // The catalog restriction is not read. A null or empty filter means no filtering. Giving
        // both schema and table switches the lookup to a single-table fetch.
        String schemaFilter = m_restrictions.get(MetadataSourceColumnTag.SCHEMA_NAME);
        String tableFilter = m_restrictions.get(MetadataSourceColumnTag.TABLE_NAME);
        String columnFilter = m_restrictions.get(MetadataSourceColumnTag.COLUMN_NAME);
        m_columns = m_bqMetadataUtils.getColumns (m_projectId, schemaFilter, tableFilter, columnFilter);
    }

    /**
     * Close the metadata source.
     * Close any resources used by the metadata source. A previously closed
     * metadata source should never be reopened.
     */
    @Override
    public void close() {
        LogUtilities.logFunctionEntrance(m_logger);
        closeCursor();
    }

    /**
     * Close the cursor on the metadata source to retrieve more metadata.
     */
    @Override
    public void closeCursor() {
        LogUtilities.logFunctionEntrance(m_logger);
        // The next moveToNextRow restarts at row 0, because it resets the index whenever this flag
        // is false.
        m_isFetching = false;
    }

    /**
     * Get the metadata for a column.
     *
     * @param i_tag The column to retrieve.
     * @param i_startOffset The offset into the data.
     * @param i_maxLength The maximum length of data to retrieve.
     * @param i_outWrapper The output data wrapper.
     * @return True if there is more data and false if there is not more.
     * @throws ErrorException if fail to retrieve the data.
     */
    @Override
    public boolean getMetadata(
            MetadataSourceColumnTag i_tag,
            final long i_startOffset,
            final long i_maxLength,
            DataWrapper i_outWrapper) throws ErrorException {
        LogUtilities.logFunctionEntrance(m_logger, i_tag, i_startOffset, i_maxLength);

        // Based on tag, read respective META data
        switch (i_tag) {
            case CATALOG_NAME:
                return DSITypeUtilities.outputVarCharStringData(
                    m_projectId,
                    i_outWrapper,
                    i_startOffset,
                    i_maxLength);
            case SCHEMA_NAME:
                return DSITypeUtilities.outputVarCharStringData(
                    m_columns.get(m_currentIndex).getSchemaName(),
                    i_outWrapper,
                        i_startOffset,
                        i_maxLength);
            case TABLE_NAME:
                return DSITypeUtilities.outputVarCharStringData(
                    m_columns.get(m_currentIndex).getTableName(),
                    i_outWrapper,
                        i_startOffset,
                        i_maxLength);
            case COLUMN_NAME:
                return DSITypeUtilities.outputVarCharStringData(
                    m_columns.get(m_currentIndex).getName(),
                    i_outWrapper,
                    i_startOffset,
                    i_maxLength);
            case DATA_TYPE_NAME:
                return DSITypeUtilities.outputVarCharStringData(
                    m_columns.get(m_currentIndex).getBqTypeName(),
                    i_outWrapper,
                        i_startOffset,
                        i_maxLength);
            case REMARKS:
                return DSITypeUtilities.outputVarCharStringData(
                    "null",
                    i_outWrapper,
                    i_startOffset,
                    i_maxLength);
            case COLUMN_DEF:
                return DSITypeUtilities.outputVarCharStringData(
                    "null",
                    i_outWrapper,
                    i_startOffset,
                    i_maxLength);
            case IS_NULLABLE:
                // Follows the JDBC IS_NULLABLE convention: "NO", "YES", or an empty string when
                // nullability is unknown.
                switch (m_columns.get(m_currentIndex).getNullable()) {
                    case NO_NULLS:
                        return DSITypeUtilities.outputVarCharStringData(
                            "NO",
                            i_outWrapper,
                            i_startOffset,
                            i_maxLength);
                    case NULLABLE:
                        return DSITypeUtilities.outputVarCharStringData(
                            "YES",
                            i_outWrapper,
                            i_startOffset,
                            i_maxLength);
                    case UNKNOWN:
                        return DSITypeUtilities.outputVarCharStringData(
                            "",
                            i_outWrapper,
                                i_startOffset,
                                i_maxLength);
                    default:
                        return DSITypeUtilities.outputVarCharStringData(
                            "",
                            i_outWrapper,
                                i_startOffset,
                                i_maxLength);
                }
            case IS_AUTOINCREMENT:
                return DSITypeUtilities.outputVarCharStringData(
                    "NO",
                    i_outWrapper,
                    i_startOffset,
                    i_maxLength);
            case USER_DATA_TYPE:
                return DSITypeUtilities.outputVarCharStringData(
                    "zero",
                    i_outWrapper,
                    i_startOffset,
                    i_maxLength);
            case DATA_TYPE:
                // The java.sql.Types code is written as a small int. Returning false tells the
                // caller there is no further chunk to fetch for a fixed-size value.
                i_outWrapper.setSmallInt(m_columns.get(m_currentIndex).getTypeMetadata().getType());
                return false;
            case BUFFER_LENGTH:
                return false;
            case COLUMN_SIZE:
                // BIGINT 19 is the digit count of Long.MAX_VALUE, 9223372036854775807. DOUBLE 15
                // is the significant decimal digits a double holds. TIMESTAMP 26 is the length of
                // "yyyy-MM-dd HH:mm:ss" (19) plus "." and 6 fractional digits.
                switch (m_columns.get(m_currentIndex).getTypeMetadata().getType()) {
                    case Types.BIGINT:
                        i_outWrapper.setInteger(19);
                        return false;
                    case Types.DOUBLE:
                        i_outWrapper.setInteger(15);
                        return false;
                    case Types.VARCHAR:
                        i_outWrapper.setInteger(65535);
                        return false;
                    case Types.TIMESTAMP:
                        i_outWrapper.setInteger(26);
                        return false;
                    case Types.BOOLEAN:
                        i_outWrapper.setInteger(1);
                        return false;
                    case Types.VARBINARY:
                        i_outWrapper.setInteger(65535);
                        return false;
                    default:
                        i_outWrapper.setInteger(65535);
                }
                return false;
            case NUM_PREC_RADIX:
                // Integer types report precision in decimal digits (radix 10) and DOUBLE in bits
                // (radix 2); every other type writes 0.
                switch (m_columns.get(m_currentIndex).getTypeMetadata().getType()) {
                    case Types.BIGINT:
                        i_outWrapper.setSmallInt(10);
                        return false;
                    case Types.INTEGER:
                        i_outWrapper.setSmallInt(10);
                        return false;
                    case Types.DOUBLE:
                        i_outWrapper.setSmallInt(2);
                        return false;
                    default:
                        i_outWrapper.setSmallInt(0);
                }
                return false;
            case DECIMAL_DIGITS:
                // TIMESTAMP 6 matches the 6 fractional digits counted in its COLUMN_SIZE of 26.
                switch (m_columns.get(m_currentIndex).getTypeMetadata().getType()) {
                    case Types.BIGINT:
                    case Types.INTEGER:
                        i_outWrapper.setSmallInt(0);
                        return false;
                    case Types.TIMESTAMP:
                        i_outWrapper.setSmallInt(6);
                        return false;
                    default:
                }
                return false;
            case NULLABLE:
                // The values 0, 1 and 2 match DatabaseMetaData.columnNoNulls, columnNullable and
                // columnNullableUnknown.
                switch (m_columns.get(m_currentIndex).getNullable()) {
                    case NO_NULLS:
                        i_outWrapper.setSmallInt(0);
                        return false;
                    case NULLABLE:
                        i_outWrapper.setInteger(1);
                        return false;
                    case UNKNOWN:
                        i_outWrapper.setSmallInt(2);
                        return false;
                    default:
                        i_outWrapper.setSmallInt(0);
                }
                return false;
            case SQL_DATA_TYPE:
                    i_outWrapper.setSmallInt(m_columns.get(m_currentIndex).getTypeMetadata().getType());
                    return false;
            case SQL_DATETIME_SUB:
                return false;
            case CHAR_OCTET_LENGTH:
                // Only VARCHAR and VARBINARY report an octet length; every other type writes 0.
                switch (m_columns.get(m_currentIndex).getTypeMetadata().getType()) {
                    case Types.VARCHAR:
                        i_outWrapper.setInteger(65535);
                        return false;
                    case Types.VARBINARY:
                        i_outWrapper.setInteger(65535);
                        return false;
                    default:
                        i_outWrapper.setInteger(0);
                }
                return false;
            case ORDINAL_POSITION:
                    // The position is computed over all columns of the table before the
                    // column-name filter, so a single matching column keeps its place in the
                    // table, for example 3 rather than 1.
                    i_outWrapper.setInteger(m_columns.get(m_currentIndex).getPosition());
                    return false;
            case IS_GENERATEDCOLUMN:
                return DSITypeUtilities.outputVarCharStringData(
                    "NO",
                    i_outWrapper,
                    i_startOffset,
                    i_maxLength);

            default:
                // Any tag not handled above raises METADATA_COLUMN_NOT_FOUND_ERR with the tag
                // name.
                throw BQDriver.s_BQMessages.createGeneralException(
                    BQMessageKey.METADATA_COLUMN_NOT_FOUND_ERR.name(),
                    new String[] { i_tag.toString() });
        }
    }

    /**
     * Determine if there are rows not yet fetched.
     *
     * @return True if there are rows not yet fetched.
     */
    @Override
    public boolean hasMoreRows() {
        LogUtilities.logFunctionEntrance(m_logger);
        // Starting from index -1, this is true before the first move whenever at least one column
        // exists.
        return (m_currentIndex + 1 < m_columns.size()); 
    }

    /**
     * Move the metadata source to the next row. If moveToNextRow() is not
     * called first, a call to getData() will be on an invalid row which
     * will produce undefined results.
     *
     * @return True if there is a row to move to and
     *         false if at the end of the rows.
     */
    @Override
    public boolean moveToNextRow() {
        LogUtilities.logFunctionEntrance(m_logger);

        // The first call sets the index to 0 rather than incrementing it, so iteration restarts
        // after closeCursor. With 2 columns the calls return true, true, then false at index 2.
        if (m_isFetching) {
            ++m_currentIndex;
        } else {
            m_isFetching = true;
            m_currentIndex = 0;
        }
        return m_currentIndex < m_columns.size();
    }

}
