package com.brameto.googlebigquery.googlebigquery.client;

/**
 * Types of acceptable key files.
 *
 */
public enum KeyFileType {
  /**
   * PLAINTEXT covers every key string that ends in neither .json nor .p12.
   */
  JSON, P12, PLAINTEXT
}
