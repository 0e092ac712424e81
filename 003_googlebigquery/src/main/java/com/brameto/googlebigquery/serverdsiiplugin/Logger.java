package com.brameto.googlebigquery.serverdsiiplugin;

/**
 * The interface implemented by plugin internals which need a log object.
 */
public interface Logger {
  /**
   * Hands the implementer the log it writes its messages to.
   */
  void setLog(Log log);
}
