/*
 * Encodes outgoing request payloads into a ResizableByteBuffer and decodes incoming server
 * messages for the Razor protocol, independent of the connection that carries them. Each parse
 * method asserts the message's op-code family through ProtocolTools, then reads fields from the
 * message buffer in a fixed order. It reads them either directly as variable-length integers or by
 * handing the message to a slicker built from the shared serializer and slick factory. Reads
 * advance the buffer position, so fields must be consumed in wire order. Write methods usually put
 * the query identifier first, then the remaining fields, and out-of-band CANCEL and STOP messages
 * are AES-encrypted and HMAC-signed before the signature is appended.
 */
package com.brameto.googlebigquery.client.protocol;

import com.brameto.googlebigquery.client.communication.Message;
import com.brameto.googlebigquery.client.core.SCDriver;
import com.brameto.googlebigquery.client.dataengine.Execution;
import com.brameto.googlebigquery.client.dataengine.SCColumn;
import com.brameto.googlebigquery.client.dataengine.SCParameterMetadata;
import com.brameto.googlebigquery.client.exceptions.SCMessageKey;
import com.brameto.googlebigquery.client.protocol.razorutils.AttributeRecord;
import com.brameto.googlebigquery.client.protocol.slick.ArgsV3Slicker;
import com.brameto.googlebigquery.client.protocol.slick.ColsV3Slicker;
import com.brameto.googlebigquery.client.protocol.slick.ColumnMetadataSlicker;
import com.brameto.googlebigquery.client.protocol.slick.DiagRecordSlicker;
import com.brameto.googlebigquery.client.protocol.slick.ExecutionContextStatusSlicker;
import com.brameto.googlebigquery.client.protocol.slick.IDeslicker;
import com.brameto.googlebigquery.client.protocol.slick.IEnslicker;
import com.brameto.googlebigquery.client.protocol.slick.ISlickFactory;
import com.brameto.googlebigquery.client.protocol.slick.ISlickFormatter;
import com.brameto.googlebigquery.client.protocol.slick.ParameterMetadataSlicker;
import com.brameto.googlebigquery.client.protocol.slick.RowCountsSlicker;
import com.brameto.googlebigquery.client.protocol.slick.RowsDiagRecordSlicker;
import com.brameto.googlebigquery.client.protocol.slick.SlickUtils;
import com.brameto.googlebigquery.dsi.core.utilities.ConnSettingResponseMap;
import com.brameto.googlebigquery.dsi.core.utilities.Variant;
import com.brameto.googlebigquery.dsi.dataengine.interfaces.future.IBatchResult;
import com.brameto.googlebigquery.dsi.dataengine.interfaces.future.IOutputConsumer;
import com.brameto.googlebigquery.dsi.dataengine.utilities.DataWrapper;
import com.brameto.googlebigquery.dsi.dataengine.utilities.ExecutionContextStatus;
import com.brameto.googlebigquery.dsi.dataengine.utilities.MetadataSourceID;
import com.brameto.googlebigquery.dsi.dataengine.utilities.TypeMetadata;
import com.brameto.googlebigquery.support.ILogger;
import com.brameto.googlebigquery.support.IWarningListener;
import com.brameto.googlebigquery.support.LogUtilities;
import com.brameto.googlebigquery.support.Pair;
import com.brameto.googlebigquery.support.exceptions.ErrorException;

import java.nio.ByteBuffer;
import java.sql.Types;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Class which handles marshaling and serializing messages back and forth, independent from the connection layer.
 * This class takes slicker-ed objects and formats appropriate response messages or parses inbound messages.
 */
public class ClientProtocol implements IClientProtocol
{

    /**
     * Instance of the serializer class.
     */
    private final ISerializer m_serializer;
    /**
     * Instance of the slick factory class.
     */
    private final ISlickFactory m_slickFactory;
    /**
     * Instance of the protocol tools object.
     */
    private final ProtocolTools m_tools;
    /**
     * Instance of the logger object.
     */
    private final ILogger m_logger;

    /**
     * Builds an instance of the client protocol handler.
     *
     * @param in_tools Protocol tools providing the serializer and slick factory.
     * @param in_logger Logger to use for top level functions.
     */
    public ClientProtocol(ProtocolTools in_tools, ILogger in_logger)
    {
        // m_tools is assigned first because the serializer and slick factory below are taken from
        // it; all four fields are final and shared by every parse and write call on this instance.
        m_tools = in_tools;
        m_serializer = m_tools.getSerializer();
        m_slickFactory = m_tools.getSlickFactory();
        m_logger = in_logger;
    }

    /**
     * Turns the boolean flag into a DiagnosticHandler: when throwing is allowed each record gets
     * DiagnosticHandler's own decision via super.handle, otherwise every diagnostic is posted to
     * the warning listener, so no diagnostic can become an exception.
     */
    @Override
    public boolean handleDefaultMessages(Message in_message, IWarningListener in_warningListener,
                                         final boolean in_shouldThrowException) throws ErrorException
    {
        // The anonymous handler captures in_shouldThrowException, which is why that parameter is
        // final.
        return handleDefaultMessages(in_message, in_warningListener, new DiagnosticHandler() {
            @Override
            public DiagnosticHandler.Action handle(DiagRecord in_record) {
                if (in_shouldThrowException) {
                    return super.handle(in_record);
                } else {
                    return DiagnosticHandler.Action.POST_AS_WARNING;
                }
            }
        });
    }


    /**
     * Returns false after processing an INFO or INFO_V2 message, true when the server sends DONE,
     * and for any other op-code logs and throws a COMM_PROTOCOL_ERR exception instead of
     * returning.
     */
    @Override
    public boolean handleDefaultMessages(Message in_message, IWarningListener in_warningListener, DiagnosticHandler diagnosticHandler)
            throws ErrorException {
        Razor.OpCode opcode = in_message.m_opCode;

        switch (opcode)
        {
            case INFO:
            case INFO_V2:
                // This will handle diagnostics.
                parseInfoResponse(in_message, in_warningListener, diagnosticHandler);
                return false;
            case DONE:
                return true;
            default:
                // All other codes are protocol errors.
                ErrorException err = SCDriver.s_SCExceptionBuilder.createGeneralException(
                        SCMessageKey.COMM_PROTOCOL_ERR.name(), "Unexpected result from the server.");
                LogUtilities.logError(err, m_logger);
                throw err;
        }
    }

    @Override
    public List<SCParameterMetadata> parseArgsResponse(Message in_message) throws ErrorException
    {
        // The assert only checks that the op-code belongs to the ARGS family when assertions are
        // enabled; ARGS_V3 has its own slicker, and older versions pass their exact op-code to
        // ParameterMetadataSlicker.
        assert m_tools.isValidOpCode(in_message.m_opCode, Razor.OpCode.ARGS);
        if (in_message.m_opCode == Razor.OpCode.ARGS_V3)
        {
            return new ArgsV3Slicker(m_serializer, m_slickFactory).deslickMessage(in_message);
        }
        else
        {
            return new ParameterMetadataSlicker(m_serializer, m_slickFactory, in_message.m_opCode)
                    .deslickMessage(in_message);
        }
    }

    @Override
    public IBatchResult parseBatchResultResponse(Message in_message) throws ErrorException
    {
        assert m_tools.isValidOpCode(in_message.m_opCode, Razor.OpCode.BATCHRESULT);
        // BatchResultSlicker reads straight from the message buffer rather than from the whole
        // message object.
        return new BatchResultSlicker(m_serializer, m_slickFactory).deslick(in_message.getBuffer());
    }

    @Override
    public ConnSettingResponseMap parseBrowseResponse(Message in_message) throws ErrorException
    {
        assert m_tools.isValidOpCode(in_message.m_opCode, Razor.OpCode.BROWSE);
        return (m_serializer.deserializeConnSettingResponseMap(in_message.getBuffer()));
    }

    @Override
    public byte[] parseCloneResponse(Message in_message) throws ErrorException
    {
        assert m_tools.isValidOpCode(in_message.m_opCode, Razor.OpCode.CLONE);
        return m_serializer.deserializeByteArray(in_message.getBuffer());
    }

    @Override
    public List<SCColumn> parseColsResponse(Message in_message) throws ErrorException
    {
        assert m_tools.isValidOpCode(in_message.m_opCode, Razor.OpCode.COLS);
        // Same split as parseArgsResponse: COLS_V3 uses ColsV3Slicker, older COLS versions pass
        // their op-code to ColumnMetadataSlicker.
        if (Razor.OpCode.COLS_V3 == in_message.m_opCode)
        {
            return new ColsV3Slicker(m_serializer, m_slickFactory).deslickMessage(in_message);
        }
        else
        {
            return new ColumnMetadataSlicker(m_serializer, m_slickFactory, in_message.m_opCode)
                    .deslickMessage(in_message);
        }
    }

    @Override
    public boolean parseDataResponse(Message in_message) throws ErrorException
    {
        assert m_tools.isValidOpCode(in_message.m_opCode, Razor.OpCode.DATA);

        // The position flag comes before the chunk size; the payload itself is left unread in the
        // buffer for the caller.
        final boolean position = in_message.getBuffer().getVarBoolean();
        final long chunkSize = in_message.getBuffer().getVarUInt64();

        // Verify that we read in everything.
        if (in_message.getBuffer().remaining() != chunkSize)
        {
            // Everything left after the two header fields must be exactly chunkSize bytes; for
            // example a declared size of 512 with 500 bytes remaining throws COMMUNICATION_ERROR.
            throw SCDriver.s_SCExceptionBuilder
                    .createGeneralException(SCMessageKey.COMMUNICATION_ERROR.name(), "Invalid embedded data size!");
        }

        return position;
    }

    @Override
    public int parseExecResponse(Message in_message, Execution in_execution, IOutputConsumer in_outputConsumer)
            throws ErrorException
    {
        // A 16-bit value precedes the parameter statuses and is read only to move past it; the
        // rest of the EXEC body has the layout that parseParamsResponse expects, and its status
        // count is returned.
        assert m_tools.isValidOpCode(in_message.m_opCode, Razor.OpCode.EXEC);

        // The value is discarded.
        in_message.getBuffer().getVarUInt16();
        // EXEC_: The status of each parameter.
        return parseParamsResponse(in_message, in_execution, in_outputConsumer);
    }

    @Override
    public boolean parseExecV3Response(Message in_message) throws ErrorException
    {
        // Unlike the other parsers this asserts the exact EXEC_V3 op-code, not an op-code family;
        // a value such as 3 throws "Invalid execution result 3".
        assert (in_message.m_opCode == Razor.OpCode.EXEC_V3);

        final int executionResult = in_message.getBuffer().getVarSInt32();

        // 0 yields true, 1 and 2 yield false; any other value is a protocol error.
        switch (executionResult)
        {
            case 0:
                return true;
            case 1:
            case 2:
                return false;
            default:
                throw SCDriver.s_SCExceptionBuilder.createGeneralException(SCMessageKey.COMMUNICATION_ERROR.name(),
                        String.format("Invalid execution result %d", executionResult));
        }
    }

    @Override
    public Map<RazorVariantKey, AttributeRecord> parseGetResponse(Message in_message) throws ErrorException
    {
        assert m_tools.isValidOpCode(in_message.m_opCode, Razor.OpCode.GET);
        // The attribute map deserializer takes the whole message plus the slick factory, not just
        // the buffer; parseSetResponse reads the same shape.
        return (m_serializer.deserializeAttrMap(in_message, m_slickFactory));
    }

    @Override
    public void parseInfoResponse(Message in_message, IWarningListener in_warningListener, DiagnosticHandler diagnosticHandler)
            throws ErrorException {
        // All records are decoded before any is handled, so every diagnostic gets its action even
        // when an earlier one is an error.
        List<DiagRecord> diagnostics = parseInfoResponse(in_message);
        // Errors are accumulated rather than thrown at once: the first POST_OR_THROW_AS_ERROR
        // record becomes the thrown exception and later ones are attached as suppressed, so three
        // error records throw one exception carrying two suppressed ones.
        ErrorException toThrow = null;
        for (DiagRecord diag : diagnostics) {
            switch (diagnosticHandler.handle(diag)) {
                case IGNORE:
                    break;
                case LOG:
                    // generateException is called only to build readable text for the debug log;
                    // the exception is never thrown.
                    LogUtilities.logDebug(
                            "Suppressing diagnostic: " + diag.generateException().toString(), m_logger);
                    break;
                case POST_AS_WARNING:
                    diag.postWarning(in_warningListener);
                    break;
                case POST_OR_THROW_AS_ERROR:
                    ErrorException newException = diag.generateException();
                    if (toThrow == null) {
                        toThrow = newException;
                    } else {
                        toThrow.addSuppressed(newException);
                    }
                    break;

                default:
                    throw new RuntimeException("invalid enum value " + diagnosticHandler.handle(diag));
            }
        }
        // Nothing is thrown until the loop has finished, so warnings posted for later records
        // still reach the listener.
        if (toThrow != null) {
            throw toThrow;
        }
    }


    @Override
    public List<DiagRecord> parseInfoResponse(Message in_message) throws ErrorException
    {
        assert m_tools.isValidOpCode(in_message.m_opCode, Razor.OpCode.INFO);
        // The op-code is passed on so the slicker can read both INFO and INFO_V2 bodies.
        return new DiagRecordSlicker(m_serializer, m_slickFactory, in_message.m_opCode).deslickMessage(in_message);
    }

    @Override
    public Map<String, byte[]> parseLoginResponse(Message in_message) throws ErrorException
    {
        assert m_tools.isValidOpCode(in_message.m_opCode, Razor.OpCode.LOGIN);
        // The login response body is a map of string keys to raw byte arrays.
        return (m_serializer.deserializeStringByteArrMap(in_message.getBuffer()));
    }

    @Override
    public String parseNativeSQLResponse(Message in_message) throws ErrorException
    {
        assert m_tools.isValidOpCode(in_message.m_opCode, Razor.OpCode.NSQL);
        return (m_serializer.deserializeString(in_message.getBuffer()));
    }

    @Override
    public PrepareResult parsePrepResponse(Message in_message)
    {
        // The first PREP version carries only a parameter count and a result-set flag, so the
        // direct-mode field of PrepareResult is always false here.
        assert m_tools.isValidOpCode(in_message.m_opCode, Razor.OpCode.PREP);

        // Get the number of parameters.
        int outParamCount = in_message.getBuffer().getVarUInt16();
        // Get whether this statement produces a result set or not.
        boolean hasResultSet = in_message.getBuffer().getVarBoolean();

        return new PrepareResult(outParamCount, hasResultSet, false);
    }

    @Override
    public PrepareResult parsePrepV2Response(Message in_message) throws ErrorException
    {
        assert m_tools.isValidOpCode(in_message.m_opCode, Razor.OpCode.PREP);

        // The first value indicates the preferred execution mode of the prepared statement:
        //  0 - Not direct
        //  1 - Direct
        final int executionMode = in_message.getBuffer().getVarSInt32();

        final boolean directMode; // whether the execution is "direct".
        // Only 0 and 1 are accepted; any other value, such as 2, throws "Invalid execution mode
        // 2". Note that writePrepV2Message sends 2 for direct and 1 otherwise, a different
        // encoding from this response field.
        switch (executionMode) {
            case 0:
                directMode = false;
                break;
            case 1:
                directMode = true;
                break;
            default:
                throw SCDriver.s_SCExceptionBuilder.createGeneralException(
                        SCMessageKey.COMMUNICATION_ERROR.name(),
                        String.format("Invalid execution mode %d", executionMode)
                );
        }

        // The second value indicates the number of output parameters that the statement defines.
        final int numberOfParameters = in_message.getBuffer().getVarUInt16();
        // Get whether this statement produces a result set or not.
        final boolean hasResultSet = in_message.getBuffer().getVarBoolean();

        // Field order on the wire is execution mode, parameter count, then the result-set flag.
        return new PrepareResult(numberOfParameters, hasResultSet, directMode);
    }

    @Override
    public Pair<Boolean, Long> parseResultResponse(Message in_message)
    {
        // The body holds a fetch flag followed by a signed 64-bit row count.
        assert m_tools.isValidOpCode(in_message.m_opCode, Razor.OpCode.RESULT);

        // Fetch Parameter/Result Set Data message.
        final boolean fetchParamsData = in_message.getBuffer().getVarBoolean();

        // The number of rows affected by the statement execution.
        long number_of_rows_affected;
        Long rowsAffected;

        // Only -2 is mapped to null; any other value, including other negative numbers, is
        // returned as read.
        number_of_rows_affected = in_message.getBuffer().getVarSInt64();
        // -2 marks an unspecified row count.
        if (number_of_rows_affected == -2L)
        {
            rowsAffected = null;
        }
        else
        {
            rowsAffected = number_of_rows_affected;
        }

        return new Pair<>(fetchParamsData, rowsAffected);
    }

    @Override
    public Pair<Long, Integer> parseResultSetResponse(Message in_message) throws ErrorException
    {
        // Fields are read in wire order: signed rows affected, unsigned column count, statement
        // type, then a query identifier string that is skipped.
        assert m_tools.isValidOpCode(in_message.m_opCode, Razor.OpCode.RESULTSET);

        // The number of rows affected by the statement execution.
        final long number_of_rows_affected = in_message.getBuffer().getVarSInt64();

        // The number of columns returned (note that this is an unsigned value).
        final long numberOfColumns = in_message.getBuffer().getVarUInt64();

        // Convert the value for the number of rows affected to be null if it is unspecified (-2).
        final Long razorAffectedRows
                = number_of_rows_affected == -2L
                ? null
                : number_of_rows_affected;


        // If a valid value for the number of rows affected was supplied, ensure that it's positive or zero.
        if (null != razorAffectedRows)
        {
            // After -2 has become null, any other negative count is a protocol error; for example
            // -1 throws COMMUNICATION_ERROR.
            if (razorAffectedRows < 0)
            {
                throw SCDriver.s_SCExceptionBuilder.createGeneralException(
                        SCMessageKey.COMMUNICATION_ERROR.name());
            }
        }

        // Validate the number of columns that are returned.
        Integer numColumns
                = (numberOfColumns > 0 && numberOfColumns <= Integer.MAX_VALUE) ? (int) numberOfColumns : null;

        // Read the statement type.
        final long razorStatementType = in_message.getBuffer().getVarSInt64();

        // Skip the query identifier for the statement.
        m_serializer.deserializeString(in_message.getBuffer());

        // The statement type is range-checked only after the query identifier is skipped; it must
        // fit in a short (40000 is rejected) even though its value is not returned.
        if (razorStatementType < Short.MIN_VALUE || razorStatementType > Short.MAX_VALUE)
        {
            throw SCDriver.s_SCExceptionBuilder.createGeneralException(
                    SCMessageKey.COMMUNICATION_ERROR.name());
        }

        // numColumns is null when the server reports zero columns or more than Integer.MAX_VALUE,
        // for example 0 gives null and 5 gives 5, while rows affected is null only for the -2
        // marker.
        return new Pair<>(razorAffectedRows, numColumns);
    }

    @Override
    public RowsResponseData parseRowsResponse(Message in_message, long fullRowCount) throws ErrorException
    {
        // A ROWS body has four parts in a fixed order: the rowset chunk, the diagnostics, the
        // upload/download chunk and the more-result-sets flag; fullRowCount is passed to the
        // diagnostics slicker.
        assert m_tools.isValidOpCode(in_message.m_opCode, Razor.OpCode.ROWS);

        // A rowset in RDS rowset format.
        final ByteBuffer rdsRowset = m_serializer.deserializeDeslick(in_message.getBuffer());

        // Diagnostics for the rowset.
        final List<RowsDiagRecord> pctConsumedAndOrExecResult
                = new RowsDiagRecordSlicker(m_serializer, m_slickFactory, in_message.m_opCode, fullRowCount)
                .deslickMessage(in_message);


        // UPLOAD/DOWNLOAD
        final ByteBuffer uploadDownloadMaps = m_serializer.deserializeDeslick(in_message.getBuffer());
        // has_more_result_sets
        final boolean hasMoreResultsSets = in_message.getBuffer().getVarBoolean();

        // The rowset and upload/download chunks are returned as ByteBuffers for later decoding
        // rather than being decoded here.
        return new RowsResponseData(pctConsumedAndOrExecResult,
                rdsRowset, uploadDownloadMaps, hasMoreResultsSets);
    }

    @Override
    public Pair<Boolean, Boolean> parseRowCacheResponse(Message in_message) throws ErrorException
    {
        // Reads the same ROWS layout as parseRowsResponse but decodes no data; the null-deslicker
        // overload yields a number, used only as the third chunk's entry count.
        assert (m_tools.isValidOpCode(in_message.m_opCode, Razor.OpCode.ROWS));

        // The first two chunks are not needed here, so their results are discarded.
        m_serializer.deserializeDeslick(in_message.getBuffer().getBuffer(), (IDeslicker) null);
        // Both leading chunks are read only to move the buffer to the third chunk.
        m_serializer.deserializeDeslick(in_message.getBuffer().getBuffer(), (IDeslicker) null);

        // Whether the third chunk holds any entries.
        boolean hasEntries = m_serializer.deserializeDeslick(in_message.getBuffer().getBuffer(), (IDeslicker) null) > 0;
        boolean hasMoreResultSets = in_message.getBuffer().getVarBoolean();

        // The pair is (more result sets, has entries), which is the reverse of the order in which
        // the two values are read.
        return new Pair<Boolean, Boolean>(hasMoreResultSets, hasEntries);
    }

    @Override
    public List<Pair<Long, Integer>> parseRowCountsResponse(Message in_message) throws ErrorException
    {
        assert (m_tools.isValidOpCode(in_message.m_opCode, Razor.OpCode.ROWCOUNTS));
        // Each row count entry is decoded as a pair of a long and an int by RowCountsSlicker.
        return new RowCountsSlicker(m_serializer, m_slickFactory).deslickMessage(in_message);
    }

    @Override
    public Map<String, Variant> parsePreGetResponse(Message in_message) throws ErrorException
    {
        assert (m_tools.isValidOpCode(in_message.m_opCode, Razor.OpCode.PREGET));
        // PREGET and PRESET responses share one body shape, a map of string keys to Variant
        // values.
        return m_serializer.deserializeStrAttrMap(in_message.getBuffer());
    }

    @Override
    public Map<String, Variant> parsePreSetResponse(Message in_message) throws ErrorException
    {
        assert (m_tools.isValidOpCode(in_message.m_opCode, Razor.OpCode.PRESET));
        return (m_serializer.deserializeStrAttrMap(in_message.getBuffer()));
    }

    @Override
    public Map<RazorVariantKey, AttributeRecord>
    parseSetResponse(Message in_message) throws ErrorException
    {
        assert (m_tools.isValidOpCode(in_message.m_opCode, Razor.OpCode.SET));
        return m_serializer.deserializeAttrMap(in_message, m_slickFactory);
    }


    @Override
    public Razor.TransactionState parseTransResponse(Message in_message)
    {
        // The transaction state is sent as a 16-bit value and mapped to the enum by its value.
        assert m_tools.isValidOpCode(in_message.m_opCode, Razor.OpCode.TRANS);

        // This is the current transaction state.
        return Razor.TransactionState.getEnumByValue(
                in_message.getBuffer().getVarUInt16());
    }

    @Override
    public RequestedPushedParam parseNeedResponse(Message in_message)
    {
        assert (m_tools.isValidOpCode(in_message.m_opCode, Razor.OpCode.NEED));

        // The parameter number is read before the parameter set, but the RequestedPushedParam
        // constructor takes the set first.
        int parameter = in_message.getBuffer().getVarUInt16();
        long parameterSet = in_message.getBuffer().getVarUInt64();

        return new RequestedPushedParam(parameterSet, parameter);
    }

    @Override
    public byte[] parseKerbResponse(Message in_message) throws ErrorException
    {
        assert (m_tools.isValidOpCode(in_message.m_opCode, Razor.OpCode.KERB));
        // The Kerberos response body is one byte array, the server's token.
        return (m_serializer.deserializeByteArray(in_message.getBuffer()));
    }


    /**
     * The statuses must be deslicked first: that leaves the buffer positioned at the output
     * parameter data handed to the execution afterwards.
     */
    @Override
    public int parseParamsResponse(Message in_message, Execution in_execution, IOutputConsumer in_outputConsumer)
            throws ErrorException
    {
        // Process the status for each execution of the statement.
        List<ExecutionContextStatus> statuses =
                new ExecutionContextStatusSlicker(m_serializer, m_slickFactory).deslickMessage(in_message);
        reportParamSetStatuses(statuses.iterator(), in_outputConsumer);

        // We save the remaining part of the buffer so we can read the results from it as needed.
        in_execution.provideOutputParameterData(in_message.getBuffer());
        // The count includes every status read, even those reportParamSetStatuses ignores.
        return statuses.size();
    }

    @Override
    public NegotiatedDSIIVersion parseNegotiatedResponse
            (Message in_message, List<String> in_dsiiVersions) throws ErrorException
    {
        // The server answers with an index into the version list the client offered, followed by a
        // driver token string.
        assert m_tools.isValidOpCode(in_message.m_opCode, Razor.OpCode.NEGOTIATED);

        final long selectedVersion = in_message.getBuffer().getVarUInt32();
        assert(selectedVersion >= 0);

        // An index equal to or beyond the list size is rejected; with three versions offered, an
        // index of 3 throws "Expected value in [0, 3), got 3".
        if (selectedVersion >= in_dsiiVersions.size())
        {
            throw SCDriver.s_SCExceptionBuilder.createGeneralException(
                    SCMessageKey.COMM_PROTOCOL_ERR.name(),
                    "Invalid index returned in <NEGOTIATED response. Expected value in [0, "
                            + in_dsiiVersions.size() + "), got " + selectedVersion);
        }

        final String driverToken = m_serializer.deserializeString(in_message.getBuffer());

        // The cast to int fits because the index was checked against the list size above.
        return new NegotiatedDSIIVersion(in_dsiiVersions.get((int)selectedVersion), driverToken);
    }


    /**
     * Writes the query id, then the parameter metadata using the newest ARGS op-code ProtocolTools
     * reports, mirroring the slicker choice in parseArgsResponse.
     */
    @Override
    public void writeArgsMessage(ResizableByteBuffer in_buffer, long in_queryId, List<SCParameterMetadata> in_metadata)
            throws ErrorException
    {
        in_buffer.putVarUInt32(in_queryId);
        Razor.OpCode argsOpcode = m_tools.getLatest(Razor.OpCode.ARGS);

        ISlickFormatter formatter =
                (argsOpcode == Razor.OpCode.ARGS_V3) ?
                    new ArgsV3Slicker(m_serializer, m_slickFactory) :
                    new ParameterMetadataSlicker(m_serializer, m_slickFactory, argsOpcode);

        formatter.compressObjs(in_buffer, in_metadata);
    }

    @Override
    public void writeBatchExecMessage(ResizableByteBuffer in_buffer, long in_queryId, List<String> in_queries)
            throws ErrorException
    {
        LogUtilities.logFunctionEntrance(m_logger);


        // Each query becomes one row of a single VARCHAR column.
        List<SCColumn> meta =
                SlickUtils.createSCColumns(Collections.singletonList(TypeMetadata.createTypeMetadata(Types.VARCHAR)));

        IEnslicker enslicker = m_slickFactory.createEnslicker(meta);
        DataWrapper wrapper = new DataWrapper();
        List<DataWrapper> rowData = Collections.singletonList(wrapper);

        for (String sql : in_queries)
        {
            // One DataWrapper is reused for every row: setVarChar overwrites it and enslickRow
            // captures its value before the next iteration.
            wrapper.setVarChar(sql);

            enslicker.enslickRow(rowData);
        }

        // The query id goes into the buffer before the enslicked rows, even though the rows were
        // built first; an empty query list still writes an enslick chunk with no rows.
        in_buffer.putVarUInt32(in_queryId);

        m_serializer.serializeEnslick(in_buffer, enslicker);
    }

    @Override
    public void writeBrowseMessage(ResizableByteBuffer in_buffer, Map<String, String> in_settings)
    {
        m_serializer.serializeStringStringMap(in_buffer, in_settings);
    }

    @Override
    public void writeCancelExecuteMessage(ResizableByteBuffer in_buffer, long in_queryId)
    {
        in_buffer.putVarUInt32(in_queryId);
    }

    @Override
    public void writeCancelMessage(ResizableByteBuffer in_buffer, byte[] in_serviceId, byte[] in_secret,
                                   List<Long> in_queryIds, byte[] in_key, byte[] in_signKey) throws ErrorException
    {
        // CANCEL and STOP differ only in the out-of-band op-code passed to writeOutOfBandMessage.
        writeOutOfBandMessage(in_buffer, Razor.OB_OpCode.CANCEL, in_serviceId, in_secret, in_queryIds, in_key,
                in_signKey);
    }

    @Override
    public void writeCatMessage(ResizableByteBuffer in_buffer, long in_queryId, MetadataSourceID in_metadataSource,
                                        List<Variant> in_metadataArguments, String in_catalogFilter,
                                        String in_schemaFiler, boolean in_required)
            throws ErrorException
    {
        // Older protocol versions only support the metadata sources up to ordinal 14.
        if (m_tools.getVersion().toInt() < Razor.RazorProtocolVersion.FIFTEEN_DOT_ZERO.toInt()
            && in_metadataSource.ordinal() > 14)
        {
            // Older protocol versions reject metadata source ordinals above 14 before anything is
            // written to the buffer.
            ErrorException err = SCDriver.s_SCExceptionBuilder.createGeneralException(
                    SCMessageKey.UNSUPPORTED_METADATASOURCE.name(),
                    Integer.toString(in_metadataSource.ordinal()));
            LogUtilities.logError(err, m_logger);
            throw err;
        }
        // Field order is query id, metadata source ordinal, argument list, catalog filter, schema
        // filter, then the required flag.
        in_buffer.putVarUInt32(in_queryId).putVarSInt32(in_metadataSource.ordinal());
        m_serializer.serializeVariantList(in_buffer, in_metadataArguments);
        m_serializer.serializeString(in_buffer, in_catalogFilter);
        m_serializer.serializeString(in_buffer, in_schemaFiler);
        in_buffer.putVarBoolean(in_required);
    }

    @Override
    public void writeCloneMessage(ResizableByteBuffer in_buffer, byte[] in_session, byte[] in_secretKey)
    {
        // The session is written before the secret key, each as a serialized byte array.
        m_serializer.serializeByteArray(in_buffer, in_session);
        m_serializer.serializeByteArray(in_buffer, in_secretKey);
    }

    @Override
    public void writeDataMessage(ResizableByteBuffer in_buffer, long in_queryId, long in_offset,
                                         int in_parameterNumber, ByteBuffer in_data)
    {
        // Field order is query id, offset, parameter number, then the data bytes.
        in_buffer.putVarUInt32(in_queryId)
                .putVarUInt64(in_offset)
                .putVarUInt16(in_parameterNumber);
        m_serializer.serializeByteBuffer(in_buffer, in_data);
    }

    @Override
    public void writeDataV2Message(ResizableByteBuffer in_buffer, long in_queryId, RequestedPushedParam in_params,
                                   long in_chunkSize, ByteBuffer in_data)
    {
        // The parameter set is written before the parameter number, the reverse of the order
        // parseNeedResponse reads them.
        in_buffer.putVarUInt32(in_queryId)
                .putVarUInt64(in_params.getParameterSet())
                .putVarUInt16(in_params.getParameter());

        // Without data, the last chunk is marked (position == -3) with an empty payload; otherwise the chunk size
        // is written followed by the data.
        if (in_data == null) {
            in_buffer.putVarSInt64(-3L);
            m_serializer.serializeByteArray(in_buffer, (new byte[0]));
        } else {
            // A real chunk size must be non-negative, so it cannot be mistaken for the -3 marker
            // written above.
            assert(in_chunkSize >= 0);
            in_buffer.putVarSInt64(in_chunkSize);
            m_serializer.serializeByteBuffer(in_buffer, in_data);
        }
    }

    @Override
    public void writeDescArgsMessage(ResizableByteBuffer in_buffer, long in_queryId)
    {
        in_buffer.putVarUInt32(in_queryId);
    }

    @Override
    public void writeExecMessage(Razor.OpCode in_opCode, ResizableByteBuffer in_buffer, long in_queryId,
                                         long in_numberOfRows, InputParamDataSource source) throws ErrorException
    {
        // EXEC writes id, row count, an empty utilization chunk and the row data; any other
        // op-code also gets empty parameter-metadata and verbose-metadata chunks around the row
        // data, five fields after the id instead of three.
        final boolean isExec = (Razor.OpCode.EXEC == in_opCode);

        // The row count is written as a 32-bit variable-length value even though it is passed as a
        // long.
        in_buffer.putVarUInt32(in_queryId)
                .putVarUInt32(in_numberOfRows);


        // Utilization.
        m_serializer.serializeEmptySlickChunk(in_buffer);

        // Parameter meta-data.
        if (!isExec)
        {
            m_serializer.serializeEmptySlickChunk(in_buffer);
        }

        // Parameter row data.
        source.serialize(in_buffer);

        // Verbose meta-data.
        if (!isExec)
        {
            m_serializer.serializeEmptySlickChunk(in_buffer);
        }

    }

    @Override
    public void writeFetchMessage(ResizableByteBuffer in_buffer, long in_queryId)
    {
        in_buffer.putVarUInt32(in_queryId);
    }


    @Override
    public void writeFreeMessage(ResizableByteBuffer in_buffer, long in_queryId)
    {
        // Release all resources associated with the query.
        in_buffer.putVarUInt32(in_queryId);
    }

    @Override
    public void writeGetMessage(ResizableByteBuffer in_buffer, long in_queryId, List<RazorVariantKey> in_keys)
            throws ErrorException
    {
        in_buffer.putVarUInt32(in_queryId);
        // Keys are serialized in the format of the newest GET op-code ProtocolTools reports.
        m_serializer.serializeList(in_buffer, m_tools.getLatest(Razor.OpCode.GET), in_keys);
    }

    @Override
    public void writeLoginMessage(ResizableByteBuffer in_buffer, Map<String, String> in_settings)
    {
        m_serializer.serializeStringStringMap(in_buffer, in_settings);
    }

    @Override
    public void writeNativeSQLMessage(ResizableByteBuffer in_buffer, String in_queryText)
    {
        m_serializer.serializeString(in_buffer, in_queryText);
    }

    @Override
    public void writeNeedMessage(ResizableByteBuffer in_buffer, long in_queryId, long in_parameterSet,
                                         int in_parameterNumber, long in_chunkLocation, long in_chunkSize)
    {
        // used to identify where data stream should be written to
        in_buffer.putVarUInt32(in_queryId)
                .putVarUInt32(in_parameterSet)
                .putVarSInt32(in_parameterNumber)
                .putVarSInt64(in_chunkLocation)
                .putVarSInt64(in_chunkSize);
    }

    @Override
    public void writeNextMessage(ResizableByteBuffer in_buffer, long in_queryId)
    {
        in_buffer.putVarUInt32(in_queryId);
    }

    @Override
    public void writePrepMessage(ResizableByteBuffer in_buffer, long in_queryId, Map<String, String> in_params)
    {
        in_buffer.putVarUInt32(in_queryId);
        m_serializer.serializeStringStringMap(in_buffer, in_params);
    }

    @Override
    public void writePrepV2Message(ResizableByteBuffer in_buffer, long in_queryId,
                                           String in_queryText, boolean in_direct)
    {
        in_buffer.putVarUInt32(in_queryId);
        m_serializer.serializeString(in_buffer, in_queryText);
        // Direct execution is encoded as 2 and non-direct as 1.
        in_buffer.putVarSInt32(in_direct ? 2 : 1);
    }

    @Override
    public void writePreGetMessage(ResizableByteBuffer in_buffer, List<String> in_keys)
    {
        m_serializer.serializeStrList(in_buffer, in_keys);
    }

    @Override
    public void writePreSetMessage(ResizableByteBuffer in_buffer, Map<String, Variant> in_attributes)
            throws ErrorException
    {
        m_serializer.serializeStrAttrMap(in_buffer, in_attributes);
    }

    @Override
    public void writeSetMessage(ResizableByteBuffer in_buffer, long in_queryId,
                                        Map<RazorVariantKey, Variant> in_variants)
            throws ErrorException
    {
        in_buffer.putVarUInt32(in_queryId);
        // Attributes are serialized in the format of the newest SET op-code ProtocolTools reports.
        m_serializer.serializeAttrMap(in_buffer, m_tools.getLatest(Razor.OpCode.SET), in_variants);
    }

    @Override
    public void writeStopMessage(ResizableByteBuffer in_buffer, byte[] in_serviceId, byte[] in_secret,
                                     List<Long> in_queryIds, byte[] in_serviceKey, byte[] in_sign)
            throws ErrorException
    {
        writeOutOfBandMessage(in_buffer, Razor.OB_OpCode.STOP, in_serviceId, in_secret, in_queryIds, in_serviceKey,
                in_sign);
    }

    @Override
    public void writeTransMessage(ResizableByteBuffer in_buffer, Razor.TransactionType in_transactionOperation)
    {
        // The transaction operation is sent as its Razor value.
        in_buffer.putVarUInt32(in_transactionOperation.getRazorValue());
    }

    @Override
    public void writeTruncMessage(ResizableByteBuffer in_buffer, long in_queryId)
    {
        in_buffer.putVarUInt32(in_queryId);
    }

    @Override
    public void writeValsMessage(ResizableByteBuffer in_buffer, long in_queryId,
                                     IEnslicker io_enslicker)
    {
        in_buffer.putVarUInt32(in_queryId);
        // The caller fills the enslicker with rows beforehand; this method only writes the id and
        // serializes it.
        m_serializer.serializeEnslick(in_buffer, io_enslicker);
    }

    @Override
    public void writeKerberosMessage(ResizableByteBuffer in_buffer, byte[] in_token)
    {
        m_serializer.serializeByteArray(in_buffer, in_token);
    }

    @Override
    public void writeParamsMessage(ResizableByteBuffer in_buffer, long in_queryId,
                                       final InputParamDataSource in_source) throws ErrorException
    {
        in_buffer.putVarUInt32(in_queryId);
        // The source writes its own parameter data right after the query id.
        in_source.serialize(in_buffer);
    }

    @Override
    public void writeNegVerMessage(ResizableByteBuffer in_buffer, List<String> in_dsiiVersions) throws ErrorException
    {
        LogUtilities.logFunctionEntrance(m_logger);

        List<SCColumn> meta =
                SlickUtils.createSCColumns(Collections.singletonList(TypeMetadata.createTypeMetadata(Types.VARCHAR)));

        // Uses the same single VARCHAR column technique as writeBatchExecMessage, one row per
        // offered version, with no query id.
        IEnslicker enslicker = m_slickFactory.createEnslicker(meta);
        DataWrapper wrapper = new DataWrapper();
        List<DataWrapper> rowData = Collections.singletonList(wrapper);

        for (String dsii : in_dsiiVersions)
        {
            wrapper.setVarChar(dsii);

            enslicker.enslickRow(rowData);
        }

        m_serializer.serializeEnslick(in_buffer, enslicker);
        // A trailing true flag follows the version list.
        in_buffer.putVarBoolean(true);
    }

    /**
     * Report the status of each execution to the application.
     *
     * @param in_statuses         An iterator over the parameter set statuses.
     * @param in_outputConsumer   An output consumer.
     */
    private void reportParamSetStatuses(Iterator<ExecutionContextStatus> in_statuses,
                                        IOutputConsumer in_outputConsumer) throws ErrorException
    {
        // Sends one notification per status, in the order the server listed them; statuses other
        // than SUCCESS, ERROR and NOT_EXECUTED produce no call.
        while (in_statuses.hasNext())
        {
            final ExecutionContextStatus status = in_statuses.next();
            switch (status)
            {
                case SUCCESS:
                    in_outputConsumer.notifyParameterSetSucceeded();
                    break;

                case ERROR:
                    in_outputConsumer.notifyParameterSetFailed();
                    break;

                case NOT_EXECUTED:
                    in_outputConsumer.notifyParameterSetNotExecuted();
                    break;

                default:
                    // Other statuses are silently ignored.
                    break;
            }
        }
    }

    /**
     * Creates an out-of-band message from the specified parameters and writes it to the buffer.
     *
     * @param in_buffer Buffer to write the message to.
     * @param in_opCode Op-code to send with message.
     * @param in_session Serialized version of the client's session.
     * @param in_secret Serialized version of the client's secret key.
     * @param in_targetQueries List of long values which represent the queries to interrupt (in the case of CANCEL) or
     *                         stop (in the case of STOP).
     * @param in_aesKey AES encryption key to use for encrypting the query IDs.
     * @param in_hmacKey HMAC-SHA256 key to use to sign the outgoing payload.
     * @throws ErrorException If encrypting or signing fails.
     */
    private void writeOutOfBandMessage(ResizableByteBuffer in_buffer, Razor.OB_OpCode in_opCode, byte[] in_session,
                                           byte[] in_secret, List<Long> in_targetQueries, byte[] in_aesKey,
                                           byte[] in_hmacKey)
            throws ErrorException
    {
        // At most 100 queries are expected.
        assert in_targetQueries.size() <= 100;

        // Write the plaintext query IDs to a ResizableByteBuffer
        ResizableByteBuffer targetQueriesBuffer = new ResizableByteBuffer(in_targetQueries.size() * 4);
        for (Long targetQuery : in_targetQueries)
        {
            // Each query id is written as a fixed four-byte unsigned value, which is why the
            // buffer is sized at four bytes per id.
            targetQueriesBuffer.putUInt32(targetQuery);
        }

        // Encrypt the target query IDs
        final Pair<byte[], byte[]> ciphertextAndIV = encryptBytes(targetQueriesBuffer.getBuffer().array(), in_aesKey);
        // PKCS #5 padding rounds the plaintext up to the next multiple of 16 bytes, so 8 bytes
        // become 16 and 16 become 32 bytes of ciphertext.
        byte [] ciphertext = ciphertextAndIV.key();
        byte[] iv = ciphertextAndIV.value();

        // Write the rest of the message and calculate the HMAC.
        final int start = in_buffer.position();
        // Layout is one op-code byte, session, secret, IV and ciphertext, each written raw with no
        // length prefix; start was captured first so the signature covers only these bytes, not
        // anything already in the buffer.
        in_buffer.putUInt8(in_opCode.getShortValue())
                .put(in_session)
                .put(in_secret)
                .put(iv)
                .put(ciphertext);
        // count is the exact number of bytes this message wrote, which bounds the region passed to
        // signBytes.
        final int count = in_buffer.position() - start;

        // Sign the bytes we just wrote into the buffer
        final byte[] signature = signBytes(in_buffer.getBuffer().array(), start, count, in_hmacKey);

        // Write that signature to the buffer.
        in_buffer.put(signature);
    }

    /**
     * Encrypts the given bytes using the given AES key in CBC mode with PKCS #5 padding. A random IV is
     * generated and returned alongside the ciphertext.
     *
     * @param in_plaintext Plaintext data to encrypt.
     * @param in_aesKey An AES key.
     *
     * @return A pair whose first element is the ciphertext, whose second element is
     *  the automatically generated IV
     *
     * @throws ErrorException If encryption fails.
     */
    private Pair<byte[], byte[]> encryptBytes(final byte[] in_plaintext, final byte[] in_aesKey) throws ErrorException
    {
        try
        {
            SecretKeySpec secretKey = new SecretKeySpec(in_aesKey, "AES");

            // CBC mode with PKCS #5 padding is requested by its standard transformation name.
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            // No IV is supplied, so the cipher generates a random one for encryption, which getIV
            // returns after doFinal.
            cipher.init(Cipher.ENCRYPT_MODE, secretKey);

            final byte[] ciphertext = cipher.doFinal(in_plaintext);
            return new Pair<>(ciphertext, cipher.getIV());
        }
        catch (Exception ex)
        {
            // Any failure, such as a key that is not 16, 24 or 32 bytes long, is logged and
            // rethrown as an INTERNAL_ERROR exception wrapping the cause.
            LogUtilities.logError(ex, m_logger);
            throw SCDriver.s_SCExceptionBuilder.createGeneralException(
                    SCMessageKey.INTERNAL_ERROR.name(), ex);
        }
    }

    /**
     * Signs the given bytes using the given HMAC key.
     *
     * @throws ErrorException If signing fails.
     */
    private byte [] signBytes(final byte [] in_bytesToSign, final int in_start,
                              final int in_count, final byte [] in_hmacKey) throws ErrorException
    {
        final String signatureAlgorithm = "HmacSHA256";

        try
        {

            // The same algorithm name selects the Mac and labels the key spec.
            Mac mac = Mac.getInstance(signatureAlgorithm);
            SecretKeySpec keySpec = new SecretKeySpec(in_hmacKey, signatureAlgorithm);

            mac.init(keySpec);
            // Only the slice from in_start for in_count bytes is authenticated; HMAC-SHA256
            // returns a 32-byte signature.
            mac.update(in_bytesToSign, in_start, in_count);
            return mac.doFinal();
        }
        catch (Exception ex)
        {
            // Failures, for example a bad key, are logged and rethrown as INTERNAL_ERROR with the
            // original exception as cause.
            LogUtilities.logError(ex, m_logger);
            throw SCDriver.s_SCExceptionBuilder.createGeneralException(
                    SCMessageKey.INTERNAL_ERROR.name(), ex);
        }
    }
}
