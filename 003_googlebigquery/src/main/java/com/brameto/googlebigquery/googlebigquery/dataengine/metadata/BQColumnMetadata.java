package com.brameto.googlebigquery.googlebigquery.dataengine.metadata;

import com.google.api.services.bigquery.model.TableFieldSchema;
import com.brameto.googlebigquery.dsi.dataengine.utilities.ColumnMetadata;
import com.brameto.googlebigquery.dsi.dataengine.utilities.Nullable;
import com.brameto.googlebigquery.dsi.dataengine.utilities.Searchable;
import com.brameto.googlebigquery.dsi.dataengine.utilities.TypeMetadata;
import com.brameto.googlebigquery.dsi.dataengine.utilities.TypeUtilities;
import com.brameto.googlebigquery.dsi.dataengine.utilities.Updatable;
import com.brameto.googlebigquery.googlebigquery.core.BQConnectionOptions;
import com.brameto.googlebigquery.googlebigquery.core.BQDriver;
import com.brameto.googlebigquery.googlebigquery.exceptions.BQMessageKey;
import com.brameto.googlebigquery.googlebigquery.utils.BQCoreUtils;
import com.brameto.googlebigquery.support.ILogger;
import com.brameto.googlebigquery.support.LogUtilities;
import com.brameto.googlebigquery.support.exceptions.ErrorException;

import java.util.List;

/**
 * Represents the meta data for a single column within the result set.
 */
public class BQColumnMetadata extends ColumnMetadata
{
    /**
     * BQ type of the column.
     */
    private String m_bqType = null;

    /**
     * Size of the column in bytes.
     */
    private long m_byteLength;

    /**
     * Default value of the column.
     */
    private String m_defaultValue;

    /**
     * True if the column is of RECORD type.
     */
    private boolean m_isRecord = false;

    /**
     * True if the column is array type.
     */
    private boolean m_isRepeated = false;

    /**
     * 1-based position of the column.
     */
    private int m_columnPosition;
    
    /**
     * Underlying BQ nested Types for RECORD or REPEATED type.
     */
    private List<TableFieldSchema> m_nestedTypes = null;

    /**
     * Underlying BQ range element type for RANGE type.
     */
    private String m_rangeElementType = "";

    /**
     * Maps one BigQuery field to column metadata. REPEATED and RECORD fields are typed as VARCHAR,
     * so nested values are handled as strings. Their BigQuery type name is still stored as the
     * type name below.
     */
    public BQColumnMetadata(
        ILogger logger,
        String catalogName,
        String schemaName,
        String tableName,
        TableFieldSchema tableFieldSchema,
        BQConnectionOptions connectionOptions) throws ErrorException
    {
        // we convert nested types to strings
        super(TypeMetadata.createTypeMetadata((BQCoreUtils.isRepeated(tableFieldSchema) || BQCoreUtils.isRecord(tableFieldSchema)) ?
            java.sql.Types.VARCHAR : (short)BQCoreUtils.bigqueryToSqlTypeConverter(tableFieldSchema.getType())));
        
        TypeMetadata typeMetadata = getTypeMetadata();

        m_isRepeated = BQCoreUtils.isRepeated(tableFieldSchema);    
        m_isRecord = BQCoreUtils.isRecord(tableFieldSchema);
        
        if(m_isRecord || m_isRepeated)
        {
            // Only RECORD or REPEATED fields keep their sub-fields. For every other field
            // m_nestedTypes stays null.
            m_nestedTypes = tableFieldSchema.getFields();
        }

        // To store exact string type from BQ
        String typeName = BQCoreUtils.getBqTypeFromDialect(connectionOptions.m_queryDialect, tableFieldSchema);

        // Both names take the dialect-specific BigQuery name, even for nested fields whose SQL
        // type was forced to VARCHAR.
        typeMetadata.setLocalTypeName(typeName);
        typeMetadata.setTypeName(typeName);

        m_bqType = tableFieldSchema.getType();
        // Store underlying type of RANGE datatypes.
        if( m_bqType != null && m_bqType.equals("RANGE") && tableFieldSchema.getRangeElementType() != null)
        {
            // m_rangeElementType stays "" unless the field is RANGE and carries an element type.
            m_rangeElementType = tableFieldSchema.getRangeElementType().getType();
        }
        
        // Update precision and scale
        if(typeMetadata.isExactNumericType())
        {
            // Precision
            short precisionValue = null != tableFieldSchema.getPrecision() ?
                tableFieldSchema.getPrecision().shortValue() : BQCoreUtils.getNumericPrecision(typeName);
            // Scale
            short scaleValue = (null != tableFieldSchema.getScale()) ?
                tableFieldSchema.getScale().shortValue() : 
                BQCoreUtils.getNumericScale(typeName).shortValue();

            // A precision or scale given in the schema wins; otherwise both are derived from the
            // BigQuery type name.
            typeMetadata.setPrecision(precisionValue);
            typeMetadata.setScale(scaleValue);
        }

        setCatalogName(catalogName);
        setSchemaName(schemaName);
        setTableName(tableName);
        String fieldName = tableFieldSchema.getName();
        setName(fieldName);
        setLabel(fieldName);
        // update default value
        String defaultValue = tableFieldSchema.getDefaultValueExpression();
        if(defaultValue != null)
        {
            // The default expression is stored as given. When it is absent m_defaultValue stays
            // null, and COLUMN_DEF then reports SQL NULL.
            setDefaultValue(defaultValue.toString());
        }

        short type = typeMetadata.getType();

        // Set the column length
        if(typeMetadata.isCharacterOrBinaryType())
        {
            long typeLength;
            if (null != tableFieldSchema.getMaxLength())
            {
                typeLength = tableFieldSchema.getMaxLength().longValue();
            }
            else if (typeMetadata.isBinaryType())
            {
                // A binary field with no declared max length defaults to 65535.
                typeLength = 65535L;
            }
            else
            {
                // A string field with no declared max length takes its length from the connection
                // options.
                typeLength = connectionOptions.m_stringColumnLength;
            }
            
            // Truncate the column length to Integer.MAX_VALUE if it's too big.
            if (Integer.MAX_VALUE < typeLength)
            {
                String warning = "Column length " + typeLength + " exceeds supported maximum, truncating to "
                    + Integer.MAX_VALUE + ".";
                LogUtilities.logWarning(warning, logger);

                // The length must fit an int. For example, 3000000000 is logged and capped at
                // 2147483647.
                typeLength = Integer.MAX_VALUE;
            }

            try
            {
                typeMetadata.setLength(typeLength);
            }
            catch (IllegalArgumentException e)
            {
                // A length rejected by setLength is rethrown as the driver's column-init error.
                throw BQDriver.s_BQMessages.createGeneralException(
                    BQMessageKey.RESULT_COLUMN_INIT_ERR.name(), e);
            }
        }

        switch (type)
        {
            // These cases fall through together. This runs after the exact-numeric step, so TIME
            // and TIMESTAMP always end with precision 6.
            case java.sql.Types.TIMESTAMP:
            case java.sql.Types.TIME:
            {
                // Time and timestamp types have default precision of 6.
                typeMetadata.setPrecision((short) 6);
            }
        }

        // Columns are never reported as auto-unique.
        setAutoUnique(false);
        // Check if the format STRING type is case Sensitive
        if(tableFieldSchema.getType().equals("STRING"))
        {
            // Only a STRING with collation "und:ci" is case-insensitive. Every non-STRING field is
            // reported as not case-sensitive.
            if(tableFieldSchema.getCollation() != null && tableFieldSchema.getCollation().equals("und:ci"))
            {
                setCaseSensitive(false);
            }
            else
            {
                setCaseSensitive(true);
            }
        }
        else
        {
            setCaseSensitive(false);
        }
        //If Nullability information is present.
        if (null != tableFieldSchema.getMode())
        {
            // Modes other than NULLABLE and REQUIRED, such as REPEATED, leave the nullability set
            // by the base class.
            String columnMode = tableFieldSchema.getMode();
            //NULLABLE Fields
            if(columnMode.equals("NULLABLE"))
            {
                setNullable(Nullable.NULLABLE);
            }
            // REQUIRED Fields
            else if (columnMode.equals("REQUIRED"))
            {
                setNullable(Nullable.NO_NULLS);
            }
        }
        // Every column is reported as searchable and writable.
        setSearchable(Searchable.SEARCHABLE);
        setUpdatable(Updatable.WRITE);

        // Sets wide character types length
        if (-8 == type || -9 == type || -10 == type)
        {
            // Wide characters take two bytes each.
            m_byteLength = 2 * getColumnLength();
        }
        else if (typeMetadata.isCharacterOrBinaryType())
        {
            // getColumnLength reads the length set earlier, so this step must stay after
            // setLength. For wide types the branch above doubles it, e.g. 100 characters give 200
            // bytes.
            m_byteLength = getColumnLength();
        }
        // Sets fixed length types sizes
        else
        {
            // Types that are neither character nor binary take a fixed size from their type code.
            m_byteLength = TypeUtilities.getSizeInBytes(type);
        }
    }

    /**
     * Returns the BigQuery type of this column.
     * @return BQ Type
     */
    public String getBQType()
    {
        return m_bqType;
    }

    /**
     * Returns the byte length value.
     * @return Returns the byte length value.
     */
    public long getByteLength()
    {
        return m_byteLength;
    }

    /**
     * Returns the default value
     * @return The default value
     */
    public String getDefaultValue()
    {
        return m_defaultValue;
    }

    /**
     * Returns if the column is of RECORD type.
     * @return True if the column is of RECORD type.False otherwise
     */
    public boolean isRecord()
    {
        return m_isRecord;
    }

    /**
     * Returns if the column is of REPEATED/array type.
     * @return True if the column is of REPEATED type. False otherwise
     */
    public boolean isRepeated()
    {
        return m_isRepeated;
    }

    /**
     * Returns the 1-based position of the column
     * @return The 1-based position of the column
     */
    public int getPosition()
    {
        return m_columnPosition;
    }

    /**
     * Set the default value to defaultValue
     * @param defaultValue The default value to set
     */
    public void setDefaultValue(String defaultValue)
    {
        m_defaultValue = defaultValue;
    }

    /**
     * Set the position to position
     *@param position The position to set
     */
    public void setPosition(int position)
    {
        m_columnPosition = position;
    }

    /**
     * Returns nested column's type information for the column.
     * @return List of TableFieldSchema.
     */
    public List<TableFieldSchema> getNestedTypes()
    {
        return m_nestedTypes;
    }

    /**
     * Returns the underlying element type for the column RANGE type.
     * @return BQ type of range element .
     */
    public String getRangeElementType()
    {
        return m_rangeElementType;
    }
}
