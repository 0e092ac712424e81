package com.brameto.googlebigquery.client.core;

import com.brameto.googlebigquery.client.exceptions.SCMessageKey;
import com.brameto.googlebigquery.dsi.core.impl.DSIDriver;
import com.brameto.googlebigquery.dsi.core.impl.DSILogger;
import com.brameto.googlebigquery.dsi.core.interfaces.IEnvironment;
import com.brameto.googlebigquery.dsi.core.utilities.Variant;
import com.brameto.googlebigquery.dsi.exceptions.IncorrectTypeException;
import com.brameto.googlebigquery.dsi.exceptions.NumericOverflowException;
import com.brameto.googlebigquery.support.ILogger;
import com.brameto.googlebigquery.support.exceptions.ErrorException;
import com.brameto.googlebigquery.support.exceptions.ExceptionBuilder;
import com.brameto.googlebigquery.support.exceptions.ExceptionUtilities;

/**
 * Implementation of the IDriver interface for the client.
 */
public class SCDriver extends DSIDriver {
  /**
   * Client exception builder.
   */
  public static final ExceptionBuilder s_SCExceptionBuilder =
          new ExceptionBuilder(65536);

  /**
   * Driver logger.
   */
  private ILogger m_log;

  /**
   * Constructor.
   * @throws ErrorException An error occurred constructing the SCDriver.
   */
  public SCDriver() throws ErrorException {
    super();

    m_log = new DSILogger(SCDriverBranding.getLogName(),
         SCDriverBranding.getShowStackTraceLogLevel());

    // Defaults must be set here so the driver properties are filled before any environment is
    // created from this driver.
    setDefaultProperties();

    m_msgSrc.setVendorName(SCDriverBranding.getVendorName());
    // This uses the same 65536 id as s_SCExceptionBuilder; keep the two in step when changing
    // either.
    m_msgSrc.registerMessages(ExceptionUtilities.getPackageName(SCDriver.class) +
            ".ClientMessages", 65536, "JDBCClient");
  }

  /**
   * @see {@link IDriver#createEnvironment()}
   */
  @Override
  public IEnvironment createEnvironment() throws ErrorException {
    return new SCEnvironment(this);
  }

  /**
   * @see {@link IDriver#getDriverLog()}
   */
  @Override
  public ILogger getDriverLog() {
    return m_log;
  }

  /**
   * Sets a driver property.
   */
  public void setDriverProperty(int key, Variant value) throws ErrorException {
    setProperty(key, value);
  }

  /**
   * Releases the driver logger.
   */
  public void unload() {
    // After this call getDriverLog returns null.
    m_log = null;
  }

  /**
   * Queries the driver branding to see if the username/password mapping is enabled
   * (i.e enableUidPwdMapping) and stores the result as a driver property.
   */
  private void checkUidPwdMapping() throws IncorrectTypeException, NumericOverflowException, ErrorException
  {
    int doMapping = SCDriverBranding.isUidPwdMappingEnabled()?1:0;
    // The branding flag is stored as an INT16 of 1 or 0, not as a boolean.
    setProperty(1000, new Variant(Variant.TYPE_INT16, (short)doMapping));
  }

  /**
   * Set the default values for the driver properties.
   * @throws ErrorException An error occurred setting the default values for the driver properties.
   */
  private void setDefaultProperties() throws ErrorException {
    try {
      setProperty(DSIDriver.DSI_DRIVER_DRIVER_NAME,
                  new Variant(Variant.TYPE_WSTRING, SCDriverBranding.getDriverName()));
      setProperty(DSIDriver.DSI_DRIVER_VER,
                  new Variant(Variant.TYPE_WSTRING, SCDriverBranding.getVersionString()));
      setProperty(10, new Variant(Variant.TYPE_INT32,
                  0));
      setProperty(20, new Variant(Variant.TYPE_UINT32,
                  1L));
      checkUidPwdMapping();
      setProperty(1002, new Variant(Variant.TYPE_INT16,
                        (short)(SCDriverBranding.supportsUpdateBatching()? 1 : 0)));
      setProperty(1003, new Variant(Variant.TYPE_INT16,
            (short) 0));
      setProperty(1004, new Variant(Variant.TYPE_INT16,
            (short) 0));
      setProperty(36, new Variant(Variant.TYPE_UINT32,
            7L));
      setProperty(22, new Variant(Variant.TYPE_UINT32,
            (long)0));
      setProperty(34, new Variant(Variant.TYPE_UINT32,
            (long)0));
    }
    catch(Throwable e) {
      // Any Throwable, including runtime errors from branding lookups, surfaces as one general
      // default-properties error.
      throw s_SCExceptionBuilder.createGeneralException(
              SCMessageKey.DRIVER_DEFAULT_PROP_ERR.name());
    }
  }
}
