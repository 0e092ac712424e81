package com.brameto.googlebigquery.client.core;

import com.brameto.googlebigquery.client.communication.ResponseQueue;
import com.brameto.googlebigquery.client.dataengine.SCDataEngine;
import com.brameto.googlebigquery.client.exceptions.SCMessageKey;
import com.brameto.googlebigquery.client.protocol.ProtocolTools;
import com.brameto.googlebigquery.client.protocol.Razor;
import com.brameto.googlebigquery.client.protocol.RazorVariantKey;
import com.brameto.googlebigquery.client.protocol.ResizableByteBuffer;
import com.brameto.googlebigquery.client.protocol.razorutils.StatementPropertyManager;
import com.brameto.googlebigquery.dsi.core.impl.DSIDriver;
import com.brameto.googlebigquery.dsi.core.impl.DSIStatement;
import com.brameto.googlebigquery.dsi.core.utilities.AttributeDataMap;
import com.brameto.googlebigquery.dsi.core.utilities.StmtPropertyKey;
import com.brameto.googlebigquery.dsi.core.utilities.Variant;
import com.brameto.googlebigquery.dsi.core.utilities.impl.future.ConversionConfig;
import com.brameto.googlebigquery.dsi.dataengine.interfaces.IDataEngine;
import com.brameto.googlebigquery.dsi.exceptions.IncorrectTypeException;
import com.brameto.googlebigquery.dsi.exceptions.NumericOverflowException;
import com.brameto.googlebigquery.dsi.utilities.DSIMessageKey;
import com.brameto.googlebigquery.support.LogUtilities;
import com.brameto.googlebigquery.support.exceptions.ErrorException;
import com.brameto.googlebigquery.support.exceptions.ExceptionType;

/**
 * Definition of client specific statement.
 * Handles:
 * <ul>
 * <li>Creating {@link IDataEngine}s.</li>
 * <li>Retrieve and set statement properties, both standard DSI and client defined.</li>
 * </ul>
 *
 */
public class SCStatement extends DSIStatement {

  /**
   * Log strings.
   */
  private static final String PACKAGE = SCStatement.class.getPackage().toString();
  private static final String CLASS = "SCStatement";
  /**
   * Handle for the statements
   */
  private final long m_handle;

  /**
   * Is the statement currently closed.
   */
  private boolean m_isClosed;

  /**
   * Object for controlling access to close/handle fetch.
   */
  private final Object m_closeLock = new Object();
  
  /**
   * The manager of statement properties.
   */
  private final StatementPropertyManager m_propertyManager;

  /**
   * Flag indicating whether to send the release statement protocol message on close.
   * Set once the handle has been requested.
   */
  private boolean m_releaseHandle = false;

  /**
   * Constructor.
   * @param conn The owning connection.
   * @param handle The handle of the statement
   * @param attributes The reusable attributes for the statment
   * @throws ErrorException
   */
  SCStatement(SCConnection conn, long handle, AttributeDataMap attributes) throws ErrorException {
    super(conn);

    LogUtilities.logFunctionEntrance(getLog(), conn, handle);

    m_handle = handle;

    // The statement timeout is read once here and passed to the manager. Later changes reach
    // requests only through sendRequest, which reads it again.
    m_propertyManager = new StatementPropertyManager(
        getAllProperties(),
        getParentConnection().getServerConnection(),
        m_handle,
        this,
        getStatementTimeout(),
        getParentConnection().getConnectionLog(),
        getWarningListener(),
        attributes.getEntrySet());
  }

  /**
   * Get the conversion configuration of the parent connection.
   */
  public ConversionConfig getConversionConfig() {
    return getParentConnection().getConversionConfig();
  }

  /**
   * Clears the properties helper class.
   */
  @Override
  public void close() {
    LogUtilities.logFunctionEntrance(getLog());

    // The same lock guards getHandle, so a handle given out before close is always flagged for
    // release, and one given out after close is only logged.
    synchronized (m_closeLock) {
      // Repeated close calls do nothing after the first.
      if (!m_isClosed) {
        // The release request is sent only if the handle was ever requested through getHandle.
        if (m_releaseHandle) {
          getParentConnection().releaseStatement(this);
        }
        m_propertyManager.clearRetrievedProperties();

        // The statement has been closed.
        m_isClosed = true;
      }
    }
  }

  /**
   * Creates an instance of the client specific IDataEngine.
   */
  @Override
  public IDataEngine createDataEngine() throws ErrorException {
    LogUtilities.logFunctionEntrance(getLog());
    // Cache the statement timeout as the data engine query timeout.
    try {
      // The timeout is stored as UINT64. A failed read from getStatementTimeout stores 0.
      setProperty(DSIStatement.DSI_STMT_QUERY_TIMEOUT, new Variant(Variant.TYPE_UINT64, (long) getStatementTimeout()));
    } catch (IncorrectTypeException e) {
      throw SCDriver.s_SCExceptionBuilder.createGeneralException(SCMessageKey.INTERNAL_ERROR.name(), e);
    } catch (NumericOverflowException e) {
      throw SCDriver.s_SCExceptionBuilder.createGeneralException(SCMessageKey.INTERNAL_ERROR.name(), e);
    }
    return new SCDataEngine(this);
  }

  /**
   * @see {@link IPropertyContainer#getCustomProperty(int)}
   */
  @Override
  public Variant getCustomProperty(int key) throws ErrorException {
    // The key flag is true here and in setCustomProperty, and false in getProperty and
    // setProperty; keep the pairs consistent.
    RazorVariantKey variantKey = new RazorVariantKey(key, true);
    return m_propertyManager.getProperty(variantKey, getWarningListener());
  }

  /**
   * @see {@link IPropertyContainer#getCustomPropertyType(int)}
   */
  @Override
  public int getCustomPropertyType(int key) throws ErrorException {
    // Finding the type costs a full property fetch through the manager.
    return getCustomProperty(key).getType();
  }

  /**
   * @return The handle to the statement on the server.
   */
  public long getHandle() {
    synchronized (m_closeLock) {
      if (m_isClosed) {
        // This message always indicates a bug in a caller.
        getLog().logTrace(PACKAGE, CLASS, "getHandle",
            "Handle requested after statement is closed.");
      }
      else {
        m_releaseHandle = true;
      }
    }
    // The handle is returned even after close; that case is only traced, and no release is
    // flagged.
    return m_handle;
  }

  /**
   * @return The timeout set.
   */
  public int getStatementTimeout() throws ErrorException {
    // This reads the base store directly, bypassing the property manager. Any conversion failure
    // is logged and yields 0.
    Variant timeout = super.getProperty(DSIStatement.DSI_STMT_QUERY_TIMEOUT);
    try {
      return timeout.getInt();
    } catch (Exception e) {
      getLog().logError(PACKAGE, CLASS, "getStatementTimeout",
              "Could not retrieve statement timeout. No timeout set.");
      return 0;
    }
  }

  /**
   * @see {@link DSIStatement#getParentConnection()}
   */
  @Override
  public SCConnection getParentConnection() {
    return (SCConnection) super.getParentConnection();
  }
  

  /**
   * @see {@link IPropertyContainer#getProperty(int)}
   */
  @Override
  public Variant getProperty(int key) throws ErrorException {
    RazorVariantKey variantKey = new RazorVariantKey(key, false);
    return m_propertyManager.getProperty(variantKey, getWarningListener());
  }

  /**
   * Access to the protocol tools interface for row translation.
   */
  public ProtocolTools getProtocolTools() {
    return getParentConnection().getProtocolTools();
  }

  /**
   * @see {@link IPropertyContainer#isCustomProperty(int)}
   */
  @Override
  public boolean isCustomProperty(int key) {
    // Any key outside the standard statement property keys is custom.
    return !StmtPropertyKey.keySet().contains(key);
  }

  /**
   * @see {@link IPropertyContainer#setCustomProperty(int, com.brameto.googlebigquery.dsi.core.utilities.Variant)}
   */
  @Override
  public void setCustomProperty(int key, Variant value) throws ErrorException {
    LogUtilities.logFunctionEntrance(getLog(), key, value);

    // Check for Null
    if (null == value) {
      // A null value is rejected before any key is built or the manager is called.
      throw DSIDriver.s_DSIMessages.createGeneralException(
              DSIMessageKey.INVALID_PROPMAP.name(), ExceptionType.DEFAULT);
    }
    RazorVariantKey variantKey = new RazorVariantKey(key, true);
    m_propertyManager.setProperty(variantKey, value, getWarningListener());
  }

  /**
   * @see {@link IPropertyContainer#setProperty(int, com.brameto.googlebigquery.dsi.core.utilities.Variant)}
   */
  @Override
  public void setProperty(int key, Variant value) throws ErrorException {
    LogUtilities.logFunctionEntrance(getLog(), key, value);

    // Check for Null
    if (null == value) {
      throw DSIDriver.s_DSIMessages.createGeneralException(
             DSIMessageKey.INVALID_PROPMAP.name(), ExceptionType.DEFAULT);
    }
    RazorVariantKey variantKey = new RazorVariantKey(key, false);
    // Skip setting a value that was already retrieved and is unchanged.
    if (!m_propertyManager.getRetrievedProperties().contains(key) || !super.getProperty(key).equals(value)) {
      m_propertyManager.setProperty(variantKey, value, getWarningListener());
    }
  }

  /**
   * Sends an request for the statement, and returns the received response.
   */
  public ResponseQueue sendRequest(ResizableByteBuffer data, Razor.OpCode opCode, boolean waitForInc) throws ErrorException {
    // The timeout is read again on every request, so a changed timeout applies from the next
    // request.
    return getParentConnection().sendRequest(this, data, opCode, getStatementTimeout(), waitForInc);
  }
}
