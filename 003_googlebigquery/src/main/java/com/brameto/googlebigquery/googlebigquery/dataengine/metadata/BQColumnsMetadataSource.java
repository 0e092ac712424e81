/*
 * Serves the rows of a column-metadata result, one row per BQColumnMetadata in the inherited
 * m_columns list, with m_columnIdx marking the current row. The constructor flags whether catalog,
 * schema and table restrictions were all supplied. The caller advances with moveToNextRow and then
 * reads each field of the current column through getMetadata, which maps a MetadataSourceColumnTag
 * to a value. An error raised while advancing is held in m_cachedException and thrown on the next
 * getMetadata call instead. closeCursor, also reached through close, resets
 * m_hasStartedColumnsFetch.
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

/**
 * A metadata source for the column metadata in the driver.
 */
public class BQColumnsMetadataSource extends BQMetadataSource
{
    /**
     * Constructs a columns metadata source.
     *
     * @param log
     *            The ILogger
     * @param connection
     *            The BQConnection
     * @param restrictions
     *            The metadata restrictions to validate columns
     * @throws ErrorException
     *             If an error occurs.
     */
    public BQColumnsMetadataSource (
        ILogger log,
        BQConnection connection,
        Map<MetadataSourceColumnTag, String> restrictions) throws ErrorException
    {
        super(log, connection, restrictions);
        
        LogUtilities.logFunctionEntrance(log, log);

        m_filters = new IFilter[4];

        
        // m_haveAllRestrictions is set only when all three restrictions are non-null; if any one
        // is missing, this constructor leaves it unchanged.
        if ((null != m_restrictions.get(MetadataSourceColumnTag.CATALOG_NAME))
                && (null != m_restrictions.get(MetadataSourceColumnTag.SCHEMA_NAME))
                && (null != m_restrictions.get(MetadataSourceColumnTag.TABLE_NAME))
           )
        {
            //only fetch BQ metadata if all three restrictions are present
            m_haveAllRestrictions = true;
        }

    }

    @Override
    public void close()
    {
        LogUtilities.logFunctionEntrance(m_logger);
        // close only delegates here, so closing the source and closing the cursor both just reset
        // the fetch flag.
        closeCursor();
    }

    @Override
    public void closeCursor()
    {
        LogUtilities.logFunctionEntrance(m_logger);
        // Clearing this flag marks the column fetch as not yet started.
        m_hasStartedColumnsFetch = false;
    }
    
    @Override
    public boolean getMetadata(
        MetadataSourceColumnTag tag,
        long offset,
        long startOffset,
        DataWrapper data) throws ErrorException
    {
        LogUtilities.logFunctionEntrance(m_logger, tag, offset, startOffset);
     
        // getMetadata never clears the cached exception, so every later call on this source throws
        // it again.
        if (null != m_cachedException)// If exception was cached, throw the exception.
        {
            throw m_cachedException;
        }

        // Only the string-valued cases assign this from outputVarCharStringData; numeric cases and
        // cases that call setNull return false.
        boolean wasNull = false;
        // The current row is the column at m_columnIdx, so moveToNextRow must already have
        // positioned the index before any field is read.
        BQColumnMetadata column = m_columns.get(m_columnIdx);
        switch (tag)
        {
            case CATALOG_NAME:
            {
                wasNull = DSITypeUtilities.outputVarCharStringData(column.getCatalogName(), data, offset, startOffset);
                break;
            }

            case SCHEMA_NAME:
            {
                wasNull =
                    DSITypeUtilities.outputVarCharStringData(column.getSchemaName(), data, offset, startOffset);
                break;
            }

            case TABLE_NAME:
            {
                wasNull =
                    DSITypeUtilities.outputVarCharStringData(column.getTableName(), data, offset, startOffset);
                break;
            }

            case COLUMN_NAME:
            {
                wasNull =
                    DSITypeUtilities.outputVarCharStringData(column.getName(), data, offset, startOffset);
                break;
            }

            case DATA_TYPE:
            {
                // For RECORD or REPEATED columns this is VARCHAR, because BQColumnMetadata maps
                // nested types to strings.
                data.setSmallInt(column.getTypeMetadata().getType());
                break;
            }

            case DATA_TYPE_NAME:
            {
                wasNull = DSITypeUtilities.outputVarCharStringData(column.getTypeMetadata().getTypeName(),
                    data, offset, startOffset);
                break;
            }

            case COLUMN_SIZE:
            {
                // The column size from TypeUtilities is a long and is narrowed to int for the
                // output.
                data.setInteger((int) TypeUtilities.getColumnSize(column.getTypeMetadata()));
                break;
            }

            case BUFFER_LENGTH:
            {
                // For wide character types the byte length is twice the column length; for
                // example, an NVARCHAR of length 100 reports 200.
                data.setInteger(column.getByteLength());
                break;
            }

            case DECIMAL_DIGITS:
            {
                Long decimalDigits= null;
                TypeMetadata typeMetadata = column.getTypeMetadata();
                //  Interval "second precision" is its fractional scale               
                if(typeMetadata.isIntervalType() || java.sql.Types.TIME == typeMetadata.getType() 
                            || java.sql.Types.TIMESTAMP ==typeMetadata.getType())
                {
                    // BQColumnMetadata forces TIME and TIMESTAMP precision to 6, so these types
                    // report 6 decimal digits.
                    decimalDigits = new Long(typeMetadata.getPrecision());
                }
                else if(typeMetadata.isExactNumericType())
                {
                    // For exact numerics the scale is used; for example, a NUMERIC with scale 9
                    // reports 9.
                    decimalDigits = new Long(typeMetadata.getScale());
                }
                // Integer types are 0.
                else if(typeMetadata.isIntegerType())
                {
                    decimalDigits = 0L;
                }

                // decimalDigits stays null for any type not matched above, such as strings and
                // approximate numerics, so the field is written as null.
                data.setInteger(decimalDigits);
                break;
            }

            case NUM_PREC_RADIX:
            {
                Long radix= null;
                TypeMetadata typeMetadata = column.getTypeMetadata();
                if(typeMetadata.isIntegerType() || typeMetadata.isExactNumericType())
                {
                    //Integer and exact numeric types are base 10.
                    radix = 10L;
                }
                else if(typeMetadata.isApproximateNumericType())
                {
                    //Approximate numeric types are base 2.
                    radix = 2L;
                }
                // Null for all remaining datatypes.
                else
                {
                    radix = null;
                }
                
                data.setInteger(radix);
                break;
            }

            case NULLABLE:
            {
                // The enum's ordinal is written as the code, so the declaration order of the
                // Nullable constants determines the numbers callers see.
                data.setSmallInt(column.getNullable().ordinal());
                break;
            }

            case REMARKS:
            {
                // No column remarks are tracked, so REMARKS is always null.
                data.setNull(java.sql.Types.VARCHAR);
                break;
            }

            case COLUMN_DEF:
            {
                // This is the default value expression text copied from the table schema by
                // BQColumnMetadata, or null when the schema has none.
                String defaultValue = column.getDefaultValue();
                if (defaultValue == null)
                {
                    // No default value defined.
                    data.setNull(java.sql.Types.VARCHAR);

                } else
                {
                    wasNull =
                        DSITypeUtilities.outputVarCharStringData(defaultValue, data, offset, startOffset);
                }
                break;
            }

            case SQL_DATA_TYPE:
            {
                // Return the concise data type (corresponds to getType).
                data.setInteger(column.getTypeMetadata().getType());
                break;
            }

            case SQL_DATETIME_SUB:
            {
                // The interval subcode is derived from the concise type code.
                short subCode = TypeUtilities.getIntervalCodeFromConciseType(column.getTypeMetadata().getType());
                if(0 == subCode)
                {
                    // Set null if the SQL datetime subtype code does not apply to the C SQL type.
                    data.setNull(java.sql.Types.SMALLINT);
                    break;
                }
                else
                {
                    data.setSmallInt(subCode);
                    break;
                }
                
            }

            case CHAR_OCTET_LENGTH:
            {
                Long octetLength = null;
                if(column.getTypeMetadata().isCharacterOrBinaryType())
                {
                    // The octet length reuses the byte length for character and binary types; for
                    // every other type it stays null.
                    octetLength = new Long(column.getByteLength());
                }
                data.setInteger(octetLength);
                break;
            }

            case ORDINAL_POSITION:
            {
                // The position comes from setPosition; if it was never called, the int field's
                // default of 0 is returned.
                data.setInteger(column.getPosition());
                break;
            }

            case IS_NULLABLE:
            {
                // The nullability text is upper-cased before it is written.
                wasNull = DSITypeUtilities.outputVarCharStringData(column.getNullable().isNullable().toUpperCase(),
                    data, offset, startOffset);
                break;
            }

            case IS_AUTOINCREMENT:
            {
                // Every column is reported as not auto-incrementing.
                wasNull = DSITypeUtilities.outputVarCharStringData("NO", data, offset, startOffset);
                break;
            }

            case USER_DATA_TYPE:
            {
                // USER_DATA_TYPE is always 0.
                data.setSmallInt(0);
                break;
            }

            case IS_GENERATEDCOLUMN:
            {
                wasNull = DSITypeUtilities.outputVarCharStringData("NO", data, offset, startOffset);
                break;
            }
            default:
            {
                // Any tag without a case is rejected with METADATA_COLUMN_NOT_FOUND_ERR, and the
                // tag's name is passed as the message argument.
                BQMessageKey key = BQMessageKey.METADATA_COLUMN_NOT_FOUND_ERR;
                throw BQDriver.s_BQMessages.createGeneralException(key.name(), 
                    new String[]{tag.toString()});
            }
        }

        return wasNull;
    }
    
    /* (non-Javadoc)
     * @see com.brameto.googlebigquery.dsi.dataengine.recordassemblers.IMetadataSource#hasMoreRows()
     */
    @Override
    public boolean hasMoreRows (
    ) {
        // For example, with 3 columns and m_columnIdx at 1 this returns true, since 2 < 3; at
        // index 2 it returns false.
        LogUtilities.logFunctionEntrance(m_logger);

        // Check if the next column state index will be in bounds.
        return m_columnIdx + 1 < m_columns.size();
    }
    
    /* (non-Javadoc)
     * @see com.brameto.googlebigquery.dsi.dataengine.recordassemblers.IMetadataSource#moveToNextRow()
     */
    @Override
    public boolean moveToNextRow (
    ) {
        LogUtilities.logFunctionEntrance(m_logger);

        try
        {
            // The return value of moveToNextColumn is passed straight back to the caller.
            return moveToNextColumn();
        }
        catch (ErrorException e)
        {
            // Cache the exception to throw when a caller tries to retrieve data.
            m_cachedException = e;
            // Returning true instead of false keeps the caller reading the row, so the cached
            // error surfaces from getMetadata rather than being mistaken for the end of the rows.
            return true;
        }
    }    
}
