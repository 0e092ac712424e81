/*
 * Keeps PENDING write streams in memory until they are committed. createWriteStream registers a
 * Stream under a random name in m_streams. An appendRows connection remembers the stream and
 * writer schema named by its first request, decodes each batch into text cells in table-column
 * order and adds them to that Stream. finalizeWriteStream freezes the Stream, and
 * batchCommitWriteStreams writes the rows of every named stream into H2 in one INSERT. Appending
 * and finalizing lock the Stream, so an append that races a finalize either lands before the row
 * count is reported or is refused. The commit runs only when no named stream has an error, and it
 * stamps one commit time on each stream, which later commits report as already committed.
 */
package com.brameto.googlebigquery.stubs;

import com.google.api.services.bigquery.model.QueryParameter;
import com.google.api.services.bigquery.model.QueryParameterType;
import com.google.api.services.bigquery.model.QueryParameterValue;
import com.google.cloud.bigquery.storage.v1.AppendRowsRequest;
import com.google.cloud.bigquery.storage.v1.AppendRowsResponse;
import com.google.cloud.bigquery.storage.v1.BatchCommitWriteStreamsRequest;
import com.google.cloud.bigquery.storage.v1.BatchCommitWriteStreamsResponse;
import com.google.cloud.bigquery.storage.v1.BigDecimalByteStringEncoder;
import com.google.cloud.bigquery.storage.v1.BigQueryWriteGrpc;
import com.google.cloud.bigquery.storage.v1.CivilTimeEncoder;
import com.google.cloud.bigquery.storage.v1.CreateWriteStreamRequest;
import com.google.cloud.bigquery.storage.v1.FinalizeWriteStreamRequest;
import com.google.cloud.bigquery.storage.v1.FinalizeWriteStreamResponse;
import com.google.cloud.bigquery.storage.v1.GetWriteStreamRequest;
import com.google.cloud.bigquery.storage.v1.StorageError;
import com.google.cloud.bigquery.storage.v1.TableFieldSchema;
import com.google.cloud.bigquery.storage.v1.TableSchema;
import com.google.cloud.bigquery.storage.v1.WriteStream;
import com.google.cloud.bigquery.storage.v1.WriteStreamView;
import com.google.protobuf.ByteString;
import com.google.protobuf.DescriptorProtos;
import com.google.protobuf.Descriptors;
import com.google.protobuf.DynamicMessage;
import com.google.protobuf.Int64Value;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.Timestamp;
import com.google.rpc.Code;
import io.grpc.Status;
import io.grpc.StatusRuntimeException;
import io.grpc.stub.StreamObserver;

import java.time.Instant;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A stand-in for the BigQuery Storage Write API (gRPC service google.cloud.bigquery.storage.v1.BigQueryWrite), used
 * because Google's servers cannot be reached from the machines that build and test this driver. It serves PENDING
 * streams on the project's tables: CreateWriteStream answers the stream with the table's schema; AppendRows takes
 * protobuf rows in the writer schema the client sends (decoded as the client library encodes each column type:
 * NUMERIC and BIGNUMERIC as scaled little-endian bytes, DATE as epoch days, TIME and DATETIME packed, TIMESTAMP as
 * epoch microseconds; or as text), checks each request's offset (OUT_OF_RANGE past the stream's end, ALREADY_EXISTS
 * before it) and REQUIRED columns, and keeps the rows with the stream; GetWriteStream, FinalizeWriteStream (the row
 * count) and BatchCommitWriteStreams, which writes the rows of finalized streams into H2 through {@link QueryEngine}
 * in one INSERT, or answers stream_errors for streams that are missing, not finalized or already committed.
 */
final class BigQueryStorageWriteApi extends BigQueryWriteGrpc.BigQueryWriteImplBase {
    private static final Pattern TABLE = Pattern.compile("projects/([^/]+)/datasets/([^/]+)/tables/([^/]+)");

    /** A write stream and the rows appended to it, each as the REST API writes its cells, in column order. */
    private static final class Stream {
        final String table;
        final String dataset;
        final String tableId;
        final com.google.api.services.bigquery.model.TableSchema columns;
        final List<List<String>> rows = new ArrayList<>();
        WriteStream resource;
        boolean finalized;

        Stream(String table, String dataset, String tableId,
               com.google.api.services.bigquery.model.TableSchema columns) {
            this.table = table;
            this.dataset = dataset;
            this.tableId = tableId;
            this.columns = columns;
        }
    }

    private final String m_projectId;
    private final QueryEngine m_engine;
    private final Map<String, Stream> m_streams = new ConcurrentHashMap<>();

    BigQueryStorageWriteApi(String projectId, QueryEngine engine) {
        m_projectId = projectId;
        m_engine = engine;
    }

    private static Timestamp now() {
        Instant now = Instant.now();
        return Timestamp.newBuilder().setSeconds(now.getEpochSecond()).setNanos(now.getNano()).build();
    }

    @Override
    public void createWriteStream(CreateWriteStreamRequest request, StreamObserver<WriteStream> responses) {
        try {
            Matcher m = TABLE.matcher(request.getParent());
            if (!m.matches()) {
                throw Status.INVALID_ARGUMENT.withDescription("Invalid table name: " + request.getParent())
                    .asRuntimeException();
            }
            if (request.getWriteStream().getType() != WriteStream.Type.PENDING) {
                throw Status.INVALID_ARGUMENT.withDescription("The BigQuery stand-in serves PENDING write streams"
                    + " only.").asRuntimeException();
            }
            QueryEngine.TableInfo info = m_projectId.equals(m.group(1)) ? m_engine.table(m.group(2), m.group(3)) : null;
            if (null == info || !"TABLE".equals(info.type)) {
                throw Status.NOT_FOUND.withDescription("Requested entity was not found. Entity: "
                    + request.getParent()).asRuntimeException();
            }
            Stream stream = new Stream(request.getParent(), m.group(2), info.name, info.schema);
            // The location is always US, unlike BigQuery, where a write stream takes the location
            // of its table.
            stream.resource = WriteStream.newBuilder()
                .setName(request.getParent() + "/streams/" + UUID.randomUUID().toString().replace("-", ""))
                .setType(WriteStream.Type.PENDING).setCreateTime(now()).setTableSchema(protoSchema(info.schema))
                .setWriteMode(WriteStream.WriteMode.INSERT).setLocation("US").build();
            m_streams.put(stream.resource.getName(), stream);
            responses.onNext(stream.resource);
            responses.onCompleted();
        } catch (GoogleApiException e) {
            responses.onError(Status.INTERNAL.withDescription(e.getMessage()).asRuntimeException());
        } catch (StatusRuntimeException e) {
            responses.onError(e);
        }
    }

    /** @return The table schema as the Storage APIs write it. */
    private static TableSchema protoSchema(com.google.api.services.bigquery.model.TableSchema schema) {
        TableSchema.Builder proto = TableSchema.newBuilder();
        for (com.google.api.services.bigquery.model.TableFieldSchema f : schema.getFields()) {
            String type = f.getType().equals("INTEGER") ? "INT64"
                : f.getType().equals("FLOAT") ? "DOUBLE" : f.getType().equals("BOOLEAN") ? "BOOL" : f.getType();
            TableFieldSchema.Builder field = TableFieldSchema.newBuilder().setName(f.getName())
                .setType(TableFieldSchema.Type.valueOf(type))
                .setMode("REQUIRED".equals(f.getMode())
                    ? TableFieldSchema.Mode.REQUIRED : TableFieldSchema.Mode.NULLABLE);
            if (null != f.getPrecision()) {
                field.setPrecision(f.getPrecision()).setScale(null != f.getScale() ? f.getScale() : 0);
            }
            if (null != f.getMaxLength()) {
                field.setMaxLength(f.getMaxLength());
            }
            proto.addFields(field);
        }
        return proto.build();
    }

    private Stream stream(String name) {
        Stream stream = m_streams.get(name);
        if (null == stream) {
            throw Status.NOT_FOUND.withDescription("Requested entity was not found. Entity: " + name)
                .asRuntimeException();
        }
        return stream;
    }

    @Override
    public void getWriteStream(GetWriteStreamRequest request, StreamObserver<WriteStream> responses) {
        try {
            WriteStream resource = stream(request.getName()).resource;
            responses.onNext(request.getView() == WriteStreamView.BASIC
                ? resource.toBuilder().clearTableSchema().build() : resource);
            responses.onCompleted();
        } catch (StatusRuntimeException e) {
            responses.onError(e);
        }
    }

    @Override
    public StreamObserver<AppendRowsRequest> appendRows(final StreamObserver<AppendRowsResponse> responses) {
        return new StreamObserver<AppendRowsRequest>() {
            private Stream m_stream;
            private Map<String, Descriptors.FieldDescriptor> m_fields;
            private Descriptors.Descriptor m_descriptor;

            @Override
            public void onNext(AppendRowsRequest request) {
                try {
                    if (!request.getWriteStream().isEmpty()) {
                        m_stream = stream(request.getWriteStream());
                    } else if (null == m_stream) {
                        throw Status.INVALID_ARGUMENT.withDescription("The first request of a connection must name"
                            + " its write stream.").asRuntimeException();
                    }
                    if (request.getProtoRows().hasWriterSchema()) {
                        m_descriptor = descriptor(request.getProtoRows().getWriterSchema().getProtoDescriptor());
                        m_fields = fields(m_stream, m_descriptor);
                    } else if (null == m_descriptor) {
                        throw Status.INVALID_ARGUMENT.withDescription("The first request of a connection must hold"
                            + " the writer schema.").asRuntimeException();
                    }
                    responses.onNext(append(request));
                } catch (StatusRuntimeException e) {
                    responses.onError(e);
                }
            }

            private AppendRowsResponse append(AppendRowsRequest request) {
                List<List<String>> rows = new ArrayList<>();
                try {
                    for (ByteString serialized : request.getProtoRows().getRows().getSerializedRowsList()) {
                        rows.add(cells(m_stream, m_fields, DynamicMessage.parseFrom(m_descriptor, serialized)));
                    }
                } catch (InvalidProtocolBufferException | IllegalArgumentException e) {
                    return error(Code.INVALID_ARGUMENT, "Invalid row: " + e.getMessage());
                }
                synchronized (m_stream) {
                    long end = m_stream.rows.size();
                    if (m_stream.finalized) {
                        return error(Code.INVALID_ARGUMENT, "Stream " + m_stream.resource.getName()
                            + " is already finalized.");
                    }
                    if (request.hasOffset() && request.getOffset().getValue() > end) {
                        return error(Code.OUT_OF_RANGE, "The offset " + request.getOffset().getValue()
                            + " is beyond the end of the stream, " + end + ".");
                    }
                    if (request.hasOffset() && request.getOffset().getValue() < end) {
                        return error(Code.ALREADY_EXISTS, "The rows at offset " + request.getOffset().getValue()
                            + " were already written.");
                    }
                    m_stream.rows.addAll(rows);
                    return AppendRowsResponse.newBuilder().setWriteStream(m_stream.resource.getName())
                        .setAppendResult(AppendRowsResponse.AppendResult.newBuilder().setOffset(Int64Value.of(end)))
                        .build();
                }
            }

            private AppendRowsResponse error(Code code, String message) {
                return AppendRowsResponse.newBuilder().setWriteStream(m_stream.resource.getName())
                    .setError(com.google.rpc.Status.newBuilder().setCode(code.getNumber()).setMessage(message))
                    .build();
            }

            @Override
            public void onError(Throwable t) {
                // The client went away: nothing to answer.
            }

            @Override
            public void onCompleted() {
                responses.onCompleted();
            }
        };
    }

    private static Descriptors.Descriptor descriptor(DescriptorProtos.DescriptorProto proto) {
        try {
            return Descriptors.FileDescriptor.buildFrom(DescriptorProtos.FileDescriptorProto.newBuilder()
                .setName("writer_schema.proto").addMessageType(proto).build(), new Descriptors.FileDescriptor[0])
                .findMessageTypeByName(proto.getName());
        } catch (Descriptors.DescriptorValidationException e) {
            throw Status.INVALID_ARGUMENT.withDescription("Invalid writer schema: " + e.getMessage())
                .asRuntimeException();
        }
    }

    /** @return The writer schema's fields by the lower-case name of the table column each writes. */
    private static Map<String, Descriptors.FieldDescriptor> fields(Stream stream, Descriptors.Descriptor descriptor) {
        Map<String, Descriptors.FieldDescriptor> fields = new HashMap<>();
        for (Descriptors.FieldDescriptor field : descriptor.getFields()) {
            boolean known = false;
            for (com.google.api.services.bigquery.model.TableFieldSchema column : stream.columns.getFields()) {
                known |= column.getName().equalsIgnoreCase(field.getName());
            }
            // Any repeated proto field is refused, with the same message as an unknown field,
            // unlike BigQuery, which accepts repeated fields for REPEATED columns.
            if (!known || field.isRepeated()) {
                throw Status.INVALID_ARGUMENT.withDescription("Input schema has more fields than BigQuery schema,"
                    + " extra fields: '" + field.getName() + "'").asRuntimeException();
            }
            fields.put(field.getName().toLowerCase(Locale.ROOT), field);
        }
        return fields;
    }

    /** @return The row's cells in column order, as the REST API writes them (null for NULL). */
    private static List<String> cells(Stream stream, Map<String, Descriptors.FieldDescriptor> fields,
                                      DynamicMessage row) {
        List<String> cells = new ArrayList<>();
        for (com.google.api.services.bigquery.model.TableFieldSchema column : stream.columns.getFields()) {
            Descriptors.FieldDescriptor field = fields.get(column.getName().toLowerCase(Locale.ROOT));
            Object value = (null == field || !row.hasField(field)) ? null : row.getField(field);
            if (null == value && "REQUIRED".equals(column.getMode())) {
                throw new IllegalArgumentException("The REQUIRED field " + column.getName() + " has no value.");
            }
            cells.add(null == value ? null : cell(column.getType(), value));
        }
        return cells;
    }

    private static String cell(String type, Object value) {
        if (value instanceof String) {
            return (String) value;
        }
        switch (type) {
            case "BYTES":
                return Base64.getEncoder().encodeToString(((ByteString) value).toByteArray());
            case "NUMERIC":
                return BigDecimalByteStringEncoder.decodeNumericByteString((ByteString) value).toPlainString();
            case "BIGNUMERIC":
                return BigDecimalByteStringEncoder.decodeBigNumericByteString((ByteString) value).toPlainString();
            case "DATE":
                return LocalDate.ofEpochDay(((Number) value).longValue()).toString();
            case "TIME":
                return CivilTimeEncoder.decodePacked64TimeMicrosLocalTime((Long) value).toString();
            case "DATETIME":
                return CivilTimeEncoder.decodePacked64DatetimeMicrosLocalDateTime((Long) value).toString();
            case "TIMESTAMP": {
                long micros = (Long) value;
                return Instant.ofEpochSecond(Math.floorDiv(micros, 1_000_000L),
                    Math.floorMod(micros, 1_000_000L) * 1000L).toString();
            }
            default:
                // INT64, FLOAT64 and BOOL as Java writes them
                return value.toString();
        }
    }

    @Override
    public void finalizeWriteStream(FinalizeWriteStreamRequest request,
                                    StreamObserver<FinalizeWriteStreamResponse> responses) {
        try {
            Stream stream = stream(request.getName());
            synchronized (stream) {
                stream.finalized = true;
                responses.onNext(FinalizeWriteStreamResponse.newBuilder().setRowCount(stream.rows.size()).build());
            }
            responses.onCompleted();
        } catch (StatusRuntimeException e) {
            responses.onError(e);
        }
    }

    @Override
    public void batchCommitWriteStreams(BatchCommitWriteStreamsRequest request,
                                        StreamObserver<BatchCommitWriteStreamsResponse> responses) {
        BatchCommitWriteStreamsResponse.Builder answer = BatchCommitWriteStreamsResponse.newBuilder();
        List<Stream> streams = new ArrayList<>();
        for (String name : request.getWriteStreamsList()) {
            Stream stream = m_streams.get(name);
            StorageError.StorageErrorCode code = null;
            if (null == stream || !stream.table.equals(request.getParent())) {
                code = StorageError.StorageErrorCode.STREAM_NOT_FOUND;
            } else if (stream.resource.hasCommitTime()) {
                code = StorageError.StorageErrorCode.STREAM_ALREADY_COMMITTED;
            } else if (!stream.finalized) {
                code = StorageError.StorageErrorCode.INVALID_STREAM_STATE;
            }
            if (null != code) {
                answer.addStreamErrors(StorageError.newBuilder().setCode(code).setEntity(name)
                    .setErrorMessage(code.name()));
            }
            streams.add(stream);
        }
        if (0 == answer.getStreamErrorsCount()) {
            try {
                insert(streams);
            } catch (GoogleApiException e) {
                responses.onError(Status.INVALID_ARGUMENT.withDescription(e.getMessage()).asRuntimeException());
                return;
            }
            Timestamp commitTime = now();
            for (Stream stream : streams) {
                stream.resource = stream.resource.toBuilder().setCommitTime(commitTime).build();
            }
            answer.setCommitTime(commitTime);
        }
        responses.onNext(answer.build());
        responses.onCompleted();
    }

    /** Writes the rows of the streams, all of one table, in one INSERT with positional parameters. */
    private synchronized void insert(List<Stream> streams) throws GoogleApiException {
        if (streams.isEmpty()) {
            return;
        }
        Stream first = streams.get(0);
        List<com.google.api.services.bigquery.model.TableFieldSchema> columns = first.columns.getFields();
        StringBuilder names = new StringBuilder();
        StringBuilder marks = new StringBuilder("(");
        for (com.google.api.services.bigquery.model.TableFieldSchema column : columns) {
            names.append(names.length() == 0 ? "" : ", ").append('`').append(column.getName()).append('`');
            marks.append(marks.length() == 1 ? "?" : ", ?");
        }
        marks.append(')');
        StringBuilder sql = new StringBuilder("INSERT INTO `" + m_projectId + "." + first.dataset + "." + first.tableId
            + "` (" + names + ") VALUES ");
        List<QueryParameter> parameters = new ArrayList<>();
        for (Stream stream : streams) {
            for (List<String> row : stream.rows) {
                sql.append(parameters.isEmpty() ? "" : ", ").append(marks);
                for (int i = 0; i < columns.size(); i++) {
                    parameters.add(new QueryParameter()
                        .setParameterType(new QueryParameterType()
                            .setType(BigQueryTypes.standardSqlName(columns.get(i).getType())))
                        .setParameterValue(new QueryParameterValue().setValue(row.get(i))));
                }
            }
        }
        if (!parameters.isEmpty()) {
            m_engine.run(sql.toString(), null, parameters, null, false);
        }
    }
}
