package com.brameto.googlebigquery.sqlengine.dsiext.dataengine.metadata;

import com.brameto.googlebigquery.dsi.core.impl.DSIDriver;
import com.brameto.googlebigquery.dsi.core.utilities.DataAccessApiContext;
import com.brameto.googlebigquery.dsi.core.utilities.OdbcContext;
import com.brameto.googlebigquery.dsi.dataengine.filters.IFilter;
import com.brameto.googlebigquery.dsi.dataengine.interfaces.IColumn;
import com.brameto.googlebigquery.dsi.dataengine.utilities.DSITypeUtilities;
import com.brameto.googlebigquery.dsi.dataengine.utilities.DataWrapper;
import com.brameto.googlebigquery.dsi.dataengine.utilities.MetadataSourceColumnTag;
import com.brameto.googlebigquery.dsi.dataengine.utilities.Nullable;
import com.brameto.googlebigquery.dsi.dataengine.utilities.TypeMetadata;
import com.brameto.googlebigquery.dsi.dataengine.utilities.TypeUtilities;
import com.brameto.googlebigquery.dsi.utilities.DSIMessageKey;
import com.brameto.googlebigquery.sqlengine.dsiext.dataengine.IMetadataHelper;
import com.brameto.googlebigquery.sqlengine.dsiext.dataengine.Identifier;
import com.brameto.googlebigquery.sqlengine.dsiext.dataengine.OpenTableType;
import com.brameto.googlebigquery.sqlengine.dsiext.dataengine.SqlDataEngine;
import com.brameto.googlebigquery.support.ILogger;
import com.brameto.googlebigquery.support.LogUtilities;
import com.brameto.googlebigquery.support.exceptions.ErrorException;

import java.util.List;
import java.util.Map;

/**
 * DSI extension class responsible for fetching metadata information on the columns in a database. Rows are
 * generated for the columns of each table that passes the filters.
 * 
 */
public class DSIExtColumnsMetadataSource extends DSIExtPartiallyFilteredMetadataSource
{
    /**
     * Returned when the buffer size can't be represented.
     */
    private static final int SQL_NO_TOTAL = -3;

    private ILogger m_logger;

    /**
     * The data engine we use to open a table to get a list of columns.
     */
    private SqlDataEngine m_dataEngine;

    /**
     * List of columns in the current table.
     */
    private List<? extends IColumn> m_currentColumns;

    /**
     * Index of the current column in the current table.
     */
    private int m_currentColumnIndex;

    /**
     * 
     * @deprecated Use the standard constructor with explicit 'filters' instead.
     */
    @Deprecated
    public DSIExtColumnsMetadataSource(ILogger logger,
                                       Map<MetadataSourceColumnTag, String> transferMap,
                                       IMetadataHelper metadataHelper,
                                       SqlDataEngine dataEngine)
    {
        super(transferMap,
              metadataHelper,
              MetadataSourceColumnTag.TABLE_NAME,
              dataEngine.getIsODBC2());
        init(logger, dataEngine);
    }

    public DSIExtColumnsMetadataSource(ILogger logger,
                                       IMetadataHelper metadataHelper,
                                       SqlDataEngine dataEngine,
                                       List<IFilter> filters)
    {
        super(metadataHelper,
              MetadataSourceColumnTag.TABLE_NAME,
              dataEngine.getIsODBC2(),
              filters);
        init(logger, dataEngine);
    }

    @Override
    public void close()
    {
        LogUtilities.logFunctionEntrance(m_logger);
        closeCursor();
    }

    @Override
    public void closeCursor()
    {
        LogUtilities.logFunctionEntrance(m_logger);
        // Dropping the column list makes getMetadata unusable until moveToNextRow opens another
        // table.
        m_currentColumns = null;
    }

    @Override
    public boolean getMetadata(MetadataSourceColumnTag columnTag, long sourceOffset, long sourceLength, DataWrapper data) throws ErrorException
    {
        LogUtilities.logFunctionEntrance(m_logger, columnTag, sourceOffset, sourceLength);
        boolean wasNull = false;
        // Valid only after moveToNextRow has returned true; before that the list is null or the
        // index is -1, and get throws.
        IColumn column = m_currentColumns.get(m_currentColumnIndex);

        switch (columnTag)
        {
            case CATALOG_NAME:
            {
                wasNull = DSITypeUtilities.outputVarCharStringData(
                        column.getCatalogName(), data, sourceOffset, sourceLength);
                break;
            }
            case SCHEMA_NAME:
            {
                wasNull = DSITypeUtilities.outputVarCharStringData(
                        column.getSchemaName(), data, sourceOffset, sourceLength);
                break;
            }
            case TABLE_NAME:
            {
                wasNull = DSITypeUtilities.outputVarCharStringData(
                        column.getTableName(), data, sourceOffset, sourceLength);
                break;
            }
            case COLUMN_NAME:
            {
                wasNull = DSITypeUtilities.outputVarCharStringData(column.getName(), data, sourceOffset, sourceLength);
                break;
            }
            case DATA_TYPE:
            {
                data.setSmallInt(NormalizeDateTimeTypeForODBC2(column.getTypeMetadata().getType()));
                break;
            }
            case DATA_TYPE_NAME:
            {
                wasNull = DSITypeUtilities.outputVarCharStringData(column.getTypeMetadata().getTypeName(), data, sourceOffset, sourceLength);
                break;
            }
            case COLUMN_SIZE:
            {
                // Column size, truncated to the int range.
                long normColLength = Math.min(Integer.MAX_VALUE, TypeUtilities.getColumnSize(column.getTypeMetadata()));
                data.setInteger(normColLength);
                break;
            }
            case BUFFER_LENGTH:
            {
                long normColLength;

                final TypeMetadata typeMetadata = column.getTypeMetadata();
                if (typeMetadata.isCharacterType())
                {
                    // For character types, the buffer must be large enough for the column length in code points,
                    // each taking up to the maximum code point size.
                    long maxCodepointLen = getMaxCodepointSize(typeMetadata);
                    // For a column length of 100 and a code point size of 4 this reports 400;
                    // lengths that would overflow an int report SQL_NO_TOTAL.
                    normColLength = computeBufferSize(column.getColumnLength(), maxCodepointLen);
                }
                else if (typeMetadata.isBinaryType())
                {
                    // For binary types, the buffer must be large enough for the column length in bytes.
                    normColLength = computeBufferSize(column.getColumnLength(), 1);
                }
                else
                {
                    // Fixed-size types report their byte size, taken from the type alone and not
                    // the column length.
                    normColLength = TypeUtilities.getSizeInBytes(typeMetadata.getType());
                }

                data.setInteger(normColLength);
                break;
            }
            case DECIMAL_DIGITS:
            {
                // Return precision for interval, time (92) and timestamp (93) columns,
                // scale for exact numerics, zero for integers,
                // and Null for all other types.
                final TypeMetadata typeMetadata = column.getTypeMetadata();
                if (typeMetadata.isIntervalType() ||
                        92 == typeMetadata.getType() ||
                        93 == typeMetadata.getType())
                {
                    data.setSmallInt(typeMetadata.getPrecision());
                }
                else if (typeMetadata.isExactNumericType())
                {
                    data.setSmallInt(typeMetadata.getScale());
                }
                else if (typeMetadata.isIntegerType())
                {
                    data.setSmallInt(0);
                }
                else
                {
                    // SQL_SMALLINT
                    data.setNull(5);
                }
                break;
            }
            case NUM_PREC_RADIX:
            {
                final TypeMetadata typeMetadata = column.getTypeMetadata();
                // Remains null for types that are neither integer, exact numeric nor approximate
                // numeric.
                Integer value = null;

                if (typeMetadata.isIntegerType() || typeMetadata.isExactNumericType())
                {
                    value = 10;
                }
                else if (typeMetadata.isApproximateNumericType())
                {
                    value = 2;
                }

                data.setSmallInt(value);
                break;
            }
            case NULLABLE:
            {
                // The enum ordinal is output as the numeric code, so reordering the Nullable
                // constants changes the reported value.
                data.setSmallInt(column.getNullable().ordinal());
                break;
            }
            case REMARKS:
            {
                // SQL_VARCHAR
                data.setNull(12);
                break;
            }
            case COLUMN_DEF:
            {
                // Default values are not reported, so return NULL.
                data.setNull(12);
                break;
            }
            case SQL_DATA_TYPE:
            {
                data.setSmallInt(TypeUtilities.getVerboseTypeFromConciseType(column.getTypeMetadata().getType()));
                break;
            }
            case SQL_DATETIME_SUB:
            {
                // Return the subcode for the Interval type.
                // For non-interval-related types return Null.
                short subCode = TypeUtilities.getIntervalCodeFromConciseType(column.getTypeMetadata().getType());
                if (0 == subCode)
                {
                    // SQL_SMALLINT
                    data.setNull(5);
                }
                else
                {
                    data.setSmallInt(subCode);
                }
                break;
            }
            case CHAR_OCTET_LENGTH:
            {
                // Return max buffer size in bytes for character and binary types.
                // For other types return NULL.
                final TypeMetadata typeMetadata = column.getTypeMetadata();
                if (typeMetadata.isCharacterType())
                {
                    // Two bytes per character
                    data.setInteger(computeBufferSize(column.getColumnLength(), 2));
                }
                else if (typeMetadata.isBinaryType())
                {
                    // byte length
                    data.setInteger(computeBufferSize(column.getColumnLength(), 1));
                }
                else
                {
                    // non-character/binary type, return NULL (SQL_INTEGER)
                    data.setNull(4);
                }
                break;
            }
            case ORDINAL_POSITION:
            {
                // The index is 0-based, so the first column reports 1.
                data.setInteger(m_currentColumnIndex + 1L);
                break;
            }
            case IS_NULLABLE:
            {
                wasNull = DSITypeUtilities.outputVarCharStringData(nullableToIsNullable(column.getNullable()), data,
                                                                   sourceOffset, sourceLength);
                break;
            }
            case USER_DATA_TYPE:
            {
                data.setSmallInt(0);
                break;
            }
            case IS_AUTOINCREMENT:
            {
                wasNull = DSITypeUtilities.outputVarCharStringData(column.isAutoUnique() ? "YES" : "NO", data,
                                                                   sourceOffset, sourceLength);
                break;
            }
            case IS_GENERATEDCOLUMN:
            {
                // Not reported; output an empty string.
                wasNull = DSITypeUtilities.outputVarCharStringData("", data, sourceOffset, sourceLength);
                break;
            }
            default:
                throw DSIDriver.s_DSIMessages.createGeneralException(DSIMessageKey.INVALID_METADATA_COLUMN_TAG.name(),
                                                                     columnTag.name());
        }
        // Only the string-valued tags set this flag; numeric tags and the explicit setNull cases
        // return false.
        return wasNull;
    }

    @Override
    public boolean hasMoreRows()
    {
        LogUtilities.logFunctionEntrance(m_logger);
        // True while the index still lies inside the current table's column list or another table
        // remains; before the first move the list is null, so only the table check applies.
        return (null != m_currentColumns && (m_currentColumnIndex < m_currentColumns.size())) ||
            hasNextProcedureOrTable();
    }

    @Override
    public boolean moveToNextRow()
    {
        LogUtilities.logFunctionEntrance(m_logger);
        // Loops until a table yields a column. Tables with no columns produce no rows, and tables
        // that fail to open are skipped inside moveToNextTable.
        do
        {
            // True only while a column follows the current one. With 3 columns, indexes 0, 1 and 2
            // are reached and the step from 2 falls through to the next table.
            if (null != m_currentColumns &&
                m_currentColumnIndex < m_currentColumns.size() - 1)
            {
                ++m_currentColumnIndex;
                return true;
            }
        } while (moveToNextTable());

        return false;
    }

    /**
     * Advances m_currentColumns to the columns in the next table.
     * 
     * @return True if the next table exists and is open, false otherwise.
     */
    private boolean moveToNextTable()
    {
        LogUtilities.logFunctionEntrance(m_logger);
        Identifier nextTableIdentifier = null;
        // Each failure to open a table is logged and that table is skipped, so one unreadable
        // table never ends the listing; the loop only stops once no table is left.
        while ((nextTableIdentifier = getNextProcedureOrTable()) != null)
        {
            try
            {
                // Only the table's select columns are listed, and the table is opened read-only.
                m_currentColumns =
                    m_dataEngine.openTable(nextTableIdentifier.getCatalog(),
                                           nextTableIdentifier.getSchema(),
                                           nextTableIdentifier.getName(),
                                           OpenTableType.READ_ONLY).getSelectColumns();
                // Start at -1 so that the next pass through moveToNextRow increments to 0, the
                // first column; an empty column list (size 0) fails its check there and the next
                // table is tried.
                m_currentColumnIndex = -1;
                return true;
            }
            catch (Exception ex)
            {
                LogUtilities.logWarning(ex, m_logger);
                LogUtilities.logWarning("Previous warning was for table " + nextTableIdentifier.toString(), m_logger);
            }
        }

        // Clearing the list marks the cursor as exhausted, so hasMoreRows then depends only on
        // hasNextProcedureOrTable.
        m_currentColumns = null;
        return false;
    }

    /**
     * Convert Nullable to YES or NO value so that it can be used as IS_NULLABLE metadata source.
     * 
     * @param nullable
     *            Nullability of column.
     * @return "YES", "NO" or an empty string depending on the value of nullable.
     */
    private String nullableToIsNullable(Nullable nullable)
    {
        LogUtilities.logFunctionEntrance(m_logger, nullable);
        String isNullable = "";
        // Any other value, such as unknown nullability, leaves the empty string.
        if (nullable == Nullable.NULLABLE)
        {
            isNullable = "YES";
        }
        else if (nullable == Nullable.NO_NULLS)
        {
            isNullable = "NO";
        }
        return isNullable;
    }

    private void init(ILogger logger, SqlDataEngine dataEngine)
    {
        LogUtilities.logFunctionEntrance(logger);
        m_logger = logger;
        m_dataEngine = dataEngine;
    }

    private static int computeBufferSize(long length, long maxCodepointLen)
    {
        assert length >= 0;
        assert maxCodepointLen > 0;

        // Calculate length * maxCodepointLen, and check for overflow
        if (0 != maxCodepointLen && length <= Integer.MAX_VALUE / maxCodepointLen)
        {
            // Normalized and truncated buffer length
            return (int) (length * maxCodepointLen);
        }

        // Also returned when the product cannot fit in an int, so callers may report -3 instead of
        // a size.
        return SQL_NO_TOTAL;
    }

    private long getMaxCodepointSize(TypeMetadata typeMetadata)
    {
        assert typeMetadata.isCharacterType();

        DataAccessApiContext context = m_dataEngine.getParentStatement().getParentConnection().getDataAccessApiContext();
        // The cast below relies on the ODBC API always being reported with an OdbcContext.
        if (DataAccessApiContext.Api.ODBC.equals(context.GetApi()))
        {
            OdbcContext odbcContext = (OdbcContext) context;
            // Wide character types use the SQL_C_WCHAR code point size and all other character
            // types use the SQL_C_CHAR one.
            return isWideChar(typeMetadata) ? odbcContext.getSqlCWCharMaxCodepointSize() : odbcContext.getSqlCCharMaxCodepointSize();
        }
        else
        {
            // Any API other than ODBC gets this fixed 4-byte worst case.
            return 4L; // UTF-32 DAAC max codepoint size (worst-case)
        }
    }

    /**
     * Returns true if the column is a wide character type (WCHAR, WVARCHAR, WLONGVARCHAR)
     * 
     * @param typeMetadata
     *            The typeData of the column to test
     * @return True if the column is a wide character type. False otherwise.
     */
    private static boolean isWideChar(TypeMetadata typeMetadata)
    {
        switch (typeMetadata.getType())
        {
            // WLONGVARCHAR
            case -10:
            // WVARCHAR
            case -9:
            // WCHAR
            case -8:
                return true;
            default:
                return false;
        }
    }

}
