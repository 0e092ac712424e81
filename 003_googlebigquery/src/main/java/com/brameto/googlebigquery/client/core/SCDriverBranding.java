package com.brameto.googlebigquery.client.core;

import com.brameto.googlebigquery.dsi.ProductVersion;
import com.brameto.googlebigquery.support.LogLevel;

import java.io.IOException;
import java.io.InputStream;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;

/**
 * Driver branding configuration.
 */
public class SCDriverBranding {
  /**
   * Properties of the client.
   */
  private static final Properties s_clientProperies = new Properties();

  /**
   * Constructor.
   */
  private SCDriverBranding() {
    // Intentionally empty. This class should not be instantiated.
  }

  /**
   * Property to enable UID/PWD mapping.
   */
  private static final String UID_PWD_MAPPING_KEY = "enableUidPwdMapping";

  /**
   * Default value of UID_PWD_MAPPING_KEY.
   */
  private static final boolean PWD_MAPPING_DEFAULT = true;

  /**
   * Gets local property of driver with UID/PWD mapping on/off.
   *
   * @return A flag whether UID/PWD mapping is enabled.
   */
  public static boolean isUidPwdMappingEnabled() {
    if (s_clientProperies.containsKey(UID_PWD_MAPPING_KEY)) {
      // Any value other than exactly "0" enables mapping, so "false" or "no" still leave it on.
      return !s_clientProperies.get(UID_PWD_MAPPING_KEY).equals("0");
    }
    else {
      return PWD_MAPPING_DEFAULT;
    }
  }

  /**
   * Key for the driver name property.
   */
  private static final String DRIVER_NAME_KEY = "driverName";

  /**
   * Default value for the DRIVER_NAME_KEY property.
   */
  private static final String DRIVER_NAME_DEFAULT = "SimbaJDBCClient";

  /**
   * Gets the driver name.
   * 
   * @return The driver name.
   */
  public static String getDriverName() {
    if (s_clientProperies.containsKey(DRIVER_NAME_KEY)) {
      return (String) s_clientProperies.get(DRIVER_NAME_KEY);
    }
    else {
      return DRIVER_NAME_DEFAULT;
    }
  }

  /**
   * Key for the log name property.
   */
  private static final String LOG_NAME_KEY = "logName";

  /**
   * Default value for LOG_NAME_KEY property.
   */
  private static final String LOG_NAME_DEFAULT = "SimbaJDBCClient_driver.log";

  /**
   * Get the driver log name.
   * 
   * @return The driver log name.
   */
  public static String getLogName() {
    if (s_clientProperies.containsKey(LOG_NAME_KEY)) {
      return (String) s_clientProperies.get(LOG_NAME_KEY);
    }
    else {
      return LOG_NAME_DEFAULT;
    }
  }

  /**
   * Key for the sub-protocol property.
   */
  private static final String SUB_PROTOCOLS_KEY = "subProtocols";

  /**
   * Default value for the canonical sub-protocol.
   */
  private static final String CANONICAL_SUB_PROTOCOL_DEFAULT = "simba";

  /**
   * Default value for the SUB_PROTOCOLS_KEY.
   */
  private static final Set<String> SUB_PROTOCOLS_DEFAULT =
          Collections.singleton(CANONICAL_SUB_PROTOCOL_DEFAULT);

  /**
   * The canonical sub-protocol (i.e. the most up-to-date).
   */
  private static String s_canonicalSubProtocol;

  /**
   * The acceptable sub-protocols.
   */
  private static Set<String> s_acceptedSubProtocols;

  /**
   * Get the canonical (i.e. most up-to-date) sub-protocol.
   * 
   * @return The sub-protocol.
   */
  public static String getCanonicalSubProtocol() {
    return s_canonicalSubProtocol;
  }

  /**
   * Key for the version string property.
   */
  private static final String VERSION_STRING_KEY = "versionString";

  /**
   * Key for the major version property.
   */
  private static final String MAJOR_VERSION_KEY = "majorVersion";

  /**
   * Key for the minor version property.
   */
  private static final String MINOR_VERSION_KEY = "minorVersion";

  /**
   * Get the driver version string.
   *
   * @return the driver version string.
   */
  public static String getVersionString() {
    if (s_clientProperies.containsKey(VERSION_STRING_KEY)) {
      return (String) s_clientProperies.get(VERSION_STRING_KEY);
    }
    else {
      // With no versionString, the major and minor versions are padded to two digits: major 2,
      // minor 5 gives "02.05.0000".
      return MessageFormat.format("{0,number,00}.{1,number,00}.0000",
              getMajorVersion(), getMinorVersion());
    }
  }

  /**
   * Get the driver major version.
   *
   * @return the driver major version.
   */
  public static int getMajorVersion() {
    if (s_clientProperies.containsKey(MAJOR_VERSION_KEY)) {
      // The value is parsed without trimming; a non-numeric or blank value throws
      // NumberFormatException to every caller.
      return Integer.parseInt((String) s_clientProperies
              .get(MAJOR_VERSION_KEY));
    }
    else {
      return ProductVersion.VER_MAJOR;
    }
  }

  /**
   * Get the driver minor version.
   *
   * @return the driver minor version.
   */
  public static int getMinorVersion() {
    if (s_clientProperies.containsKey(MINOR_VERSION_KEY)) {
      return Integer.parseInt((String) s_clientProperies
              .get(MINOR_VERSION_KEY));
    }
    else {
      return ProductVersion.VER_MINOR;
    }
  }

  /**
   * The client vendor name property key.
   */
  private static final String VENDOR_NAME_KEY = "vendorName";

  /**
   * The default value for VENDOR_NAME_KEY.
   */
  private static final String VENDOR_NAME_DEFAULT = "Simba";

  /**
   * Get the vendor name.
   *
   * @return the vendor name.
   */
  public static String getVendorName() {
    if (s_clientProperies.containsKey(VENDOR_NAME_KEY)) {
      return (String) s_clientProperies.get(VENDOR_NAME_KEY);
    }
    else {
      return VENDOR_NAME_DEFAULT;
    }
  }

  /**
   * The client service class property key.
   */
  private static final String SERVICE_CLASS = "serviceClass";
  
  /**
   * The client service name property key.
   */
  private static final String SERVICE_NAME = "serviceName";

  /**
   * The client service class default
   */
  private static final String SERVICE_CLASS_DEFAULT = "SimbaServer";

  /**
   * The client service name default
   */
  private static final String SERVICE_NAME_DEFAULT = "";
  
  /**
   * Get the service class name.
   *
   * @return The service class name.
   */
  public static String getServiceClass() {
    if (s_clientProperies.containsKey(SERVICE_CLASS)) {
      return (String) s_clientProperies.get(SERVICE_CLASS);
    }
    else {
      return SERVICE_CLASS_DEFAULT;
    }
  }

  /**
   * Get the service name.
   *
   * @return The service name.
   */
  public static String getServiceName() {
    if (s_clientProperies.containsKey(SERVICE_NAME)) {
      return (String) s_clientProperies.get(SERVICE_NAME);
    }
    else {
      return SERVICE_NAME_DEFAULT;
    }
  }

  /**
   * Check the branding if the supplied sub-protocol is supported.
   *
   * @param subProtocol The sub-protocol to check if it is acceptable.
   * @return true if the sub-protocol is acceptable, false otherwise.
   */
  public static boolean acceptsSubProtocol(String subProtocol) {
    // The match is exact and case-sensitive against the set built at class load, which is never
    // null after the static block.
    return s_acceptedSubProtocols.contains(subProtocol);
  }

  /**
   * Property name for supporting the default port.
   */
  private static final String SUPPORTS_DEFAULT_PORT_KEY =
          "defaultPortAllowed";

  /**
   * Default value for the default port supported property.
   */
  private static final boolean SUPPORTS_DEFAULT_PORT = true;

  /**
   * Check the branding if the client supports the default port.
   *
   * @return true if the default port is supported, false otherwise.
   */
  public static boolean supportsDefaultPort() {
    if (s_clientProperies.containsKey(SUPPORTS_DEFAULT_PORT_KEY)) {
      // Boolean.valueOf is true only for "true" in any case; "yes" or "1" yield false. The other
      // boolean flags read the same way.
      return Boolean.valueOf((String) s_clientProperies
              .get(SUPPORTS_DEFAULT_PORT_KEY));
    }
    else {
      return SUPPORTS_DEFAULT_PORT;
    }
  }

  /**
   * Property name for the default port.
   */
  private static final String DEFAULT_PORT_KEY = "defaultPort";

  /**
   * Value for the default port.
   */
  private static final int DEFAULT_PORT = 1543;

  /**
   * Get the port the driver should connect to when one is not specified.
   *
   * @return the default port.
   */
  public static int getDefaultPort() {
    // -1 means there is no default port. It is returned even when defaultPort is also set.
    if (!supportsDefaultPort()) {
      return -1;
    }

    if (s_clientProperies.containsKey(DEFAULT_PORT_KEY)) {
      return Integer.parseInt((String) s_clientProperies
              .get(DEFAULT_PORT_KEY));
    }
    else {
      return DEFAULT_PORT;
    }
  }

  /**
   * Property name for chime over TCP against chime over HTTP.
   */
  private static final String USE_TCP_CHIME_KEY = "useTcpChime";

  /**
   * Default value for the use-TCP-chime property.
   */
  private static final boolean USE_TCP_CHIME_DEFAULT = false;

  /**
   * Check the branding if the client should use TCP chime.
   *
   * @return true for TCP chime, false for HTTP chime.
   */
  public static boolean useTcpChime() {
    if (s_clientProperies.containsKey(USE_TCP_CHIME_KEY)) {
      return Boolean.valueOf((String) s_clientProperies
              .get(USE_TCP_CHIME_KEY));
    }
    else {
      return USE_TCP_CHIME_DEFAULT;
    }
  }


  /**
   * Property name to support update batching.
   */
  private static final String SUPPORTS_UPDATE_BATCHING_KEY = "supportsUpdateBatching";

  /**
   * Default value for the support of update batching
   */
  private static final boolean SUPPORTS_UPDATE_BATCHING_DEFAULT = false;

  /**
   * Check the branding if the client should enable update batching
   * @return true if driver should support update batching or false if not
   */
  public static boolean supportsUpdateBatching(){
    if(s_clientProperies.containsKey(SUPPORTS_UPDATE_BATCHING_KEY)) {
      return Boolean.valueOf((String) s_clientProperies.get(SUPPORTS_UPDATE_BATCHING_KEY));
    } else {
      return SUPPORTS_UPDATE_BATCHING_DEFAULT;
    }
  }

  /**
   * The log level for stack traces property key.
   */
  private static final String SHOW_STACK_TRACE_KEY = "showStackTrace";

  /**
   * The default value for log level for stack traces.
   */
  private static final String SHOW_STACK_TRACE_DEFAULT = "Trace";

  /**
   * Gets the log level for stack traces.
   * 
   * @return The log level for stack traces.
   */
  public static LogLevel getShowStackTraceLogLevel() {
    if (s_clientProperies.containsKey(SHOW_STACK_TRACE_KEY)) {
      return LogLevel.getLogLevel((String) s_clientProperies
              .get(SHOW_STACK_TRACE_KEY));
    }
    else {
      return LogLevel.getLogLevel(SHOW_STACK_TRACE_DEFAULT);
    }
  }

  /**
   * The client namespace prefix.
   */
  private static final String CLIENT_PREFIX = "clientPrefix";

  /**
   * The default value for the client namespace prefix.
   */
  private static final String CLIENT_PREFIX_DEFAULT = "";

  /**
   * Gets the client namespace prefix.
   *
   * @return The client namespace prefix.
   */
  public static String getClientPrefix() {
    if (s_clientProperies.containsKey(CLIENT_PREFIX)) {
      return (String) s_clientProperies.get(CLIENT_PREFIX);
    }
    else {
      return CLIENT_PREFIX_DEFAULT;
    }
  }
  
  /**
   * The branding key for checking truncation and overflow.
   */
  private static final String CHECK_TRUNCATION_AND_OVERFLOW_KEY =
    "checkTruncationAndOverflow";
  
  /**
   * The default value for checking truncation and overflow.
   */
  private static final boolean CHECK_TRUNCATION_AND_OVERFLOW_DEFAULT = true;
  
  /**
   * Gets whether or not the client checks truncation and overflow.
   * 
   * @return The boolean value for CHECK_TRUNCATION_AND_OVERFLOW_KEY.
   */
  public static boolean checkTruncationAndOverflow() {
    if (s_clientProperies.containsKey(CHECK_TRUNCATION_AND_OVERFLOW_KEY)) {
      return Boolean.valueOf((String) s_clientProperies
              .get(CHECK_TRUNCATION_AND_OVERFLOW_KEY));
    }
    else {
      return CHECK_TRUNCATION_AND_OVERFLOW_DEFAULT;
    }
  }

  /**
   * Load the client properties. Placed after all field declarations so the
   * defaults are initialized before use.
   */
  static {
    // This runs once at class load. client.properties is looked up relative to this class's
    // package. If the file is missing, every getter falls back to its default. An IOException
    // aborts class initialization, and each later use of the class fails.
    try {
      InputStream clientProps = SCDriverBranding.class.getResourceAsStream(
              "client.properties");
      if (null != clientProps) {
        try {
          s_clientProperies.load(clientProps);
        }
        finally {
          // The stream is closed even when load throws.
          clientProps.close();
        }
      }
    }
    catch (IOException e) {
      throw new RuntimeException(e);
    }

    if (s_clientProperies.containsKey(SUB_PROTOCOLS_KEY)) {
      // subProtocols is colon-separated and its first entry is canonical: "a:b" gives canonical
      // "a" and accepts {"a", "b"}.
      String[] subProtocols = ((String) s_clientProperies
              .get(SUB_PROTOCOLS_KEY)).split(":");
      s_canonicalSubProtocol = subProtocols[0];
      s_acceptedSubProtocols = new HashSet<String>(
              Arrays.asList(subProtocols));
    }
    else {
      s_canonicalSubProtocol = CANONICAL_SUB_PROTOCOL_DEFAULT;
      // The default set is an immutable singleton shared by all callers.
      s_acceptedSubProtocols = SUB_PROTOCOLS_DEFAULT;
    }
  }
}
