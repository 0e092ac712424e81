/*
 * Serves parameter metadata rows for BigQuery routines, one BQFunctionColumn per row. The
 * constructors note whether catalog, schema and procedure restrictions are all present, and
 * whether rows describe function or procedure parameters. moveToNextRow hands that choice to the
 * base class's moveToNextFunctionColumn. getMetadata formats one column of the entry at
 * m_functionColumnIdx in m_functionColumns, both held by the base class. An error from moving is
 * cached and rethrown by the next getMetadata, and closeCursor clears the started flag that
 * hasMoreRows reads.
 */
package com.brameto.googlebigquery.googlebigquery.dataengine.metadata;

import com.brameto.googlebigquery.dsi.dataengine.filters.IFilter;
import com.brameto.googlebigquery.dsi.dataengine.utilities.DSITypeUtilities;
import com.brameto.googlebigquery.dsi.dataengine.utilities.DataWrapper;
import com.brameto.googlebigquery.dsi.dataengine.utilities.MetadataSourceColumnTag;
import com.brameto.googlebigquery.dsi.dataengine.utilities.TypeMetadata;
import com.brameto.googlebigquery.dsi.dataengine.utilities.TypeUtilities;
import com.brameto.googlebigquery.googlebigquery.core.BQConnection;
import com.brameto.googlebigquery.googlebigquery.core.BQDriver;
import com.brameto.googlebigquery.googlebigquery.exceptions.BQMessageKey;
import com.brameto.googlebigquery.support.ILogger;
import com.brameto.googlebigquery.support.LogUtilities;
import com.brameto.googlebigquery.support.exceptions.ErrorException;

import java.util.Map;

public class BQFunctionColumnMetadataSource extends BQMetadataSource
{
    /**
     * Indicates if columns parameter is to be listed.
     */
    private boolean m_isFunctionColumn = true;

    /**
     * Creates the function column metadata source.
     *
     * @param in_logger
     *        Logger object set on driver.
     * @param in_connection
     *        BQ connection object.
     * @param in_restrictions
     *        Table restrictions.
     * @throws ErrorException
     *         Attempting to create function column metadata source.
     */
    public BQFunctionColumnMetadataSource(final ILogger in_logger, BQConnection in_connection,
                                  Map<MetadataSourceColumnTag, String> in_restrictions)
        throws ErrorException
    {
        super(in_logger, in_connection, in_restrictions);

        LogUtilities.logFunctionEntrance(in_logger, in_logger);

        // Five filter slots are allocated, and each starts as null.
        m_filters = new IFilter[5];

        // Note whether the catalog, schema and procedure restrictions are all
        // given.
        //
        if ((null != m_restrictions.get(MetadataSourceColumnTag.CATALOG_NAME)) &&
            (null != m_restrictions.get(MetadataSourceColumnTag.SCHEMA_NAME)) &&
            (null != m_restrictions.get(MetadataSourceColumnTag.PROCEDURE_NAME)))
        {
            // Set only when catalog, schema and procedure name are all non-null, and a missing one
            // leaves the flag untouched here.
            m_haveAllRestrictions = true;
        }
    }

    /**
     * Creates the function column metadata source.
     *
     * @param in_logger
     *        Logger object set on driver.
     * @param in_connection
     *        BQ connection object.
     * @param in_restrictions
     *        Table restrictions.
     * @param in_isFunColumn
     *        Whether function columns are to be listed.
     * @throws ErrorException
     *         Attempting to create function column metadata source.
     */
    public BQFunctionColumnMetadataSource(final ILogger in_logger, BQConnection in_connection,
                                  Map<MetadataSourceColumnTag, String> in_restrictions,
                                  boolean in_isFunColumn)
        throws ErrorException
    {
        this(in_logger, in_connection, in_restrictions);

        // Assigned after the delegated constructor, so the restriction check runs the same way for
        // both kinds. true, the field default, lists function parameters and false lists procedure
        // parameters.
        m_isFunctionColumn = in_isFunColumn;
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

        // Clearing the flag makes hasMoreRows report true again.
        m_hasStartedFunctionColumnsFetch = false;
    }

    @Override
    public boolean getMetadata(
            final MetadataSourceColumnTag in_columnTag, long in_cellOffset, long in_maxCellSize,
                DataWrapper in_dataWrapper)
        throws ErrorException
    {
        LogUtilities.logFunctionEntrance(m_logger, in_columnTag, in_cellOffset,
                                         in_maxCellSize);

        // Rethrows the error that moveToNextRow stored when moving failed, so the row read reports
        // it.
        if (null != m_cachedException)
        {
            throw m_cachedException;
        }

        // Precondition: the last moveToNextRow returned true, otherwise this get fails on a
        // missing list or an out-of-range index.
        BQFunctionColumn currentFunctionColumn = m_functionColumns.get(m_functionColumnIdx);

        switch (in_columnTag)
        {
            case CATALOG_NAME:
                return DSITypeUtilities.outputVarCharStringData(
                        currentFunctionColumn.getCatalogName(), in_dataWrapper,
                        in_cellOffset, in_maxCellSize);
            case SCHEMA_NAME:
                return DSITypeUtilities.outputVarCharStringData(
                        currentFunctionColumn.getSchemaName(), in_dataWrapper,
                        in_cellOffset, in_maxCellSize);
            case PROCEDURE_NAME:
                return DSITypeUtilities.outputVarCharStringData(
                        currentFunctionColumn.getFunctionName(), in_dataWrapper,
                        in_cellOffset, in_maxCellSize);
            case COLUMN_NAME:
                // Unnamed arguments produce SQL NULL of type VARCHAR rather than a string.
                if (null != currentFunctionColumn.getName())
                {
                    return DSITypeUtilities.outputVarCharStringData(
                        currentFunctionColumn.getName(), in_dataWrapper,
                        in_cellOffset, in_maxCellSize);
                }
                else
                {
                    in_dataWrapper.setNull(java.sql.Types.VARCHAR);
                    return false;
                }
            // getColType reads the mode as 0 unknown, 1 IN, 2 INOUT, 3 OUT, testing "inout" before
            // "out" because the former contains the latter. Only 3 is remapped, so an INOUT
            // parameter reports 2 for either kind.
            case PROCEDURE_COLUMN_TYPE:
                // getColType numbers an OUT argument as a function's (functionColumnOut, 3); a procedure's is 4.
                in_dataWrapper.setSmallInt(!m_isFunctionColumn && 3 == currentFunctionColumn.getColType()
                    ? java.sql.DatabaseMetaData.procedureColumnOut : currentFunctionColumn.getColType());
                return false;
            case DATA_TYPE:
                int dataType = currentFunctionColumn.getDataType();
                // -1 is the value BQFunctionColumn keeps when the argument had no data type, and
                // it is written as SMALLINT NULL.
                if (-1 != dataType)
                {
                    in_dataWrapper.setSmallInt(dataType);
                }
                else
                {
                    in_dataWrapper.setNull(java.sql.Types.SMALLINT);
                }
                return false;
            case DATA_TYPE_NAME:
                // getTypeName is null for the -1 data type, and otherwise it is the SQL type name
                // with any leading "SQL_" removed.
                if (null != currentFunctionColumn.getTypeName())
                {
                    return DSITypeUtilities.outputVarCharStringData(
                        currentFunctionColumn.getTypeName(), in_dataWrapper,
                        in_cellOffset, in_maxCellSize);
                }
                else
                {
                    in_dataWrapper.setNull(java.sql.Types.VARCHAR);
                    return false;
                }
            case COLUMN_SIZE:
                // Type metadata exists only when a data type was set, so the size is computed from
                // it and narrowed to int, and without it the cell is NULL.
                if (null != currentFunctionColumn.getTypeMetadata())
                {
                    in_dataWrapper.setInteger(
                            (int)TypeUtilities.getColumnSize(currentFunctionColumn.getTypeMetadata()));
                }
                else
                {
                    in_dataWrapper.setNull(java.sql.Types.INTEGER);
                }
                return false;
            case BUFFER_LENGTH:
                // Byte length is twice the length for wide character types, so a length of 10
                // gives 20. Other character or binary types use the length itself, and all other
                // types use their fixed size.
                in_dataWrapper.setInteger(currentFunctionColumn.getByteLength());
                return false;
            case NULLABLE:
                // BQFunctionColumn never changes its nullability from UNKNOWN, so this is always
                // that constant's ordinal.
                in_dataWrapper.setSmallInt(currentFunctionColumn.getNullable().ordinal());
                return false;
            case IS_NULLABLE:
                return DSITypeUtilities.outputVarCharStringData(
                    currentFunctionColumn.getNullable().isNullable().toUpperCase(),
                    in_dataWrapper, in_cellOffset, in_maxCellSize);
            case CHAR_OCTET_LENGTH:
                Long charOctetLength = null;
                // Only character and binary columns get an octet length, and for other types the
                // null Long is passed to setInteger unchanged.
                if (currentFunctionColumn.isCharacterOrBinaryType())
                {
                    charOctetLength =
                            new Long(currentFunctionColumn.getByteLength());
                }
                in_dataWrapper.setInteger(charOctetLength);
                return false;
            case ORDINAL_POSITION:
                // The position is whatever setColumnPosition stored, and 0 if it was never set.
                in_dataWrapper
                        .setInteger(currentFunctionColumn.getColumnPosition());
                return false;
            // Default values and remarks are always written as VARCHAR NULL.
            case COLUMN_DEF:
            case REMARKS:
                in_dataWrapper.setNull(java.sql.Types.VARCHAR);
                return false;
            case SPECIFIC_NAME:
                // The routine name is reused as the specific name.
                return DSITypeUtilities.outputVarCharStringData(
                        currentFunctionColumn.getFunctionName(), in_dataWrapper,
                        in_cellOffset, in_maxCellSize);
            case DECIMAL_DIGITS:
                Long length = null;

                TypeMetadata metadata = currentFunctionColumn.getTypeMetadata();

                if (null != metadata)
                {
                    // Interval, TIMESTAMP and TIME types report their precision, exact numerics
                    // report their scale and integers report 0. Any other type, or no metadata,
                    // leaves the value null.
                    if (metadata.isIntervalType()
                        || java.sql.Types.TIMESTAMP == metadata.getType()
                        || java.sql.Types.TIME == metadata.getType())
                    {
                        length = new Long(metadata.getPrecision());
                    }
                    else if (metadata.isExactNumericType())
                    {
                        length = new Long(metadata.getScale());
                    }
                    else if (metadata.isIntegerType())
                    {
                        length = new Long(0);
                    }
                }

                in_dataWrapper.setInteger(length);
                return false;
            case NUM_PREC_RADIX:
                TypeMetadata typeMetadata = currentFunctionColumn
                        .getTypeMetadata();
                Long radix = null;
                if (null != typeMetadata)
                {
                    // Radix is 10 for integer and exact numeric types, 2 for approximate numerics,
                    // and null otherwise.
                    if (typeMetadata.isIntegerType()
                        || typeMetadata.isExactNumericType())
                    {
                        radix = new Long(10);
                    }
                    else if (typeMetadata.isApproximateNumericType())
                    {
                        radix = new Long(2);
                    }
                }

                in_dataWrapper.setInteger(radix);
                return false;
            case IS_RESULT_SET:
                // The result-set flag, SQL_DATA_TYPE and SQL_DATETIME_SUB are always NULL of the
                // stated type.
                in_dataWrapper.setNull(java.sql.Types.BOOLEAN);
                return false;
            case SQL_DATA_TYPE:
            case SQL_DATETIME_SUB:
                in_dataWrapper.setNull(java.sql.Types.INTEGER);
                return false;
            default:
                // Any other tag throws METADATA_FUNCTION_COL_NOT_FOUND_ERR carrying the tag's
                // name.
                throw BQDriver.s_BQMessages.createGeneralException(
                    BQMessageKey.METADATA_FUNCTION_COL_NOT_FOUND_ERR.name(),
                    new String[]{in_columnTag.toString()});
        }
    }

    @Override
    public boolean hasMoreRows()
    {
        LogUtilities.logFunctionEntrance(m_logger);

        // True only until the first move sets the flag, after which the caller relies on
        // moveToNextRow's result.
        return !m_hasStartedFunctionColumnsFetch;
    }

    @Override
    public boolean moveToNextRow()
    {
        LogUtilities.logFunctionEntrance(m_logger);

        try
        {
            // Passes the function-or-procedure choice fixed at construction to the base class's
            // move.
            return moveToNextFunctionColumn(m_isFunctionColumn);
        }
        catch (ErrorException e)
        {
            m_cachedException = e;
            // Returning true sends the caller on to getMetadata, which rethrows the cached error.
            return true;
        }
    }
}
