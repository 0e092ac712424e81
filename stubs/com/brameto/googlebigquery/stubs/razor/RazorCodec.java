package com.brameto.googlebigquery.stubs.razor;

import com.brameto.googlebigquery.client.dataengine.SCColumn;
import com.brameto.googlebigquery.client.dataengine.SCParameterMetadata;
import com.brameto.googlebigquery.client.protocol.ProtocolTools;
import com.brameto.googlebigquery.client.protocol.Razor;
import com.brameto.googlebigquery.client.protocol.ResizableByteBuffer;
import com.brameto.googlebigquery.client.protocol.TDWType;
import com.brameto.googlebigquery.client.protocol.slick.ArgsV3Slicker;
import com.brameto.googlebigquery.client.protocol.slick.IDeslicker;
import com.brameto.googlebigquery.client.protocol.slick.IEnslicker;
import com.brameto.googlebigquery.client.protocol.slick.SlickUtils;
import com.brameto.googlebigquery.dsi.core.utilities.Variant;
import com.brameto.googlebigquery.dsi.dataengine.utilities.DataWrapper;
import com.brameto.googlebigquery.dsi.dataengine.utilities.Nullable;
import com.brameto.googlebigquery.dsi.dataengine.utilities.ParameterType;
import com.brameto.googlebigquery.dsi.dataengine.utilities.Searchable;
import com.brameto.googlebigquery.dsi.dataengine.utilities.TypeMetadata;
import com.brameto.googlebigquery.dsi.dataengine.utilities.TypeUtilities;
import com.brameto.googlebigquery.dsi.dataengine.utilities.Updatable;
import com.brameto.googlebigquery.dsi.exceptions.IncorrectTypeException;
import com.brameto.googlebigquery.dsi.utilities.CppEncodingType;
import com.brameto.googlebigquery.serverdsiiplugin.metadata.TypeMetadata.NumericPrecisionRadix;
import com.brameto.googlebigquery.support.exceptions.ErrorException;

import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.sql.ParameterMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * The message bodies of the Razor stand-in's answers and the values it reads from requests, built and read with
 * the SC client's own codec (ResizableByteBuffer, the serializer, the enslicker and deslicker of SlickFactoryV1,
 * ArgsV3Slicker). The layouts of the slick chunks the client only reads are those of its slickers: COLS_V3 of
 * ColsV3Slicker, INFO of DiagRecordSlicker, GET_V4 of AttributeRecordSlicker, the EXEC and PARAMS statuses of
 * ExecutionContextStatusSlicker, ROWCOUNTS of RowCountsSlicker, BATCHRESULT of BatchResultSlicker; the long-data
 * flags of ROWS and of parameter sets are a U08 column per column or parameter, as ResultSetDataSource and
 * InputParameterSlicker have them. It also maps H2's JDBC types to the SQL types the client maps.
 */
final class RazorCodec
{
    /** The most rows one ROWS message carries. */
    static final int ROWS_PER_CHUNK = 100;

    private static final List<SCColumn> COLS_V3 = columns(
        s(Types.INTEGER), s(Types.VARCHAR), s(Types.VARCHAR), s(Types.VARCHAR), s(Types.VARCHAR), s(Types.VARCHAR),
        s(Types.INTEGER), u(Types.BOOLEAN), u(Types.BOOLEAN), s(Types.INTEGER), s(Types.SMALLINT), u(Types.BIGINT),
        u(Types.BIGINT), s(Types.SMALLINT), s(Types.SMALLINT), u(Types.BIGINT), s(Types.INTEGER), s(Types.VARCHAR),
        s(Types.VARCHAR), s(Types.VARCHAR), s(Types.VARCHAR), s(Types.SMALLINT), s(Types.SMALLINT), s(Types.SMALLINT),
        s(Types.SMALLINT), u(Types.BOOLEAN), u(Types.BOOLEAN), s(Types.INTEGER), s(Types.INTEGER), s(Types.INTEGER),
        s(Types.BIGINT), u(Types.SMALLINT));
    private static final List<SCColumn> INFO = columns(
        s(Types.BIGINT), s(Types.INTEGER), s(Types.INTEGER), s(Types.INTEGER), s(Types.VARCHAR), s(Types.VARCHAR));
    private static final List<SCColumn> STATUS = columns(s(Types.INTEGER));
    private static final List<SCColumn> ROW_COUNTS = columns(
        u(Types.BIGINT), u(Types.BIGINT), s(Types.SMALLINT), s(Types.VARCHAR));
    private static final List<SCColumn> ATTRIBUTES = columns(
        s(Types.BIGINT), s(Types.INTEGER), s(Types.INTEGER), s(Types.VARBINARY));
    private static final List<SCColumn> BATCH_COUNTS = columns(u(Types.BIGINT));
    private static final List<SCColumn> BATCH_ERRORS = columns(
        u(Types.BIGINT), s(Types.INTEGER), s(Types.VARCHAR), s(Types.INTEGER), s(Types.VARCHAR));
    private static final List<SCColumn> SQL_TEXTS = columns(s(Types.VARCHAR));

    private RazorCodec()
    {
    }

    /**
     * @return The signed type (character and binary types are neither).
     */
    private static TypeMetadata s(int in_type)
    {
        try
        {
            return TypeMetadata.createTypeMetadata(in_type, TypeUtilities.isSigned(in_type));
        }
        catch (ErrorException e)
        {
            throw new IllegalStateException(e);
        }
    }

    /**
     * @return The unsigned type.
     */
    private static TypeMetadata u(int in_type)
    {
        try
        {
            return TypeMetadata.createTypeMetadata(in_type, false);
        }
        catch (ErrorException e)
        {
            throw new IllegalStateException(e);
        }
    }

    /**
     * @return Columns of the types, as the client's slickers declare them.
     */
    private static List<SCColumn> columns(TypeMetadata... in_types)
    {
        return Collections.unmodifiableList(SlickUtils.createSCColumns(Arrays.asList(in_types)));
    }

    /**
     * @return A row of the columns holding the values (null for NULL).
     */
    private static List<DataWrapper> row(List<SCColumn> in_columns, Object... in_values)
    {
        List<DataWrapper> row = new ArrayList<>(in_values.length);
        for (int i = 0; i < in_values.length; ++i)
        {
            DataWrapper value = new DataWrapper();
            try
            {
                value.setData(in_columns.get(i).getTypeMetadata().getType(), in_values[i]);
            }
            catch (IncorrectTypeException e)
            {
                throw new IllegalArgumentException(e);
            }
            row.add(value);
        }
        return row;
    }

    /**
     * Writes a slick chunk of the rows (an empty chunk for none).
     */
    static void chunk(ProtocolTools in_tools, ResizableByteBuffer out_body, List<SCColumn> in_columns,
        List<List<DataWrapper>> in_rows) throws ErrorException
    {
        IEnslicker enslicker = in_tools.getSlickFactory().createEnslicker(in_columns);
        for (List<DataWrapper> row : in_rows)
        {
            enslicker.enslickRow(row);
        }
        in_tools.getSerializer().serializeEnslick(out_body, enslicker);
    }

    /**
     * Reads the rows of a slick chunk of the columns.
     */
    static List<List<DataWrapper>> readChunk(ProtocolTools in_tools, ResizableByteBuffer in_body,
        List<SCColumn> in_columns) throws ErrorException
    {
        ByteBuffer chunk = in_tools.getSerializer().deserializeDeslick(in_body);
        List<List<DataWrapper>> rows = new ArrayList<>();
        if (!chunk.hasRemaining())
        {
            return rows;
        }
        IDeslicker deslicker = in_tools.getSlickFactory().createDeslicker(in_columns);
        deslicker.load(chunk);
        while (deslicker.move())
        {
            List<DataWrapper> row = new ArrayList<>(SlickUtils.createDataWrappers(in_columns.size()));
            deslicker.deslickRow(row);
            rows.add(row);
        }
        return rows;
    }

    /**
     * @return The body of an INFO message with one error.
     */
    static ResizableByteBuffer info(ProtocolTools in_tools, long in_row, String in_sqlState, String in_message,
        int in_nativeError) throws ErrorException
    {
        ResizableByteBuffer body = new ResizableByteBuffer();
        chunk(in_tools, body, INFO, Collections.singletonList(
            row(INFO, in_row, -1, (int) 'E', in_nativeError, in_sqlState, in_message)));
        return body;
    }

    /**
     * @return The body of a RESULT message: whether a result set follows, and the row count (-2 unknown).
     */
    static ResizableByteBuffer result(boolean in_isResultSet, long in_rowCount)
    {
        return new ResizableByteBuffer().putVarBoolean(in_isResultSet).putVarSInt64(in_rowCount);
    }

    /**
     * @return The body of a PARAMS message: the status of each parameter set (0 ran, 4 failed), no output
     *         parameters.
     */
    static ResizableByteBuffer statuses(ProtocolTools in_tools, List<SQLException> in_setErrors) throws ErrorException
    {
        return statuses(in_tools, new ResizableByteBuffer(), in_setErrors);
    }

    /**
     * @return The body of the EXEC message of a classic execution: a number the client skips, then the statuses
     *         as in PARAMS.
     */
    static ResizableByteBuffer execStatuses(ProtocolTools in_tools, List<SQLException> in_setErrors)
        throws ErrorException
    {
        return statuses(in_tools, new ResizableByteBuffer().putVarUInt16(0), in_setErrors);
    }

    private static ResizableByteBuffer statuses(ProtocolTools in_tools, ResizableByteBuffer out_body,
        List<SQLException> in_setErrors) throws ErrorException
    {
        List<List<DataWrapper>> rows = new ArrayList<>();
        for (SQLException error : in_setErrors)
        {
            rows.add(row(STATUS, null == error ? 0 : 4));
        }
        chunk(in_tools, out_body, STATUS, rows);
        in_tools.getSerializer().serializeEmptySlickChunk(out_body);
        return out_body;
    }

    /**
     * @return The body of a ROWCOUNTS message: the count of each parameter set, numbered from 1.
     */
    static ResizableByteBuffer rowCounts(ProtocolTools in_tools, int[] in_counts) throws ErrorException
    {
        ResizableByteBuffer body = new ResizableByteBuffer();
        List<List<DataWrapper>> rows = new ArrayList<>();
        for (int i = 0; i < in_counts.length; ++i)
        {
            if (Statement.EXECUTE_FAILED != in_counts[i])
            {
                rows.add(row(ROW_COUNTS, (long) Math.max(0, in_counts[i]), (long) i + 1, (short) 0, ""));
            }
        }
        chunk(in_tools, body, ROW_COUNTS, rows);
        return body;
    }

    /**
     * @return The body of a BATCHRESULT message: a count per statement (null for one that failed) and the errors
     *         with the 0-based statement, native error, SQLSTATE and message.
     */
    static ResizableByteBuffer batchResult(ProtocolTools in_tools, List<Long> in_counts, List<SQLException> in_errors)
        throws ErrorException
    {
        ResizableByteBuffer body = new ResizableByteBuffer();
        List<List<DataWrapper>> counts = new ArrayList<>();
        List<List<DataWrapper>> errors = new ArrayList<>();
        for (int i = 0; i < in_counts.size(); ++i)
        {
            counts.add(row(BATCH_COUNTS, in_counts.get(i)));
            SQLException error = in_errors.get(i);
            if (null != error)
            {
                errors.add(row(BATCH_ERRORS, (long) i, error.getErrorCode(), error.getSQLState(), 0,
                    error.getMessage()));
            }
        }
        chunk(in_tools, body, BATCH_COUNTS, counts);
        chunk(in_tools, body, BATCH_ERRORS, errors);
        return body;
    }

    /**
     * @return The SQL texts of a BATCHEXEC request, read after its handle.
     */
    static List<String> sqlTexts(ProtocolTools in_tools, ResizableByteBuffer in_body) throws ErrorException
    {
        List<String> texts = new ArrayList<>();
        for (List<DataWrapper> row : readChunk(in_tools, in_body, SQL_TEXTS))
        {
            try
            {
                texts.add(row.get(0).getVarChar());
            }
            catch (IncorrectTypeException e)
            {
                throw new IllegalStateException(e);
            }
        }
        return texts;
    }

    /**
     * @return The body of a COLS_V3 message describing the columns, with no custom metadata.
     */
    static ResizableByteBuffer cols(ProtocolTools in_tools, List<SCColumn> in_columns) throws ErrorException
    {
        List<List<DataWrapper>> rows = new ArrayList<>();
        for (SCColumn column : in_columns)
        {
            TypeMetadata type = column.getTypeMetadata();
            short sqlType = type.getType();
            rows.add(row(COLS_V3,
                column.getSearchable().ordinal(), text(column.getLabel()), text(column.getName()),
                text(column.getTableName()), text(column.getSchemaName()), text(column.getCatalogName()),
                column.getUpdatable().ordinal(), column.isAutoUnique(), column.isCaseSensitive(),
                column.getNullable().ordinal(), column.getDataSourceType(), column.getColumnSize(),
                column.getDisplaySize(), column.getTypeVersion(), TypeUtilities.getIntervalCodeFromConciseType(sqlType),
                column.getLength(), column.getIntervalPrecision(), "", "", type.getTypeName(), type.getTypeName(),
                type.getPrecision(), type.getScale(), sqlType, TypeUtilities.getVerboseTypeFromConciseType(sqlType),
                false, !type.isSigned(), TDWType.getEnumByValue(type).getIntValue(), column.getEncoding().getCppID(),
                radix(sqlType), column.getOctetLength(), (short) column.getUserDataType()));
        }
        ResizableByteBuffer body = new ResizableByteBuffer();
        chunk(in_tools, body, COLS_V3, rows);
        in_tools.getSerializer().serializeEmptySlickChunk(body);
        return body;
    }

    /**
     * @return The body of an ARGS_V3 message describing the parameters.
     */
    static ResizableByteBuffer args(ProtocolTools in_tools, List<SCParameterMetadata> in_parameters)
        throws ErrorException
    {
        ResizableByteBuffer body = new ResizableByteBuffer();
        new ArgsV3Slicker(in_tools.getSerializer(), in_tools.getSlickFactory()).compressObjs(body, in_parameters);
        return body;
    }

    /**
     * @param in_longValues For each row, the values that go as long data by column; null for those inline.
     * @return The body of a ROWS message: the rows, no diagnostics, the flags of the values that go as long data
     *         (an empty chunk if none does), and whether they are the last.
     */
    static ResizableByteBuffer rows(ProtocolTools in_tools, List<SCColumn> in_columns, List<List<DataWrapper>> in_rows,
        List<byte[][]> in_longValues, boolean in_isLast) throws ErrorException
    {
        ResizableByteBuffer body = new ResizableByteBuffer();
        chunk(in_tools, body, in_columns, in_rows);
        in_tools.getSerializer().serializeEmptySlickChunk(body);
        List<SCColumn> flagColumns = flagColumns(in_columns.size());
        List<List<DataWrapper>> flags = new ArrayList<>();
        boolean hasLongData = false;
        for (byte[][] longValues : in_longValues)
        {
            Object[] rowFlags = new Object[longValues.length];
            for (int i = 0; i < longValues.length; ++i)
            {
                hasLongData |= null != longValues[i];
                rowFlags[i] = (short) (null == longValues[i] ? 0 : 1);
            }
            flags.add(row(flagColumns, rowFlags));
        }
        chunk(in_tools, body, flagColumns, hasLongData ? flags : Collections.<List<DataWrapper>>emptyList());
        body.putVarBoolean(in_isLast);
        return body;
    }

    /**
     * @return The columns of long-data flags of the given number of columns or parameters.
     */
    static List<SCColumn> flagColumns(int in_count)
    {
        return SlickUtils.createSCColumns(Collections.nCopies(in_count, u(Types.TINYINT)));
    }

    /**
     * Takes a character or binary value longer than the client takes inline (more than
     * {@link Razor#LONG_DATA_THRESHOLD} bytes) out of its row: the row holds NULL for it instead.
     *
     * @return The value's bytes, text in UTF-8 (the columns' encoding); null for a value that stays inline.
     */
    static byte[] takeLongValue(DataWrapper io_value)
    {
        Object data = io_value.getObject();
        byte[] bytes = data instanceof String ? ((String) data).getBytes(StandardCharsets.UTF_8)
            : data instanceof byte[] ? (byte[]) data : null;
        if (null == bytes || Razor.LONG_DATA_THRESHOLD >= bytes.length)
        {
            return null;
        }
        io_value.setNull(io_value.getType());
        return bytes;
    }

    /**
     * @return The body of a GET_V4 message: the properties as attribute records (key, standard and known, the
     *         attribute), and no diagnostics.
     */
    static ResizableByteBuffer attributes(ProtocolTools in_tools, Map<Integer, Variant> in_properties)
        throws ErrorException
    {
        List<List<DataWrapper>> rows = new ArrayList<>();
        for (Map.Entry<Integer, Variant> property : in_properties.entrySet())
        {
            ResizableByteBuffer attribute = new ResizableByteBuffer();
            Variant value = property.getValue();
            try
            {
                switch (null == value ? Variant.TYPE_WSTRING - 1 : value.getType())
                {
                    case Variant.TYPE_WSTRING:
                        attribute.putVarUInt32(Razor.ATTR_DATA_TYPE_WSTRING);
                        in_tools.getSerializer().serializeString(attribute, value.getString());
                        break;
                    case Variant.TYPE_UINT32:
                        attribute.putVarUInt32(Razor.ATTR_DATA_TYPE_UINT32).putVarUInt32(value.getLong());
                        break;
                    case Variant.TYPE_UINT64:
                        attribute.putVarUInt32(Razor.ATTR_DATA_TYPE_UNATIVE).putVarUInt64(value.getLong());
                        break;
                    case Variant.TYPE_INT64:
                        attribute.putVarUInt32(Razor.ATTR_DATA_TYPE_NATIVE).putVarSInt64(value.getLong());
                        break;
                    default:
                        attribute.putVarUInt32(Razor.ATTR_DATA_TYPE_NULL);
                        break;
                }
            }
            catch (ErrorException e)
            {
                throw new IllegalStateException(e);
            }
            rows.add(row(ATTRIBUTES, (long) property.getKey(), 0, 1,
                Arrays.copyOf(attribute.getBuffer().array(), attribute.position())));
        }
        ResizableByteBuffer body = new ResizableByteBuffer();
        chunk(in_tools, body, ATTRIBUTES, rows);
        in_tools.getSerializer().serializeEmptySlickChunk(body);
        return body;
    }

    private static String text(String in_text)
    {
        return null == in_text ? "" : in_text;
    }

    private static int radix(int in_type)
    {
        return TypeUtilities.isApproximateNumericType(in_type) ? 2
            : TypeUtilities.isExactNumericType(in_type) || TypeUtilities.isIntegerType(in_type) ? 10 : 0;
    }

    /**
     * @return The SQL type the client maps that the stand-in sends a JDBC type of H2 as.
     */
    private static int clientType(int in_jdbcType)
    {
        switch (in_jdbcType)
        {
            case Types.TINYINT:
            case Types.SMALLINT:
            case Types.INTEGER:
            case Types.BIGINT:
            case Types.REAL:
            case Types.DOUBLE:
            case Types.DECIMAL:
            case Types.NUMERIC:
            case Types.CHAR:
            case Types.VARCHAR:
            case Types.BINARY:
            case Types.VARBINARY:
            case Types.BOOLEAN:
            case Types.DATE:
            case Types.TIME:
            case Types.TIMESTAMP:
                return in_jdbcType;
            case Types.FLOAT:
                return Types.DOUBLE;
            case Types.BIT:
                return Types.BOOLEAN;
            case Types.LONGVARBINARY:
            case Types.BLOB:
                return Types.VARBINARY;
            case Types.TIME_WITH_TIMEZONE:
                return Types.TIME;
            case Types.TIMESTAMP_WITH_TIMEZONE:
                return Types.TIMESTAMP;
            default:
                return Types.VARCHAR;
        }
    }

    /**
     * @return The type the client is told of for a column or parameter of H2.
     */
    private static TypeMetadata typeOf(int in_jdbcType, String in_typeName, int in_precision, int in_scale,
        boolean in_isSigned)
    {
        short type = (short) clientType(in_jdbcType);
        boolean isTime = Types.TIME == type || Types.TIMESTAMP == type;
        TypeMetadata metadata = new TypeMetadata(type, null == in_typeName ? "VARCHAR" : in_typeName,
            (short) Math.min(Short.MAX_VALUE, isTime ? in_scale : Math.max(0, in_precision)),
            (short) Math.max(0, in_scale), 0, TypeUtilities.isSigned(type) && in_isSigned);
        if (TypeUtilities.isCharacterType(type) || TypeUtilities.isBinaryType(type))
        {
            metadata.setLength(0 < in_precision ? in_precision : Integer.MAX_VALUE);
        }
        return metadata;
    }

    /**
     * @return A column of the type, sized as JDBC sizes it.
     */
    static SCColumn column(String in_name, TypeMetadata in_type) throws ErrorException
    {
        long octets = TypeUtilities.isCharacterType(in_type.getType()) ? 4 * in_type.getLength()
            : TypeUtilities.isBinaryType(in_type.getType()) ? in_type.getLength()
            : TypeUtilities.getSizeInBytes(in_type.getType());
        SCColumn column = new SCColumn(in_type, CppEncodingType.ENC_UTF8, 0, in_type.getType(), (short) 0, octets,
            BigInteger.valueOf(in_type.getLength()), 0, TypeUtilities.getColumnSize(in_type),
            TypeUtilities.getDisplaySize(in_type), NumericPrecisionRadix.NOT_APPLICABLE, Collections.emptyMap());
        column.setName(in_name);
        column.setLabel(in_name);
        column.setSearchable(Searchable.PREDICATE_BASIC);
        column.setUpdatable(Updatable.READ_ONLY);
        return column;
    }

    /**
     * @return The columns of an H2 result.
     */
    static List<SCColumn> columnsOf(ResultSetMetaData in_metadata) throws SQLException
    {
        List<SCColumn> columns = new ArrayList<>();
        try
        {
            for (int i = 1; i <= in_metadata.getColumnCount(); ++i)
            {
                SCColumn column = column(in_metadata.getColumnName(i), typeOf(in_metadata.getColumnType(i),
                    in_metadata.getColumnTypeName(i), in_metadata.getPrecision(i), in_metadata.getScale(i),
                    in_metadata.isSigned(i)));
                column.setLabel(in_metadata.getColumnLabel(i));
                column.setTableName(in_metadata.getTableName(i));
                column.setSchemaName(in_metadata.getSchemaName(i));
                column.setCatalogName(in_metadata.getCatalogName(i));
                column.setNullable(Nullable.getEnumByValue(in_metadata.isNullable(i)));
                column.setCaseSensitive(in_metadata.isCaseSensitive(i));
                column.setAutoUnique(in_metadata.isAutoIncrement(i));
                columns.add(column);
            }
        }
        catch (ErrorException e)
        {
            throw new SQLException(e.getMessage(), "HY000", e);
        }
        return columns;
    }

    /**
     * @return The columns of a kind of metadata, of the types it declares.
     */
    static List<SCColumn> columnsOf(List<com.brameto.googlebigquery.dsi.dataengine.utilities.MetadataSourceID.Column>
        in_columns) throws ErrorException
    {
        List<SCColumn> columns = new ArrayList<>();
        for (com.brameto.googlebigquery.dsi.dataengine.utilities.MetadataSourceID.Column column : in_columns)
        {
            TypeMetadata type = TypeMetadata.createTypeMetadata(column.m_type);
            type.setTypeName(TypeUtilities.sqlTypeToString((short) column.m_type));
            columns.add(column(column.m_name, type));
        }
        return columns;
    }

    /**
     * @return The parameters of an H2 query, as input parameters.
     */
    static List<SCParameterMetadata> parametersOf(ParameterMetaData in_metadata) throws SQLException
    {
        List<SCParameterMetadata> parameters = new ArrayList<>();
        for (int i = 1; i <= in_metadata.getParameterCount(); ++i)
        {
            TypeMetadata type = typeOf(in_metadata.getParameterType(i), in_metadata.getParameterTypeName(i),
                in_metadata.getPrecision(i), in_metadata.getScale(i), in_metadata.isSigned(i));
            try
            {
                SCColumn sized = column("", type);
                parameters.add(new SCParameterMetadata(i, ParameterType.INPUT, type, "", false,
                    Nullable.getEnumByValue(in_metadata.isNullable(i)), CppEncodingType.ENC_UTF8, 0, type.getType(),
                    (short) 0, sized.getOctetLength(), sized.getDisplaySize(), sized.getLength(), 0,
                    NumericPrecisionRadix.NOT_APPLICABLE, Collections.emptyMap()));
            }
            catch (ErrorException e)
            {
                throw new SQLException(e.getMessage(), "HY000", e);
            }
        }
        return parameters;
    }

    /**
     * @return The columns that parameter data of the parameters is sent in.
     */
    static List<SCColumn> parameterColumns(List<SCParameterMetadata> in_parameters)
    {
        List<TypeMetadata> types = new ArrayList<>();
        for (SCParameterMetadata parameter : in_parameters)
        {
            types.add(parameter.getTypeMetadata());
        }
        return SlickUtils.createSCColumns(types);
    }

    /**
     * @return The value of a column of an H2 row, as the client's type of it holds it.
     * @param in_column The 1-based column; 0 for a column the rows lack, whose values are NULL.
     */
    static DataWrapper readValue(ResultSet in_rows, int in_column, short in_type) throws SQLException
    {
        DataWrapper value = new DataWrapper();
        if (0 == in_column)
        {
            value.setNull(in_type);
            return value;
        }
        Object data;
        switch (in_type)
        {
            case Types.TINYINT:
            case Types.SMALLINT:
                data = in_rows.getShort(in_column);
                break;
            case Types.INTEGER:
                data = in_rows.getInt(in_column);
                break;
            case Types.BIGINT:
                data = in_rows.getLong(in_column);
                break;
            case Types.REAL:
                data = in_rows.getFloat(in_column);
                break;
            case Types.DOUBLE:
                data = in_rows.getDouble(in_column);
                break;
            case Types.DECIMAL:
            case Types.NUMERIC:
                data = in_rows.getBigDecimal(in_column);
                break;
            case Types.BOOLEAN:
                data = in_rows.getBoolean(in_column);
                break;
            case Types.DATE:
                data = in_rows.getDate(in_column);
                break;
            case Types.TIME:
                data = in_rows.getTime(in_column);
                break;
            case Types.TIMESTAMP:
                data = in_rows.getTimestamp(in_column);
                break;
            case Types.BINARY:
            case Types.VARBINARY:
                data = in_rows.getBytes(in_column);
                break;
            default:
                data = in_rows.getString(in_column);
                break;
        }
        try
        {
            value.setData(in_type, in_rows.wasNull() ? null : data);
        }
        catch (IncorrectTypeException e)
        {
            throw new SQLException(e.getMessage(), "HY000", e);
        }
        return value;
    }

    /**
     * Binds a parameter set the client sent to an H2 query.
     */
    static void setParameters(PreparedStatement in_query, List<DataWrapper> in_values) throws SQLException
    {
        for (int i = 0; i < in_values.size(); ++i)
        {
            DataWrapper value = in_values.get(i);
            if (value.isNull())
            {
                in_query.setNull(i + 1, value.getType());
            }
            else
            {
                in_query.setObject(i + 1, value.getObject());
            }
        }
    }

    /**
     * @return The statements of a text, split at the semicolons outside quotes; empty ones left out.
     */
    static List<String> splitStatements(String in_sql)
    {
        List<String> statements = new ArrayList<>();
        StringBuilder statement = new StringBuilder();
        char quote = 0;
        for (char c : in_sql.toCharArray())
        {
            if (0 == quote && ';' == c)
            {
                addStatement(statements, statement);
                continue;
            }
            if (0 == quote && ('\'' == c || '"' == c))
            {
                quote = c;
            }
            else if (quote == c)
            {
                quote = 0;
            }
            statement.append(c);
        }
        addStatement(statements, statement);
        if (statements.isEmpty())
        {
            statements.add(in_sql);
        }
        return statements;
    }

    private static void addStatement(List<String> out_statements, StringBuilder io_statement)
    {
        if (!io_statement.toString().trim().isEmpty())
        {
            out_statements.add(io_statement.toString().trim());
        }
        io_statement.setLength(0);
    }
}
