package com.brameto.googlebigquery.stubs.razor;

import com.brameto.googlebigquery.client.communication.Message;
import com.brameto.googlebigquery.client.protocol.ISerializer;
import com.brameto.googlebigquery.client.protocol.ProtocolTools;
import com.brameto.googlebigquery.client.protocol.Razor;
import com.brameto.googlebigquery.client.protocol.RazorVariantKey;
import com.brameto.googlebigquery.client.protocol.ResizableByteBuffer;
import com.brameto.googlebigquery.client.protocol.razorutils.AttributeRecord;
import com.brameto.googlebigquery.dsi.core.impl.DSIConnection;
import com.brameto.googlebigquery.dsi.core.impl.DSILogger;
import com.brameto.googlebigquery.dsi.core.impl.DSIStatement;
import com.brameto.googlebigquery.dsi.core.utilities.ConnPropertyKey;
import com.brameto.googlebigquery.dsi.core.utilities.Variant;
import com.brameto.googlebigquery.dsi.dataengine.utilities.DataWrapper;
import com.brameto.googlebigquery.dsi.dataengine.utilities.MetadataSourceID;
import com.brameto.googlebigquery.support.ILogger;
import com.brameto.googlebigquery.support.exceptions.ErrorException;

import org.ietf.jgss.GSSContext;
import org.ietf.jgss.GSSException;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import javax.net.ssl.SSLSocket;

/**
 * One TCP connection to the Razor stand-in, primary or clone: it reads the worker token the client sends first, then
 * requests (a 12-byte little-endian header of request id, opcode and body length, then the body) and answers each
 * with its messages and a DONE, doing the SQL in the session's H2 connection. The answers are those the client's
 * code reads: SSL then TLS, PRESET/PREGET, LOGIN, CLONE, GET_V4/SET, PREP_V2 (a direct query runs at once and
 * answers with its results), EXEC (streamed: EXEC_V3, the PARAMS statuses, then RESULT/ROWCOUNTS, COLS_V3 and ROWS;
 * classic, under the stand-in's classic option: a NEED for each pushed value, whose DATA requests it reads, then EXEC
 * with the statuses and the results), PARAMS, DATA_V2 (values pushed in streams, each asked for with NEED), ARGS,
 * FETCH, NEED (long values of the rows sent last, answered with DATA), NEXT, FREE, CAT, NSQL, TRANS and BATCHEXEC;
 * an H2 error is an INFO error with H2's SQLSTATE and message.
 * <p>
 * With the stand-in's Kerberos it answers KERB before LOGIN with its GSS-API acceptor's tokens, and LOGIN logs in the
 * client principal of the established context.
 */
final class RazorConnection implements Runnable
{
    private static final ILogger s_logger = new DSILogger("razorstandin");

    /** H2's error code of a statement that was cancelled. */
    private static final int H2_STATEMENT_CANCELED = 57014;

    private final RazorStandIn m_standIn;
    private Socket m_socket;
    private InputStream m_in;
    private OutputStream m_out;
    private ProtocolTools m_tools = new ProtocolTools(ProtocolTools.getLowestVersion().toString(), s_logger);
    private RazorSession m_session;
    private GSSContext m_kerberos;
    private String m_kerberosUser;

    RazorConnection(RazorStandIn in_standIn, Socket in_socket)
    {
        m_standIn = in_standIn;
        m_socket = in_socket;
    }

    @Override
    public void run()
    {
        try
        {
            m_in = new BufferedInputStream(m_socket.getInputStream());
            m_out = new BufferedOutputStream(m_socket.getOutputStream());
            readFully(new byte[RazorSession.TOKEN_SIZE]);
            while (true)
            {
                answer(readRequest());
            }
        }
        catch (IOException | GeneralSecurityException e)
        {
            // The client closed the connection, or it broke.
        }
        finally
        {
            try
            {
                m_socket.close();
            }
            catch (IOException e)
            {
                // Closing is all that was asked.
            }
            if (null != m_session && m_session.closeConnection())
            {
                m_standIn.removeSession(m_session);
            }
        }
    }

    /**
     * Reads the next request: its header (request id, opcode, body length), then its body.
     */
    private Message readRequest() throws IOException
    {
        ResizableByteBuffer header = new ResizableByteBuffer(readFully(new byte[Razor.HEADER_LENGTH]));
        long requestId = header.getUInt32();
        Razor.OpCode opCode = Razor.OpCode.getCodeByValue(header.getSInt32());
        Message request = new Message(opCode, requestId);
        request.attach(new ResizableByteBuffer(readFully(new byte[(int) header.getUInt32()])));
        return request;
    }

    private byte[] readFully(byte[] out_bytes) throws IOException
    {
        int read = 0;
        while (read < out_bytes.length)
        {
            int count = m_in.read(out_bytes, read, out_bytes.length - read);
            if (0 > count)
            {
                throw new EOFException();
            }
            read += count;
        }
        return out_bytes;
    }

    /**
     * Sends one message of the answer to a request.
     *
     * @param in_body The body, written up to its position; null for none.
     */
    private void send(long in_requestId, Razor.OpCode in_opCode, ResizableByteBuffer in_body) throws IOException
    {
        int length = null == in_body ? 0 : in_body.position();
        ResizableByteBuffer header = new ResizableByteBuffer(Razor.HEADER_LENGTH);
        header.putUInt32(in_requestId).putSInt32(in_opCode.getIntValue()).putUInt32(length);
        m_out.write(header.getBuffer().array(), 0, Razor.HEADER_LENGTH);
        if (0 < length)
        {
            m_out.write(in_body.getBuffer().array(), 0, length);
        }
        m_out.flush();
    }

    /**
     * Answers a request: its messages, or an INFO error, then DONE. TEST is not answered; SSL is answered with DONE,
     * then the connection goes on over TLS.
     */
    private void answer(Message in_request) throws IOException, GeneralSecurityException
    {
        long requestId = in_request.m_requestId;
        switch (in_request.m_opCode)
        {
            case TEST:
                return;
            case SSL:
                send(requestId, Razor.OpCode.DONE, null);
                startTls();
                return;
            default:
                break;
        }
        try
        {
            handle(in_request);
        }
        catch (SQLException e)
        {
            boolean isCanceled = H2_STATEMENT_CANCELED == e.getErrorCode();
            sendError(requestId, isCanceled ? "HY008" : e.getSQLState(), e.getMessage(), e.getErrorCode());
        }
        catch (ErrorException | RuntimeException e)
        {
            sendError(requestId, "HY000", String.valueOf(e), 0);
        }
        send(requestId, Razor.OpCode.DONE, null);
    }

    private void sendError(long in_requestId, String in_sqlState, String in_message, int in_nativeError)
        throws IOException
    {
        try
        {
            send(in_requestId, Razor.OpCode.INFO,
                RazorCodec.info(m_tools, 0L, null == in_sqlState ? "HY000" : in_sqlState, in_message, in_nativeError));
        }
        catch (ErrorException e)
        {
            throw new IOException(e);
        }
    }

    private void startTls() throws IOException, GeneralSecurityException
    {
        SSLSocket socket = (SSLSocket) m_standIn.serverContext().getSocketFactory()
            .createSocket(m_socket, m_socket.getInetAddress().getHostAddress(), m_socket.getPort(), true);
        socket.setUseClientMode(false);
        socket.startHandshake();
        m_socket = socket;
        m_in = new BufferedInputStream(socket.getInputStream());
        m_out = new BufferedOutputStream(socket.getOutputStream());
    }

    private RazorSession session() throws SQLException
    {
        if (null == m_session)
        {
            throw new SQLException("The connection is not logged in.", "08003");
        }
        return m_session;
    }

    private void handle(Message in_request) throws IOException, SQLException, ErrorException
    {
        long requestId = in_request.m_requestId;
        ResizableByteBuffer body = in_request.getBuffer();
        ISerializer serializer = m_tools.getSerializer();
        switch (in_request.m_opCode)
        {
            case PRESET:
                preset(requestId, serializer.deserializeStrAttrMap(body));
                break;
            case PREGET:
                preget(requestId, serializer.deserializeKeyList(body));
                break;
            case KERB:
                kerberos(requestId, serializer.deserializeByteArray(body));
                break;
            case LOGIN:
                login(requestId, serializer.deserializeStringByteArrMap(body));
                break;
            case CLONE:
                clone(requestId, serializer.deserializeByteArray(body), serializer.deserializeByteArray(body));
                break;
            case SET:
            case SET_V2:
            case SET_V3:
                set(body.getVarUInt32(), serializer.deserializeAttrMap(in_request, m_tools.getSlickFactory()));
                break;
            case GET_V4:
                get(requestId, body.getVarUInt32(), body);
                break;
            case PREP_V2:
                prepare(requestId, session().getStatement(body.getVarUInt32()), serializer.deserializeString(body),
                    Razor.PREP_EXEC_DIRECT == body.getVarSInt32());
                break;
            case EXEC_V2:
            case EXEC_V3:
            case EXEC_V4:
                execute(requestId, session().getStatement(body.getVarUInt32()), body);
                break;
            case PARAMS:
            case PARAMS_V2:
                addParameterSets(requestId, session().getStatement(body.getVarUInt32()), body);
                break;
            case DATA_V2:
                addPushedData(requestId, session().getStatement(body.getVarUInt32()), body);
                break;
            case FETCH:
                sendRows(requestId, session().getStatement(body.getVarUInt32()));
                break;
            case NEED:
                sendLongData(requestId, session().getStatement(body.getVarUInt32()), body);
                break;
            case NEXT:
                RazorStatement statement = session().getStatement(body.getVarUInt32());
                if (statement.executeNext(requestId))
                {
                    sendResult(requestId, statement);
                }
                break;
            case FREE:
                session().freeStatement(body.getVarUInt32());
                break;
            case CAT:
                catalog(requestId, session().getStatement(body.getVarUInt32()), body);
                break;
            case NSQL:
                ResizableByteBuffer nativeSql = new ResizableByteBuffer();
                serializer.serializeString(nativeSql, session().getDatabase().nativeSQL(serializer.deserializeString(body)));
                send(requestId, Razor.OpCode.NSQL, nativeSql);
                break;
            case TRANS:
                transaction((char) body.getVarUInt32());
                break;
            case BATCHEXEC:
                batch(requestId, body);
                break;
            case BROWSE:
            case ARGS:
            case ARGS_V2:
            case ARGS_V3:
                // No setting is asked for beyond those given; the parameters are those the stand-in described.
                break;
            default:
                throw new SQLException("The Razor stand-in does not serve " + in_request.m_opCode + ".", "HYC00");
        }
    }

    /**
     * Agrees on the Razor version: the client's, or the stand-in's if the client's is newer.
     */
    private void preset(long in_requestId, Map<String, Variant> in_settings) throws IOException, ErrorException
    {
        Variant offered = in_settings.get(Razor.RAZOR_PROTOCOL_VERSION_KEY);
        Razor.RazorProtocolVersion version = null == offered
            ? ProtocolTools.getLowestVersion() : Razor.RazorProtocolVersion.GetVersion(offered.getString());
        Razor.RazorProtocolVersion own = Razor.RazorProtocolVersion.GetVersion(RazorStandIn.RAZOR_VERSION);
        if (Razor.RazorProtocolVersion.UNKNOWN == version || version.toInt() > own.toInt())
        {
            version = own;
        }
        m_tools = new ProtocolTools(version.toString(), s_logger);
        Map<String, Variant> answer = new LinkedHashMap<>();
        answer.put(Razor.RAZOR_PROTOCOL_VERSION_KEY, new Variant(Variant.TYPE_WSTRING, version.toString()));
        ResizableByteBuffer body = new ResizableByteBuffer();
        m_tools.getSerializer().serializeStrAttrMap(body, answer);
        send(in_requestId, Razor.OpCode.PRESET, body);
    }

    /**
     * Answers the pre-login settings the client asks for that the stand-in has: 20 the flags (those of its Kerberos,
     * or 0), CONNSTMTLIMIT the most statements a connection may have (0, no limit).
     */
    private void preget(long in_requestId, List<String> in_keys) throws IOException, ErrorException
    {
        Map<String, Variant> answer = new LinkedHashMap<>();
        for (String key : in_keys)
        {
            if ("20".equals(key))
            {
                RazorKerberos kerberos = m_standIn.getKerberos();
                answer.put(key, new Variant(Variant.TYPE_UINT32, null == kerberos ? 0L : kerberos.getFlags()));
            }
            else if (Razor.RAZOR_CONN_STMT_LIMIT_KEY.equals(key))
            {
                answer.put(key, new Variant(Variant.TYPE_UINT32, 0L));
            }
        }
        ResizableByteBuffer body = new ResizableByteBuffer();
        m_tools.getSerializer().serializeStrAttrMap(body, answer);
        send(in_requestId, Razor.OpCode.PREGET, body);
    }

    /**
     * Takes a token of the client's Kerberos context and answers (KERB) with the token of the stand-in's GSS-API
     * acceptor; once the context is established, the connection logs in as its client principal.
     */
    private void kerberos(long in_requestId, byte[] in_token) throws IOException, SQLException
    {
        try
        {
            if (null == m_kerberos)
            {
                m_kerberos = m_standIn.getKerberos().acceptContext();
            }
            byte[] token = m_kerberos.acceptSecContext(in_token, 0, in_token.length);
            if (m_kerberos.isEstablished())
            {
                m_kerberosUser = m_kerberos.getSrcName().toString();
            }
            ResizableByteBuffer body = new ResizableByteBuffer();
            m_tools.getSerializer().serializeByteArray(body, null == token ? new byte[0] : token);
            send(in_requestId, Razor.OpCode.KERB, body);
        }
        catch (GSSException e)
        {
            m_kerberos = null;
            throw new SQLException("Kerberos authentication failed: " + e.getMessage(), "28000");
        }
    }

    /**
     * Logs the user in, the client principal of the connection's Kerberos context or UID with PWD, making a
     * session, and answers with its tokens and keys.
     */
    private void login(long in_requestId, Map<String, byte[]> in_settings) throws IOException, SQLException
    {
        Map<String, String> settings = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        for (Map.Entry<String, byte[]> setting : in_settings.entrySet())
        {
            settings.put(setting.getKey(), new String(setting.getValue(), StandardCharsets.UTF_8));
        }
        String user = settings.get("UID");
        if (null == m_kerberosUser && !m_standIn.isUser(user, settings.get("PWD")))
        {
            throw new SQLException("Login failed for user '" + user + "': wrong user name or password.", "28000");
        }
        m_session = new RazorSession(m_standIn, m_tools.getVersion().toString(), m_standIn.connectDatabase());
        m_standIn.addSession(m_session);
        Map<String, byte[]> keys = new LinkedHashMap<>();
        keys.put(Razor.WORKERID_KEY, m_session.getWorkerToken());
        keys.put(Razor.CONNID_KEY, m_session.getClientToken());
        keys.put(Razor.CLONE_KEY, m_session.getCloneKey());
        keys.put(Razor.ENCRYPT_KEY, m_session.getEncryptKey());
        keys.put(Razor.SIGN_KEY, m_session.getSignKey());
        ResizableByteBuffer body = new ResizableByteBuffer();
        body.putVarUInt64(2L * keys.size());
        for (Map.Entry<String, byte[]> key : keys.entrySet())
        {
            m_tools.getSerializer().serializeString(body, key.getKey());
            m_tools.getSerializer().serializeByteArray(body, key.getValue());
        }
        send(in_requestId, Razor.OpCode.LOGIN, body);
    }

    /**
     * Makes this connection a clone of the session of the client token, if the clone key is the session's; answers
     * with the next clone key.
     */
    private void clone(long in_requestId, byte[] in_clientToken, byte[] in_cloneKey) throws IOException, SQLException
    {
        RazorSession session = m_standIn.getSession(in_clientToken);
        byte[] next = m_standIn.randomBytes(RazorSession.TOKEN_SIZE);
        if (null == session || !session.useCloneKey(in_cloneKey, next))
        {
            throw new SQLException("The clone request does not name a session with its key.", "08004");
        }
        m_session = session;
        m_tools = new ProtocolTools(session.getVersion(), s_logger);
        ResizableByteBuffer body = new ResizableByteBuffer();
        m_tools.getSerializer().serializeByteArray(body, next);
        send(in_requestId, Razor.OpCode.CLONE, body);
    }

    /**
     * Applies the statement properties SET gives (the connection's are kept by the client).
     */
    private void set(long in_handle, Map<RazorVariantKey, AttributeRecord> in_properties)
        throws SQLException, ErrorException
    {
        if (0 == in_handle || null == m_session)
        {
            return;
        }
        RazorStatement statement = m_session.getStatement(in_handle);
        for (Map.Entry<RazorVariantKey, AttributeRecord> property : in_properties.entrySet())
        {
            Variant value = property.getValue().getAttributeData();
            if (!property.getKey().m_isCustom && null != value && null != value.getString())
            {
                statement.setProperty(property.getKey().m_key, value.getLong());
            }
        }
    }

    /**
     * Answers GET_V4: the properties of the connection (handle 0: 17 the DBMS name, 18 its version, 22 the current
     * catalog, 89 the null collation, 91 and 92 whether schemas and catalogs are used) or of a statement (2 the row
     * limit, 3 the query timeout); key 0 asks for all of them, a key the stand-in does not have is answered as null.
     */
    private void get(long in_requestId, long in_handle, ResizableByteBuffer in_body)
        throws IOException, SQLException, ErrorException
    {
        Map<Integer, Variant> all = new LinkedHashMap<>();
        if (0 == in_handle)
        {
            Connection database = session().getDatabase();
            DatabaseMetaData metadata = database.getMetaData();
            all.put(DSIConnection.DSI_CONN_DBMS_NAME,
                new Variant(Variant.TYPE_WSTRING, metadata.getDatabaseProductName()));
            all.put(DSIConnection.DSI_CONN_DBMS_VER,
                new Variant(Variant.TYPE_WSTRING, metadata.getDatabaseProductVersion()));
            all.put(DSIConnection.DSI_CONN_CURRENT_CATALOG, new Variant(Variant.TYPE_WSTRING, database.getCatalog()));
            all.put(ConnPropertyKey.DSI_SCHEMA_USAGE,
                new Variant(Variant.TYPE_UINT32, metadata.supportsSchemasInDataManipulation() ? 1L : 0L));
            all.put(ConnPropertyKey.DSI_CATALOG_USAGE,
                new Variant(Variant.TYPE_UINT32, metadata.supportsCatalogsInDataManipulation() ? 1L : 0L));
            all.put(89, new Variant(Variant.TYPE_UINT32, metadata.nullsAreSortedHigh() ? 0L
                : metadata.nullsAreSortedLow() ? 1L : metadata.nullsAreSortedAtStart() ? 2L : 4L));
        }
        else
        {
            RazorStatement statement = session().getStatement(in_handle);
            all.put(DSIStatement.DSI_STMT_MAX_ROWS,
                new Variant(Variant.TYPE_INT64, statement.getProperty(DSIStatement.DSI_STMT_MAX_ROWS)));
            all.put(DSIStatement.DSI_STMT_QUERY_TIMEOUT,
                new Variant(Variant.TYPE_UINT64, statement.getProperty(DSIStatement.DSI_STMT_QUERY_TIMEOUT)));
        }
        Map<Integer, Variant> answer = new LinkedHashMap<>();
        for (long i = in_body.getVarUInt64(); 0 < i; --i)
        {
            int key = in_body.getVarSInt32();
            in_body.getVarBoolean();
            in_body.getVarBoolean();
            if (0 == key)
            {
                answer.putAll(all);
            }
            else
            {
                answer.put(key, all.get(key));
            }
        }
        send(in_requestId, Razor.OpCode.GET_V4, RazorCodec.attributes(m_tools, answer));
    }

    /**
     * Prepares a query: a direct one runs at once and its results answer (the client's immediate execution);
     * another is prepared in H2 and described with PREP_V2 (streamed execution, or classic under the classic
     * option), COLS_V3 and ARGS_V3.
     */
    private void prepare(long in_requestId, RazorStatement in_statement, String in_sql, boolean in_isDirect)
        throws IOException, SQLException, ErrorException
    {
        if (in_isDirect)
        {
            in_statement.executeDirect(in_sql);
            in_statement.executeNext(in_requestId);
            sendExecuted(in_requestId, Collections.singletonList(null), false);
            sendResult(in_requestId, in_statement);
            return;
        }
        PreparedStatement query = in_statement.prepare(in_sql);
        ResultSetMetaData columns = query.getMetaData();
        int parameters = in_statement.getParameters().size();
        ResizableByteBuffer body = new ResizableByteBuffer();
        body.putVarSInt32(m_standIn.isClassic() ? Razor.EXEC_MODE_CLASSIC : Razor.EXEC_MODE_STREAMED)
            .putVarUInt16(parameters).putVarBoolean(null != columns);
        send(in_requestId, Razor.OpCode.PREP_V2, body);
        if (null != columns)
        {
            send(in_requestId, Razor.OpCode.COLS_V3, RazorCodec.cols(m_tools, RazorCodec.columnsOf(columns)));
        }
        if (0 < parameters)
        {
            send(in_requestId, Razor.OpCode.ARGS_V3, RazorCodec.args(m_tools, in_statement.getParameters()));
        }
    }

    /**
     * Starts an execution of a prepared query: EXEC gives the number of parameter sets and the first of them. The
     * query runs once all have come (with PARAMS).
     */
    private void execute(long in_requestId, RazorStatement in_statement, ResizableByteBuffer in_body)
        throws IOException, SQLException, ErrorException
    {
        in_statement.startExecution(in_body.getVarUInt32());
        ISerializer serializer = m_tools.getSerializer();
        // The utilization and the parameter metadata.
        serializer.deserializeDeslick(in_body);
        serializer.deserializeDeslick(in_body);
        addParameterSets(in_requestId, in_statement, in_body);
    }

    /**
     * Takes parameter sets (a data chunk and a flags chunk), and runs the query once all have come.
     */
    private void addParameterSets(long in_requestId, RazorStatement in_statement, ResizableByteBuffer in_body)
        throws IOException, SQLException, ErrorException
    {
        List<List<DataWrapper>> sets = RazorCodec.readChunk(m_tools, in_body,
            RazorCodec.parameterColumns(in_statement.getParameters()));
        in_statement.addParameterSets(sets,
            RazorCodec.readChunk(m_tools, in_body, RazorCodec.flagColumns(in_statement.getParameters().size())));
        runWhenComplete(in_requestId, in_statement);
    }

    /**
     * Takes a chunk of a pushed value (DATA_V2: parameter set, parameter, offset or -3 at its end, the bytes); at its
     * end, goes on with the execution.
     */
    private void addPushedData(long in_requestId, RazorStatement in_statement, ResizableByteBuffer in_body)
        throws IOException, SQLException, ErrorException
    {
        in_body.getVarUInt64();
        in_body.getVarUInt16();
        boolean isEnd = Razor.PUSH_PARAM_COMPLETE == in_body.getVarSInt64();
        in_statement.addPushedData(m_tools.getSerializer().deserializeByteArray(in_body), isEnd);
        if (isEnd)
        {
            runWhenComplete(in_requestId, in_statement);
        }
    }

    /**
     * Asks with NEED for the next value pushed in a stream, which DATA_V2 requests bring; in classic execution, once
     * all parameter sets have come, asks for each pushed value in turn and reads its DATA requests here. When none is
     * left, runs the query once all parameter sets have come.
     */
    private void runWhenComplete(long in_requestId, RazorStatement in_statement)
        throws IOException, SQLException, ErrorException
    {
        boolean isComplete = in_statement.getParameters().isEmpty()
            || in_statement.getParameterSetCount() >= in_statement.getBatchCount();
        boolean isClassic = m_standIn.isClassic();
        for (long[] pushed = in_statement.nextPushed(); null != pushed && (isComplete || !isClassic);
            pushed = in_statement.nextPushed())
        {
            send(in_requestId, Razor.OpCode.NEED,
                new ResizableByteBuffer().putVarUInt16((int) pushed[1]).putVarUInt64(pushed[0]));
            if (!isClassic)
            {
                return;
            }
            receivePushedData(in_statement);
        }
        if (isComplete)
        {
            int[] counts = in_statement.executePrepared(in_requestId);
            List<SQLException> errors = null == counts
                ? Collections.nCopies((int) in_statement.getBatchCount(), null) : in_statement.getSetErrors();
            sendExecuted(in_requestId, errors, isClassic);
            if (null == counts)
            {
                sendResult(in_requestId, in_statement);
            }
            else
            {
                send(in_requestId, Razor.OpCode.ROWCOUNTS, RazorCodec.rowCounts(m_tools, counts));
            }
        }
    }

    /**
     * Reads the DATA requests (handle, offset, 1-based parameter, bytes) that bring the pushed value asked for in
     * classic execution, up to the empty one that ends it, answering each with DONE.
     */
    private void receivePushedData(RazorStatement in_statement) throws IOException, SQLException, ErrorException
    {
        boolean isEnd = false;
        while (!isEnd)
        {
            Message data = readRequest();
            ResizableByteBuffer body = data.getBuffer();
            body.getVarUInt32();
            body.getVarUInt64();
            body.getVarUInt16();
            byte[] chunk = m_tools.getSerializer().deserializeByteArray(body);
            isEnd = 0 == chunk.length;
            in_statement.addPushedData(chunk, isEnd);
            send(data.m_requestId, Razor.OpCode.DONE, null);
        }
    }

    /**
     * Sends that the execution ran with every parameter set: streamed, EXEC_V3 and the statuses in PARAMS;
     * classic, the statuses in EXEC.
     */
    private void sendExecuted(long in_requestId, List<SQLException> in_setErrors, boolean in_isClassic)
        throws IOException, ErrorException
    {
        if (in_isClassic)
        {
            send(in_requestId, Razor.OpCode.EXEC, RazorCodec.execStatuses(m_tools, in_setErrors));
        }
        else
        {
            send(in_requestId, Razor.OpCode.EXEC_V3,
                new ResizableByteBuffer().putVarSInt32(Razor.EXECUTION_COMPLETE));
            send(in_requestId, Razor.OpCode.PARAMS, RazorCodec.statuses(m_tools, in_setErrors));
        }
        for (int i = 0; i < in_setErrors.size(); ++i)
        {
            SQLException error = in_setErrors.get(i);
            if (null != error)
            {
                send(in_requestId, Razor.OpCode.INFO,
                    RazorCodec.info(m_tools, i + 1L, error.getSQLState(), error.getMessage(), error.getErrorCode()));
            }
        }
    }

    /**
     * Sends the result the statement ran into: RESULT with the update count, or RESULT, COLS_V3 and the first rows.
     */
    private void sendResult(long in_requestId, RazorStatement in_statement)
        throws IOException, SQLException, ErrorException
    {
        if (!in_statement.hasResultSet())
        {
            send(in_requestId, Razor.OpCode.RESULT, RazorCodec.result(false, in_statement.getUpdateCount()));
            return;
        }
        send(in_requestId, Razor.OpCode.RESULT, RazorCodec.result(true, Razor.UNKNOWN));
        send(in_requestId, Razor.OpCode.COLS_V3, RazorCodec.cols(m_tools, in_statement.getColumns()));
        sendRows(in_requestId, in_statement);
    }

    /**
     * Sends the next rows of the open result, telling if they are the last; nothing at its end.
     */
    private void sendRows(long in_requestId, RazorStatement in_statement)
        throws IOException, SQLException, ErrorException
    {
        List<List<DataWrapper>> rows = in_statement.fetch(RazorCodec.ROWS_PER_CHUNK);
        if (!rows.isEmpty())
        {
            send(in_requestId, Razor.OpCode.ROWS, RazorCodec.rows(m_tools, in_statement.getColumns(), rows,
                in_statement.getLongValues(), !in_statement.hasMoreRows()));
        }
    }

    /**
     * Answers NEED for a long value of the rows sent last (0-based row of the ROWS message, 1-based column, offset
     * and size): DATA with whether its bytes are the last, and the bytes.
     */
    private void sendLongData(long in_requestId, RazorStatement in_statement, ResizableByteBuffer in_body)
        throws IOException
    {
        byte[] value = in_statement.getLongValues().get((int) in_body.getVarUInt32())[in_body.getVarSInt32() - 1];
        int offset = (int) in_body.getVarSInt64();
        int end = (int) Math.min(value.length, offset + in_body.getVarSInt64());
        ResizableByteBuffer data = new ResizableByteBuffer().putVarBoolean(value.length == end);
        m_tools.getSerializer().serializeByteArray(data, Arrays.copyOfRange(value, offset, end));
        send(in_requestId, Razor.OpCode.DATA, data);
    }

    /**
     * Answers CAT from H2's catalog: the kind of metadata, its filters (the JDBC method's arguments), the escape
     * character, the identifier quote and whether the filters are identifiers.
     */
    private void catalog(long in_requestId, RazorStatement in_statement, ResizableByteBuffer in_body)
        throws IOException, SQLException, ErrorException
    {
        MetadataSourceID id = MetadataSourceID.values()[in_body.getVarSInt32()];
        List<String> filters = new ArrayList<>();
        for (Variant filter : m_tools.getSerializer().deserializeVariantList(in_body))
        {
            filters.add(filter.getString());
        }
        RazorCatalog.open(in_statement, session().getDatabase(), id, filters);
        send(in_requestId, Razor.OpCode.RESULT, RazorCodec.result(true, Razor.UNKNOWN));
        send(in_requestId, Razor.OpCode.COLS_V3, RazorCodec.cols(m_tools, in_statement.getColumns()));
        sendRows(in_requestId, in_statement);
    }

    /**
     * Begins ('B'), commits ('C') or rolls back ('R') a transaction of the session's H2 connection; outside one
     * each statement commits, in its own connection.
     */
    private void transaction(char in_operation) throws SQLException
    {
        Connection database = session().getDatabase();
        switch (in_operation)
        {
            case 'B':
                database.setAutoCommit(false);
                m_session.setInTransaction(true);
                break;
            case 'C':
                database.commit();
                database.setAutoCommit(true);
                m_session.setInTransaction(false);
                break;
            case 'R':
                database.rollback();
                database.setAutoCommit(true);
                m_session.setInTransaction(false);
                break;
            default:
                throw new SQLException("Unknown transaction operation " + in_operation + ".", "HY092");
        }
    }

    /**
     * Runs a batch of SQL statements (BATCHEXEC), answering each one's update count or error (BATCHRESULT).
     */
    private void batch(long in_requestId, ResizableByteBuffer in_body) throws IOException, SQLException, ErrorException
    {
        in_body.getVarUInt32();
        List<Long> counts = new ArrayList<>();
        List<SQLException> errors = new ArrayList<>();
        try (Statement statement = session().getDatabase().createStatement())
        {
            m_session.setRunning(in_requestId, statement);
            for (String sql : RazorCodec.sqlTexts(m_tools, in_body))
            {
                try
                {
                    counts.add(statement.executeLargeUpdate(sql));
                    errors.add(null);
                }
                catch (SQLException e)
                {
                    counts.add(null);
                    errors.add(e);
                }
            }
        }
        finally
        {
            m_session.setRunning(in_requestId, null);
        }
        send(in_requestId, Razor.OpCode.BATCHRESULT, RazorCodec.batchResult(m_tools, counts, errors));
    }
}
