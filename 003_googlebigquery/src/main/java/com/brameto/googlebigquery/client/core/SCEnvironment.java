package com.brameto.googlebigquery.client.core;

import com.brameto.googlebigquery.client.exceptions.SCMessageKey;
import com.brameto.googlebigquery.dsi.core.impl.DSIEnvironment;
import com.brameto.googlebigquery.dsi.core.interfaces.IConnection;
import com.brameto.googlebigquery.support.LogUtilities;
import com.brameto.googlebigquery.support.exceptions.ErrorException;
import com.brameto.googlebigquery.support.security.ICredentials;

/**
 * Definition of the IEnvironment interface.
 */
public class SCEnvironment extends DSIEnvironment {

  /**
   * Constructor.
   *
   * @param parentDrv The parent driver.
   * @throws ErrorException An error occurred while creating the SCEnvironment.
   */
  protected SCEnvironment(SCDriver parentDrv) throws ErrorException {
    super(parentDrv);
  }

  /**
   * @see {@link IEnvironment#close()}
   */
  @Override
  public void close() {
    // Nothing to close.
  }

  /**
   * @see {@link IEnvironment#createConnection()}
   */
  @Override
  public IConnection createConnection() throws ErrorException {
    LogUtilities.logFunctionEntrance(getLog());

    // With no credentials, null is passed to SCConnection.
    return new SCConnection(this, null);
  }

  /**
   * @see {@link IEnvironment#createConnection(ICredentials)}
   */
  @Override
  public IConnection createConnection(ICredentials credentials) throws ErrorException {
    // An explicit credentials argument must be non-null. A null is rejected instead of taking the
    // no-credentials path above.
    if (credentials == null) {
      throw SCDriver.s_SCExceptionBuilder.createGeneralException(
              SCMessageKey.INVALID_NULL_ARG_ERR.name(),
              new String[]{"IIntegratedSecurityManager"});
    }

    return new SCConnection(this, credentials);
  }
}
