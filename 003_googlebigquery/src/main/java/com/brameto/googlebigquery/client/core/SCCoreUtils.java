package com.brameto.googlebigquery.client.core;

import java.util.Enumeration;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

/**
 * Client Core Utilities.
 */
public class SCCoreUtils {

  /**
   * Delimiter between URL host/port ({h1}, {h2}, ...) and properties sections
   * Full sub-name format:
   * //{h1},{h2},...{hN};key1=value1;key2=value2...;keyK=valueK
   */
  private static final String KEY_VALUE_DELIMITER = ";";

  /**
   * Delimiter between key/value.
   * key=value
   */
  private static final String VALUE_DELIMITER = "=";

  /**
   * Prefix before the URL host/port list.
   * //{h1},{h2},...,{hN}
   */
  private static final String HOST_DELIMITER = "//";

  /**
   * Parse the URL sub-name section and adds any found
   * sub-name key/value pairs to the {@link Properties} object
   *
   * @param subName    the Sub-name section of the URL. Sub-name is everything
   *                   after the sub-protocol (i.e. jdbc:mydatabase:) and before
   *                   the parameters (i.e. ?key=param&key2=param2)
   *
   * @param properties the {@link Properties} to store any found key/value pairs
   *                   into from the sub-name section
   *
   * @return true if sub-name was parsed successfully, false otherwise
   */
  public static boolean parseSubName(final String subName, Properties properties) {

    if (null == subName || subName.isEmpty() || !subName.startsWith(HOST_DELIMITER)) {
      return false;
    }

    // Drop the "//" prefix: "//h1,h2;a=1;b=2" leaves "h1,h2;a=1;b=2". Leading blanks already
    // failed the startsWith check above.
    String curSubName = subName.trim().substring(HOST_DELIMITER.length());
    if (curSubName.isEmpty()) {
      return false;
    }

    // Host items
    String hosts;
    String properties_str;
    // Only the first ';' separates hosts from properties: the example gives hosts "h1,h2" and
    // properties "a=1;b=2".
    int index = curSubName.indexOf(KEY_VALUE_DELIMITER);
    if (0 < index) {
      // ip1,ip2;key=value;
      hosts = curSubName.substring(0, index);
      properties_str = curSubName.substring(index + 1);
    }
    else {
      // ip1,ip2
      hosts = curSubName;
      properties_str = "";
    }

    // Keys compare without case, so "uid" and "UID" land in one entry and the later one wins.
    Map<String, String> props = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);

    props.put(SCPropertyKey.URL_SERVERS, hosts);

    // Refine properties and add them to map
    if (!properties_str.isEmpty()) {
      String[] property_list = properties_str.split(KEY_VALUE_DELIMITER);

      for (String property_item : property_list) {
        // A limit of 2 keeps later '=' in the value: "PWD=a=b" gives "a=b". An item with no '=' is
        // stored with an empty value.
        String[] property = property_item.split(VALUE_DELIMITER, 2);
        if (2 > property.length) {
          props.put(property[0], "");
        }
        else {
          // The server list may only come from the host section. Returning here leaves the
          // caller's properties unchanged.
          if (property[0].equals(SCPropertyKey.URL_SERVERS)) {
            return false;
          }
          props.put(property[0], property[1]);
        }
      }
    }

    // re-assign properties if any pre-set property is not present
    Enumeration<?> e = properties.keys();
    // URL values take precedence; pre-set properties only fill keys the URL did not supply. Every
    // key is cast to String, so a non-String key throws ClassCastException.
    while(e.hasMoreElements()) {
      String key = (String) e.nextElement();
        if (!props.containsKey(key)) {
          props.put(key, properties.getProperty(key));
        }
    }

    // The caller's properties are replaced only after parsing succeeds. Every false return happens
    // before this point.
    properties.clear();
    properties.putAll(props);

    return true;
  }
}
