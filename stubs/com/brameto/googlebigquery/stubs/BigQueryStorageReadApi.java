/*
 * Serves Storage Read calls from a snapshot held in memory. createReadSession checks the parent
 * project, the data format and the read options. It then fetches the table's cells from the query
 * engine, or from a job's result, and encodes every row to Avro binary at once. It stores that
 * list under a random stream name in m_streams, and readRows later looks the name up and sends the
 * encoded rows in chunks. A session must therefore be created before its stream is read, and rows
 * added to the table afterwards are not seen. Entries in m_streams are never removed, so each
 * stream stays readable for the life of this object.
 */
package com.brameto.googlebigquery.stubs;

import com.google.api.services.bigquery.model.TableFieldSchema;
import com.google.api.services.bigquery.model.TableSchema;
import com.google.cloud.bigquery.storage.v1.AvroRows;
import com.google.cloud.bigquery.storage.v1.AvroSchema;
import com.google.cloud.bigquery.storage.v1.BigQueryReadGrpc;
import com.google.cloud.bigquery.storage.v1.CreateReadSessionRequest;
import com.google.cloud.bigquery.storage.v1.DataFormat;
import com.google.cloud.bigquery.storage.v1.ReadRowsRequest;
import com.google.cloud.bigquery.storage.v1.ReadRowsResponse;
import com.google.cloud.bigquery.storage.v1.ReadSession;
import com.google.cloud.bigquery.storage.v1.ReadStream;
import com.google.protobuf.ByteString;
import com.google.protobuf.Timestamp;
import io.grpc.Status;
import io.grpc.StatusRuntimeException;
import io.grpc.stub.StreamObserver;
import org.apache.avro.LogicalTypes;
import org.apache.avro.Schema;
import org.apache.avro.io.BinaryEncoder;
import org.apache.avro.io.EncoderFactory;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A stand-in for the BigQuery Storage Read API (gRPC service google.cloud.bigquery.storage.v1.BigQueryRead), used
 * because Google's servers cannot be reached from the machines that build and test this driver. CreateReadSession takes
 * a table of the project, or the anonymous table that holds a query job's result (see
 * {@link BigQueryRestApi#jobResult}), reads its rows from H2 through {@link QueryEngine} at that moment, and answers
 * a session in AVRO format with the table's Avro schema as Google writes it (record {@code __root__}; NULLABLE columns
 * as {@code ["null", T]}; INT64 long, FLOAT64 double, BOOL boolean, STRING string, BYTES bytes, NUMERIC and
 * BIGNUMERIC bytes with logicalType decimal (38, 9 and 77, 38 unless the column has its own), DATE int/date, TIME
 * long/time-micros, DATETIME string/datetime, TIMESTAMP long/timestamp-micros; a displayName attribute on every field
 * when asked) and one stream, or none for an empty table. ReadRows sends that stream's rows from the requested offset
 * as Avro binary records, up to {@value #ROWS_PER_RESPONSE} a response. Column selection, row restrictions and Arrow
 * are not served.
 */
final class BigQueryStorageReadApi extends BigQueryReadGrpc.BigQueryReadImplBase {
    static final int ROWS_PER_RESPONSE = 1000;
    private static final Pattern TABLE = Pattern.compile("projects/([^/]+)/datasets/([^/]+)/tables/([^/]+)");
    private static final Pattern AVRO_NAME = Pattern.compile("[A-Za-z_][A-Za-z0-9_]*");
    private static final long SESSION_LIFETIME_SECONDS = 6 * 3600;

    private final String m_projectId;
    private final QueryEngine m_engine;
    private final BigQueryRestApi m_rest;
    /** Stream name -> the stream's rows, each an Avro binary record. */
    private final Map<String, List<byte[]>> m_streams = new ConcurrentHashMap<>();

    BigQueryStorageReadApi(String projectId, QueryEngine engine, BigQueryRestApi rest) {
        m_projectId = projectId;
        m_engine = engine;
        m_rest = rest;
    }

    @Override
    public void createReadSession(CreateReadSessionRequest request, StreamObserver<ReadSession> responses) {
        try {
            responses.onNext(createReadSession(request));
            responses.onCompleted();
        } catch (StatusRuntimeException e) {
            responses.onError(e);
        }
    }

    private ReadSession createReadSession(CreateReadSessionRequest request) {
        String parent = request.getParent();
        if (!parent.equals("projects/" + m_projectId)) {
            throw Status.PERMISSION_DENIED.withDescription("Permission denied on resource project "
                + parent.replaceFirst("^projects/", "") + ".").asRuntimeException();
        }
        ReadSession asked = request.getReadSession();
        if (asked.getDataFormat() != DataFormat.AVRO) {
            throw Status.INVALID_ARGUMENT.withDescription("The BigQuery stand-in serves the AVRO data format only.")
                .asRuntimeException();
        }
        ReadSession.TableReadOptions options = asked.getReadOptions();
        if (options.getSelectedFieldsCount() > 0 || !options.getRowRestriction().isEmpty()) {
            throw Status.INVALID_ARGUMENT.withDescription(
                "The BigQuery stand-in serves neither selected_fields nor row_restriction.").asRuntimeException();
        }
        Matcher m = TABLE.matcher(asked.getTable());
        if (!m.matches()) {
            throw Status.INVALID_ARGUMENT.withDescription("Invalid table name: " + asked.getTable())
                .asRuntimeException();
        }
        QueryEngine.StatementResult data = tableData(m.group(1), m.group(2), m.group(3));
        boolean displayNames = options.getAvroSerializationOptions().getEnableDisplayNameAttribute();
        Schema schema = avroSchema(data.schema, displayNames);
        List<byte[]> rows = new ArrayList<>(data.rows.size());
        for (List<String> row : data.rows) {
            rows.add(avroRecord(data.schema, row));
        }

        // The session name always uses location us, whatever the table's location, unlike
        // BigQuery, which names a session after the location of the table it reads.
        String session = parent + "/locations/us/sessions/" + UUID.randomUUID().toString().replace("-", "");
        long now = System.currentTimeMillis() / 1000L;
        ReadSession.Builder answer = ReadSession.newBuilder(asked).setName(session)
            .setExpireTime(Timestamp.newBuilder().setSeconds(now + SESSION_LIFETIME_SECONDS))
            .setAvroSchema(AvroSchema.newBuilder().setSchema(schema.toString()))
            .setEstimatedRowCount(rows.size()).clearStreams();
        // At most one stream is made and the request's max_stream_count is ignored, whereas
        // BigQuery may split a session into several streams, up to that count.
        if (!rows.isEmpty()) {
            String stream = session + "/streams/" + UUID.randomUUID().toString().replace("-", "");
            m_streams.put(stream, rows);
            answer.addStreams(ReadStream.newBuilder().setName(stream));
        }
        return answer.build();
    }

    /** @return The schema and rows (as the REST API writes cells) of a table, or of a job's anonymous result table. */
    private QueryEngine.StatementResult tableData(String project, String dataset, String table) {
        String name = project + ":" + dataset + "." + table;
        if (!m_projectId.equals(project)) {
            throw Status.NOT_FOUND.withDescription("Not found: Project " + project).asRuntimeException();
        }
        try {
            if (BigQueryRestApi.ANONYMOUS_DATASET.equals(dataset)) {
                QueryEngine.StatementResult result = m_rest.jobResult(table);
                if (null == result) {
                    throw Status.NOT_FOUND.withDescription("Not found: Table " + name).asRuntimeException();
                }
                return result;
            }
            QueryEngine.TableInfo info = m_engine.table(dataset, table);
            if (null == info) {
                throw Status.NOT_FOUND.withDescription("Not found: Table " + name).asRuntimeException();
            }
            if ("VIEW".equals(info.type)) {
                throw Status.INVALID_ARGUMENT.withDescription("Table " + name + " is a view: the Storage Read API "
                    + "reads tables only.").asRuntimeException();
            }
            QueryEngine.StatementResult result = m_engine.run("SELECT * FROM `" + project + "." + dataset + "."
                + table + "`", null, null, null, false).result;
            result.schema = info.schema;
            return result;
        } catch (GoogleApiException e) {
            throw (404 == e.getHttpStatus() ? Status.NOT_FOUND : Status.INVALID_ARGUMENT)
                .withDescription(e.getMessage()).asRuntimeException();
        }
    }

    /** @return The Avro schema of the rows, as Google writes it. */
    static Schema avroSchema(TableSchema tableSchema, boolean displayNames) {
        List<Schema.Field> fields = new ArrayList<>();
        int index = 0;
        for (TableFieldSchema f : tableSchema.getFields()) {
            Schema type = avroType(f);
            if (!"REQUIRED".equals(f.getMode())) {
                type = Schema.createUnion(Schema.create(Schema.Type.NULL), type);
            }
            String name = f.getName();
            if (!AVRO_NAME.matcher(name).matches()) {
                if (!displayNames) {
                    throw Status.INVALID_ARGUMENT.withDescription("Column name " + name + " is not a valid Avro name:"
                        + " enable the displayName attribute to read it.").asRuntimeException();
                }
                name = "_field_" + index;
            }
            Schema.Field field = new Schema.Field(name, type, null, (Object) null);
            if (displayNames) {
                field.addProp("displayName", f.getName());
            }
            fields.add(field);
            index++;
        }
        return Schema.createRecord("__root__", null, null, false, fields);
    }

    private static Schema avroType(TableFieldSchema f) {
        switch (f.getType()) {
            case "INTEGER":
                return Schema.create(Schema.Type.LONG);
            case "FLOAT":
                return Schema.create(Schema.Type.DOUBLE);
            case "BOOLEAN":
                return Schema.create(Schema.Type.BOOLEAN);
            case "STRING":
                return Schema.create(Schema.Type.STRING);
            case "BYTES":
                return Schema.create(Schema.Type.BYTES);
            case "NUMERIC":
            case "BIGNUMERIC": {
                boolean big = "BIGNUMERIC".equals(f.getType());
                int precision = null != f.getPrecision() ? f.getPrecision().intValue() : (big ? 77 : 38);
                int scale = null != f.getScale() ? f.getScale().intValue() : (big ? 38 : 9);
                return LogicalTypes.decimal(precision, scale).addToSchema(Schema.create(Schema.Type.BYTES));
            }
            case "DATE":
                return LogicalTypes.date().addToSchema(Schema.create(Schema.Type.INT));
            case "TIME":
                return LogicalTypes.timeMicros().addToSchema(Schema.create(Schema.Type.LONG));
            case "DATETIME": {
                Schema s = Schema.create(Schema.Type.STRING);
                s.addProp("logicalType", "datetime");
                return s;
            }
            case "TIMESTAMP":
                return LogicalTypes.timestampMicros().addToSchema(Schema.create(Schema.Type.LONG));
            default:
                throw Status.UNIMPLEMENTED.withDescription("The BigQuery stand-in reads no " + f.getType()
                    + " columns through the Storage Read API.").asRuntimeException();
        }
    }

    /** @return One row, given as the REST API writes its cells, as an Avro binary record of {@link #avroSchema}. */
    private static byte[] avroRecord(TableSchema tableSchema, List<String> row) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        BinaryEncoder out = EncoderFactory.get().binaryEncoder(bytes, null);
        try {
            for (int i = 0; i < row.size(); i++) {
                TableFieldSchema f = tableSchema.getFields().get(i);
                String cell = row.get(i);
                if (!"REQUIRED".equals(f.getMode())) {
                    out.writeIndex(null == cell ? 0 : 1);
                }
                if (null != cell) {
                    writeValue(out, f, cell);
                }
            }
            out.flush();
        } catch (IOException e) {
            throw Status.INTERNAL.withDescription(e.toString()).asRuntimeException();
        }
        return bytes.toByteArray();
    }

    private static void writeValue(BinaryEncoder out, TableFieldSchema f, String cell) throws IOException {
        switch (f.getType()) {
            case "INTEGER":
                out.writeLong(Long.parseLong(cell));
                break;
            case "FLOAT":
                out.writeDouble(Double.parseDouble(cell));
                break;
            case "BOOLEAN":
                out.writeBoolean(Boolean.parseBoolean(cell));
                break;
            case "BYTES":
                out.writeBytes(Base64.getDecoder().decode(cell));
                break;
            case "NUMERIC":
            case "BIGNUMERIC": {
                int scale = null != f.getScale() ? f.getScale().intValue() : "BIGNUMERIC".equals(f.getType()) ? 38 : 9;
                out.writeBytes(new BigDecimal(cell).setScale(scale).unscaledValue().toByteArray());
                break;
            }
            case "DATE":
                out.writeInt((int) LocalDate.parse(cell).toEpochDay());
                break;
            case "TIME":
                out.writeLong(LocalTime.parse(cell).toNanoOfDay() / 1000L);
                break;
            case "TIMESTAMP":
                out.writeLong(new BigDecimal(cell).movePointRight(6).longValueExact());
                break;
            default:
                // STRING, and DATETIME as its text yyyy-MM-ddTHH:mm:ss[.ffffff]
                out.writeString(cell);
                break;
        }
    }

    @Override
    public void readRows(ReadRowsRequest request, StreamObserver<ReadRowsResponse> responses) {
        // The session's expire time is never checked here, so a stream stays readable after it,
        // whereas BigQuery refuses reads of an expired session.
        List<byte[]> rows = m_streams.get(request.getReadStream());
        if (null == rows) {
            responses.onError(Status.NOT_FOUND.withDescription("Not found: read stream " + request.getReadStream())
                .asRuntimeException());
            return;
        }
        if (request.getOffset() < 0 || request.getOffset() > rows.size()) {
            responses.onError(Status.OUT_OF_RANGE.withDescription("The offset " + request.getOffset()
                + " is beyond the stream's " + rows.size() + " rows.").asRuntimeException());
            return;
        }
        for (int from = (int) request.getOffset(); from < rows.size(); from += ROWS_PER_RESPONSE) {
            List<byte[]> chunk = rows.subList(from, Math.min(rows.size(), from + ROWS_PER_RESPONSE));
            ByteString.Output serialized = ByteString.newOutput();
            for (byte[] row : chunk) {
                serialized.write(row, 0, row.length);
            }
            responses.onNext(ReadRowsResponse.newBuilder().setRowCount(chunk.size())
                .setAvroRows(AvroRows.newBuilder().setSerializedBinaryRows(serialized.toByteString())).build());
        }
        responses.onCompleted();
    }
}
