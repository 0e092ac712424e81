package com.brameto.googlebigquery.googlebigquery.client;

import com.brameto.googlebigquery.googlebigquery.core.BQDriver;
import com.brameto.googlebigquery.googlebigquery.exceptions.BQMessageKey;
import com.brameto.googlebigquery.support.exceptions.ErrorException;

/**
 * Abstraction of the service key in Google BigQuery service to manage how different file types are handled.
 */
public class BQServiceKey {
  /**
   * Key file name extensions.
   */
  private static final String JSON_SUFFIX = ".json";
  private static final String P12_SUFFIX = ".p12";

  /**
   * Private key string.
   */
  private String key;

  /**
   * Type of key file.
   */
  private KeyFileType type;

  /**
   * Instantiates the class using the specified key file.
   *
   * @param keyFile
   *          A key file.
   * @throws ErrorException
   */
  public BQServiceKey(String keyFile) throws ErrorException {
    // The string is kept unchanged, and only its ending decides the type. A null keyFile throws
    // NullPointerException in endsWith.
    key = keyFile;
    type = getKeyFileExtension(keyFile);
  }

  /**
   * Returns the private key file.
   *
   * @return The key file.
   */
  public String getKey() {
    return key;
  }

  /**
   * Returns the private key file type.
   *
   * @return The key file type.
   */
  public KeyFileType getType() {
    return type;
  }

  /**
   * Discover the type of file passed in by checking the filename extension.
   *
   * @param keyFile
   *          The key file to test.
   * @return The file type.
   * @throws ErrorException
   *           The key file is an unsupported type.
   */
  private KeyFileType getKeyFileExtension(String keyFile) throws ErrorException {
    KeyFileType fileExt;
    // The suffix match is case-sensitive, so "key.JSON" is classed as PLAINTEXT.
    boolean hasJSONExt = keyFile.endsWith(JSON_SUFFIX);
    boolean hasP12Ext = keyFile.endsWith(P12_SUFFIX);
    // A string ending in neither suffix is classed PLAINTEXT rather than rejected. JSON is tested
    // before P12.
    if (!(hasJSONExt || hasP12Ext)) {
      fileExt = KeyFileType.PLAINTEXT;
    } else if (hasJSONExt) {
      fileExt = KeyFileType.JSON;
    } else if (hasP12Ext) {
      fileExt = KeyFileType.P12;
    } else {
      throw BQDriver.s_BQMessages.createGeneralException(BQMessageKey.CONN_INVALID_PVT_KEY_FILE.name());
    }
    return fileExt;
  }
}
