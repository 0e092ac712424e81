package com.brameto.googlebigquery.client.protocol.razorutils;

import com.brameto.googlebigquery.client.communication.ResponseQueue;
import com.brameto.googlebigquery.client.exceptions.SCMessageKey;
import com.brameto.googlebigquery.client.protocol.Razor;
import com.brameto.googlebigquery.client.protocol.RazorVariantKey;
import com.brameto.googlebigquery.client.protocol.ResizableByteBuffer;
import com.brameto.googlebigquery.dsi.core.utilities.AttributeDataMap;
import com.brameto.googlebigquery.dsi.core.utilities.Variant;
import com.brameto.googlebigquery.support.ILogger;
import com.brameto.googlebigquery.support.IWarningListener;
import com.brameto.googlebigquery.support.LogUtilities;
import com.brameto.googlebigquery.support.exceptions.ErrorException;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

/**
 * ConnectionPropertyManager handles the retrieval of connection properties as
 * well as connection property write-through. Properties on the send blacklist
 * are kept locally instead of being sent to the server, and properties on the
 * receive blacklist are dropped from server responses.
 * 
 */
public class ConnectionPropertyManager extends PropertyManager {

    public ConnectionPropertyManager(AttributeDataMap stdProps, long queryTimeoutInMs, Object requester,
            int serverConnectionId, ILogger log) {
        // The shared static set is wrapped so the parent cannot modify it through this reference.
        super(stdProps, Collections.unmodifiableSet(s_recvBlacklist), queryTimeoutInMs, requester, serverConnectionId,
                log);
    }

    /*
     * We don't ever update the cache from StatementGetProp, this is not an
     * internal method of the property manager
     */
    public AttributeDataMap consumeStmtGetResponse(Map<RazorVariantKey, AttributeRecord> response)
            throws ErrorException {
        LogUtilities.logFunctionEntrance(getLogger(), response);

        AttributeDataMap props = new AttributeDataMap();
        // Any rejected entry throws and discards the properties already collected; an empty
        // response yields an empty map.
        for (Map.Entry<RazorVariantKey, AttributeRecord> prop : response.entrySet()) {

            // Since datawire will return noise with the statement get message
            // we must only accept what we meant to ask for
            if (!prop.getKey().m_isCustom && prop.getKey().m_isKnown) {
                // For a requested key, a null value or a Variant of type 8 is rejected and fails
                // the whole call.
                if (null != prop.getValue().getAttributeData() && 8 != prop.getValue().getAttributeData().getType()) {
                    props.setProperty(prop.getKey().m_key, prop.getValue().getAttributeData());
                } else {
                    throw buildPropertyException(SCMessageKey.STMTGETPROPERTY_NULL_DEFAULT_PROP, prop.getKey());
                }
            } else {
                // This should not ever happen since we are sending all
                // default conn props
                throw buildPropertyException(SCMessageKey.STMTGETPROPERTY_UNKNOWN_DEFAULT_PROP, prop.getKey(),
                        (String.valueOf(prop.getKey().m_isCustom)), (String.valueOf(prop.getKey().m_isKnown)));
            }
        }
        return props;
    }

    /**
     * Handles a SET response against the standard properties cache.
     * 
     * @param response The attribute records received from the server.
     * @param warn Listener for posted warnings.
     * @throws ErrorException
     */
    public void consumeSetResponse(Map<RazorVariantKey, AttributeRecord> response, IWarningListener warn)
            throws ErrorException {
        LogUtilities.logFunctionEntrance(getLogger(), response);
        consumeSetResponse(getStandardPropsCache(), response, warn);
    }

    public Variant getProperty(RazorVariantKey key, boolean doDefaultProp, IWarningListener warn) throws ErrorException {
        LogUtilities.logFunctionEntrance(getLogger(), key, doDefaultProp);

        // Custom keys skip both special cases and go straight to diagnostics and the error check.
        if (!key.m_isCustom) {
            // Keys of 1000 and above never reach the code below, so no diagnostics are posted and
            // no stored errors are raised for them.
            if (isJDBCOnlyProperty(key)) {
                // We must grab these from what we faked
                return getStandardProps().getProperty(key.m_key);

            } else if (20 == key.m_key) {
                // When the default is requested, the fixed UINT32 value 1 is returned; otherwise
                // the locally stored value is. Either way, diagnostics and stored errors are
                // skipped.
                if (doDefaultProp) {
                    // We paint all the caps mask with a bit for datawire
                    // compatibility
                    try {
                        return new Variant(Variant.TYPE_UINT32, 1L);
                    } catch (Exception e) {
                        throw buildPropertyException(SCMessageKey.INTERNAL_ERROR, e);
                    }
                } else {
                    // We must grab this ourselves, only the DW might report the
                    // actual caps mask
                    return getStandardProps().getProperty(key.m_key);
                }
            }
        }

        // Post pending diagnostics
        processDiagnostics(key, warn);

        // Pending diagnostics are posted before a stored error is raised, so the listener sees
        // them first.
        if (getErrorProperties().containsKey(key)) {
            postAndThrowErrorProperties(key, warn);
        }

        return super.getProperty(key, warn);
    }

    /**
     * Creates a transfer request which either sends the cached property writes
     * or a get request for the connection properties.
     * 
     * @param Op The type of transfer will change based on the operation
     * @param sendToDefault Whether the get request asks for the default
     *            properties
     * @return The response queue for the request, or null if there is nothing
     *         to set
     */
    public ResponseQueue sendTransferRequest(Razor.OpCode Op, boolean sendToDefault) throws ErrorException {
        LogUtilities.logFunctionEntrance(getLogger(), Op, sendToDefault);

        ResizableByteBuffer requestData = new ResizableByteBuffer();

        switch (Op) {
            // All SET variants write the same message from the pending cache. With an empty cache
            // nothing is sent and null is returned, so callers must check for it.
            case SET:
            case SET_V2:
            case SET_V3:
                // Empty sets should not be added
                if (!getStandardPropsCache().isEmpty()) {
                    getTools().getProtocol().writeSetMessage(requestData, 0L, getStandardPropsCache());
                } else {
                    // Special response for empty sets, it will never reach
                    // datawire
                    return null;
                }
                break;
            case GET:
            case GET_V2:
            case GET_V3:
            case GET_V4:
                // Get all of the standard connection attributes regardless
                final List<RazorVariantKey> listOfKeys = Collections.singletonList(new RazorVariantKey(0, false));
                // Key 0 alone asks for all standard connection attributes; sendToDefault is sent
                // as flag 1, otherwise 0.
                getTools().getProtocol().writeGetMessage(requestData, sendToDefault ? 1 : 0, listOfKeys);
                break;
            default:
                // Any other opcode throws before anything is written or sent.
                throw Op.getInvalidRequestOpCodeException();
        }

        // Flip after the message is written and before the buffer is handed to sendRequest.
        requestData.flip();
        return getServerConnection().sendRequest(getRequester(), Op, requestData, getTimeout(), true);
    }

    /*
     * Overrides setProperty of the parent so that blacklisted and unknown
     * properties are kept locally instead of being sent
     */
    @Override
    public void setProperty(RazorVariantKey key, Variant value, IWarningListener warn) throws ErrorException {
        LogUtilities.logFunctionEntrance(getLogger(), key, value);

        // The assertion only runs with -ea; without it, a null value fails at value.equals once
        // connected.
        assert null != value;
        // Any stored error for this key is cleared first, so a later getProperty no longer throws
        // it, even when the value is kept locally.
        getErrorProperties().remove(key);

        // && binds tighter than ||, so custom keys always take this branch, even if their number
        // is on the send blacklist. Non-custom keys must be off the blacklist and, once connected,
        // also known.
        if (key.m_isCustom || !s_sendBlacklist.contains(key.m_key)
                && (null == getServerConnection() || isKnownProperty(key))) {
            // Before a connection exists, values go to both the local props and the pending cache,
            // which the next SET request sends.
            if (null == getServerConnection()) {
                // We'll never switch to the default props once we start throwing
                // out sets
                getStandardProps().setProperty(key.m_key, value);
                getStandardPropsCache().put(key, value);
            } else {
                // Once connected, a value equal to the current one is not resent.
                Variant matchingAttr = getPropsToUse(key).getProperty(key.m_key);
                // If the new property value is different from the previous one.
                if (!value.equals(matchingAttr)) {
                    setPropertyOnServer(key, value, warn);
                }
            }
        } else {
            // Currently the driver is sending us all odbc props while connecting
            doSetProperty(key, value);
        }
    }

    /**
     * Connection properties the client never sends to the server in set
     * messages.
     */
    private static final HashSet<Integer> s_sendBlacklist = new HashSet<>();
    static {
        // Insertion order is irrelevant. 1000 to 1012 overlap the JDBC-only range that getProperty
        // serves locally, and 169 and 170 are also on the receive blacklist.
        s_sendBlacklist.add(1);
        s_sendBlacklist.add(2);
        s_sendBlacklist.add(3);
        s_sendBlacklist.add(4);
        s_sendBlacklist.add(5);
        s_sendBlacklist.add(6);
        s_sendBlacklist.add(7);
        s_sendBlacklist.add(8);
        s_sendBlacklist.add(9);
        s_sendBlacklist.add(10);
        s_sendBlacklist.add(11);
        s_sendBlacklist.add(12);
        s_sendBlacklist.add(13);
        s_sendBlacklist.add(14);
        s_sendBlacklist.add(15);
        s_sendBlacklist.add(17);
        s_sendBlacklist.add(18);
        s_sendBlacklist.add(25);
        s_sendBlacklist.add(27);
        s_sendBlacklist.add(28);
        s_sendBlacklist.add(29);
        s_sendBlacklist.add(30);
        s_sendBlacklist.add(31);
        s_sendBlacklist.add(32);
        s_sendBlacklist.add(33);
        s_sendBlacklist.add(34);
        s_sendBlacklist.add(35);
        s_sendBlacklist.add(36);
        s_sendBlacklist.add(40);
        s_sendBlacklist.add(43);
        s_sendBlacklist.add(44);
        s_sendBlacklist.add(46);
        s_sendBlacklist.add(47);
        s_sendBlacklist.add(48);
        s_sendBlacklist.add(49);
        s_sendBlacklist.add(50);
        s_sendBlacklist.add(51);
        s_sendBlacklist.add(52);
        s_sendBlacklist.add(53);
        s_sendBlacklist.add(54);
        s_sendBlacklist.add(55);
        s_sendBlacklist.add(56);
        s_sendBlacklist.add(57);
        s_sendBlacklist.add(58);
        s_sendBlacklist.add(59);
        s_sendBlacklist.add(60);
        s_sendBlacklist.add(62);
        s_sendBlacklist.add(63);
        s_sendBlacklist.add(64);
        s_sendBlacklist.add(65);
        s_sendBlacklist.add(66);
        s_sendBlacklist.add(67);
        s_sendBlacklist.add(68);
        s_sendBlacklist.add(69);
        s_sendBlacklist.add(70);
        s_sendBlacklist.add(71);
        s_sendBlacklist.add(72);
        s_sendBlacklist.add(73);
        s_sendBlacklist.add(74);
        s_sendBlacklist.add(75);
        s_sendBlacklist.add(76);
        s_sendBlacklist.add(77);
        s_sendBlacklist.add(78);
        s_sendBlacklist.add(79);
        s_sendBlacklist.add(80);
        s_sendBlacklist.add(81);
        s_sendBlacklist.add(82);
        s_sendBlacklist.add(83);
        s_sendBlacklist.add(84);
        s_sendBlacklist.add(85);
        s_sendBlacklist.add(87);
        s_sendBlacklist.add(88);
        s_sendBlacklist.add(89);
        s_sendBlacklist.add(90);
        s_sendBlacklist.add(91);
        s_sendBlacklist.add(92);
        s_sendBlacklist.add(93);
        s_sendBlacklist.add(94);
        s_sendBlacklist.add(96);
        s_sendBlacklist.add(97);
        s_sendBlacklist.add(98);
        s_sendBlacklist.add(99);
        s_sendBlacklist.add(100);
        s_sendBlacklist.add(101);
        s_sendBlacklist.add(102);
        s_sendBlacklist.add(103);
        s_sendBlacklist.add(104);
        s_sendBlacklist.add(105);
        s_sendBlacklist.add(106);
        s_sendBlacklist.add(107);
        s_sendBlacklist.add(108);
        s_sendBlacklist.add(109);
        s_sendBlacklist.add(110);
        s_sendBlacklist.add(111);
        s_sendBlacklist.add(112);
        s_sendBlacklist.add(113);
        s_sendBlacklist.add(114);
        s_sendBlacklist.add(115);
        s_sendBlacklist.add(116);
        s_sendBlacklist.add(117);
        s_sendBlacklist.add(118);
        s_sendBlacklist.add(119);
        s_sendBlacklist.add(120);
        s_sendBlacklist.add(121);
        s_sendBlacklist.add(122);
        s_sendBlacklist.add(123);
        s_sendBlacklist.add(124);
        s_sendBlacklist.add(125);
        s_sendBlacklist.add(126);
        s_sendBlacklist.add(127);
        s_sendBlacklist.add(128);
        s_sendBlacklist.add(129);
        s_sendBlacklist.add(130);
        s_sendBlacklist.add(131);
        s_sendBlacklist.add(132);
        s_sendBlacklist.add(133);
        s_sendBlacklist.add(134);
        s_sendBlacklist.add(135);
        s_sendBlacklist.add(138);
        s_sendBlacklist.add(154);
        s_sendBlacklist.add(155);
        s_sendBlacklist.add(156);
        s_sendBlacklist.add(157);
        s_sendBlacklist.add(158);
        s_sendBlacklist.add(159);
        s_sendBlacklist.add(160);
        s_sendBlacklist.add(161);
        s_sendBlacklist.add(162);
        s_sendBlacklist.add(163);
        s_sendBlacklist.add(164);
        s_sendBlacklist.add(167);
        s_sendBlacklist.add(169);
        s_sendBlacklist.add(170);
        s_sendBlacklist.add(171);
        s_sendBlacklist.add(172);
        s_sendBlacklist.add(174);
        s_sendBlacklist.add(175);
        s_sendBlacklist.add(176);
        s_sendBlacklist.add(177);
        s_sendBlacklist.add(1000);
        s_sendBlacklist.add(1001);
        s_sendBlacklist.add(1002);
        s_sendBlacklist.add(1003);
        s_sendBlacklist.add(1004);
        s_sendBlacklist.add(1005);
        s_sendBlacklist.add(1006);
        s_sendBlacklist.add(1007);
        s_sendBlacklist.add(1008);
        s_sendBlacklist.add(1009);
        s_sendBlacklist.add(1010);
        s_sendBlacklist.add(1011);
        s_sendBlacklist.add(1012);
        s_sendBlacklist.add(179);
        s_sendBlacklist.add(180);
        s_sendBlacklist.add(181);
        s_sendBlacklist.add(182);
        s_sendBlacklist.add(183);
        s_sendBlacklist.add(184);
        s_sendBlacklist.add(185);
        s_sendBlacklist.add(186);
    }

    /**
     * Connection properties culled from received responses, as we are not
     * subscribed to them.
     */
    private static final HashSet<Integer> s_recvBlacklist = new HashSet<>();
    static {
        // Passed to the parent as its receive blacklist; both keys are also on the send blacklist.
        s_recvBlacklist.add(169);
        s_recvBlacklist.add(170);
    }

    @Override
    protected boolean isKnownProperty(RazorVariantKey key) {
        // During connection, key 23 is accepted before the tools table is consulted, so it counts
        // as known even if that table lacks it.
        if (isDuringConnection() && 23 == key.m_key) {
            return true;
        }

        return getTools().isKnownConnProp(key.m_key);
    }

    private boolean isJDBCOnlyProperty(RazorVariantKey key) {
        // The boundary is inclusive: 1000 is JDBC-only, 999 is not.
        return (key.m_key >= 1000);
    }
    
    private static final int DUMMY_CONN_HANDLE = 0;
    private static final int DUMMY_STMT_HANDLE = DUMMY_CONN_HANDLE + 1;
}
