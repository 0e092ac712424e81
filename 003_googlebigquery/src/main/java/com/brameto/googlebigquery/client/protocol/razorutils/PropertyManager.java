package com.brameto.googlebigquery.client.protocol.razorutils;

import com.brameto.googlebigquery.client.communication.Message;
import com.brameto.googlebigquery.client.communication.ResponseQueue;
import com.brameto.googlebigquery.client.communication.ServerConnection;
import com.brameto.googlebigquery.client.core.SCDriver;
import com.brameto.googlebigquery.client.exceptions.SCMessageKey;
import com.brameto.googlebigquery.client.protocol.DiagRecord;
import com.brameto.googlebigquery.client.protocol.IClientProtocol;
import com.brameto.googlebigquery.client.protocol.ProtocolTools;
import com.brameto.googlebigquery.client.protocol.Razor;
import com.brameto.googlebigquery.client.protocol.RazorVariantKey;
import com.brameto.googlebigquery.client.protocol.ResizableByteBuffer;
import com.brameto.googlebigquery.dsi.core.impl.DSIDriver;
import com.brameto.googlebigquery.dsi.core.utilities.AttributeDataMap;
import com.brameto.googlebigquery.dsi.core.utilities.Variant;
import com.brameto.googlebigquery.dsi.utilities.DSIMessageKey;
import com.brameto.googlebigquery.support.ILogger;
import com.brameto.googlebigquery.support.IWarningListener;
import com.brameto.googlebigquery.support.LogUtilities;
import com.brameto.googlebigquery.support.Warning;
import com.brameto.googlebigquery.support.exceptions.ErrorException;
import com.brameto.googlebigquery.support.exceptions.ExceptionType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

/**
 * <p>
 * Base class for managing connection and statement properties.
 * </p>
 * <p>
 * This class handles getting and setting attributes from the Server and
 * reporting warnings. It keeps track of sets of warnings, errors, custom
 * properties, and standard properties.
 * </p>
 */
public abstract class PropertyManager {
	/**
	 * Only cleared here. Subclasses read and fill this cache through getStandardPropsCache.
	 */
	private final Map<RazorVariantKey, Variant> m_cachedStandardProperties = new HashMap<RazorVariantKey, Variant>();
	private ServerConnection m_connection;
	private final AttributeDataMap m_customProperties;
	/**
	 * Warnings are kept per map (custom or standard). isCustomProperty picks the map, so a key
	 * must classify the same way when warnings are added and when they are read.
	 */
	private final Map<RazorVariantKey, List<DiagRecord>> m_customPropWarnings = new HashMap<RazorVariantKey, List<DiagRecord>>();
	/**
	 * Only cleared and exposed here. postAndThrowErrorProperties expects a non-empty list for any
	 * key it is given.
	 */
	private final Map<RazorVariantKey, List<ErrorException>> m_errorProperties = new HashMap<RazorVariantKey, List<ErrorException>>();
	private final long m_handle;
	private boolean m_isDuringConnection;
	private final ILogger m_logger;
	private final Object m_requester;
	private final AttributeDataMap m_standardProperties;
	private final Map<RazorVariantKey, List<DiagRecord>> m_standardPropWarnings = new HashMap<RazorVariantKey, List<DiagRecord>>();
	/**
	 * doSetProperty drops keys in this set for standard properties only. Custom keys are always
	 * stored.
	 */
	protected final Set<Integer> m_recvBlacklist;
	private final int m_timeout;

	/**
	 * Create a PropertyManager to keep track of properties.
	 *
	 * @param standardProps storage for standard property values
	 * @param recvBlacklist keys received from server that don't go in property
	 * 					  store
	 * @param handle handle associated with connection/statement identifier
	 * @param requester the connection/statement holding this manager
	 * @param timeout timeout used for requests sent to the server
	 * @param logger the logger to be used by the PropertyManager to
	 *                   log messages
	 */
	public PropertyManager(AttributeDataMap standardProps,
			Set<Integer> recvBlacklist,
			long handle,
			Object requester,
	 		int timeout,
			ILogger logger) {
		// Null until initServerConnection. While null, getProperty never contacts the server and
		// trustIsCustom returns false.
		m_connection = null;

		m_customProperties = new AttributeDataMap();
		m_standardProperties = standardProps;

		m_handle = handle;

		// Starts true. While connecting, property errors are cached instead of thrown, server type
		// changes only warn, and null set responses are accepted. Only onConnectionComplete
		// changes it, and nothing sets it back.
		m_isDuringConnection = true;

		m_logger = logger;

		m_requester = requester;

		m_recvBlacklist = recvBlacklist;

		m_timeout = timeout;
	}

	/**
	 * Remove all property values from standard and custom property maps.
	 */
	public void clearAllProperties() {
		// The warning maps are not cleared, so cached diagnostics survive a property reset.
		LogUtilities.logFunctionEntrance(getLogger());

		m_errorProperties.clear();
		m_cachedStandardProperties.clear();
		m_standardProperties.clear();
		m_customProperties.clear();
	}

	/**
	 * Consume a GET response from the Server.
	 *
	 * @param getProps map of properties to set from server
	 * @param lis for posting warnings
	 * @throws ErrorException
	 */
	public void consumeGetResponse(Map<RazorVariantKey, AttributeRecord> getProps,
									IWarningListener lis) throws ErrorException {
		LogUtilities.logFunctionEntrance(
			getLogger(),
			getProps);
		// Holds only the last error key seen in the loop. After connection, only that key's
		// diagnostics are posted and thrown here. Other keys keep their cached diagnostics until
		// processDiagnostics is called for them.
		RazorVariantKey errorState = null;
		for (Entry<RazorVariantKey, AttributeRecord> entry : getProps.entrySet()) {
			boolean isError = false;
			// Check if there are any error diagnostics
			for (DiagRecord rec : entry.getValue().getDiagRecords()) {
				if (rec.m_isError) {
					isError = true;
					break;
				}
			}
			if (entry.getValue().isErrorType()) {
				// Cache errors for posting later (property errors may return
				// success on connection but still set property values to NULL.
				if (!m_isDuringConnection) {
					errorState = entry.getKey();
				}
				// An error-type record with no error diagnostic gets a synthesized
				// SERVER_PROP_ERROR record, so processDiagnostics always has an error to throw for
				// it.
				if (!isError) {
					LogUtilities.logWarning(
						String.format("Server returned property value but no error" +
							" for property %s.", entry.getKey().toString()),
						m_logger);
					DiagRecord diagRecord = DiagRecord.buildDiagRecordFromException(
						buildPropertyException(SCMessageKey.SERVER_PROP_ERROR, entry.getKey()),
						true, lis.getMessageSource(), lis.getLocale());
					entry.getValue().addDiagRecords(Collections.singletonList(diagRecord));
				}
				addWarningsForProperty(entry.getKey(), entry.getValue().getDiagRecords());
				// Set error properties to null
				doSetProperty(entry.getKey(), null);
			} else {
				// A success record that carries an error diagnostic aborts the whole response.
				// Entries already iterated stay stored; later ones are not stored.
				if (isError){
					throw buildPropertyException(SCMessageKey.INTERNAL_ERROR);
				}
				doSetProperty(entry.getKey(), entry.getValue().getAttributeData());
			}
			// Set the error/successful property value
			doSetProperty(entry.getKey(), entry.getValue().getAttributeData());
		}

		// Outside of connecting, post the cached diagnostics right away
		if (null != errorState) {
			// Posts every cached diagnostic for the key as a warning, clears them, then throws the
			// last error among them.
			processDiagnostics(errorState, lis);
		}
	}

	/**
	 * Retrieve a property value.
	 *
	 * @param key the key associated with the property to be set
	 * @param lis for posting warnings
	 *
	 * @return &lt;Variant&gt; The property value from the server
	 */
	public Variant getProperty(RazorVariantKey key,
										IWarningListener lis)
										throws ErrorException {
		LogUtilities.logFunctionEntrance(getLogger(), key);

		// A stored null counts as missing. A property nulled by a server error is therefore
		// fetched again.
		Variant retVal = getPropsToUse(key).getProperty(key.m_key);
		// If we don't retrieve the property, attempt to, then set and retrieve again
		if (null == retVal && null != m_connection && isKnownProperty(key)) {
			getPropertyFromServerAndSet(key, lis);
			retVal = getPropsToUse(key).getProperty(key.m_key);
		}

		// If we still didn't find it, it doesn't exist
		if (null == retVal) {
			throw DSIDriver.s_DSIMessages.createGeneralException(
				DSIMessageKey.INVALID_PROPKEY.name(), ExceptionType.DEFAULT);
		}
		return retVal;
	}

	/**
	 * Initialize connection to the server.
	 *
	 * @param con current active ServerConnection
	 */
	public void initServerConnection(final ServerConnection con) {
		LogUtilities.logFunctionEntrance(getLogger(), con);

		assert null != con;
		m_connection = con;
	}

	/**
	 * Returns boolean value to indicate if connection is currently being made.
	 *
	 * @return &lt;Boolean&gt; True if PropertyManager is currently connecting.
	 */
	protected final boolean isDuringConnection() {
		return m_isDuringConnection;
	}

	/**
	 * Indicate that the PropertyManager has completed connection and no longer
	 * receiving values off the 'connect' command.
	 */
	public void onConnectionComplete() {
		m_isDuringConnection = false;
	}

	/**
	 * Set a property.
	 *
	 * @param key the RazorVariantKey associated with the property to be set
	 * @param value of this property
	 * @param lis for posting warnings
	 */
	public abstract void setProperty(RazorVariantKey key,
			Variant value,
			IWarningListener lis) throws ErrorException;

	/**
	 * Appends rather than replaces. Repeated responses accumulate until processDiagnostics clears
	 * the list.
	 */
	private void addWarningsForProperty(RazorVariantKey key, List<DiagRecord> diags) {
		Map<RazorVariantKey, List<DiagRecord>> propWarnMap =
			isCustomProperty(key) ? m_customPropWarnings : m_standardPropWarnings;
	    if (!propWarnMap.containsKey(key)) {
	        propWarnMap.put(key, new ArrayList<DiagRecord>());
	    }
	    propWarnMap.get(key).addAll(diags);
	}

	/**
	 * Convert all arguments to Strings as best as possible.
	 *
	 * @return an array of strings, representing the arguments passed in.
	 */
	private String[] formatArguments(final Object... args) {
	    // A null varargs array, as opposed to a null element, yields a single "<NULL>" argument.
	    if (null == args) {
	        return new String[]{"<NULL>"};
	    }

	    final List<String> result = new ArrayList<String>();
	    for (Object arg : args) {
	        if (null == arg) {
	            result.add("<NULL>");
	        } else if (arg instanceof String) {
	            result.add((String) arg);
	        } else if (arg instanceof Iterable) {
	            // An Iterable becomes one quoted, comma-separated argument. For example, a list of
	            // 1 and null gives "1,<NULL>" wrapped in quotes.
	            boolean first = true;
	            final StringBuilder sb = new StringBuilder();

	            sb.append("\"");
	            for (Object obj : (Iterable<?>) arg) {
	                if (!first) {
	                    sb.append(',');
	                }
	                first = false;

	                if (null == obj) {
	                    sb.append("<NULL>");
	                } else {
	                    sb.append(obj.toString());
	                }
	            }
	            sb.append("\"");

	            result.add(sb.toString());
	        } else {
	            result.add(arg.toString());
	        }
	    }

	    return result.toArray(new String[0]);
	}

	protected ErrorException buildPropertyException(SCMessageKey msgKey,
			Object... args) {
		return SCDriver.s_SCExceptionBuilder.createGeneralException(msgKey.name(),
				formatArguments(args));
	}

	/**
	 * Consume a response from a set message.
	 *
	 * @param sentProperties a map of attribute IDs to values that were sent
	 * @param setResp map of properties to set from server
	 * @param lis for posting warnings
	 * @throws ErrorException
	 */
	protected void consumeSetResponse(final Map<RazorVariantKey, Variant> sentProperties,
			final Map<RazorVariantKey, AttributeRecord> setResp,
			final IWarningListener lis)throws ErrorException {
		LogUtilities.logFunctionEntrance(getLogger(),
			sentProperties, setResp);

		final Iterator<Entry<RazorVariantKey, AttributeRecord>> respIt = setResp.entrySet().iterator();
		while (respIt.hasNext()) {
			final Entry<RazorVariantKey, AttributeRecord> respEntry = respIt.next();
			// Every key in the response must have been sent. An unexpected key throws
			// SETPROPERTY_RETURN_INVALID.
			final Variant sentVar = sentProperties.get(respEntry.getKey());
			if (null == sentVar) {
				throw buildPropertyException(SCMessageKey.SETPROPERTY_RETURN_INVALID,
						respEntry.getKey(),
						respEntry.getValue().getAttributeData());
			}
			if (null != respEntry.getValue()) { // property exists
				if (!respEntry.getValue().getAttributeData().equals(sentVar)) {
					final ErrorException fatalEx = buildPropertyException(
						SCMessageKey.SETPROPERTY_VALUE_CHANGED_ON_SERVER, respEntry.getKey(),
						sentVar, respEntry.getValue().getAttributeData());
					// A different value from the server only posts a warning. The server's value
					// is still stored below.
					Warning.postErrorExceptionAsWarning(fatalEx, lis);
				} else if (respEntry.getValue().getAttributeData().getType() ==
						sentVar.getType()) {
					throw buildPropertyException(SCMessageKey.INTERNAL_ERROR);
				} else {
					// Value type changed by the server: only a warning while
					// connecting, an error otherwise.
					final ErrorException fatalEx = buildPropertyException(
							SCMessageKey.SETPROPERTY_TYPE_CHANGED,
							respEntry.getKey(),
							String.valueOf(sentVar.getType()),
							String.valueOf(respEntry.getValue().getAttributeData().getType()));
					// Outside connection this throws before anything is stored for the key.
					if (!isDuringConnection()) {
						throw fatalEx;
					}
					Warning.postErrorExceptionAsWarning(fatalEx,
							lis);
				}
				// The value returned by the server wins over the one that was sent.
				doSetProperty(respEntry.getKey(), respEntry.getValue().getAttributeData());
			} else {
				if (isDuringConnection()) {
					doSetProperty(respEntry.getKey(), null);
				} else {
					throw buildPropertyException(SCMessageKey.SETPROPERTY_VALUE_NULL,
						respEntry.getKey(), sentVar);
				}
			}
			// Removing answered keys leaves only the keys the server did not echo. Those are
			// stored with their sent value and the map is then emptied, so the caller's map is
			// mutated.
			sentProperties.remove(respEntry.getKey());
		}

		// Properties not returned by the server are set to their sent value.
		for (final Entry<RazorVariantKey, Variant> entry : sentProperties.entrySet()) {
	        doSetProperty(entry.getKey(), entry.getValue());
		}
		sentProperties.clear();
	}

	/**
	 * Check black lists and set property
	 *
	 * @param key the relevant key for this property value
	 * @param value to set in the property store
	 */
	protected void doSetProperty(RazorVariantKey key,
										  Variant value) {
		LogUtilities.logFunctionEntrance(getLogger(), key, value);

		// The receive blacklist filters standard keys only.
		if (isCustomProperty(key) || !m_recvBlacklist.contains(key.m_key)) {
			getPropsToUse(key).setProperty(key.m_key, value);
		}
	}

	protected Map<RazorVariantKey, List<ErrorException>> getErrorProperties() {
		return m_errorProperties;
	}

	/**
	 * Return the logger member field.
	 *
	 * @return ILogger - The logger being used by the property manager.
	 */
	protected ILogger getLogger() {
		return m_logger;
	}

	/**
	 * Get a property value from the connected server and store it for future
	 * use.
	 *
	 * @param key to lookup value for
	 * @param lis for posting warnings
	 * @throws ErrorException
	 */
	protected void getPropertyFromServerAndSet(RazorVariantKey key, IWarningListener lis)
			throws ErrorException {
		LogUtilities.logFunctionEntrance(getLogger(), key);

		// Lazily get the value and set it
		final ResizableByteBuffer data = new ResizableByteBuffer();
		// Requires initServerConnection to have been called first.
		final IClientProtocol protocol = m_connection.getProtocolTools().getProtocol();

		protocol.writeGetMessage(data, m_handle, Collections.singletonList(key));
		// Switches the buffer from writing to reading before it is sent.
		data.flip();
		// The same opcode returned by getLatest is used to recognise the matching response below.
		final Razor.OpCode op = getTools().getLatest(Razor.OpCode.GET);
		final ResponseQueue respQ = m_connection.sendRequest(getRequester(),
				op, data, getTimeout(), true);
		boolean messageHandled = false;
	    // The loop ends only when handleDefaultMessages returns true. A matching GET response is
	    // consumed but does not end the loop by itself.
	    while (!messageHandled) {
	    	final Message m = respQ.poll(0);
	    	if (m.m_opCode == op) {
	    		consumeGetResponse(protocol.parseGetResponse(m), lis);
	    	} else {
	    		messageHandled = protocol.handleDefaultMessages(m, lis, true);
	    	}
	    }
	}

	/**
	 * Null means no warnings were ever recorded for the key. An empty list means they were already
	 * processed.
	 */
	protected List<DiagRecord> getPropertyWarnings(RazorVariantKey key) {
	    Map<RazorVariantKey, List<DiagRecord>> propWarnMap =
	        isCustomProperty(key) ? m_customPropWarnings : m_standardPropWarnings;

	    if (!propWarnMap.containsKey(key)) {
	        return null;
	    }

	    return propWarnMap.get(key);
	}

	/**
	 * Choose between using cached custom properties or standard properties.
	 *
	 * @param key who's custom property value is desired
	 * @return &lt;AttributeDataMap&gt; Whichever map should be used to retreive the
	 * property
	 */
	protected AttributeDataMap getPropsToUse(RazorVariantKey key) {
		LogUtilities.logFunctionEntrance(getLogger(), key);

		return isCustomProperty(key) ? m_customProperties : m_standardProperties;
	}

	protected Object getRequester() {
		return m_requester;
	}

	protected ServerConnection getServerConnection() {
		return m_connection;
	}

	protected AttributeDataMap getStandardProps() {
		return m_standardProperties;
	}

	protected Map<RazorVariantKey, Variant> getStandardPropsCache() {
		return m_cachedStandardProperties;
	}

	protected long getTimeout() {
		return m_timeout;
	}

	protected ProtocolTools getTools() {
		return m_connection.getProtocolTools();
	}

	protected abstract boolean isKnownProperty(RazorVariantKey key);

	/**
	 * Post and throw all Error properties.
	 * Note: This should only be called when it is know the map contains a key.
	 * @param key to generate errors for
	 * @throws ErrorException
	 */
	protected void postAndThrowErrorProperties(final RazorVariantKey key, IWarningListener lis)
			throws ErrorException {
		LogUtilities.logFunctionEntrance(getLogger(), key);

		// The assertion runs only with assertions enabled. Callers must check containsKey first.
		assert m_errorProperties.containsKey(key) && !m_errorProperties.get(key).isEmpty();
		final List<ErrorException> errors = m_errorProperties.get(key);

		// Every error is posted as a warning and the last one is thrown. The list is left in
		// place, so the next call repeats this.
		for (ErrorException error : errors) {
			Warning.postErrorExceptionAsWarning(error, lis);
		}
		throw errors.get(errors.size() -1);
	}

	/**
	 * Process any cached diagnostics on the client. If Error is a diagnostic,
	 * throw.
	 *
	 * @param key to process diagnostics for
	 * @param lis for posting warnings
	 */
	protected void processDiagnostics(RazorVariantKey key, IWarningListener lis)
	        throws ErrorException {
	    final List<DiagRecord> diags = getPropertyWarnings(key);

	    if (null == diags) {
	        return;
	    }

	    DiagRecord error = null;
	    // Every record is posted, errors included. The last error seen is remembered for throwing.
	    for (DiagRecord dr : diags) {
	        if (dr.m_isError) {
	            error = dr;
	        }

	        lis.postWarning(Warning.getWarningFromException(dr.generateException(),
	            lis.getMessageSource(), lis.getLocale()));
	    }

	    // Cleared before throwing so each diagnostic is posted only once.
	    diags.clear();

	    if (null != error) {
	        throw error.generateException();
	    }
	}

	/**
	 * Send a property value to the connected server and consume the response.
	 *
	 * @param key the key associated with the property to be set
	 * @param value of this property
	 * @param lis for posting warnings
	 * @throws ErrorException
	 */
	protected void setPropertyOnServer(RazorVariantKey key,
			Variant value,
			IWarningListener lis) throws ErrorException {
		LogUtilities.logFunctionEntrance(getLogger(), key, value);

		assert null != value;
		final IClientProtocol protocol = getTools().getProtocol();
		final ResizableByteBuffer data = new ResizableByteBuffer();

		protocol.writeSetMessage(data, m_handle, Collections.singletonMap(key, value));
		data.flip();
		final Razor.OpCode op = getTools().getLatest(Razor.OpCode.SET);
		final ResponseQueue respQ = m_connection.sendRequest(getRequester(),
				op, data, getTimeout(), true);
		boolean messageHandled = false;
	    while (!messageHandled) {
	    	final Message m = respQ.poll(0);
	    	if (m.m_opCode == op) {
	    		final Map<RazorVariantKey, AttributeRecord> setResp = protocol.parseSetResponse(m);
	    		// A fresh map is needed because consumeSetResponse empties the map it receives.
	    		final Map<RazorVariantKey, Variant> sentProperties = new HashMap<RazorVariantKey, Variant>();
	    		sentProperties.put(key, value);
	    		consumeSetResponse(sentProperties, setResp, lis);
	    	} else {
	    		messageHandled = protocol.handleDefaultMessages(m, lis, true);
	    	}
	    }
	}

	private boolean isCustomProperty(RazorVariantKey key) {
		// A key the server does not know is always custom. The key's own m_isCustom flag counts
		// only once a connection exists and it supports custom properties.
		return (trustIsCustom() && key.m_isCustom) || !isKnownProperty(key);
	}

	protected boolean trustIsCustom() {
		return null != m_connection && getTools().supportsCustomProperties();
	} 
}
