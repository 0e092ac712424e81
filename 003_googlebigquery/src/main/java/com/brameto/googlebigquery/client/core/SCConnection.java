/*
 * Implements a client connection that talks to a remote server through a request and reply
 * protocol. It resolves the configured server list, either directly or through a chime lookup, and
 * opens a ServerConnection to the first endpoint that accepts. It then runs pre-login, optional
 * Kerberos, login, plugin version negotiation and property transfer in a fixed order. connect()
 * drives that whole sequence, while updateConnectionSettings() can open the connection earlier and
 * browse the server's settings. Each later operation writes a protocol message into a
 * ResizableByteBuffer, sends it through sendRequest and drains the returned ResponseQueue. Fields
 * such as m_connection, m_kerbInfo, m_dsiiType and m_hgen are filled by earlier steps and read by
 * later ones, and StmtHandleGenerator hands out statement handles within the server's limit.
 */
package com.brameto.googlebigquery.client.core;

import com.brameto.googlebigquery.client.communication.ChimeManager;
import com.brameto.googlebigquery.client.communication.IResponseListener;
import com.brameto.googlebigquery.client.communication.KerberosInfo;
import com.brameto.googlebigquery.client.communication.Message;
import com.brameto.googlebigquery.client.communication.ResponseQueue;
import com.brameto.googlebigquery.client.communication.SSLInfo;
import com.brameto.googlebigquery.client.communication.ServerConnection;
import com.brameto.googlebigquery.client.dataengine.PluginWarningListener;
import com.brameto.googlebigquery.client.exceptions.SCMessageKey;
import com.brameto.googlebigquery.client.protocol.DiagRecord;
import com.brameto.googlebigquery.client.protocol.IClientProtocol;
import com.brameto.googlebigquery.client.protocol.ProtocolTools;
import com.brameto.googlebigquery.client.protocol.Razor.KerberosOptions;
import com.brameto.googlebigquery.client.protocol.Razor.OpCode;
import com.brameto.googlebigquery.client.protocol.Razor.RazorProtocolVersion;
import com.brameto.googlebigquery.client.protocol.Razor.SSLOptions;
import com.brameto.googlebigquery.client.protocol.Razor.TransactionState;
import com.brameto.googlebigquery.client.protocol.Razor.TransactionType;
import com.brameto.googlebigquery.client.protocol.ChimeRecord;
import com.brameto.googlebigquery.client.protocol.RazorVariantKey;
import com.brameto.googlebigquery.client.protocol.razorutils.AttributeRecord;
import com.brameto.googlebigquery.client.protocol.ResizableByteBuffer;
import com.brameto.googlebigquery.client.protocol.razorutils.ConnectionPropertyManager;
import com.brameto.googlebigquery.dsi.core.impl.DSIConnection;
import com.brameto.googlebigquery.dsi.core.impl.DSIDriver;
import com.brameto.googlebigquery.dsi.core.impl.DSIEnvironment;
import com.brameto.googlebigquery.dsi.core.impl.DSILogger;
import com.brameto.googlebigquery.dsi.core.interfaces.IStatement;
import com.brameto.googlebigquery.dsi.core.utilities.AttributeDataMap;
import com.brameto.googlebigquery.dsi.core.utilities.ConnPropertyKey;
import com.brameto.googlebigquery.dsi.core.utilities.ConnSettingRequestMap;
import com.brameto.googlebigquery.dsi.core.utilities.ConnSettingResponseMap;
import com.brameto.googlebigquery.dsi.core.utilities.ConnectionSetting;
import com.brameto.googlebigquery.dsi.core.utilities.Variant;
import com.brameto.googlebigquery.dsi.core.utilities.impl.future.ConversionConfig;
import com.brameto.googlebigquery.dsi.exceptions.BadPropertyKeyException;
import com.brameto.googlebigquery.dsi.exceptions.IncorrectTypeException;
import com.brameto.googlebigquery.dsi.exceptions.NumericOverflowException;
import com.brameto.googlebigquery.dsi.utilities.DSIMessageKey;
import com.brameto.googlebigquery.exceptions.ExceptionConverter;
import com.brameto.googlebigquery.serverdsiiplugin.Log;
import com.brameto.googlebigquery.serverdsiiplugin.Logger;
import com.brameto.googlebigquery.serverdsiiplugin.Plugin;
import com.brameto.googlebigquery.serverdsiiplugin.PluginFactory;
import com.brameto.googlebigquery.serverdsiiplugin.PluginFactorySource;
import com.brameto.googlebigquery.serverdsiiplugin.WarningListener;
import com.brameto.googlebigquery.support.ILogger;
import com.brameto.googlebigquery.support.LogLevel;
import com.brameto.googlebigquery.support.LogUtilities;
import com.brameto.googlebigquery.support.SettingReader;
import com.brameto.googlebigquery.support.Warning;
import com.brameto.googlebigquery.support.WarningCode;
import com.brameto.googlebigquery.support.exceptions.ErrorException;
import com.brameto.googlebigquery.support.exceptions.ExceptionType;
import com.brameto.googlebigquery.support.security.ICredentials;
import com.brameto.googlebigquery.support.security.ISecurityContext;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.ServiceLoader;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

public class SCConnection extends DSIConnection
{
    /**
     * Older wording of the pre-login GET unknown-key error. isUnknownPreGetKeyError treats a
     * diagnostic as that error if it matches this text, the native code or the message key below;
     * any one match is enough.
     */
    private static final String s_oldPreLoginGetUnknownKeyMessage = "is not a valid key for pre-login GET";
    /**
     * Compared by isUnknownPreGetKeyError with DiagRecord.m_nativeErrorCode.
     */
    private static final int s_preLoginGetUnknownKeyNativeErrorCode = 81350;
    /**
     * Searched for as a substring of a diagnostic's message; a hit marks the diagnostic as an
     * unknown pre-login GET key error.
     */
    private static final String s_preLoginGetUnknownKeyMessageKey = "PreLoginGetUnknownKey";
    //
    // Log counter utility.
    //
    private static final AtomicInteger s_logNumber = new AtomicInteger(1);

    //
    // Fields for generating the DSII connection log file name.
    //
    private static final String LOG_PREFIX_NAME = "JDBCClientDSII_connection_";

    //
    // Fields for DSII function calls logging
    //
    private static final String PACKAGE = SCConnection.class.getPackage().toString();
    /**
     * Passed together with PACKAGE to the logger's package, class and function overloads, so log
     * entries name this class.
     */
    private static final String CLASS = SCConnection.class.getSimpleName();
    /**
     * Separator used by generateSPNPatterns between the service class, host and service name of a
     * Kerberos principal.
     */
    private static final String SLASH = "/";

    //
    // Handle generator. Generates and frees statement handles.
    //
    private StmtHandleGenerator m_hgen = null;


    // Connection Settings from the client are not passed to the server if
    // they are listed here.
    private static final Set<String> s_clientConnSettings;
    /**
     * Built once per class load. formatConnectionSettings consults it, so these keys stay on the
     * client and are never written into LOGIN or BROWSE messages.
     */
    static
    {
        // Case-insensitive lookups.
        final Set<String> set = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
        // Mixes SCPropertyKey constants with literal log keys. The TreeSet uses
        // CASE_INSENSITIVE_ORDER, so a request key such as logpath matches LogPath.
        set.addAll(Arrays.asList(
            SCPropertyKey.LOGIN_TIMEOUT,
            SCPropertyKey.USE_SSL,
            SCPropertyKey.SSL_CERT_FILE,
            SCPropertyKey.SSL_TRUSTSTORE_PATH,
            SCPropertyKey.SSL_TRUSTSTORE_PW,
            "LogLevel",
            SCPropertyKey.SERVICE_PRINCIPAL_NAME,
            SCPropertyKey.CONNECTION_TIMEOUT,
            SCPropertyKey.SSL_ALLOW_HOST_MISMATCH,
            SCPropertyKey.USE_INTEGRATED_SECURITY,
            "LogNamespace",
            "LogPath",
            SCPropertyKey.URL_SERVERS,
            SCPropertyKey.SERVICE_NAME,
            SCPropertyKey.SERVICE_CLASS,
            SCPropertyKey.ENABLE_CLUSTER
        ));
        // Wrapped read-only because the set is static and shared by every connection.
        s_clientConnSettings = Collections.unmodifiableSet(set);
    }

    /**
     * Filled from the statement-level GET transfer during connect and handed to each SCStatement
     * made by createStatement. It stays empty when the protocol does not support unknown
     * properties.
     */
    private final AttributeDataMap m_defaultStatementProperties = new AttributeDataMap();

    //
    // Contains credentials for server login. Contains the user, password,
    // etc.
    //
    private final ICredentials m_credentials;

    //
    // Log object for this *connection*. This is the log that will be tied
    // to errors on this connection (e.g. connection creation failure).
    //
    private ILogger m_log;

    //
    // Abstracts communication to the server. Connection to the data store.
    //
    private ServerConnection m_connection = null;

    //
    // Attribute that tracks if the close method was called.
    //
    private boolean m_closed = false;

    //
    // Kerberos Information needed at login.
    //
    private KerberosInfo m_kerbInfo;

    //
    // This obtains all transfers and properties for all statements stmts
    // created using the connection.
    //
    private final ConnectionPropertyManager m_propertyManager;

    // Contains the SetRequest <REQUEST> and response messages of
    // transferring the connection properties (middleware section of them).
    private ResponseQueue m_initialSetRequestResponses = null;
    /**
     * DSII type the server reported in its PREGET reply. When it is set and the protocol supports
     * NEGVER, it selects the plugin factory used for version negotiation.
     */
    private UUID m_dsiiType = null;
    /**
     * Exists only from checkAndOpenConnection, which sends the NEGVER request, until connect reads
     * the reply after login and clears the field.
     */
    private DSIIVersionNegotiator m_versionNegotiator = null;
    /**
     * Set only in connect after a successful negotiation. close() closes and clears it before the
     * server connection is closed.
     */
    private Plugin m_serverDSIIPlugin = null;    
    
    /**
     * Config to be used for object conversions in SCStatements created by this connection.
     */
    private final ConversionConfig m_conversionConfig;

    //////////////////////////////////////////////////////////////////////
    // Functional Methods
    //////////////////////////////////////////////////////////////////////

    /**
     * Constructs an SCConnection object from the given
     * credentials and SCEnvironment.
     *
     * @param environment The SCEnvironment in which this connection was created.
     * @param credentials The credentials to be used when connecting to the data store.
     */
    protected SCConnection(
            final SCEnvironment environment,
            final ICredentials credentials) throws ErrorException
    {
        // Java runs the parent constructor first, and m_connectionProperties, which is handed to
        // the property manager below, comes from the parent.
        super(environment);
        m_credentials = credentials;
        // Read from the driver singleton once. The SCStatements of this connection reach it
        // through getConversionConfig.
        m_conversionConfig = ConversionConfig.createFromDSIDriverSingleton();

        // The connection timeout is read from the settings now and passed as an int, so later
        // changes to that setting do not reach the manager. The server connection is attached
        // later, in initServerConnection.
        m_propertyManager = new ConnectionPropertyManager(
            m_connectionProperties,
            0,
            this,
            this.getConnectionTimeout(),
            m_log);
    }
    
    /**
     * One instance is shared by every statement created on this connection.
     */
    public ConversionConfig getConversionConfig()
    {
        return m_conversionConfig;
    }
    
    /**
     * Null until connect completes a successful DSII version negotiation, and null again after
     * close.
     */
    public Plugin getServerDSIIPlugin()
    {
        return m_serverDSIIPlugin;
    }

    /**
     * BEGIN, COMMIT and ROLLBACK all go through processTransaction, which sends one TRANS request
     * and drains its replies.
     */
    @Override
    public void beginTransaction() throws ErrorException
    {
    	LogUtilities.logFunctionEntrance(getConnectionLog());
        processTransaction(TransactionType.BEGIN);
    }

    @Override
    public void commit()
        throws ErrorException
    {
    	LogUtilities.logFunctionEntrance(getConnectionLog());
        processTransaction(TransactionType.COMMIT);
    }

    @Override
    public void rollback()
        throws ErrorException
    {
    	LogUtilities.logFunctionEntrance(getConnectionLog());
        processTransaction(TransactionType.ROLLBACK);
    }

    /**
     * Passes through cancellation to the underlying DSII driver.
     * @param object Can be a Request, Response, or statement handle.
     */
    public void cancel(Object object)
    {
        // Forwards straight to the current ServerConnection, which holds the outstanding requests
        // for the given object.
        m_connection.cancel(object);
    }

    /**
     * Passes through cancellation to the underlying DSII driver.
     * @param object Can be a Request, Response, or statement handle.
     */
    public void cancel(Object object, long requestId)
    {
        // Same as the overload above, but names one request of the object by its id.
        m_connection.cancel(object, requestId);
    }

    @Override
    public void close()
    {
        LogUtilities.logTrace("Closing connection", getConnectionLog());

        // The plugin is closed before the server connection. Each field is nulled afterwards, so a
        // second close skips both steps.
        if (null != m_serverDSIIPlugin)
        {
            m_serverDSIIPlugin.close();
            m_serverDSIIPlugin = null;
        }
        
        if (null != m_connection)
        {
            m_connection.close();
            m_connection = null;
        }
        
        // The cached properties are cleared and m_closed is set last. Nothing in this class clears
        // m_closed again, so isClosed reports true from now on and throwIfClosed rejects every
        // later request.
        m_propertyManager.clearAllProperties();
        m_closed = true;
    }

    /**
     * Opens the connection if needed and logs in with the given settings.
     *
     * @param map The connection settings.
     *
     */
    @Override
    public void connect(final ConnSettingRequestMap map) throws ErrorException
    {
        // getHiddenKeys() goes to setHiddenKey before the settings map is logged.
        LogUtilities.logFunctionEntrance(getConnectionLog(), map.setHiddenKey(getHiddenKeys()));

        // Opens the connection and runs pre-login only if needed. A connection already opened by
        // updateConnectionSettings is reused as it is.
        checkAndOpenConnection(map);
        throwIfClosed();
        // Client-only settings are stripped before the login message is written.
        doLogin(formatConnectionSettings(map));
        // The NEGVER request went out in checkAndOpenConnection, but its reply is read only here,
        // after login. The negotiator is then dropped so a later connect cannot reuse it.
        if (m_versionNegotiator != null)
        {
            m_serverDSIIPlugin = m_versionNegotiator.getNegotiatedPlugin();
            m_versionNegotiator = null;
        }
        // Runs after login and sends the SET and GET transfers over the logged-in connection. Only
        // then is the property manager told that the connection is complete.
        doPropertyTransfer();
        m_propertyManager.onConnectionComplete();
    }

    /**
     * Creates a new object that implements
     * the IStatement class.
     */
    @Override
    public IStatement createStatement() throws ErrorException
    {
    	// generateHandle may block until a FREE completes or throw TOO_MANY_STATEMENTS. m_hgen is
    	// set only by pre-login, so a connect must have completed first.
    	LogUtilities.logFunctionEntrance(getConnectionLog());
        // Generate a new handle for the new statement.
        return new SCStatement(this, m_hgen.generateHandle(), m_defaultStatementProperties);
    }

    @Override
    public void disconnect()
    {
        // Identical to close; there is no separate disconnected state.
        close();
    }


    @Override
    public Variant getCustomProperty(int propertyId)
            throws ErrorException {
        // The true flag marks the key as custom. getProperty below passes false instead and also
        // tells the manager whether the connection is closed.
        RazorVariantKey key = new RazorVariantKey(propertyId, true);
        return m_propertyManager.getProperty(
                key,
                getWarningListener());
    }

    @Override
    public int getCustomPropertyType(int propertyId)
        throws ErrorException
    {
        final Variant attribute = getCustomProperty(propertyId);

        // getCustomProperty is expected never to return null; this is checked only when assertions
        // are enabled.
        assert (null != attribute);
        return attribute.getType();
    }

    @Override
    public Variant getProperty(int propertyId) throws ErrorException {
        RazorVariantKey key = new RazorVariantKey(propertyId, false);
        return m_propertyManager.getProperty(
                key,
                this.isClosed(),
                getWarningListener());
    }

    @Override
    public ILogger getConnectionLog() {
        // Created on first use. The static counter numbers the log files of connections in
        // creation order, so the first connection to ask writes to
        // JDBCClientDSII_connection_1.log.
        if (null == m_log)
        {
            // Only create the logger when actually asked for.
            final int logKey = s_logNumber.getAndIncrement();

            m_log = new DSILogger(
                    LOG_PREFIX_NAME + logKey + ".log",
                    SCDriverBranding.getShowStackTraceLogLevel());

            // The locale is applied only when the log is created.
            m_log.setLocale(getLocale());
        }

        return m_log;
    }
    
    @Override
    public synchronized boolean isAlive() {
        // Alive needs all three conditions: a ServerConnection exists, it reports open, and the
        // parent's own check passes.
        final boolean theConnectionIsAlive = 
        		m_connection != null && m_connection.isOpen() && super.isAlive();
        LogUtilities.logTrace(String.format("The connection is alive: %b", theConnectionIsAlive), 
        		m_log);
        return theConnectionIsAlive;

    }

    @Override
    public boolean isCustomProperty(int propertyId) {
        // Any id outside ConnPropertyKey's standard set counts as custom, including ids that no
        // code knows.
        return !ConnPropertyKey.keySet().contains(propertyId);
    }

    /**
     * Releases the given statement and frees its handle.
     *
     * @param stmt     A statement to be freed.
     */
    public void releaseStatement(SCStatement stmt)
    {
        // Blocks until the server confirms the FREE or the connection is lost. The handle can then
        // be reused by generateHandle.
        m_hgen.freeHandle(stmt);
    }

    /**
     * Sends a request to the server with the given listener.
     * Throws a dead connection error if the connection is closed.
     * @param requester    The object making the request.
     * @param requestBody   The request body.
     * @param opCode        The opcode to associate the request.
     * @param throwIfClosed Passed on to the server connection.
     * @return The queue receiving the responses to this request.
     */
    public ResponseQueue sendRequest(
        IResponseListener listener,
        Object requester,
        ResizableByteBuffer requestBody,
        OpCode opCode,
        int timeout,
        boolean throwIfClosed)
        throws ErrorException
    {
        // Checked before m_connection is touched, so a closed or never-opened connection fails
        // with CONNECTION_DEAD rather than a null dereference.
        throwIfClosed();

        // The listener receives the reply callbacks. StmtHandleGenerator uses this overload to
        // learn when a FREE finishes.
        return m_connection.sendRequest(
            listener,
            requester,
            opCode,
            requestBody,
            timeout,
            throwIfClosed);
    }

    public ResponseQueue sendRequest(
        Object requester,
        ResizableByteBuffer requestBody,
        OpCode opCode,
        int timeout,
        boolean throwIfClosed)
        throws ErrorException
    {
        // Same closed check as the listener overload.
        throwIfClosed();

        // Without a listener the caller reads the replies from the returned queue itself, as
        // toNativeSQL, doLogin and the pre-login steps do.
        return m_connection.sendRequest(
            requester,
            opCode,
            requestBody,
            timeout,
            throwIfClosed);
    }

    /**
     * Custom and standard properties both go through doSetProperty and differ only in the custom
     * flag of the key.
     */
    @Override
    public void setCustomProperty(
            final int customPropertyId,
            final Variant value) throws ErrorException {
        LogUtilities.logFunctionEntrance(getConnectionLog(), customPropertyId, value);
        doSetProperty(new RazorVariantKey(customPropertyId, true), value);
    }

    @Override
    public void setProperty(
            final int propID,
            final Variant value) throws ErrorException
    {
        LogUtilities.logFunctionEntrance(getConnectionLog(), propID, value);
        doSetProperty(new RazorVariantKey(propID, false), value);
    }

    @Override
    public String toNativeSQL(final String sqlQuery)
        throws ErrorException
    {
        // Send the REQUEST.
        ResizableByteBuffer buffer = new ResizableByteBuffer();
        // m_connection is dereferenced here before sendRequest's closed check, so this needs an
        // open connection.
        m_connection.getProtocolTools().getProtocol().writeNativeSQLMessage(buffer, sqlQuery);
        // Every request in this class flips its buffer after writing and before sending.
        buffer.flip();

        ResponseQueue queue = sendRequest(
            this,
            buffer,
            OpCode.NSQL,
            getConnectionTimeout(),
            true);

        // The anonymous loop's conditionTrue parses an NSQL reply into the translated SQL string,
        // and loop returns that value.
        return new ResponseQueue.DefaultLoop<String>()
        {
            protected String conditionTrue(Message msg) throws ErrorException
            {
                //Return the first OK message.
                return  m_connection.getProtocolTools().
                        getProtocol().
                        parseNativeSQLResponse(msg);
            }
        }
        .loop(
            queue,
            OpCode.NSQL,
            m_connection.getProtocolTools().getProtocol(),
            getWarningListener());
    }

    ////////////////////////////////////////////////////////////////////
    // Private Methods
    ////////////////////////////////////////////////////////////////////

    /**
     * If the connection isn't open, will open the connection.
     * @throws ErrorException
     */
    private void checkAndOpenConnection(
        final ConnSettingRequestMap connSettings)
        throws ErrorException
    {
        // A connection that exists but is no longer open is replaced. An open one makes this whole
        // method do nothing.
        if (null == m_connection || !m_connection.isOpen())
        {
            m_connection = null; // clear previous trash
            // The order of these steps matters. The server connection must exist before
            // loadKerberosInfo, whose generated principal names use its host and port. m_kerbInfo
            // must exist before doPreLogin stores the server's Kerberos policy in it.
            createServerConnection(connSettings);
            loadKerberosInfo(connSettings);
            // Start the transfer of properties//prestuff from the server.
            doPreLogin();
            // Negotiation starts only when three things hold: the protocol version fixed in
            // pre-login supports NEGVER, the server reported a DSII type, and a plugin factory is
            // found for that type. Otherwise no negotiator is created.
            if (getProtocolTools().supportsOpCode(OpCode.NEGVER) && m_dsiiType != null)
            {
                final PluginFactory pluginFactory = getPluginFactory(m_dsiiType);
                if (pluginFactory != null)
                {
                    // The constructor sends NEGVER right away; connect reads the reply after
                    // login.
                    m_versionNegotiator = new DSIIVersionNegotiator(pluginFactory);
                }
            }
            // Kerberos runs after pre-login because it compares the client's requirement with the
            // server's, which pre-login recorded.
            doKerberos();
            // Hands the new connection to the property manager before any transfer request is sent
            // through it.
            m_propertyManager.initServerConnection(m_connection);

            // From protocol 11.0 on, the SET transfer is sent before login. doPropertyTransfer
            // later drains this queue instead of sending SET again.
            if (getProtocolTools().getVersion().compareTo(
                    RazorProtocolVersion.ELEVEN_DOT_ZERO) >= 0)
            {
                m_initialSetRequestResponses =
                    m_propertyManager.sendTransferRequest(
                        getProtocolTools().getLatest(OpCode.SET),
                        false);
            }
        }
    }

    @Override
    public ConnSettingResponseMap updateConnectionSettings(
        final ConnSettingRequestMap connSettings)
        throws ErrorException
    {
        LogUtilities.logFunctionEntrance(getConnectionLog(), connSettings.setHiddenKey(getHiddenKeys()));

        // Filled by the verifyOptionalSetting calls below and then by the server's BROWSE answers.
        final ConnSettingResponseMap resMap = new ConnSettingResponseMap();

        verifyOptionalSetting(
                "UID",
                connSettings,
                resMap);

        verifyOptionalSetting(
                "PWD",
                connSettings,
                resMap);

        // Do an explicit LOCALE check.
        verifyOptionalSetting(
                "DriverLocale",
                connSettings,
                resMap);

        //Login Timeout
        verifyOptionalSetting(
                SCPropertyKey.LOGIN_TIMEOUT,
                connSettings,
                resMap);

        verifyOptionalSetting(
                SCPropertyKey.CONNECTION_TIMEOUT,
                connSettings,
                resMap);

        verifyOptionalSetting(
            SCPropertyKey.ENABLE_CLUSTER,
            connSettings,
            resMap);

        // Create the new connection. If the connection already exists,
        // this just returns.
        checkAndOpenConnection(connSettings);

        //  Make a BROWSE <REQUEST> with the given connection settings and
        //  copy the server's answers into the response map.
        doSettingsNegotiation(
                connSettings,
                resMap);

        return resMap;
    }

    public ProtocolTools getProtocolTools()
    {
        // Dereferences m_connection, so it needs a connection that has been created.
        return m_connection.getProtocolTools();
    }

    public int getConnectionTimeout()
    {
        // Read the connection timeout setting.
        int serverTimeout = 0;

        // Read from the setting on every call, not from the connection properties. For example,
        // "30" gives 30, while "0", "-5" or a missing setting give 0, and "abc" gives 0 after
        // PROPERTY_SERVER_TIMEOUT is logged.
        final String timeoutString = SettingReader.readSetting(
            SCPropertyKey.CONNECTION_TIMEOUT);
        if (null != timeoutString)
        {
            try
            {
                final int propertyValue =
                    Integer.parseInt(timeoutString);
                if (0 < propertyValue)
                {
                    serverTimeout = propertyValue;
                }
            }
            catch (NumberFormatException nfe)
            {
                LogUtilities.logError(
                    SCDriver.s_SCExceptionBuilder.
                        createGeneralException(
                            SCMessageKey.PROPERTY_SERVER_TIMEOUT.name()),
                    getConnectionLog());
            }
        }

        return serverTimeout;
    }

    /**
     * Returns the LoginTimeout property, or else the LoginTimeout setting.
     * If neither gives a positive value, returns 60.
     * @return loginTimeout value.
     */
    public int getLoginTimeout()
    {
        // This default is what remains if the property lookup itself throws.
        int loginTimeout = 60;
        try
        {
            // grab the login Timeout property
            loginTimeout  = getProperty(23).getInt();
            // If the login Timeout property was not set, try to read it
            // from the settings
            if (loginTimeout == 0)
            {
                String timeoutString = SettingReader.readSetting(
                    SCPropertyKey.LOGIN_TIMEOUT);
                if (null != timeoutString)
                {
                    loginTimeout = Integer.parseInt(timeoutString);
                }
            }
        }
        catch (Exception e)
        {
            // Fall back to the default when an exception occurs
        }
        // Catches every non-positive result. Property 0 with setting "-1" ends at 60, and so does
        // an unparsable setting, because parseInt throws after loginTimeout is already 0. Property
        // 45 returns 45 without reading the setting.
        if (loginTimeout <= 0)
        {
            loginTimeout = 60;
        }
        return loginTimeout;
    }

    /**
     * Notifies the connection that the server changed the transaction
     * state.
     *
     * @param state The new state that the server just reported.
     */
    public void notifyTransactionState(TransactionState state)
        throws ErrorException
    {
        // Both COMMITTED variants and both ROLLBACK variants map to the same listener call. Any
        // other state raises COMM_PROTOCOL_ERR.
        switch (state)
        {
            case COMMITTED_NOMETA:
            case COMMITTED_META:
                m_transactionListener.notifyCommit();
                break;
            case ROLLBACK_NOMETA:
            case ROLLBACK_META:
                m_transactionListener.notifyRollback();
                break;
            case STARTED:
                m_transactionListener.notifyBeginTransaction();
                break;
            default:
                throw SCDriver.s_SCExceptionBuilder.createGeneralException(
                    SCMessageKey.COMM_PROTOCOL_ERR.name(),
                    "Unexpected transaction state: " + state.name());
        }
    }

    /**
     * Returns an object to abstract communication with the server.
     */
    public ServerConnection getServerConnection()
    {
        // Null before the first connect and after close.
        return m_connection;
    }

    private static boolean shouldDoChime(final ConnSettingRequestMap connSettings)
    {
        // "true" in any case or exactly "1" turns the chime on. An absent value or anything else,
        // such as "yes", uses the static server list.
        final Variant enableClusterVariant =
                connSettings.getProperty(SCPropertyKey.ENABLE_CLUSTER);
        if(null != enableClusterVariant)
        {
            final String enableCluster = enableClusterVariant.getString();
            if( enableCluster.equalsIgnoreCase("true")
                || enableCluster.equals("1"))
            {
                return true;
            }
        }
        return false;
    }

    UnknownHostException doChime(
        final ConnSettingRequestMap connSettings,
        final LinkedHashSet<InetSocketAddress> addresses)
            throws ErrorException
    {
        // SCDriverBranding picks TCP or UDP, and the same flag is passed to ChimeManager below.
        LogUtilities.logInfo(
            String.format("Using %s chime.", (SCDriverBranding.useTcpChime() ? "TCP" : "UDP")),
            m_log);

        // URL_SERVERS is required in this mode too; its entries serve only as seeds for the
        // lookup.
        final Variant serverUrlsVariant = connSettings.getProperty(SCPropertyKey.URL_SERVERS);
        if(null == serverUrlsVariant)
        {
            throw SCDriver.s_SCExceptionBuilder.createGeneralException(
                SCMessageKey.INVALID_NULL_ARG_ERR.name(),
                SCPropertyKey.URL_SERVERS);
        }

        // Split the comma delimited string, and parse each entry into an endpoint
        final List<Endpoint> seedEndpoints = new ArrayList<>();
        for(String entry : serverUrlsVariant.getString().split(","))
        {
            // A malformed seed entry aborts the whole lookup with INVALID_SERVERS.
            seedEndpoints.add(parseServerEntry(entry));
        }

        // Call getServerAddress until the ChimeMangager returns that there are no more addresses.
        final List<ChimeRecord> serverAddressList = ChimeManager.getServerAddressList(seedEndpoints,
                                                                                   getLoginTimeout(),
                                                                                   getConnectionLog(),
                                                                                   SCDriverBranding.useTcpChime());
        // Only the first host lookup failure is kept. Later failures are skipped, and resolution
        // continues with the remaining addresses.
        UnknownHostException unknownHostException = null;
        // Runs until the record list is empty. Each resolved address goes into the caller's
        // LinkedHashSet, which drops duplicates and keeps first-seen order.
        while(!serverAddressList.isEmpty())
        {
            final Endpoint endpoint = ChimeManager.getServerAddress(serverAddressList);
            try
            {
                getHostIps(endpoint.Address, endpoint.Port, addresses);
            }
            catch (UnknownHostException e)
            {
                if(unknownHostException != null)
                {
                    continue;
                }
                unknownHostException = e;
            }
        }

        return unknownHostException;
    }

    /**
     * If the enableCluster connection setting is on then
     *     use doChime() to find the endpoints.
     * Otherwise,
     *     call parseServers() to find the endpoints.
     *
     * @param connSettings    The connection settings
     * @param endpointsToTry  Receives the endpoints to try
     *
     * @return The host lookup failure from parseServers(), or null.
     * @throws ErrorException If doChime() or parseServers() fails
     */
    UnknownHostException getEndpointsToTry(
        final ConnSettingRequestMap connSettings,
        final List<InetSocketAddress> endpointsToTry)
            throws ErrorException
    {
        UnknownHostException unknownHostException = null;

        // The LinkedHashSet removes duplicate socket addresses, for example two server entries
        // that resolve to the same IP and port. It keeps first-seen order for the connection
        // attempts.
        final LinkedHashSet<InetSocketAddress> candidates = new LinkedHashSet<>();
        if (shouldDoChime(connSettings))
        {
            doChime(connSettings, candidates);
        }
        else
        {
            unknownHostException = parseServers(connSettings, candidates);
        }
        // Add all candidate endpoints to the list of all endpoints to try.
        endpointsToTry.addAll(candidates);

        return unknownHostException;
    }

    /**
     * Connects to the first endpoint from the connection settings that
     * accepts the connection.
     *
     * @throws ErrorException
     */
    private void createServerConnection(final ConnSettingRequestMap connSettings)
        throws ErrorException
    {
        // checkAndOpenConnection nulls m_connection before calling here; this is checked only when
        // assertions are enabled.
        assert(null == m_connection);
        // Parses the server and port into InetAddresses.
        final List<InetSocketAddress> endpointsToTry = new ArrayList<>();
        // A host that fails to resolve does not stop the attempt as long as other endpoints
        // resolved.
        UnknownHostException unknownHostException = getEndpointsToTry(connSettings, endpointsToTry);

        final StringBuilder failedHosts = new StringBuilder();
        // Try each of the endpoints in order.
        for(InetSocketAddress endpoint : endpointsToTry)
        {
            try
            {
                // Endpoints are tried in list order. createSSLInfo is called for each attempt, so
                // the SSL settings are parsed again for every endpoint.
                m_connection = new ServerConnection(
                    endpoint,
                    getWarningListener(),
                    getConnectionLog(),
                    this,
                    createSSLInfo(connSettings));
                // The first endpoint that accepts wins, and the remaining ones are never tried.
                return;
            }
            catch(ErrorException e)
            {
                // Builds a comma-separated list of every endpoint that refused. It is used in the
                // final error when no host lookup failed.
                if(failedHosts.length() > 0)
                {
                    failedHosts.append(", ");
                }
                failedHosts.append(endpoint.toString());

                // Converted to an SQLException only to get its localized text for the warning. The
                // full stack trace goes to the debug log.
                final String message = ExceptionConverter.getInstance().toSQLException(e, getWarningListener()).getLocalizedMessage();
                m_log.logWarning(PACKAGE, CLASS, "createServerConnection", "Attempt to connect to " + endpoint.toString() + " failed: " + message);
                m_log.logDebug(PACKAGE, CLASS, "createServerConnection", getStackTraceAsString(e));
            }
        }

        // When any host lookup failed, that failure is the reported cause even if other endpoints
        // were tried and refused. For example, servers a and b, with a unresolvable and b
        // refusing, report a's lookup error.
        if(null != unknownHostException)
        {
            throw SCDriver.s_SCExceptionBuilder.createGeneralException(
                SCMessageKey.CONNECT_FAILURE.name(),
                unknownHostException);
        }
        // Reached when every resolved endpoint refused. With no endpoints and no lookup failure,
        // the host list in the message is empty.
        throw SCDriver.s_SCExceptionBuilder.createGeneralException(
            SCMessageKey.CONNECT_FAILURE.name(),
            failedHosts.toString());
    }

    private void doSetProperty(
        final RazorVariantKey key,
        final Variant value)
        throws ErrorException
    {
        // A null value is rejected before anything else is checked.
        if (null == value)
        {
            throw DSIDriver.s_DSIMessages.createGeneralException(
                    DSIMessageKey.INVALID_PROPMAP.name(),
                    ExceptionType.DEFAULT);
        }

        // Checked only when assertions are enabled; normal runs go straight on to the property
        // manager.
        assert (!m_closed);

        m_propertyManager.setProperty(key, value, getWarningListener());
    }

    /**
     * Renders the stack trace into a string so it can be passed to the logger's message-only
     * methods.
     */
    private String getStackTraceAsString(ErrorException exception)
    {
        final StringWriter writer = new StringWriter();
        final PrintWriter printWriter = new PrintWriter(writer);
        exception.printStackTrace(printWriter);
        return writer.toString();
    }

    private void loadKerberosInfo(final ConnSettingRequestMap connSettings)
    {
        //Check if the client requested Kerberos
        Variant securityLevel = getOptionalSetting(
                SCPropertyKey.USE_INTEGRATED_SECURITY,
                connSettings);

        // No setting means Kerberos is disabled, and principal names are not prepared at all.
        if (null == securityLevel)
        {
            m_kerbInfo = new KerberosInfo(KerberosOptions.KERBEROS_DISABLED);
            return;
        }
        else
        {
            final String securityLevelString = securityLevel.getString();
            // true, t, 1, yes, y and enabled, in any case, make Kerberos optional, and "required"
            // makes it required. Any other text disables it, but principal names are still
            // prepared below.
            if (Boolean.TRUE.toString().equalsIgnoreCase(securityLevelString)
                    || "t".equalsIgnoreCase(securityLevelString)
                    || "1".equalsIgnoreCase(securityLevelString)
                    || "yes".equalsIgnoreCase(securityLevelString)
                    || "y".equalsIgnoreCase(securityLevelString)
                    || "enabled".equalsIgnoreCase(securityLevelString))
            {
                m_kerbInfo = new KerberosInfo(KerberosOptions.KERBEROS_OPTIONAL);
            }
            else if (securityLevelString.equalsIgnoreCase("required"))
            {
                m_kerbInfo = new KerberosInfo(KerberosOptions.KERBEROS_REQUIRED);
            }
            else
            {
                m_kerbInfo = new KerberosInfo(KerberosOptions.KERBEROS_DISABLED);
            }
        }

        // A non-empty explicit service principal name is used alone. Otherwise candidate names are
        // built from the connection's host and port.
        Variant spn = getOptionalSetting(
                SCPropertyKey.SERVICE_PRINCIPAL_NAME,
                connSettings);

        if ((null == spn || null == spn.getString()) || spn.getString().isEmpty())
        {
            generateSPNPatterns(connSettings);
        }
        else
        {
            m_kerbInfo.setPrincipalName(spn.getString());
        }
    }

    /**
     * Attempt to determine principal names based on the service class, host,
     * port and service name
     */
    private void generateSPNPatterns(final ConnSettingRequestMap connSettings)
    {
        String serviceClass = null;
        Variant serviceClassVariant = connSettings.getProperty(SCPropertyKey.SERVICE_CLASS);
        if (null != serviceClassVariant)
        {
            serviceClass = serviceClassVariant.getString();
        }
        // An empty or absent setting falls back to the branding default service class.
        if (null == serviceClass || serviceClass.isEmpty())
        {
            serviceClass = SCDriverBranding.getServiceClass();
        }

        // Service class and host
        StringBuilder principal = (new StringBuilder())
            .append(serviceClass)
            .append(SLASH)
            .append(m_connection.getHost());
        final String hostPrincipal = principal.toString();
        // Candidates are passed to setPrincipalName in this order: class/host, class/host:port,
        // and then each of those with /serviceName appended. For example, svc, db1, 5000 and sn
        // give svc/db1, svc/db1:5000, svc/db1/sn and svc/db1:5000/sn; doKerberos walks them
        // through principalNameItr.
        m_kerbInfo.setPrincipalName(hostPrincipal);

        // Service class, host and port
        principal.append(':')
            .append(m_connection.getPort());
        final String portPrincipal = principal.toString();
        m_kerbInfo.setPrincipalName(portPrincipal);

        String serviceName = null;
        Variant serviceNameVariant = connSettings.getProperty(SCPropertyKey.SERVICE_NAME);
        if (null != serviceNameVariant)
        {
            serviceName = serviceNameVariant.getString();
        }
        if (null == serviceName || serviceName.isEmpty())
        {
            serviceName = SCDriverBranding.getServiceName();
        }

        // Both of the above followed by the service name
        if (null != serviceName && !serviceName.isEmpty())
        {
            // The service-name variants are added only if a name remains after the branding
            // fallback.
            m_kerbInfo.setPrincipalName(hostPrincipal + SLASH + serviceName);
            m_kerbInfo.setPrincipalName(portPrincipal + SLASH + serviceName);
        }
    }

    /**
     * Accepts true, t, 1, yes, y and required in any case. Anything else, including null, gives
     * false.
     */
    private boolean parseBoolean(String propString)
    {
        return
            (Boolean.TRUE.toString().equalsIgnoreCase(propString)
            || "t".equalsIgnoreCase(propString)
            || "1".equalsIgnoreCase(propString)
            || "yes".equalsIgnoreCase(propString)
            || "y".equalsIgnoreCase(propString)
            || "required".equalsIgnoreCase(propString));
    }

    private SSLInfo createSSLInfo(final ConnSettingRequestMap connSettings) throws ErrorException
    {
        Variant useSSL = getOptionalSetting(
                SCPropertyKey.USE_SSL,
                connSettings);

        // No UseSSL setting gives the default SSLInfo, with no trust settings.
        if (null == useSSL)
        {
            return new SSLInfo();
        }
        final String useSSLString = useSSL.getString();
        // true, t, 1, yes, y or required make SSL required, and only "ENABLED" in any case makes
        // it optional. For example, "enabled" gives SSL_OPTIONAl and "yes" gives SSL_REQUIRED.
        boolean isSSLEnabled =  (parseBoolean(useSSLString) || "required".equalsIgnoreCase(useSSLString));
        boolean clientReqSSL =  useSSLString.equalsIgnoreCase("ENABLED");

        //Return the normal SSLInfo object with no SSL Enabled
        if (!isSSLEnabled && !clientReqSSL)
        {
            // Any other value, such as "false", turns SSL off.
            return new SSLInfo();
        }

        // In Java 6, we do not support hostname matching.
        final Variant allowHostMismatchVariant =
                getOptionalSetting(
                    SCPropertyKey.SSL_ALLOW_HOST_MISMATCH,
                    connSettings);
        boolean allowHostMismatch = false;
        if (null != allowHostMismatchVariant)
        {
            final String allowHostMismatchString = allowHostMismatchVariant.getString();
            if (parseBoolean(allowHostMismatchString))
            {
                allowHostMismatch = true;
            }
        }		
        try
        {
            // On a runtime whose version starts with 1.6, host mismatch is forced on and a warning
            // is logged. If reading java.version throws, the error is logged and the flag keeps
            // its configured value.
            if (!allowHostMismatch && System.getProperty("java.version").startsWith("1.6"))
            {
                m_log.logWarning(PACKAGE, CLASS, "createSSLInfo", "Host name matching not supported for Java 6.");
                allowHostMismatch = true;
            }
        }
        catch (Exception e)
        {
            m_log.logError(PACKAGE, CLASS, "createSSLInfo", "There was an error retrieving java.version");
        }

        //This is the path to SSL cert file
        String trustedCertFilePath = null;
        // Each trust setting is optional and stays null when absent; SSLInfo receives them as
        // given.
        final Variant trustedCertVariant =
            getOptionalSetting(
                SCPropertyKey.SSL_CERT_FILE,
                connSettings);
        if (null != trustedCertVariant)
        {
            trustedCertFilePath = trustedCertVariant.getString();
        }

        //This is the path to TrustStore
        String trustStorePath = null;
        final Variant truststoreVariant =
            getOptionalSetting(
                SCPropertyKey.SSL_TRUSTSTORE_PATH,
                connSettings);
        if (null != truststoreVariant)
        {
            trustStorePath = truststoreVariant.getString();
        }

        //This is the TrustStore password
        String trustedStorePw = null;
        final Variant trustedStoreVariant =
            getOptionalSetting(
                SCPropertyKey.SSL_TRUSTSTORE_PW,
                connSettings);
        if (null != trustedStoreVariant)
        {
            trustedStorePw = trustedStoreVariant.getString();
        }

        //Whether expired certificates are accepted
        boolean allowExpiredCertificate = false;
        final Variant expiredCertVariant=
            getOptionalSetting(
                    SCPropertyKey.SSL_ALLOW_EXPIRED_CERT,
                    connSettings);
        if (null != expiredCertVariant)
        {
            final String allowExpiredCertString = expiredCertVariant.getString();
            // Uses parseBoolean's words, so "required" also allows expired certificates.
            allowExpiredCertificate = parseBoolean(allowExpiredCertString);
        }

        // Arguments in order: trust store path, trust store password, certificate file, host
        // mismatch flag, expired-certificate flag, then the SSL mode.
        return new SSLInfo(trustStorePath, trustedStorePw, trustedCertFilePath, allowHostMismatch,allowExpiredCertificate, isSSLEnabled ? SSLOptions.SSL_REQUIRED : SSLOptions.SSL_OPTIONAl);
    }

    private void doKerberos() throws ErrorException
    {
        // Decided from the client and server requirements. Client disabled with server disabled or
        // optional skips Kerberos. Server disabled with client required fails with
        // KERBEROS_NOT_SUPPORTED, and client disabled with server required fails with
        // KERBEROS_NOT_ENABLED.
        if (KerberosOptions.KERBEROS_DISABLED == m_kerbInfo.getClientRequirement() &&
                (KerberosOptions.KERBEROS_DISABLED == m_kerbInfo.getServerRequirement() ||
                KerberosOptions.KERBEROS_OPTIONAL == m_kerbInfo.getServerRequirement()))
        {
            // Kerberos is not used.
            return;
        }
        else if (KerberosOptions.KERBEROS_DISABLED == m_kerbInfo.getServerRequirement() &&
                KerberosOptions.KERBEROS_REQUIRED == m_kerbInfo.getClientRequirement())
        {
            throw SCDriver.s_SCExceptionBuilder.createGeneralException(
                    SCMessageKey.KERBEROS_NOT_SUPPORTED.name());
        }
        else if (KerberosOptions.KERBEROS_DISABLED == m_kerbInfo.getClientRequirement() &&
                KerberosOptions.KERBEROS_REQUIRED == m_kerbInfo.getServerRequirement())
        {
            throw SCDriver.s_SCExceptionBuilder.createGeneralException(
                    SCMessageKey.KERBEROS_NOT_ENABLED.name());
        }
        // Kerberos is disabled on one side only; warn and go on without it.
        if (KerberosOptions.KERBEROS_DISABLED == m_kerbInfo.getClientRequirement() ||
                KerberosOptions.KERBEROS_DISABLED == m_kerbInfo.getServerRequirement())
        {
            // Only server disabled with client optional reaches this point, since every
            // client-disabled case has already returned or thrown. The connection goes on without
            // Kerberos.
            getWarningListener().postWarning(new Warning(
                    WarningCode.GENERAL_WARNING,
                    SCMessageKey.KERBEROS_NOT_SUPPORTED.name()));
            return;
        }
        // If kerberos is supported, we will try to login using each SPN in
        //  turn until either we succeed or exhaust the lists of SPNs. If
        //  all SPNs are exhausted we cancel the connection.
        final Iterator<String> itr = m_kerbInfo.principalNameItr();
        // In the remaining cases both sides are optional or required. Each candidate principal is
        // tried in order, and a failure, whether thrown or reported as false, moves on to the next
        // one.
        while (itr.hasNext())
        {

            try
            {
                final String principalName = itr.next();
                final ISecurityContext securityContext =
                    m_credentials.getSecurityContext(
                        principalName);
                // Delegation and mutual authentication are requested on every attempt.
                securityContext.setRequestDelegation(true);
                securityContext.setRequestMutualAuthentication(true);

                if (tryAuthentication(securityContext))
                {
                    return;
                }
            }
            catch (Exception e)
            {
                m_log.logWarning(PACKAGE, CLASS, "tryAuthentication", "Kerberos authentication attempt failed.");
            }
        }
        m_log.logError(PACKAGE, CLASS, "doKerberos", "All Kerberos authentication attempts failed.");
        // Reached when no principal authenticated, including when there were no candidates.
        throw SCDriver.s_SCExceptionBuilder.createGeneralException(
                SCMessageKey.FAILED_IS_AUTH.name());
    }

    private boolean tryAuthentication(ISecurityContext kerberosContext)
    {
        try
        {

            boolean finished = false;
            // The first token comes from the context. Each server reply is fed back through
            // updateToken until that returns null.
            byte[] response = kerberosContext.getToken();

            while (!finished)
            {
                // Each round sends a new KERB request carrying the current outgoing token.
                ResizableByteBuffer kerbMsg = new ResizableByteBuffer();
                m_connection.getProtocolTools().getProtocol().writeKerberosMessage(kerbMsg, response);
                kerbMsg.flip();

                //Request new token from the server
                ResponseQueue queue = sendRequest(
                    this,
                    kerbMsg,
                    OpCode.KERB,
                    getConnectionTimeout(),
                    true);
                boolean generateNewToken = false;

                // Reads replies until the default handler reports the request finished, and KERB
                // replies in between update the token. The outer loop stops only once updateToken
                // has returned null.
                while (!generateNewToken)
                {
                    Message msg = queue.poll(0);

                    if (OpCode.KERB == msg.m_opCode)
                    {
                        // Get the returned token.
                        final byte[] newToken = m_connection.getProtocolTools().
                                getProtocol().
                                parseKerbResponse(msg);

                        // Get a new token from the requested token buffer.
                        response = kerberosContext.updateToken(newToken);

                        if (null == response)
                        {
                            finished = true;
                        }
                    }
                    else
                    {
                        //Pass this message to the default handler.  This has
                        //  the side affect making this an exceptional function.
                        generateNewToken =
                            m_connection.getProtocolTools().
                                getProtocol().
                                handleDefaultMessages(msg, getWarningListener(), true);
                    }
                }
            }

            // Any exception, from the context, the protocol, or an error reply the default handler
            // turns into one, makes this attempt return false instead of propagating.
            return true;
        }
        catch (Exception e)
        {
            m_log.logWarning(PACKAGE, CLASS, "tryAuthentication", "Kerberos authentication attempt failed.");
            return false;
        }
    }

    private void doLogin(final Map<String, String> formattedSettings) throws ErrorException
    {
        ResizableByteBuffer buffer = new ResizableByteBuffer();
        // The settings arrive already stripped of client-only keys by formatConnectionSettings.
        m_connection.getProtocolTools().getProtocol().writeLoginMessage(buffer, formattedSettings);
        buffer.flip();
        // Sent with the login timeout rather than the connection timeout.
        ResponseQueue queue = sendRequest(
            this,
            buffer,
            OpCode.LOGIN,
            getLoginTimeout(),
            true);

        new ResponseQueue.DefaultLoop<Void>()
        {
            protected Void conditionTrue(final Message msg)
                throws ErrorException
            {
                // The parsed reply maps names to raw bytes, and the five entries read below are
                // handed to the server connection unchanged.
                final Map<String, byte[]>  keyMap = m_connection.getProtocolTools().
                    getProtocol().
                    parseLoginResponse(msg);

                final byte [] worker = keyMap.get("worker");
                final byte [] conn = keyMap.get("conn");
                final byte [] cloneKey = keyMap.get("cloneKey");
                final byte [] encryptKey =  keyMap.get("encryptKey");
                final byte [] signKey =  keyMap.get("signKey");
                // All five values must be present. If any one is missing, this is a protocol error
                // and login fails before setLoginSettings runs.
                if (null == worker ||
                    null == conn||
                    null == cloneKey ||
                    null == encryptKey ||
                    null == signKey)
                {
                    throw SCDriver.s_SCExceptionBuilder.createGeneralException(
                        SCMessageKey.COMM_PROTOCOL_ERR.name(),
                        "Received incorrect login values from the server.");
                }
                m_connection.setLoginSettings(worker,
                                              conn,
                                              cloneKey,
                                              encryptKey,
                                              signKey);

                return null;
            }

            // Function must always return null.
        }.loop(
            queue,
            OpCode.LOGIN,
            m_connection.getProtocolTools().getProtocol(),
            getWarningListener());
    }

    private void doPreLogin()
        throws ErrorException
    {
        // Cleared first so that a failed pre-login leaves no generator from an earlier connection.
        // createStatement cannot work until a PREGET reply sets it again.
        m_hgen = null;

        // Send a PRESET <request> and PREGET <request>
        final List<String> getValues = new ArrayList<>();

        LinkedHashMap<String,Variant> setValues = new LinkedHashMap<>();
        // Fills both the values sent in PRESET and the keys asked for in PREGET.
        updateGetSetValues(getValues, setValues);

        ResizableByteBuffer setBuffer = new ResizableByteBuffer();
        ResizableByteBuffer getBuffer = new ResizableByteBuffer();
        m_connection.getProtocolTools().getProtocol().writePreSetMessage(setBuffer, setValues);
        m_connection.getProtocolTools().getProtocol().writePreGetMessage(getBuffer, getValues);
        setBuffer.flip();
        getBuffer.flip();
        // Both requests are sent before either reply is read, so they are in flight together.
        final ResponseQueue setQueue = sendRequest(
            this,
            setBuffer,
            OpCode.PRESET,
            getLoginTimeout(),
            true);

        final ResponseQueue getQueue = sendRequest(
            this,
            getBuffer,
            OpCode.PREGET,
            getLoginTimeout(),
            true);

        // The PRESET reply decides the protocol version. A RAZORVERSION entry sets it, a
        // SLICKVERSION entry aborts, and other entries are only logged. If the loop yields false,
        // the lowest supported version is used.
        if (!new ResponseQueue.DefaultLoop<Boolean>()
        {
            // Returns whether the server reported its protocol version.
            protected Boolean conditionTrue(
                final Message msg) throws ErrorException
            {
                // Each PRESET reply parses to a map from name to Variant, and its keys drive the
                // branches below.
                final Map<String, Variant> setResponses = m_connection.
                    getProtocolTools().
                    getProtocol().
                    parsePreSetResponse(msg);
                boolean foundRzrVersion = false;
                for (Map.Entry<String, Variant> entry : setResponses.entrySet())
                {
                    String key = entry.getKey();
                    final Variant value = entry.getValue();
                    if ("SLICKVERSION".equals(key))
                    {
                        // A SLICKVERSION entry in the reply ends pre-login with
                        // SLICK_VERSION_NOT_SUPPORTED, carrying the server's value.
                        getConnectionLog().logError(
                                PACKAGE,
                                CLASS,
                                "doPreLogin",
                                "Server requires slick version: " + value.getString());
                        throw SCDriver.s_SCExceptionBuilder.
                                createGeneralException(
                                        SCMessageKey.SLICK_VERSION_NOT_SUPPORTED.name(),
                                        value.getString());
                    }
                    else if ("RAZORVERSION".equals(key))
                    {
                        // Later version checks, such as NEGVER support and the early SET transfer
                        // for 11.0, read the version set here.
                        m_connection.setProtocolVersion(value.getString());
                        foundRzrVersion = true;
                    }
                    else
                    {
                        getConnectionLog().logInfo(
                                PACKAGE,
                                CLASS,
                                "doPreLogin",
                                String.format(
                                        "Server sent extra property '%s' with value '%s'",
                                        key,
                                        value.getString()));
                    }
                }
                return foundRzrVersion;
            }
        }.loop(
            setQueue,
            OpCode.PRESET,
            m_connection.getProtocolTools().getProtocol(),
            getWarningListener()))
        {
            //No version from the server, so fall back to the
            //  lowest supported protocol version.
            m_connection.setProtocolVersion(
                    ProtocolTools.getLowestVersion().toString());
        }

        // The PREGET reply is read only after the version is fixed, because its shape check and
        // error suppression compare against the protocol version.
        Long statementLimit = new ResponseQueue.DefaultLoop<Long>()
        {
            // Set from each parsed reply. It is true when CONNSTMTLIMIT came back unknown or
            // DSIITYPE was missing.
            private boolean m_askedServerForUnknownProperties = false;

            @Override
            protected IClientProtocol.DiagnosticHandler getDiagnosticHandler()
            {
                // Decided once, when the handler is created, not for each diagnostic.
                final boolean shouldSuppressErrors = shouldSuppressErrors();
                return new IClientProtocol.DiagnosticHandler()
                {
                    @Override
                    public Action handle(DiagRecord diag)
                    {
                        // Matching diagnostics are only logged, and only while suppression
                        // applies. All others get the default action.
                        if (shouldSuppressErrors && isUnknownPreGetKeyError(diag))
                        {
                            // Only log errors about unknown pre-login GET keys.
                            return Action.LOG;
                        }
                        return super.handle(diag);
                    }

                    private boolean isUnknownPreGetKeyError(DiagRecord diag)
                    {
                        return diag.m_nativeErrorCode == s_preLoginGetUnknownKeyNativeErrorCode
                            || diag.m_message.contains(s_preLoginGetUnknownKeyMessageKey)
                            || diag.m_message.contains(s_oldPreLoginGetUnknownKeyMessage);
                    }
                };
            }

            // Errors about unknown properties are suppressed only when unknown
            // properties were asked for and the protocol version is 7.0 or lower.
            private boolean shouldSuppressErrors()
            {
                return m_askedServerForUnknownProperties
                    && m_connection.getProtocolTools().getVersion().compareTo(
                        RazorProtocolVersion.SEVEN_DOT_ZERO) <= 0;
            }

            @Override
            protected Long conditionTrue(final Message msg) throws ErrorException
            {
                final Map<String, Variant> getResponse = m_connection.getProtocolTools().
                        getProtocol().
                        parsePreGetResponse(msg);
                // Checks the reply's shape before any value is read, so a missing key fails with
                // COMMUNICATION_ERROR rather than a null lookup.
                errorCheckGetResults(getValues, getResponse);

                // Besides the returned values, this also stores the server's Kerberos requirement
                // and fallback rule in m_kerbInfo.
                final PreLoginGetResult result = handlePreLoginGetResponse(getResponse);
                m_askedServerForUnknownProperties = result.AskedForUnknownProperties;
                m_dsiiType = result.DSIIType;
                return result.StatementLimit;
            }
        }.loop(
            getQueue,
            OpCode.PREGET,
            m_connection.getProtocolTools().getProtocol(),
            getWarningListener());

        // A limit builds the handle generator, and a limit of 0 means unlimited inside
        // StmtHandleGenerator.
        if( null != statementLimit)
        {
            m_hgen = new StmtHandleGenerator(statementLimit);
        }
        else
        {
            // Reached when the loop produced no value.
            throw SCDriver.s_SCExceptionBuilder.createGeneralException(
                SCMessageKey.COMM_PROTOCOL_ERR.name(),
                "Never received PREGET response.");
        }
    }

    private void updateGetSetValues(
            final List<String> getPropetyList,
            final Map<String, Variant> setPropertyMap)
        throws ErrorException
    {
        try
        {
            // API type and version come from the parent environment. The client offers its highest
            // protocol version, and the server's RAZORVERSION answer in doPreLogin sets the one
            // used.
            setPropertyMap.put("APITYPE", getParentEnvironment().getProperty(DSIEnvironment.DSI_ENV_API_TYPE));
            setPropertyMap.put("APIVERSION", getParentEnvironment().getProperty(DSIEnvironment.DSI_ENV_JDBC_VERSION));
            setPropertyMap.put("RAZORVERSION", new Variant(Variant.TYPE_WSTRING, ProtocolTools.getHighestVersion().toString()));
            setPropertyMap.put("SLICKVERSION", new Variant(Variant.TYPE_INT32, 0));
            // The PREGET keys are property 20, CONNSTMTLIMIT and STANDARD. errorCheckGetResults
            // requires the first two in the reply and skips STANDARD.
            getPropetyList.add(String.valueOf(20));
            getPropetyList.add("CONNSTMTLIMIT");
            getPropetyList.add("STANDARD");
        }
        catch (final BadPropertyKeyException e)
        {
            // Each of the three property exceptions becomes INTERNAL_ERROR, with the original as
            // its cause.
            throw SCDriver.s_SCExceptionBuilder.createGeneralException(SCMessageKey.INTERNAL_ERROR.name(), e);
        }
        catch (IncorrectTypeException e)
        {
            throw SCDriver.s_SCExceptionBuilder.createGeneralException(SCMessageKey.INTERNAL_ERROR.name(), e);
        }
        catch (NumericOverflowException e)
        {
            throw SCDriver.s_SCExceptionBuilder.createGeneralException(SCMessageKey.INTERNAL_ERROR.name(), e);
        }
    }

    /**
     * Holds what handlePreLoginGetResponse hands back to the PREGET loop. The defaults are limit
     * 0, which StmtHandleGenerator treats as unlimited, no DSII type, and nothing unknown asked.
     */
    private static class PreLoginGetResult
    {
        long StatementLimit = 0;
        UUID DSIIType = null;
        boolean AskedForUnknownProperties = false;
    }

    private PreLoginGetResult handlePreLoginGetResponse(
        final Map<String, Variant> getResponse)
        throws ErrorException
    {
        // Reads the server's Kerberos policy, statement limit and DSII type.
        try
        {
            // Property 20 holds the server's driver settings flags.
            long preloginSettings =
                getResponse.get(
                    String.valueOf(20)).getLong();
            // Check if the server allows kerberos authentication
            boolean kerbOptional = (0x1L ==
                    (preloginSettings & 0x1L));
            // Check if the server requires kerberos authentication.
            final boolean KerbRequired = (0x80000000L ==
                    (preloginSettings & 0x80000000L));

            // The fallback bit is read only when Kerberos is not required. For example, flags
            // 0x40000001 give optional with fallback allowed, 0xC0000000 gives required with
            // fallback disallowed, and 0 gives disabled with fallback disallowed.
            boolean kerbFallBack = false;
            if (!KerbRequired)
            {
                kerbFallBack = (0x40000000L ==
                        (preloginSettings & 0x40000000L));
            }
            else
            {
                kerbFallBack = false;
            }
            m_kerbInfo.setFallbackRule(kerbFallBack ? KerberosInfo.FallBack.ALLOWED : KerberosInfo.FallBack.DISALLOWED);
            final KerberosOptions kerbProxy;
            if (KerbRequired)
            {
                kerbProxy = KerberosOptions.KERBEROS_REQUIRED;
            }
            else if (kerbOptional)
            {
                kerbProxy = KerberosOptions.KERBEROS_OPTIONAL;
            }
            else
            {
                kerbProxy = KerberosOptions.KERBEROS_DISABLED;
            }
            // Stored in m_kerbInfo for doKerberos, which runs later in checkAndOpenConnection.
            m_kerbInfo.setServerRequirement(kerbProxy);

            final PreLoginGetResult result = new PreLoginGetResult();
            //  If the CONNSTMTLIMIT property comes back with type 8 the
            //  server doesn't know it, and the limit stays 0 (unlimited).
            final Variant stmtLimit = getResponse.get("CONNSTMTLIMIT");
            if (8 == stmtLimit.getType())
            {
                m_log.logInfo(PACKAGE, CLASS, "handlePreLoginGetResponse",
                        "Server doesn't know about CONNSTMTLIMIT, default to unlimited statements.");
                result.AskedForUnknownProperties = true;
            }
            else
            {
                // Any other type is read as a long. StmtHandleGenerator rejects values outside 0
                // to 2^32-1 with IllegalArgumentException.
                result.StatementLimit = stmtLimit.getLong();
            }

            // A missing DSIITYPE counts as an unknown property.
            final Variant dsiiField = getResponse.get("DSIITYPE");
            if (null == dsiiField)
            {
                result.AskedForUnknownProperties = true;
            }
            else if (!dsiiField.getString().isEmpty())
            {
                // A non-empty value is parsed with UUID.fromString. An empty one leaves the type
                // null, so no plugin negotiation starts.
                result.DSIIType = UUID.fromString(dsiiField.getString());
            }

            return result;
        }
        catch (final IncorrectTypeException e)
        {
            throw SCDriver.s_SCExceptionBuilder.createGeneralException(SCMessageKey.INTERNAL_ERROR.name(), e);
        }
        catch (final NumericOverflowException e)
        {
            throw SCDriver.s_SCExceptionBuilder.createGeneralException(SCMessageKey.INTERNAL_ERROR.name(), e);
        }
    }

    private void errorCheckGetResults(
        final List<String> getList,
        final Map<String, Variant> getResponse)
        throws ErrorException
    {
        // Below protocol version 8.0 the response must have exactly one
        // entry per requested key.
        if (getProtocolTools().getVersion().compareTo(RazorProtocolVersion.EIGHT_DOT_ZERO) < 0 &&
            getList.size() != getResponse.size())
        {
            throw SCDriver.s_SCExceptionBuilder.createGeneralException(SCMessageKey.COMMUNICATION_ERROR.name());
        }
        // From 8.0 on, the number of entries may differ, but every requested key except STANDARD
        // must still be present.
        for (String key : getList)
        {
            if (key.equals("STANDARD"))
            {
                // Ignore.
            }
            else if (!getResponse.containsKey(key))
            {
                throw SCDriver.s_SCExceptionBuilder.createGeneralException(SCMessageKey.COMMUNICATION_ERROR.name());
            }
        }
    }

    private void doPropertyTransfer()
        throws ErrorException
    {
        // All transfer requests are sent first, and their replies are drained afterwards in SET,
        // GET, statement GET order.
        OpCode setOpCode = getProtocolTools().getLatest(OpCode.SET);
        ResponseQueue setTransferResponse;
        // Reuses the SET request sent before login from protocol 11.0 on, and clears the field so
        // that queue is drained only once.
        if (m_initialSetRequestResponses != null)
        {
            setTransferResponse = m_initialSetRequestResponses;
            m_initialSetRequestResponses = null;
        }
        else
        {
            setTransferResponse = m_propertyManager.sendTransferRequest(setOpCode, false);
        }
        OpCode getOpCode = getProtocolTools().getLatest(OpCode.GET);
        ResponseQueue getTransferResponse =
            m_propertyManager.sendTransferRequest(
                getOpCode,
                false);

        ResponseQueue stmtGetTransferResponse = null;
        // Statement defaults are requested only when the protocol supports unknown properties;
        // otherwise m_defaultStatementProperties is left unchanged.
        if (m_connection.getProtocolTools().supportsUnknownProperties())
        {
            stmtGetTransferResponse =
                m_propertyManager.sendTransferRequest(getOpCode, true);
        }

        // A null queue is skipped.
        if (setTransferResponse != null)
        {
            handleSetRespForCachedProps(
                setTransferResponse,
                setOpCode);
        }
        handleGetRespForCachedProps(
            getTransferResponse,
            getOpCode);
        if (stmtGetTransferResponse != null)
        {
            handleStmtGetRespForCachedProps(stmtGetTransferResponse, getOpCode);
        }

        setPropertiesBasedOnProtocolVersion();
    }

    private void setPropertiesBasedOnProtocolVersion()
    {
        RazorProtocolVersion version = getProtocolTools().getVersion();
        // From protocol 6.0 on, property 1012 is set to 1 as an unsigned 32-bit value. Any failure
        // is rethrown unchecked.
        if (version.compareTo(RazorProtocolVersion.SIX_DOT_ZERO) >= 0)
        {
            try
            {
                setProperty(1012, new Variant(Variant.TYPE_UINT32, Long.valueOf(1L)));
            }
            catch (Exception e)
            {
                throw new RuntimeException(e);
            }
        }
    }

    private void handleSetRespForCachedProps(
        ResponseQueue responseQueue,
        OpCode requestOpCode)
        throws ErrorException
    {
        boolean conditionTrue = false;
        // Drains replies until the default handler reports the request done. Replies with the
        // request's opcode feed the property manager. Any other message, including errors, goes to
        // handleDefaultMessages, which may throw.
        while (!conditionTrue)
        {
            Message message = responseQueue.poll(0);
            if (message.m_opCode == requestOpCode)
            {
                Map<RazorVariantKey, AttributeRecord> properties =
                        m_connection.getProtocolTools().getProtocol().parseSetResponse(message);
                m_propertyManager.consumeSetResponse(properties, getWarningListener());
            }
            else
            {
                conditionTrue = m_connection.getProtocolTools().getProtocol().handleDefaultMessages(
                        message,
                        getWarningListener(),
                        true);
            }
        }
    }

    private void handleGetRespForCachedProps(
        ResponseQueue responseQueue,
        OpCode requestOpCode)
        throws ErrorException
    {
        // Same draining pattern as the SET handler, with GET replies parsed by parseGetResponse.
        boolean conditionTrue = false;
        while (!conditionTrue)
        {
            Message message = responseQueue.poll(0);
            if (message.m_opCode == requestOpCode)
            {
                Map<RazorVariantKey, AttributeRecord> properties =
                    m_connection.getProtocolTools().getProtocol().parseGetResponse(
                        message);
                m_propertyManager.consumeGetResponse(
                    properties,
                    getWarningListener());
            }
            else
            {
                conditionTrue = m_connection.getProtocolTools().getProtocol().handleDefaultMessages(
                    message,
                    getWarningListener(),
                    true);
            }
        }
    }

    private void handleStmtGetRespForCachedProps(
        ResponseQueue responseQueue,
        OpCode requestOpCode)
        throws ErrorException
    {
        boolean conditionTrue = false;
        while (!conditionTrue)
        {
            Message message = responseQueue.poll(0);
            if (message.m_opCode == requestOpCode)
            {
                Map<RazorVariantKey, AttributeRecord> properties = m_connection.getProtocolTools().getProtocol().parseGetResponse(
                    message);
                // Statement-level values are merged into the defaults that createStatement passes
                // to each new statement.
                m_defaultStatementProperties.putAll(m_propertyManager.consumeStmtGetResponse(properties));
            }
            else
            {
                conditionTrue = m_connection.getProtocolTools().getProtocol().handleDefaultMessages(
                    message,
                    getWarningListener(),
                    true);
            }
        }
    }

    @Override
    protected void doReset()
        throws ErrorException
    {
        // Always throws FEATURE_NOT_IMPLEMENTED after logging entry, so a reset never happens.
        LogUtilities.logFunctionEntrance(m_log);
        throw DSIDriver.s_DSIMessages.createGeneralException(
                    DSIMessageKey.NOT_IMPLEMENTED.name(),
                    ExceptionType.FEATURE_NOT_IMPLEMENTED);
    }

    protected String []getHiddenKeys()
    {
        // Given to setHiddenKey before connection settings are logged. It is protected, so a
        // subclass can override it to name keys; here no keys are named.
        return null;
    }

    private void doSettingsNegotiation(
        final ConnSettingRequestMap connSettings,
        final ConnSettingResponseMap resMap)
        throws ErrorException
    {
        // The BROWSE request carries the same filtered settings that login would send.
        final Map<String, String> formattedSettings = formatConnectionSettings(connSettings);
        ResizableByteBuffer buffer = new ResizableByteBuffer();
        m_connection.getProtocolTools().getProtocol().writeBrowseMessage(
            buffer,
            formattedSettings);
        buffer.flip();

        // Sent with the login timeout, like the other requests made before login.
        ResponseQueue queue = sendRequest(
            this,
            buffer,
            OpCode.BROWSE,
            getLoginTimeout(),
            true);

        new ResponseQueue.DefaultLoop<Void>()
        {
            protected Void conditionTrue(Message msg)
                throws ErrorException
            {
                final ConnSettingResponseMap currMap = m_connection.getProtocolTools().
                    getProtocol().
                    parseBrowseResponse(msg);

                Iterator<String> iterator = currMap.getKeysIterator();
                while (iterator.hasNext())
                {
                    String key = iterator.next();
                    final ConnectionSetting propertyValue = currMap.getProperty(key);
                    // Keys without a value are left out of the response map.
                    if (null == propertyValue)
                    {
                        continue;
                    }

                    resMap.setProperty(key, propertyValue);
                }
                return null;
            }
        }.loop(
            queue,
            OpCode.BROWSE,
            m_connection.getProtocolTools().getProtocol(),
            getWarningListener());
    }

    /**
     * Formats the connection settings as a map of strings, leaving out
     * client-only settings.
     * @param connSettings
     * @return the formatted settings
     */
    private Map<String, String> formatConnectionSettings(
            final ConnSettingRequestMap connSettings)
    {
        // A HashMap, so the resulting map does not keep the order of the request's keys.
        Map<String, String> formattedMap = new HashMap<>();
        Iterator<String> iter = connSettings.getKeysIterator();
        while (iter.hasNext())
        {
            final String key = iter.next();
            // Matching is case-insensitive through the TreeSet comparator, so a key written
            // loglevel is dropped just like LogLevel.
            if(s_clientConnSettings.contains(key))
            {
                // Skip client-only settings
                continue;
            }

            // Every remaining value is sent as its string form.
            formattedMap.put(
                key,
                connSettings.getProperty(key).getString());
        }

        return formattedMap;
    }

    private UnknownHostException parseServers(
        final ConnSettingRequestMap connSettings,
        final Set<InetSocketAddress> addresses)
            throws ErrorException
    {
        UnknownHostException unknownHostException = null;

        // Get the server URL
        final Variant serverUrlsVariant = connSettings.getProperty(SCPropertyKey.URL_SERVERS);
        if(null == serverUrlsVariant)
        {
            throw SCDriver.s_SCExceptionBuilder.createGeneralException(
                SCMessageKey.INVALID_NULL_ARG_ERR.name(),
                SCPropertyKey.URL_SERVERS);
        }

        // Split the comma delimited string, and parse each entry into an endpoint
        for(String entry : serverUrlsVariant.getString().split(","))
        {
            // A malformed entry throws at once. A host that fails to resolve is remembered,
            // keeping only the first such failure, and the next entry is still tried.
            final Endpoint endpoint = parseServerEntry(entry);

            try
            {
                getHostIps(endpoint.Address, endpoint.Port, addresses);
            }
            catch (UnknownHostException e)
            {
                if(null != unknownHostException)
                {
                    continue;
                }
                unknownHostException = e;
            }
        }

        return unknownHostException;
    }

    /**
     * Adds one socket address with the same port for each IP the name resolves to; for example, a
     * name with two addresses and port 443 adds two endpoints. InetAddress.getAllByName throws
     * UnknownHostException when the name does not resolve, and then nothing is added.
     */
    private void getHostIps(
        final String hostname,
        final int port,
        final Set<InetSocketAddress> addresses)
            throws UnknownHostException
    {
        // Resolve a machine to all of its IP addresses.
        for (InetAddress a : InetAddress.getAllByName(hostname))
        {
            // Add each ip address to the list
            addresses.add(new InetSocketAddress(a, port));
        }
    }

    private Endpoint parseServerEntry(
        final String serverEntry)
            throws ErrorException
    {
        // This code must be able to handle:
        // - dns name + port
        // - IPv4 + port
        // - IPv6 + port
        // - dns name
        // - IPv4
        // - IPv6

        final String serverEntryTrimmed = serverEntry.trim();

        // -1 means that there is no port separation colon or closing bracket.
        int portColonIndex = -1;
        int lastPortColonIndex = -1;
        int closingBracketIndex = -1;
        // Holds ']' only for bracketed entries. The value -1 never equals a char, so without
        // brackets the bracket test in the loop never matches.
        int closingSearchCharacter = -1;
        int addressStartIndex = 0;

        // Entries shorter than two characters after trimming are rejected here, including an empty
        // entry between two adjacent commas.
        final int lastCharacterIndex = serverEntryTrimmed.length() - 1;
        if(addressStartIndex >= lastCharacterIndex)
        {
            // Improper server entry.
            throw SCDriver.s_SCExceptionBuilder.createGeneralException(
                SCMessageKey.INVALID_SERVERS.name(),
                serverEntryTrimmed);
        }

        if('[' == serverEntryTrimmed.charAt(addressStartIndex))
        {
            //  If brackets surround the address, then locate the
            //  closing bracket; the port colon must follow it.
            closingSearchCharacter = ']';

            // Jump past the opening bracket
            ++addressStartIndex;
        }

        // Remember both the first and the last colon. Without brackets,
        // a port is only present if there is exactly one colon.
        int addressEndIndex = lastCharacterIndex;
        // Scans from just after any opening bracket to the end, so colons inside an IPv6 literal
        // are counted as well.
        for(int i = addressStartIndex; i <= lastCharacterIndex; ++i)
        {
            if(':' == serverEntryTrimmed.charAt(i))
            {
                // Is this colon the first one we've discovered?
                if(-1 == portColonIndex)
                {
                    portColonIndex = i;
                }

                // Update the last colon index regardless.
                lastPortColonIndex = i;
            }

            // If several ']' characters appear, the last one wins.
            if(closingSearchCharacter
                == serverEntryTrimmed.charAt(i))
            {
                closingBracketIndex = i;
            }
        }

        String resultAddress = "";
        String resultPort = "";

        // If we surrounded the address with brackets...
        if(-1 != closingSearchCharacter)
        {
            // For example, [::1]:9000 gives address ::1 and port 9000, while [::1] alone has its
            // last colon inside the brackets, so no port is taken. An entry with an opening
            // bracket but no closing one keeps an empty address and is rejected below.
            if(-1 != closingBracketIndex)
            {
                // Extract address now that we know that a closing bracket
                // exists.
                resultAddress = serverEntryTrimmed.substring(addressStartIndex, closingBracketIndex);

                // Is there a delimiting colon present?
                if(lastPortColonIndex == closingBracketIndex + 1)
                {
                    // We have a port number present.
                    resultPort = serverEntryTrimmed.substring(lastPortColonIndex + 1, addressEndIndex +1);
                }
            }
        }
        else
        {
            // For example, host:443 has one colon and gives host and 443. fe80::1 has two colons,
            // so the whole entry is the address and the default port applies.
            if(-1 != lastPortColonIndex && lastPortColonIndex == portColonIndex)
            {
                // The only colon in the string is designating a port number
                resultPort = serverEntryTrimmed.substring(lastPortColonIndex + 1, addressEndIndex +1);
                resultAddress = serverEntryTrimmed.substring(addressStartIndex, lastPortColonIndex);
            }
            else
            {
                resultAddress = serverEntryTrimmed.substring(addressStartIndex, addressEndIndex +1);
            }
        }

        // For some sanity
        if(resultAddress.isEmpty())
        {
            // Improper server entry.
            throw SCDriver.s_SCExceptionBuilder.createGeneralException(
                SCMessageKey.INVALID_SERVERS.name(),
                serverEntryTrimmed);
        }

        int port;

        // Without a port, the branding default port is used if there is one; otherwise the entry
        // is invalid.
        if(resultPort.isEmpty())
        {
            if(SCDriverBranding.supportsDefaultPort())
            {
                port = SCDriverBranding.getDefaultPort();
            }
            else
            {
                throw SCDriver.s_SCExceptionBuilder.createGeneralException(
                    SCMessageKey.INVALID_SERVERS.name(),
                    serverEntryTrimmed);
            }
        }
        else
        {
            try
            {
                // Non-numeric text such as host:abc fails with INVALID_SERVERS, carrying the
                // NumberFormatException.
                port = Integer.parseInt(resultPort);
            }
            catch(NumberFormatException nfe)
            {
                throw SCDriver.s_SCExceptionBuilder.createGeneralException(
                    SCMessageKey.INVALID_SERVERS.name(),
                    serverEntryTrimmed,
                    nfe);
            }
        }

        return new Endpoint(resultAddress, port);
    }

    private void processTransaction(TransactionType transType)
        throws ErrorException
    {
        // Build the REQUEST buffer.
        ResizableByteBuffer buffer = new ResizableByteBuffer();
        // Same write, flip, send and drain sequence as the other requests, using the TRANS opcode
        // and the connection timeout.
        m_connection.getProtocolTools().getProtocol().writeTransMessage(buffer, transType);
        buffer.flip();

        // Send the REQUEST.
        ResponseQueue queue = sendRequest(
            this,
            buffer,
            OpCode.TRANS,
            getConnectionTimeout(),
            true);

        // Parses the response. If it's an exception, it will be converted
        // into a SCException and throw.
        ResponseQueue.DefaultLoop.loop(
            queue,
            m_connection.getProtocolTools().getProtocol(),
            getWarningListener());
    }

    private void throwIfClosed() throws ErrorException
    {
        // Closed means close() was called, no ServerConnection exists, or the existing one is no
        // longer open.
        if (isClosed())
        {
            throw SCDriver.s_SCExceptionBuilder.createGeneralException(
                SCMessageKey.CONNECTION_DEAD.name());
        }
    }

	private boolean isClosed() {
		return m_closed || null == m_connection
                || !m_connection.isOpen();
	}
    private PluginFactory getPluginFactory(final UUID dsiiType)
    {
        LogUtilities.logFunctionEntrance(getConnectionLog(), dsiiType);
        final List<PluginFactory> factories = new ArrayList<>();
        // Discovers PluginFactorySource implementations through ServiceLoader with this class's
        // loader. Each source gets the log bridge and is then asked for a factory for the DSII
        // type.
        for (final PluginFactorySource src : ServiceLoader.load(PluginFactorySource.class, getClass().getClassLoader()))
        {
            setLog(src, m_log);
            final PluginFactory f = src.getFactoryFor(dsiiType);
            if (f != null)
            {
                factories.add(f);
            }
        }

        // No factory means no negotiation. A single factory is used as it is, and several are
        // merged into the composite below.
        if (factories.isEmpty())
        {
            return null;
        }
        else if (factories.size() == 1)
        {
            return factories.get(0);
        }
        else
        {
            return new PluginFactory()
            {
                private final Date m_releaseDate;
                private final Map<String, PluginFactory> m_factories = new HashMap<>();

                {
                    Date releaseDate = null;
                    // For each DSII version, the factory with the latest release date serves it,
                    // and a tie keeps the one found first. The composite reports the latest date
                    // overall. For example, an older A with versions 1 and 2 and a newer B with 2
                    // and 3 give 1 from A and 2 and 3 from B.
                    for (final PluginFactory f : factories)
                    {
                        if (releaseDate == null || releaseDate.compareTo(f.getReleaseDate()) < 0)
                        {
                            releaseDate = f.getReleaseDate();
                        }
                        for (String dsiiVersion : f.getSupportedDSIIVersions())
                        {
                            if (!m_factories.containsKey(dsiiVersion)
                                || m_factories.get(dsiiVersion).getReleaseDate().compareTo(f.getReleaseDate()) < 0)
                            {
                                m_factories.put(dsiiVersion, f);
                            }
                        }
                    }

                    m_releaseDate = releaseDate;
                }

                @Override
                public Date getReleaseDate()
                {
                    return m_releaseDate;
                }

                @Override
                public Set<String> getSupportedDSIIVersions()
                {
                    // Read-only view of the merged map's version keys.
                    return Collections.unmodifiableSet(m_factories.keySet());
                }

                @Override
                public Plugin createInstance(String dsiiVersion, String dsiiConfig, WarningListener warningListener)
                {
                    if (!m_factories.containsKey(dsiiVersion))
                    {
                        // An unsupported version gives null, which getNegotiatedPlugin treats as
                        // an error.
                        return null;
                    }
                    return m_factories.get(dsiiVersion).createInstance(dsiiVersion, dsiiConfig, warningListener);
                }
            };
        }
    }

    private static void setLog(PluginFactorySource source, final ILogger log)
    {
        // Only sources that implement Logger get the bridge; others are left as they are.
        if (source instanceof Logger)
        {
            ((Logger)source).setLog(new Log()
            {
                @Override
                public Level getLogLevel()
                {
                    // The level is read from the connection log on every call, so later changes
                    // there show through. An unmapped level throws.
                    final LogLevel logLevel = log.getLogLevel();
                    switch (logLevel)
                    {
                    case OFF:
                        return Level.OFF;
                    case FATAL:
                        return Level.FATAL;
                    case ERROR:
                        return Level.ERROR;
                    case WARNING:
                        return Level.WARNING;
                    case INFO:
                        return Level.INFO;
                    case DEBUG:
                        return Level.DEBUG;
                    case TRACE:
                        return Level.TRACE;
                    default:
                        throw new RuntimeException("Unexpected log level " + logLevel);
                    }
                }

                @Override
                public void log(Level level, String codePackage, String codeClass, String codeFunction, String message)
                {
                    // OFF messages are dropped, and every other level goes to the matching ILogger
                    // method.
                    switch (level)
                    {
                    case OFF:
                        break;
                    case FATAL:
                        log.logFatal(codePackage, codeClass, codeFunction, message);
                        break;
                    case ERROR:
                        log.logError(codePackage, codeClass, codeFunction, message);
                        break;
                    case WARNING:
                        log.logWarning(codePackage, codeClass, codeFunction, message);
                        break;
                    case INFO:
                        log.logInfo(codePackage, codeClass, codeFunction, message);
                        break;
                    case DEBUG:
                        log.logDebug(codePackage, codeClass, codeFunction, message);
                        break;
                    case TRACE:
                        log.logTrace(codePackage, codeClass, codeFunction, message);
                        break;
                    default:
                        throw new RuntimeException("Unexpected log level " + level);
                    }
                }
            });
        }
    }

    ///////////////////////////////////////////////////////////////////////
    // Private Inner-Classes
    ///////////////////////////////////////////////////////////////////////

    /**
     * This class is used to generate ids for prepared statements
     * for different SCStatement objects.
     * The generator will dispose ids as statements are freed,
     * and reuse those ids. If there are no free ids, the generator
     * will return the next available greatest id, up to the statement
     * limit given by the server (or 2^32-1 if that limit is 0).
     */
    private final class StmtHandleGenerator
        implements IResponseListener
    {
        /**
         * Largest allowed handle, also used as the limit when the server reports 0.
         */
        private static final long s_uint32Max = 0xFFFFFFFFL;

        /**
         * Handles the server has confirmed as freed, reused in FIFO order before any fresh one.
         */
        private final Queue<Long> m_disposed = new ArrayDeque<>();
        /**
         * Maps the request id of each FREE in flight to the handle it frees. Its size counts the
         * handles that may still come back.
         */
        private final Map<Long, Long> m_idMap = new HashMap<>();
        /**
         * Tokens of callers waiting for a freed handle, in arrival order; only the head may take
         * one.
         */
        private final Queue<Object> m_waiters = new ArrayDeque<>();
        private final long m_handleLimit;
        /**
         * Next fresh handle; it starts at 1 and only grows.
         */
        private long m_next = 1;

        public StmtHandleGenerator(final long limit)
        {
            // Negative limits and limits above 0xFFFFFFFF are rejected with
            // IllegalArgumentException.
            if (limit > s_uint32Max || limit < 0)
            {
                // The statement limit must fit in an unsigned 32-bit value.
                throw new IllegalArgumentException();
            }

            // A limit of 0 means no limit; handles start at 1.
            m_handleLimit = ((0 == limit) ? s_uint32Max : limit);
        }

        /**
         * Example with limit 2: the first two calls return 1 and 2, and m_next becomes 3. A third
         * call with no FREE in flight throws TOO_MANY_STATEMENTS. With one FREE in flight, it
         * queues and waits until handleDone adds the handle to m_disposed, then returns that
         * handle.
         */
        public synchronized long generateHandle()
            throws ErrorException
        {
            // Callers that wait for a disposed id are queued, and only the
            // first in the queue may take one.
            Object waiterToken = null;

            try
            {
                // Waiting for an m_disposed, but need to obtain it by being
                // queued up.
                while (m_disposed.isEmpty())
                {
                    // Up till the handle limit, we can freely hand out a
                    // fresh id.
                    if (m_next <= m_handleLimit)
                    {
                        // Fresh handles are given out only while m_disposed is empty. Once any
                        // handle has been freed, it is reused before m_next advances.
                        return m_next++;
                    }

                    // If there are at least as many waiters as handles
                    // being freed, no handle can become available for
                    // this caller, so report too many statements.
                    if (m_waiters.size() >= m_idMap.size())
                    {
                        // Error case.
                        throw SCDriver.s_SCExceptionBuilder.
                            createGeneralException(
                                SCMessageKey.TOO_MANY_STATEMENTS.name(),
                                Long.toString(m_handleLimit));
                    }

                    // Queue a waiter, so that freed ids are handed out in
                    // the order of the waiters.
                    if (null == waiterToken)
                    {
                        // The token is created once per call, so repeated wake-ups do not queue
                        // the same caller twice.
                        waiterToken = new Object();
                        m_waiters.add(waiterToken);
                    }

                    do
                    {
                        // wait releases the generator's lock so that freeHandle and handleDone can
                        // run. After waking, only the caller at the head of the queue leaves this
                        // loop and checks m_disposed again.
                        wait();
                    }
                    while (m_waiters.peek() != waiterToken);
                }

                // Now there exists a disposed id and this caller is
                // first in the waiters queue. Just need to poll for the
                // disposed id.
                return m_disposed.poll();
            }
            catch (final Throwable t1)
            {
                // Clean up the wait to let the next one behind go.
                if (null != waiterToken)
                {
                    // On any failure, including an interrupted wait, the caller leaves the queue
                    // and wakes the others so the next waiter can move up.
                    m_waiters.remove(waiterToken);
                    waiterToken = null;
                }

                // Just let exception propagate up.
                notifyAll();
                if (t1 instanceof ErrorException)
                {
                    throw (ErrorException) t1;
                }
                else if (t1 instanceof RuntimeException)
                {
                    throw (RuntimeException) t1;
                }
                else
                {
                    // Checked exceptions other than ErrorException, such as InterruptedException
                    // from wait, are wrapped as unchecked.
                    throw new RuntimeException(t1);
                }
            }
            finally
            {
                assert (null == waiterToken ||
                    m_waiters.peek() == waiterToken);
                // Leave the queue on success.
                if (null != waiterToken)
                {
                    // On success the caller was at the head, so poll removes its own token, and
                    // notifyAll lets the next waiter see that it is now first.
                    m_waiters.poll();
                    notifyAll();
                }
            }
        }

        synchronized void freeHandle(Object requester, long stmtHandle)
        {
            LogUtilities.logFunctionEntrance(getConnectionLog(), stmtHandle);
            // Build the REQUEST buffer.
            ResizableByteBuffer buffer = new ResizableByteBuffer();
            m_connection.getProtocolTools().getProtocol().writeFreeMessage(buffer, stmtHandle);
            buffer.flip();
            Long requestId = null;
            try
            {
                // Sent with this generator as listener, with timeout 0 and throwIfClosed false.
                // The outcome arrives through handleDone or handleServerConnectionLost.
                requestId = sendRequest(
                    this,
                    requester,
                    buffer,
                    OpCode.FREE,
                    0,
                    false).getRequestId();
                // This method and the listener callbacks lock the same generator. A callback on
                // another thread can therefore remove the entry only after wait() below releases
                // the lock, which is after this put.
                m_idMap.put(requestId, stmtHandle); // maps the request to the handle being freed
                // Blocks the freeing caller until its own request id leaves the map. Callbacks for
                // other requests also wake it, which is why this loops.
                do
                {
                    try
                    {
                        wait();
                    }
                    catch (final InterruptedException e)
                    {
                        // An interrupt ends the wait, and the catch below handles it.
                        throw new RuntimeException(e);
                    }
                }
                while (m_idMap.containsKey(requestId));
            }
            catch (final Exception cde)
            {
                final StringWriter errors = new StringWriter();
                final PrintWriter printWriter = new PrintWriter(errors);
                cde.printStackTrace(printWriter);
                LogUtilities.logError(String.format("Cannot free statement handle %d: %s", stmtHandle, errors.toString()), getConnectionLog());

                // If we cannot free the statement, then we don't care, this could
                // happen if the connection was disconnected.
                if (null != requestId)
                {
                    // Dropping the entry keeps the in-flight count that generateHandle compares
                    // against in step with the requests still pending.
                    m_idMap.remove(requestId);
                }
            }
        }

        public synchronized void freeHandle(final SCStatement stmt)
        {
            // Takes the same lock again as it calls the overload; Java monitors are reentrant.
            freeHandle(stmt, stmt.getHandle());
        }

        //////////////////////////////////////////////////////////////////////
        // Overriden Response Methods
        //////////////////////////////////////////////////////////////////////

        @Override
        public synchronized void handleDone(Message msg)
        {
            // The handle of the finished FREE becomes reusable, and all waiting callers are woken,
            // both in generateHandle and in freeHandle.
            final Long handle = m_idMap.remove(Long.valueOf(msg.m_requestId));
            assert (null != handle);
            LogUtilities.logTrace("Statement handle " + handle + " freed.", getConnectionLog());
            m_disposed.add(handle);
            notifyAll();
        }

        @Override
        public synchronized void handleResponse(Message msg)
        {
            // Any other reply is only logged. The entry stays until the request is done or the
            // connection is lost.
            LogUtilities.logWarning("Received unexpected " + msg.m_opCode + " response for FREE of handle " + m_idMap.get(Long.valueOf(msg.m_requestId)), getConnectionLog());
        }

        @Override
        public void handleRequestFullySentToServer(long requestId)
            throws ErrorException
        {
            // Do nothing
        }

        @Override
        public synchronized void handleServerConnectionLost(long requestId)
        {
            // If we have lost connection to the server then we cannot ever release
            //  this statement correctly.  return the handle to the use just simply
            //  to prevent a hang.
            final Long handle = m_idMap.remove(Long.valueOf(requestId));
            assert (null != handle);
            LogUtilities.logTrace("Server connection lost, 'freeing' statement handle " + handle + " to prevent a hang.", getConnectionLog());
            // Waking everyone also releases the freeHandle caller whose request id was just
            // removed.
            m_disposed.add(handle);
            notifyAll();
        }
    }

    /**
     * Carries one NEGVER exchange across the connect sequence. The request goes out when the
     * object is built, and getNegotiatedPlugin later reads the reply and creates the plugin for
     * the version the server chose.
     */
    private class DSIIVersionNegotiator {
        private final PluginFactory m_factory;
        private final List<String> m_versions;
        private final ResponseQueue m_responses;

        public DSIIVersionNegotiator(final PluginFactory factory)
            throws ErrorException
        {
            // Needs the DSII type from pre-login; this is checked only when assertions are
            // enabled.
            assert (m_dsiiType != null);

            m_factory = factory;
            // Copied into a list so the same version order is sent in NEGVER and passed to
            // parseNegotiatedResponse.
            m_versions = new ArrayList<>(m_factory.getSupportedDSIIVersions());
            m_responses = sendNegVerRequest();
            LogUtilities.logDebug(
                    "Sent a version negotiation request for DSIITYPE=" + m_dsiiType
                    + " SupportedVersions=" + m_versions,
                    m_log);
        }

        private Plugin getNegotiatedPlugin() throws ErrorException
        {
            // A failed negotiation yields null, and connect then leaves m_serverDSIIPlugin null.
            final IClientProtocol.NegotiatedDSIIVersion config = getNegotiatedVersion();
            if (config != null)
            {
                final Plugin plugin = m_factory.createInstance(
                        config.DSIIVersion,
                        config.DSIIConfig,
                        new PluginWarningListener(getWarningListener()));
                // The version came from this factory's own list, so a null plugin is treated as an
                // error and fails connect with an unchecked exception.
                if (plugin == null)
                {
                    throw new RuntimeException(
                        m_factory.getClass().getName()
                        + ".createInstance() returned NULL even though it was passed a DSII version ("
                        + config.DSIIVersion + ") which the factory returned from getSupportedDSIIVersions()."
                        + " DSII config was " + config.DSIIConfig);
                }
                LogUtilities.logInfo("Loaded server-DSII plugin for the current connection. Class=" + plugin.getClass().getName(), m_log);
                return plugin;
            }
            return null;
        }

        private IClientProtocol.NegotiatedDSIIVersion getNegotiatedVersion() throws ErrorException
        {
            IClientProtocol.NegotiatedDSIIVersion result = null;
            Message msg;
            // Polls with the connection timeout until the queue returns null. Only one NEGOTIATED
            // reply is accepted, NEGFAILED leaves the result null, and other messages go to the
            // default handler, which may throw.
            while ((msg = m_responses.poll(getConnectionTimeout())) != null)
            {
                switch (msg.m_opCode)
                {
                case NEGOTIATED:
                    if (result != null) {
                        throw SCDriver.s_SCExceptionBuilder.createGeneralException(
                                SCMessageKey.COMM_PROTOCOL_ERR.name(),
                                "Received multiple <NEGOTIATED responses to a >NEGVER request.");
                    }
                    result = m_connection.getProtocolTools().getProtocol().parseNegotiatedResponse(msg, m_versions);
                    m_log.logInfo(PACKAGE, CLASS + ".DSIIVersionNegotiator", "getNegotiatedVersion",
                            "Version negotiation succeeded: DSIIVERSION=\"" + result.DSIIVersion
                            + "\" DSIICONFIG=\"" + result.DSIIConfig + "\"");
                    break;
                case NEGFAILED:
                    m_log.logInfo(PACKAGE, CLASS + ".DSIIVersionNegotiator", "getNegotiatedVersion", "Version negotiation failed.");
                    break;
                default:
                    m_connection.getProtocolTools().getProtocol().
                        handleDefaultMessages(msg, getWarningListener(), true);
                }
            }
            return result;
        }

        private ResponseQueue sendNegVerRequest() throws ErrorException
        {
            final ResizableByteBuffer buffer = new ResizableByteBuffer();
            // The supported versions are written in list order, and the connection itself is the
            // requester.
            m_connection.getProtocolTools().getProtocol().writeNegVerMessage(buffer, m_versions);
            buffer.flip();
            return sendRequest(
                SCConnection.this,
                buffer,
                OpCode.NEGVER,
                getConnectionTimeout(),
                true);
        }
    }
}
