/*
 * Presents a BigQuery job as a forward-only result set with typed column values. The constructor
 * builds column metadata from the job's schema, taken from dry-run statistics or fetched through
 * the client, and unless the query ends in " limit 0" starts a BQBufferManager that supplies pages
 * of GetQueryResultsResponse. doMoveToNextRow steps through the rows of the current page and asks
 * the buffer manager for the next page when one runs out, and getData converts a cell of the
 * current row to its column's JDBC type. The page, page row index, overall row index and start
 * flag are shared by these methods, and doCloseCursor resets them and stops the buffer manager.
 */
package com.brameto.googlebigquery.googlebigquery.dataengine;

import com.google.api.client.util.ArrayMap;
import com.google.api.client.util.Data;
import com.google.api.services.bigquery.model.GetQueryResultsResponse;
import com.google.api.services.bigquery.model.Job;
import com.google.api.services.bigquery.model.TableCell;
import com.google.api.services.bigquery.model.TableFieldSchema;
import com.google.api.services.bigquery.model.TableSchema;
import com.brameto.googlebigquery.dsi.dataengine.impl.DSISimpleResultSet;
import com.brameto.googlebigquery.dsi.dataengine.utilities.ColumnMetadata;
import com.brameto.googlebigquery.dsi.dataengine.utilities.DSITypeUtilities;
import com.brameto.googlebigquery.dsi.dataengine.utilities.DataWrapper;
import com.brameto.googlebigquery.dsi.dataengine.utilities.Nullable;
import com.brameto.googlebigquery.dsi.dataengine.utilities.Searchable;
import com.brameto.googlebigquery.dsi.dataengine.utilities.TypeMetadata;
import com.brameto.googlebigquery.dsi.dataengine.utilities.Updatable;
import com.brameto.googlebigquery.googlebigquery.core.BQConnection;
import com.brameto.googlebigquery.googlebigquery.core.BQConnectionOptions;
import com.brameto.googlebigquery.googlebigquery.core.BQDriver;
import com.brameto.googlebigquery.googlebigquery.exceptions.BQMessageKey;
import com.brameto.googlebigquery.googlebigquery.utils.BQCoreUtils;
import com.brameto.googlebigquery.support.ILogger;
import com.brameto.googlebigquery.support.LogUtilities;
import com.brameto.googlebigquery.support.Warning;
import com.brameto.googlebigquery.support.WarningCode;
import com.brameto.googlebigquery.support.conv.CharConverter;
import com.brameto.googlebigquery.support.conv.ConversionResult;
import com.brameto.googlebigquery.support.exceptions.ErrorException;

import java.math.BigInteger;
import java.sql.Types;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import javax.xml.bind.DatatypeConverter;

/**
 * Implementation of DSIResultSet for the BQ driver
 */
public class BQResultSet extends DSISimpleResultSet
{
    /************ Members ****************/
    // Handle to log through
    private final ILogger m_logger;

    /**
     * Cells of the current row, set by doMoveToNextRow; getData indexes it by column number, so it
     * is only valid after a successful move.
     */
    private List<TableCell> m_rowData;
    /**
     * One entry per schema field in schema order, so column index i describes cell i of every row.
     */
    private final ArrayList<ColumnMetadata> m_columns;
    /**
     * Current page of results; null until the first move and again after close, and getRowCount
     * and hasMoreRows read its total row count, so they need a page loaded.
     */
    private GetQueryResultsResponse m_bqResults = null;
    /**
     * Stays null for dry-run jobs and " limit 0" queries, and is set back to null on close.
     */
    private BQBufferManager m_bufferManager;
    // Row position within the current page
    private int m_currPageRowNum;
    // Row position over all pages
    private long m_currOverallRowNum = 0;
    /**
     * Lets the first move start at row 0 while every later move increments the overall row.
     */
    private boolean m_hasStartedFetch = false;

    // Connection settings
    private final BQConnectionOptions m_connectionOptions;

    /************* Constructors **************/

    public BQResultSet(ILogger in_logger, BQConnection in_connection, Job in_queryResults) throws ErrorException
    {
        m_columns = new ArrayList<ColumnMetadata>();
        m_logger = in_logger;

        LogUtilities.logFunctionEntrance(m_logger, in_connection, in_queryResults);

        m_connectionOptions = in_connection.getSettings();

        // Starting at -1 means the first move's check (-1 + 1) < page size raises the index to 0,
        // the first row of the page.
        m_currPageRowNum = -1;

        // Check if query is dry run. Get schema data directly if it is
        if (null == in_queryResults.getConfiguration())
        {
            // Both branches below read the configuration, so a job without one is rejected before
            // either runs.
            throw BQDriver.s_BQMessages.createGeneralException(BQMessageKey.RESULT_JOB_TABLE_SCHEMA.name());
        }
        // A dry run has no rows to fetch, so the schema comes from the query statistics and no
        // buffer manager is created, which makes doMoveToNextRow report no rows.
        if (null != in_queryResults.getConfiguration().getDryRun() && in_queryResults.getConfiguration().getDryRun())
        {
            if (null == in_queryResults.getStatistics()
                    || null == in_queryResults.getStatistics().getQuery()
                    || null == in_queryResults.getStatistics().getQuery().getSchema())
            {
                throw BQDriver.s_BQMessages.createGeneralException(BQMessageKey.RESULT_JOB_TABLE_SCHEMA.name());
            }

            initializeColumns(in_queryResults.getStatistics().getQuery().getSchema().getFields());
        }
        else
        {
            // Get schema data for the job
            TableSchema schemaData = in_connection.getClient().getSchema(in_queryResults);
            if (null == schemaData || null == schemaData.getFields())
            {
                throw BQDriver.s_BQMessages.createGeneralException(BQMessageKey.RESULT_JOB_TABLE_SCHEMA.name());
            }

            // intialize the columns for the data from the schema data
            initializeColumns(schemaData.getFields());

            // The check is an exact, case-sensitive suffix match on the job's query text, so only
            // queries ending in exactly " limit 0" skip the buffer manager.
            if (!in_queryResults.getConfiguration().getQuery().getQuery().endsWith(" limit 0"))
            {
                m_bufferManager = new BQBufferManager(m_logger, in_connection, in_queryResults);
            }
        }
    }
    
    /******************* Methods *********************/

    @Override
    public void close()
    {
        // Any ErrorException raised while closing the cursor is swallowed, so close never throws
        // it.
        try
        {
            this.closeCursor();
        }
        catch (ErrorException e)
        {
            ;
        }
    }

    @Override
    public boolean getData(int in_relativeColumnNumber, long in_offset, long in_length, DataWrapper out_destination)
            throws ErrorException
    {
        LogUtilities.logFunctionEntrance(m_logger, in_relativeColumnNumber, in_offset, in_length, out_destination);

        // The same column number indexes the row's cells and m_columns, which line up because both
        // follow the schema order.
        Object rowData = m_rowData.get(in_relativeColumnNumber).getV();
        short y = m_columns.get(in_relativeColumnNumber).getTypeMetadata().getType();
        // Data.isNull from the Google API client catches both Java null and the client's null
        // sentinel value.
        if (Data.isNull(rowData))
        {
            out_destination.setNull(y);
            return false;
        }
        Object temp = null;
        String rowDataString;
        // Record values keep their declared column type but are handled as their toString text,
        // while repeated values are also turned into text and forced to VARCHAR whatever the
        // schema said.
        if (rowData instanceof ArrayMap)
        {
            rowDataString = rowData.toString();
        }
        else if (rowData instanceof ArrayList)
        {
            rowDataString = rowData.toString();
            y = Types.VARCHAR;
        }
        else
        {
            rowDataString = (String) rowData;
        }
        
        switch (y)
        {

            case Types.DOUBLE:
                out_destination.setDouble(Double.parseDouble(rowDataString));
                return false;
                
            case Types.BIGINT:
                out_destination.setBigInt(new BigInteger(rowDataString));
                return false;
            case Types.BOOLEAN:
                out_destination.setBoolean(Boolean.parseBoolean(rowDataString));
                return false;
            
            case Types.VARCHAR:
                // in_offset and in_length let a caller read a long string in pieces, and the
                // helper's result is returned as is.
                return DSITypeUtilities.outputVarCharStringData(rowData.toString(), out_destination, in_offset, in_length);

            // The yyyy-MM-dd pattern matches the column length of 10 set in initializeColumns;
            // text that cannot be parsed raises RESULT_DATE_PARSE_ERR with the parser's message.
            case Types.DATE:
                //Value string should be in YYYY-MM-DD format
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
                try
                {
                    Date date = simpleDateFormat.parse(rowDataString);
                    java.sql.Date sqlDate = new java.sql.Date(date.getTime());
                    out_destination.setDate(sqlDate);
                }
                catch (ParseException e)
                {
                    throw BQDriver.s_BQMessages.createGeneralException(BQMessageKey.RESULT_DATE_PARSE_ERR.name(), e.getMessage());
                }
                break;
            case Types.TIME:
                // The time value is set before its conversion state is checked, and each state's
                // warning is posted only when a warning listener is registered.
                ConversionResult result = new ConversionResult();

                out_destination.setTime(CharConverter.toTime(rowDataString, result, (short) 6,
                                                             null));
                if (ConversionResult.TypeConversionState.INVALID_CHAR_VAL_FOR_CAST
                        .equals(result))
                {
                    if (null != getWarningListener())
                    {
                        getWarningListener().postWarning(new Warning(WarningCode.GENERAL_WARNING, 101,
                                                                     BQMessageKey.RESULT_TIME_INVALID_CHAR_VAL.name()));
                    }
                }
                else if (ConversionResult.TypeConversionState.DATETIME_OVERFLOW.equals(result))
                {
                    if (null != getWarningListener())
                    {
                        getWarningListener().postWarning(new Warning(WarningCode.GENERAL_WARNING, 101,
                                                                     BQMessageKey.RESULT_TIME_DATETIME_OVERFLOW.name()));
                    }
                }
                else if (ConversionResult.TypeConversionState.FRAC_TRUNCATION_ROUNDED_DOWN
                        .equals(result))
                {
                    if (null != getWarningListener())
                    {
                        getWarningListener().postWarning(new Warning(WarningCode.FRACTIONAL_TRUNCATION, 101,
                                                                     BQMessageKey.RESULT_TIME_FRAC_TRUNCATION_ROUNDED_DOWN.name()));
                    }
                }
                break;
                
            case Types.TIMESTAMP:
                // The cell text is parsed as a double, so a value such as "1.5E9" is read as a
                // number of Unix seconds and handed to convertUnixToTimestamp.
                out_destination.setTimestamp(BQCoreUtils.convertUnixToTimestamp(Double.parseDouble(rowDataString)));
                break;
                
            case Types.VARBINARY:
                // The cell holds base64 text, which is decoded to bytes before the offset and
                // length are applied.
                return DSITypeUtilities.outputVarBinary(DatatypeConverter.parseBase64Binary(rowData.toString()),
                                                        out_destination, in_offset, in_length);
        }
        // Other types write nothing and end here, but initializeColumns only admits the types
        // handled above.
        return false;
    }

    @Override
    public long getRowCount()
    {
        LogUtilities.logFunctionEntrance(m_logger);
        return m_bqResults.getTotalRows().longValue();
    }

    @Override
    public ArrayList<ColumnMetadata> getSelectColumns()
    {
        LogUtilities.logFunctionEntrance(m_logger);
        return m_columns;
    }

    @Override
    public boolean hasMoreRows()
    {
        LogUtilities.logFunctionEntrance(m_logger);
        // Example with 3 total rows: at overall row 1 the check is 2 < 3 and gives true, and at
        // row 2 it is 3 < 3 and gives false.
        return (m_currOverallRowNum + 1) < m_bqResults.getTotalRows().longValue();
    }

    @Override
    public boolean hasRowCount()
    {
        LogUtilities.logFunctionEntrance(m_logger);
        return true;
    }

    /**
     * Replaces the current page but leaves the page row index alone; doMoveToNextRow resets it
     * when it loads a new page.
     */
    public void setQueryResult(GetQueryResultsResponse in_queryResult)
    {
        LogUtilities.logFunctionEntrance(m_logger, in_queryResult);
        m_bqResults = in_queryResult;
    }

    @Override
    protected void doCloseCursor() throws ErrorException
    {
        LogUtilities.logFunctionEntrance(m_logger);
        // Resetting the start flag and overall row means a later fetch would start again at row 0.
        m_hasStartedFetch = false;
        m_currOverallRowNum = 0;
        m_bqResults = null;
        if (null != m_bufferManager)
        {
            // Stopping and cleaning up the buffer manager before nulling it ends its fetching, and
            // with both the page and buffer manager null, later moves return false.
            m_bufferManager.stop();
            m_bufferManager.cleanUp();
            m_bufferManager = null;
        }
    }

    @Override
    protected boolean doMoveToNextRow() throws ErrorException
    {
        LogUtilities.logFunctionEntrance(m_logger);
        //On the first call to this function, the overall row number starts at 0
        if (!m_hasStartedFetch)
        {
            m_hasStartedFetch = true;
            m_currOverallRowNum = 0;
        }
        else
        {
            ++m_currOverallRowNum;
        }

        // The first page is loaded lazily on the first move; with no buffer manager (dry run, "
        // limit 0" or closed) there are no rows.
        if (null == m_bqResults)
        {
            if (null == m_bufferManager)
            {
                return false;
            }
            this.setQueryResult(m_bufferManager.getNextBuffer());
        }
        // Ends on the total row count rather than on page contents; with 2 total rows, moves give
        // rows 0 and 1, and the third move sees 2 >= 2, stops the buffer manager and returns
        // false.
        if (m_currOverallRowNum >= m_bqResults.getTotalRows().longValue())
        {
            if (null != m_bufferManager)
            {
                m_bufferManager.stop();
            }
            return false;
        }

        // Example with 3-row pages: the page index goes 0, 1, 2, then the next move fetches the
        // next page and restarts at 0 while the overall row keeps counting.
        if ((m_currPageRowNum + 1) < m_bqResults.getRows().size())
        {
            ++m_currPageRowNum;
        }
        else
        {
            this.setQueryResult(m_bufferManager.getNextBuffer());
            m_currPageRowNum = 0;
        }
        m_rowData = m_bqResults.getRows().get(m_currPageRowNum).getF();

        return true;
    }

    private void initializeColumns(List<TableFieldSchema> in_schemaFields) throws ErrorException
    {
        LogUtilities.logFunctionEntrance(m_logger, in_schemaFields);
        // Clearing first keeps a repeated call from adding the columns twice.
        m_columns.clear();

        // get column info from the schema
        try
        {
            Iterator<TableFieldSchema> columnIter = in_schemaFields.iterator();
            while(columnIter.hasNext())
            {
                TableFieldSchema column =  columnIter.next();
                String type = column.getType();
                // The SQL type comes from the BigQuery type name, while the type names shown to
                // callers depend on the connection's query dialect.
                TypeMetadata myType = TypeMetadata.createTypeMetadata(BQCoreUtils.bigqueryToSqlTypeConverter(type));
                String currentTypeName = BQCoreUtils.getBqTypeFromDialect(m_connectionOptions.m_queryDialect, column);
                myType.setLocalTypeName(currentTypeName);
                myType.setTypeName(currentTypeName);

                ColumnMetadata newColData = new ColumnMetadata(myType);
                newColData.setAutoUnique(false);
                newColData.setCaseSensitive(false);
                String colName = column.getName();
                newColData.setLabel(colName);
                newColData.setName(colName);
                // A field with no mode keeps ColumnMetadata's default nullability, and modes other
                // than NULLABLE or REQUIRED become UNKNOWN.
                if (null != column.getMode())
                {
                    String col_mode = column.getMode();
                    if (col_mode.equals("NULLABLE"))
                    {
                        newColData.setNullable(Nullable.NULLABLE);
                    }
                    else if (col_mode.equals("REQUIRED"))
                    {
                        newColData.setNullable(Nullable.NO_NULLS);
                    }
                    else
                    {
                        newColData.setNullable(Nullable.UNKNOWN);
                    }
                }
                newColData.setSearchable(Searchable.SEARCHABLE);
                newColData.setUpdatable(Updatable.WRITE);
                switch (newColData.getTypeMetadata().getType())
                {
                //Set column length appropriately based on the type
                    case Types.BIGINT:
                        newColData.setColumnLength(19);
                        break;
                    case Types.VARBINARY:
                        //Fixed maximum length for binary columns
                        newColData.setColumnLength(65535);
                        break;
                    case Types.BOOLEAN:
                        newColData.setColumnLength(1);
                        break;
                    case Types.VARCHAR:
                        // String columns take their length from the connection option rather than
                        // a fixed value.
                        newColData.setColumnLength(m_connectionOptions.m_stringColumnLength);
                        break;
                    case Types.DATE:
                        newColData.setColumnLength(10);
                        break;
                    case Types.TIME:
                        newColData.setColumnLength(15);
                        break;
                    case Types.TIMESTAMP:
                        newColData.setColumnLength(26);
                        break;
                    case Types.DOUBLE:
                        newColData.setColumnLength(15);
                        break;
                    default:
                        // An unsupported type aborts the whole schema, and the catch below rewraps
                        // this error as RESULT_COLUMN_INIT_ERR.
                        throw BQDriver.s_BQMessages.createGeneralException(BQMessageKey.RESULT_INVALID_COLUMN_TYPE_ERR.name(), new String[]{column.getName(), column.getType()});
                }
                m_columns.add(newColData);
            }
        }
        catch (Exception e)
        {
            throw BQDriver.s_BQMessages.createGeneralException(BQMessageKey.RESULT_COLUMN_INIT_ERR.name(), e.getMessage());
        }
    }
}
