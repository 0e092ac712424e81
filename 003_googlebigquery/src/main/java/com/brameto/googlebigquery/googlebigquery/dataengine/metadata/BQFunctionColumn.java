package com.brameto.googlebigquery.googlebigquery.dataengine.metadata;

import com.google.api.services.bigquery.model.Argument;
import com.google.api.services.bigquery.model.Routine;
import com.google.api.services.bigquery.model.StandardSqlDataType;
import com.brameto.googlebigquery.dsi.dataengine.utilities.Nullable;
import com.brameto.googlebigquery.dsi.dataengine.utilities.TypeMetadata;
import com.brameto.googlebigquery.dsi.dataengine.utilities.TypeUtilities;
import com.brameto.googlebigquery.googlebigquery.BigQuery;
import com.brameto.googlebigquery.googlebigquery.core.BQDriver;
import com.brameto.googlebigquery.googlebigquery.exceptions.BQMessageKey;
import com.brameto.googlebigquery.googlebigquery.utils.BQCoreUtils;
import com.brameto.googlebigquery.support.exceptions.ErrorException;

/**
 * Object used to store procedure parameters data of BQ procedure.
 *
 */
public class BQFunctionColumn
{
    // The catalog name.
    //
    private final String m_catalogName;

    // The schema name.
    //
    private final String m_schemaName;

    // The function name.
    //
    private final String m_functionName;

    // The routine definition.
    //
    private final String m_routineDef;

    // The function return type.
    //
    private StandardSqlDataType m_returnType;

    // The column name.
    //
    private String m_colName;

    // The argument mode.
    //
    private String m_argMode;

    // The column data type.
    //
    private int m_dataType = -1;

    // The column nullability.
    //
    private Nullable m_nullable = Nullable.UNKNOWN;

    // Indicates whether this column is of character type.
    private boolean m_isCharacterType;

    // Indicates whether this column is of binary type.
    private boolean m_isBinaryType;

    // The column size in bytes.
    //
    private long m_colByteLength;

    // The column length.
    //
    private long m_colLength;

    // The type metadata of the column.
    //
    private TypeMetadata m_metadata = null;

    // The column position in the procedure parameter list.
    //
    private int m_columnPosition;

    /**
     * Creates BQ Function Column instance
     *
     * @param in_argument
     *            Argument
     * @param in_routine
     *            Routine object instance
     *
     * @throws ErrorException
     *             Thrown when a Bigquery type is not supported
     */
    public BQFunctionColumn(Argument in_argument, Routine in_routine)
        throws ErrorException
    {
        // With length 0, a character column reports length 0 and byte length 0.
        this(in_argument, in_routine, 0);
    }

    /**
     * Creates BQ Function Column instance
     *
     * @param in_argument
     *            Argument
     * @param in_routine
     *            Routine object instance
     * @param in_length
     *            length of column
     *
     * @throws ErrorException
     *             Thrown when a Bigquery type is not supported
     */
    public BQFunctionColumn(Argument in_argument, Routine in_routine,
                            long in_length)
        throws ErrorException
    {
        m_catalogName = in_routine.getRoutineReference().getProjectId();
        m_schemaName = in_routine.getRoutineReference().getDatasetId();
        m_functionName = in_routine.getRoutineReference().getRoutineId();
        m_routineDef = in_routine.getDefinitionBody();
        m_returnType = in_routine.getReturnType();

        m_colName = in_argument.getName();
        m_colLength = 0;
        m_colByteLength = 0;
        m_argMode = in_argument.getMode();
        StandardSqlDataType dataType = in_argument.getDataType();

        // Without a data type, m_dataType stays -1 and both lengths stay 0. No TypeMetadata is
        // made, so the type name and type metadata getters return null.
        if (null != dataType)
        {
            try
            {
                m_dataType = BQCoreUtils.bigqueryToSqlTypeConverter(
                        dataType.getTypeKind());
                m_isCharacterType = TypeUtilities.isCharacterType(m_dataType);
                m_isBinaryType = TypeUtilities.isBinaryType(m_dataType);

                // Only character and binary columns get a length; every other type keeps length 0.
                if (m_isCharacterType)
                {
                    m_colLength = in_length;
                }
                else if (m_isBinaryType)
                {
                    m_colLength = BigQuery.VARBINARY_LENGTH;
                }

                // Wide character types take two bytes per character.
                if (   -8 == m_dataType
                    || -9 == m_dataType
                    || -10 == m_dataType)
                {
                    // For example, length 100 gives byte length 200.
                    m_colByteLength = (m_colLength * 2);
                }
                else if (isCharacterOrBinaryType())
                {
                    m_colByteLength = m_colLength;
                }
                else
                {
                    // Other types take their fixed size from the type, whatever length was passed.
                    m_colByteLength = TypeUtilities.getSizeInBytes(m_dataType);
                }
            }
            catch (ErrorException exception)
            {
                // Conversion errors, including an unsupported BigQuery type, are rethrown under
                // METADATA_FUNC_COL_ERR with the cause attached.
                throw BQDriver.s_BQMessages.createGeneralException(
                        BQMessageKey.METADATA_FUNC_COL_ERR.name(), exception);
            }
        }

        try
        {
            if (-1 != m_dataType)
            {
                m_metadata = TypeMetadata.createTypeMetadata(m_dataType);
                // The metadata carries the same length that getColumnLength returns.
                m_metadata.setLength(m_colLength);
            }
        }
        catch (ErrorException exception)
        {
            throw BQDriver.s_BQMessages.createGeneralException(
                    BQMessageKey.METADATA_FUNC_COL_ERR.name(), exception);
        }
    }

    /**
     * Indicates whether this column is of character or binary type.
     *
     * @return true if the column is of character or binary type, false
     *         otherwise
     */
    public boolean isCharacterOrBinaryType()
    {
        return m_isCharacterType || m_isBinaryType;
    }

    /**
     * Returns the column position.
     *
     * @return the column position
     */
    public int getColumnPosition()
    {
        // This is 0 until setColumnPosition is called.
        return m_columnPosition;
    }

    /**
     * Returns the catalog name.
     *
     * @return the function catalog name
     */
    public String getCatalogName()
    {
        return m_catalogName;
    }

    /**
     * Returns the schema name.
     *
     * @return the function schema name
     */
    public String getSchemaName()
    {
        return m_schemaName;
    }

    /**
     * Returns the function name.
     *
     * @return the function name
     */
    public String getFunctionName()
    {
        return m_functionName;
    }

    public String getRoutineDef()
    {
        return m_routineDef;
    }

    /**
     * Returns the column name.
     *
     * @return the column name
     */
    public String getName()
    {
        return m_colName;
    }

    /**
     * Returns the column mode.
     *
     * @return the column mode
     */
    public short getColType()
    {
        // Codes are 0 unknown, 1 in, 2 in-out and 3 out. A null mode counts as unknown.
        if (null == m_argMode)
        {
            return 0;
        }

        // "inout" must be tested first because it also contains "in" and "out". Matching is a
        // case-insensitive substring test, so "INOUT" gives 2.
        if (m_argMode.toLowerCase().contains("inout"))
        {
            return 2;
        }
        else if (m_argMode.toLowerCase().contains("out"))
        {
            return 3;
        }
        else if (m_argMode.toLowerCase().contains("in"))
        {
            return 1;
        }

        return 0;
    }

    /**
     * Returns the column data type.
     *
     * @return the data type
     */
    public int getDataType()
    {
        return m_dataType;
    }

    /**
     * Returns the column type name.
     *
     * @return the column type name
     */
    public String getTypeName()
    {
        // -1 means the argument had no data type, so there is no name.
        if (-1 == m_dataType)
        {
            return null;
        }

        String typeName = TypeUtilities.sqlTypeToString((short) m_dataType);
        // A name beginning "SQL_" loses that prefix, so "SQL_VARCHAR" would become "VARCHAR".
        if (typeName.startsWith("SQL_"))
        {
            typeName = typeName.substring("SQL_".length());
        }

        return typeName;
    }

    /**
     * m_nullable is set only at its declaration, so this always returns Nullable.UNKNOWN.
     */
    public Nullable getNullable()
    {
        return m_nullable;
    }

    /**
     * Returns the column size in bytes.
     *
     * @return the column size in bytes.
     */
    public long getByteLength()
    {
        return m_colByteLength;
    }

    /**
     * Returns the column length.
     *
     * @return the column length.
     */
    public long getColumnLength()
    {
        return m_colLength;
    }

    /**
     * Returns the column type metadata.
     *
     * @return a type metadata
     */
    public TypeMetadata getTypeMetadata()
    {
        return m_metadata;
    }

    /**
     * Sets the column position
     *
     * @param in_position
     *        the column position
     */
    public void setColumnPosition(int in_position)
    {
        m_columnPosition = in_position;
    }
}
