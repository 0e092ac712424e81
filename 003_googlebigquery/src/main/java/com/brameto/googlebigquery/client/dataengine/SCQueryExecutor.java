/*
 * Prepares a query against the server when constructed and later creates the execution objects
 * that run it. Servers that support PREP_V2 get one request whose replies are read by a small
 * state machine: PREP_V2 first, then column metadata if needed, then parameter metadata if needed.
 * For a direct execution, the replies may instead be execution results, which are kept for later
 * use. Older servers get a PREP request, and a separate DESCARGS request follows when the prepare
 * reports parameters. startNewExecution uses the stored execution type and parameter count to pick
 * the execution class, and an immediate execution can be started only once.
 */
package com.brameto.googlebigquery.client.dataengine;

import com.brameto.googlebigquery.client.communication.Message;
import com.brameto.googlebigquery.client.communication.ResponseQueue;
import com.brameto.googlebigquery.client.core.SCDriver;
import com.brameto.googlebigquery.client.core.SCStatement;
import com.brameto.googlebigquery.client.exceptions.SCMessageKey;
import com.brameto.googlebigquery.client.protocol.IClientProtocol;
import com.brameto.googlebigquery.client.protocol.PrepareResult;
import com.brameto.googlebigquery.client.protocol.Razor;
import com.brameto.googlebigquery.client.protocol.ResizableByteBuffer;
import com.brameto.googlebigquery.dsi.dataengine.interfaces.IColumn;
import com.brameto.googlebigquery.dsi.dataengine.interfaces.future.IDataEngine;
import com.brameto.googlebigquery.dsi.dataengine.interfaces.future.IExecution;
import com.brameto.googlebigquery.dsi.dataengine.interfaces.future.IQueryExecutor;
import com.brameto.googlebigquery.dsi.dataengine.utilities.ParameterMetadata;
import com.brameto.googlebigquery.support.LogUtilities;
import com.brameto.googlebigquery.support.exceptions.ErrorException;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Implements IQueryExecutor for SC.
 */
public class SCQueryExecutor implements IQueryExecutor
{

    // Various ways to execute a query, depending on server version.
    private static enum Type
    {
        /**
         * Prepared execution; queries without parameters use a
         * parameterless execution.
         */
        CLASSIC,
        /**
         * Same metadata behaviour as CLASSIC, but uses a streaming execution.
         */
        STREAMING,
        /**
         * Direct execution whose responses have already been received
         * during the prepare.
         */
        IMMEDIATE
    }

    /**
     * States of the PREP_V2 reply loop, which allow only the order PREP_V2, then COLS, then ARGS,
     * with the last two optional. Reaching FINISHED does not end the loop; only a default message
     * handled by the protocol or the immediate-execution break ends it.
     */
    private enum PrepV2ResponseState
    {
        WAITING_FOR_PREP_OR_EXEC,
        WAITING_FOR_COLS,
        WAITING_FOR_ARGS,
        FINISHED
    }

    /**
     * PACKAGE and CLASS identify this class as the source of error log entries.
     */
    private static final String PACKAGE = SCQueryExecutor.class.getPackage().toString();
    private static final String CLASS = "SCQueryExecutor";

    /** Predicate that rejects EXEC_V3 responses. */
    private static ResponseQueue.Predicate s_rejectExecV3Predicate = new ResponseQueue.Predicate()
    {
        @Override
        public boolean shouldReturn(Message in_response)
        {
            // Used in the PREP_V2 loop so that execution responses are not returned as prepare
            // messages. The loop treats the sentinel it gets back as meaning an EXEC_V3 reply was
            // reached.
            return in_response.m_opCode != Razor.OpCode.EXEC_V3;
        }
    };

    /**
     * All server communication for the prepare happens here, so a protocol-order error surfaces as
     * an ErrorException from the constructor.
     */
    public SCQueryExecutor(IDataEngine.PrepareParameters in_prepParam, SCStatement in_parentStatement)
            throws ErrorException
    {
        m_parentStatement = in_parentStatement;

        PrepareResult response = null;
        List<SCColumn> preparedMetadata = null;
        List<SCParameterMetadata> runtimeMetadata = null;
        Type execType = null;

        // Set only from handleDefaultMessages, which decides when the reply stream for this
        // request is over.
        boolean done = false;
        IClientProtocol protocol = m_parentStatement.getProtocolTools().getProtocol();

        if (m_parentStatement.getProtocolTools().supportsOpCode(Razor.OpCode.PREP_V2))
        {
            PrepV2ResponseState state = PrepV2ResponseState.WAITING_FOR_PREP_OR_EXEC;

            // Defaults to an empty list, so a statement whose replies include no ARGS message
            // reports zero parameters.
            runtimeMetadata = Collections.emptyList();
            ResponseQueue responseQueue = sendPrepV2Request(in_prepParam, m_parentStatement);

            while (!done)
            {
                // Non-blocking read filtered by the predicate. When the sentinel comes back,
                // control goes to the else branch.
                Message message = responseQueue.poll(0, s_rejectExecV3Predicate);
                boolean eos = message == ResponseQueue.SENTINEL_VALUE;
                if (!eos)
                {
                    switch (message.m_opCode)
                    {
                        case PREP_V2:
                            // PREP_V2 is accepted only as the first prepare message; a second one
                            // is a protocol error.
                            if (PrepV2ResponseState.WAITING_FOR_PREP_OR_EXEC != state)
                            {
                                throw SCDriver.s_SCExceptionBuilder
                                    .createGeneralException(
                                        SCMessageKey.COMM_PROTOCOL_ERR.name(),
                                        "Received unexpected <PREP_V2!");
                            }
                            response = protocol.parsePrepV2Response(message);
                            execType =
                                response.m_isStreamedExecution ? Type.STREAMING
                                        : Type.CLASSIC;
                            // Chooses the next expected message. For a SELECT with two parameters
                            // that is not a direct execution: PREP_V2 leads to WAITING_FOR_COLS,
                            // COLS to WAITING_FOR_ARGS, and ARGS to FINISHED. A direct execution
                            // skips the column state even when it returns rows.
                            if (response.m_isResultSet && !in_prepParam.isExecDirect())
                            {
                                state = PrepV2ResponseState.WAITING_FOR_COLS;
                            } else if (response.m_argCount > 0)
                            {
                                state = PrepV2ResponseState.WAITING_FOR_ARGS;
                            } else
                            {
                                state = PrepV2ResponseState.FINISHED;
                            }
                            break;
                        case COLS_V3: // fall through
                        case COLS_V2:
                            if (PrepV2ResponseState.WAITING_FOR_COLS != state)
                            {
                                throw SCDriver.s_SCExceptionBuilder
                                    .createGeneralException(
                                        SCMessageKey.COMM_PROTOCOL_ERR.name(),
                                        "Received unexpected <COLS_V2/3!");
                            }
                            preparedMetadata = protocol.parseColsResponse(message);
                            // response is non-null here, because WAITING_FOR_COLS is only entered
                            // after a PREP_V2 has been parsed.
                            if (response.m_argCount > 0)
                            {
                                state = PrepV2ResponseState.WAITING_FOR_ARGS;
                            } else
                            {
                                state = PrepV2ResponseState.FINISHED;
                            }
                            break;
                        case ARGS_V3: // fall through
                        case ARGS_V2:
                            if (PrepV2ResponseState.WAITING_FOR_ARGS != state)
                            {
                                throw SCDriver.s_SCExceptionBuilder
                                    .createGeneralException(
                                        SCMessageKey.COMM_PROTOCOL_ERR.name(),
                                        "Received unexpected <ARGS_V2/3!");
                            }
                            // Replaces the empty default list with the server's parameter
                            // descriptions.
                            runtimeMetadata = protocol.parseArgsResponse(message);
                            state = PrepV2ResponseState.FINISHED;
                            break;
                        default:
                            // Any other opcode, such as warnings or the end of the reply, goes to
                            // the protocol. Its true result ends the loop.
                            done =
                                protocol.handleDefaultMessages(message, m_parentStatement.getWarningListener(),
                                    true);
                            break;
                    }
                } else
                {
                    // For a direct execution, reaching EXEC_V3 before any PREP_V2 means the server
                    // executed at once. The break leaves the while loop with the queue still
                    // holding those results.
                    if (state == PrepV2ResponseState.WAITING_FOR_PREP_OR_EXEC && in_prepParam.isExecDirect())
                    {
                        execType = Type.IMMEDIATE;
                        break;
                    }
                    // Execution replies at any other point, or for a non-direct query, break the
                    // expected order.
                    throw SCDriver.s_SCExceptionBuilder
                        .createGeneralException(SCMessageKey.COMM_PROTOCOL_ERR.name(),
                            "Received unexpected <EXEC_V3!");
                }
            }

            m_type = execType;
            // The queue is kept only for an immediate execution, because its remaining messages
            // are the execution's results.
            m_execDirectResponses =
                Type.IMMEDIATE == m_type ? responseQueue : null;
            m_parameterMetadata = runtimeMetadata;
            m_prepareMetadata = preparedMetadata;
        } else
        {
            // Legacy path: the PREP reply can carry column metadata but not parameter metadata.
            ResponseQueue responseQueue = sendPrepRequest(in_prepParam, m_parentStatement);

            // Search for the types of the response messages that the method expects.
            while (!done)
            {
                Message message = responseQueue.poll(0);
                switch (message.m_opCode)
                {
                    // Either column message form is parsed the same way. If several arrive, the
                    // last one wins.
                    case COLS_V2: // fall through
                    case COLS:
                        preparedMetadata = protocol.parseColsResponse(message);
                        break;
                    case PREP:
                        response = protocol.parsePrepResponse(message);
                        break;
                    default:
                        done =
                            protocol.handleDefaultMessages(message, m_parentStatement.getWarningListener(),
                                true);
                        break;
                }
            }

            // Without a PREP reply there is no result-set flag or argument count to continue with.
            if (response == null)
            {
                m_parentStatement.getLog().logError(PACKAGE, CLASS, "prepare",
                    ">PREP did not return a <PREP.");
                throw SCDriver.s_SCExceptionBuilder
                    .createGeneralException(SCMessageKey.COMM_PROTOCOL_ERR.name(),
                        ">PREP did not return a <PREP.");
            }

            // A prepared query that yields rows must have column metadata before execution. A
            // direct execution is exempt because its columns can come with the results.
            if (response.m_isResultSet
                && !in_prepParam.isExecDirect()
                && preparedMetadata == null)
            {
                m_parentStatement.getLog()
                    .logError(
                        PACKAGE,
                        CLASS,
                        "prepare",
                        "Unexpected result from prepare."
                        );
                throw SCDriver.s_SCExceptionBuilder
                    .createGeneralException(
                        SCMessageKey.COMM_PROTOCOL_ERR.name(),
                        ">PREP didn't return columns, even though it indicated a resultset, and it wasn't a direct execution.");
            }

            // The legacy path always uses CLASSIC. Parameter metadata is fetched with a second
            // round trip only after the prepare reply has been fully read.
            m_type = Type.CLASSIC;
            m_execDirectResponses = null;
            m_prepareMetadata = preparedMetadata;
            m_parameterMetadata = getParamMeta(m_parentStatement, response.m_argCount);
        }
    }

    /**
     * Get the parent SC statement.
     *
     * @return the parent SC statement.
     */
    protected final SCStatement getParentStatement()
    {
        return m_parentStatement;
    }

    //---------------------------------------------------------------------
    // IQueryExecutor Implementation
    //---------------------------------------------------------------------

    @Override
    public void close()
    {
        // Nothing to close currently.
    }

    @Override
    public List<SCParameterMetadata> getMetadataForParameters() throws ErrorException
    {
        return m_parameterMetadata;
    }

    @Override
    public int getNumParams() throws ErrorException
    {
        // Zero parameters makes startNewExecution choose a ParameterlessExecution for both CLASSIC
        // and STREAMING.
        return m_parameterMetadata.size();
    }

    @Override
    public List<? extends IColumn> getPrepareMetadata() throws ErrorException
    {
        return m_prepareMetadata;
    }

    @Override
    public IExecution startNewExecution(Long in_timeoutSeconds, List<? extends ParameterMetadata> in_parameterMetadata) throws ErrorException
    {
        IExecution exec = null;
        switch (m_type)
        {
            case CLASSIC:
                // Whether the prepare was classic or streaming, a query with no parameters runs
                // the same parameterless way. The timeout and parameter metadata arguments are not
                // used in choosing the class.
                exec = (getNumParams() == 0)
                    ? new ParameterlessExecution(this)
                    : new ClassicExecution(this);
                break;
            case STREAMING:
                exec = (getNumParams() == 0)
                    ? new ParameterlessExecution(this)
                    : new StreamingExecution(this);
                break;
            case IMMEDIATE:
                // The saved results can be consumed only once, so a second call on an immediate
                // executor fails here.
                if (m_execDirectResponses == null)
                {
                    throw new RuntimeException(
                        "Directly-executed query has already been executed, cannot execute again. "
                            + "Should never happen.");
                }
                final ResponseQueue queue = m_execDirectResponses;
                // Cleared before the execution is created, so the saved queue is handed to exactly
                // one ImmediateExecution.
                m_execDirectResponses = null;
                exec = new ImmediateExecution(this, queue);
                break;
            default:
                throw new RuntimeException("Unexpected type " + m_type);
        }
        return exec;
    }

    //---------------------------------------------------------------------
    // Utility methods
    //---------------------------------------------------------------------

    /**
     * Sends a prepare message on the parent statement.
     *
     * @param in_prepParam
     *        The parameters to the prepare message.
     * @return The response stream from the message.
     */
    static private ResponseQueue sendPrepRequest(IDataEngine.PrepareParameters in_prepParam,
                                                 SCStatement in_parentStatement) throws ErrorException
    {
        ResizableByteBuffer rab = new ResizableByteBuffer();

        Map<String, String> prepOptions = new HashMap<String, String>();
        // The legacy prepare sends its arguments as string options: the SQL text and an execDirect
        // flag of "1" or "0".
        prepOptions.put("sql", in_prepParam.getQuery());
        prepOptions.put("execDirect", in_prepParam.isExecDirect() ? "1" : "0");

        // Send the prep message and wait for a response.
        in_parentStatement
            .getProtocolTools()
            .getProtocol()
            .writePrepMessage(rab, in_parentStatement.getHandle(), prepOptions);
        rab.flip();
        // The queue returned here is drained by the constructor's legacy loop.
        return in_parentStatement.sendRequest(rab, Razor.OpCode.PREP, true);
    }

    /**
     * Sends a prepare message on the parent statement.
     *
     * @param in_prepParam
     *        The parameters to the prepare message.
     * @return The response stream from the message.
     */
    static private ResponseQueue sendPrepV2Request(IDataEngine.PrepareParameters in_prepParam,
                                                   SCStatement in_parentStatement) throws ErrorException
    {
        ResizableByteBuffer rab = new ResizableByteBuffer();

        // Send the prep message and wait for a response.
        in_parentStatement
            .getProtocolTools()
            .getProtocol()
            .writePrepV2Message(rab, in_parentStatement.getHandle(),
                in_prepParam.getQuery(), in_prepParam.isExecDirect());
        rab.flip();
        return in_parentStatement.sendRequest(rab, Razor.OpCode.PREP_V2, true);
    }

    /**
     * Requests the metadata for the parameters of the given statement from
     * the server.
     *
     * @param in_parentStatement
     *        The statement whose parameter metadata is requested.
     * @param in_expectedParams
     *        The number of parameter metadata expected.
     *
     * @return The list of types metadata for all the parameters.
     */
    static private List<SCParameterMetadata> getParamMeta(
            SCStatement in_parentStatement,
            int in_expectedParams) throws ErrorException
    {
        LogUtilities.logFunctionEntrance(in_parentStatement.getLog(),
            in_parentStatement, in_expectedParams);

        // Skips the DESCARGS round trip when the prepare reported no parameters, and returns an
        // empty list.
        if (in_expectedParams == 0)
        {
            return Collections.emptyList();
        }

        final IClientProtocol protocol =
            in_parentStatement.getProtocolTools().getProtocol();

        ResizableByteBuffer rab = new ResizableByteBuffer();
        // Send the prep info message and wait for a response.
        protocol.writeDescArgsMessage(rab, in_parentStatement.getHandle());
        rab.flip();
        // DESCARGS asks the server to describe the arguments of the statement already prepared on
        // this handle, so it must follow a successful prepare.
        ResponseQueue queue = in_parentStatement.sendRequest(rab, Razor.OpCode.DESCARGS, true);
        // The loop waits for the newest ARGS opcode the server supports, chosen by getLatest. That
        // message is parsed by conditionTrue, and other messages go to the protocol and warning
        // listener.
        List<SCParameterMetadata> params =
            new ResponseQueue.DefaultLoop<List<SCParameterMetadata>>()
            {
                @Override
                protected List<SCParameterMetadata> conditionTrue(
                        Message in_message) throws ErrorException
                {
                    return protocol.parseArgsResponse(in_message);
                }
            }
            .loop(queue, in_parentStatement.getProtocolTools().getLatest(
                        Razor.OpCode.ARGS), protocol, in_parentStatement
                    .getWarningListener());
        // A count mismatch is treated as a protocol error. For example, expecting 3 and receiving
        // 2 logs and throws "server returned metadata for 2 parameters when 3 was expected".
        if (params.size() != in_expectedParams)
        {
            String errmsg =
                String.format("server returned metadata for %d parameters when %d was expected",
                    params.size(), in_expectedParams);
            in_parentStatement.getLog()
                .logError(PACKAGE, CLASS, "getParamMeta", errmsg);
            throw SCDriver.s_SCExceptionBuilder
                .createGeneralException(
                    SCMessageKey.COMM_PROTOCOL_ERR.name(),
                    errmsg);
        }
        return params;
    }

    //---------------------------------------------------------------------
    // Member variables
    //---------------------------------------------------------------------

    /** The parent statement. */
    private final SCStatement m_parentStatement;
    /**
     * Fixed at construction and decides which execution class startNewExecution creates.
     */
    private final Type m_type;
    /**
     * Non-null only for IMMEDIATE before its single execution starts.
     */
    private ResponseQueue m_execDirectResponses; // only for IMMEDIATE
    /**
     * Never null after construction; an empty list means the query has no parameters.
     */
    private final List<SCParameterMetadata> m_parameterMetadata;
    /**
     * Column metadata from the prepare; null when the server sent none, for example for a direct
     * execution or a query without a result set.
     */
    private final List<SCColumn> m_prepareMetadata;

}
