package com.brameto.googlebigquery.googlebigquery.client;

/**
 * Types of acceptable key files.
 *
 */
enum KeyFileType {
  JSON, P12, PLAINTEXT
}
