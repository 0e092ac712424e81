package com.brameto.googlebigquery.client.core;

import com.brameto.googlebigquery.dsi.utilities.DSIPropertyKey;

/**
 * Definition of property keys.  This includes both connection and statement properties.
 */
public class SCPropertyKey extends DSIPropertyKey {

  /**
   * The client namespace prefix.
   */
  public static final String CLIENT_PREFIX = SCDriverBranding.getClientPrefix();

  /**
   * User's name for creating the connection Property
   */
  public static final String USER = "UID";

  /**
   * User's password for creating the connection Property
   */
  public static final String PW = "PWD";

  /**
   * Whether to use SSL
   */
  public static final String USE_SSL = CLIENT_PREFIX + "UseSsl";

  /**
   * Connection Certificate Authority File
   */
  public static final String SSL_TRUSTSTORE_PATH = CLIENT_PREFIX + "TrustedStorePath";

  /**
   * Connection Certificate Authority Password
   */
  public static final String SSL_TRUSTSTORE_PW = CLIENT_PREFIX + "TrustedStorePassword";  

  /**
   * Connection hostname verification
   */
  public static final String SSL_ALLOW_HOST_MISMATCH = CLIENT_PREFIX + "SSLAllowHostMismatch";  

  /**
   * Connection expired certificate verification
   */
  public static final String SSL_ALLOW_EXPIRED_CERT = CLIENT_PREFIX + "SSLAllowExpiredCert"; 
  
  /**
   * Connection Certificate
   */
  public static final String SSL_CERT_FILE = CLIENT_PREFIX + "SSLCACertFile"; 

  /**
   * Database Login Timeout
   */
  public static final String LOGIN_TIMEOUT = CLIENT_PREFIX + "LoginTimeout";
  
  /**
   * Default Database Login Timeout
   */  
  public static final int DEFAULT_LOGIN_TIMEOUT = 60;

  /**
   * Whether to use integrated security
   */  
  public static final String USE_INTEGRATED_SECURITY = CLIENT_PREFIX + "UseIntegratedSecurity";  

  /**
   * Service principal name
   */    
  public static final String SERVICE_PRINCIPAL_NAME = CLIENT_PREFIX + "ServicePrincipalName";
  
  /**
   * Database Connection Timeout
   */
  public static final String CONNECTION_TIMEOUT = CLIENT_PREFIX + "ConnectionTimeout";
  
  /**
   * Default Connection Timeout
   */  
  public static final int DEFAULT_CONNECTION_TIMEOUT = 0;

  /**
   * URL Server list
   */
  public static final String URL_SERVERS = CLIENT_PREFIX + "URLServers";

  /**
   * Database Clustering
   */
  public static final String ENABLE_CLUSTER = CLIENT_PREFIX + "EnableClustering";

  /**
   * Service Name
   */
  public static final String SERVICE_NAME = CLIENT_PREFIX + "ServiceName";

  /**
   * Service Class
   */
  public static final String SERVICE_CLASS = CLIENT_PREFIX + "ServiceClass";
}
