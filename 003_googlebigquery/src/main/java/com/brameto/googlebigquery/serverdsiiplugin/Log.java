package com.brameto.googlebigquery.serverdsiiplugin;

/**
 * Provides the functionality to log information to the driver's log file.
 */
public interface Log {
  /**
   * Declared from OFF through TRACE, so ordinal follows this order.
   */
  public enum Level {
    OFF, FATAL, ERROR, WARNING, INFO, DEBUG, TRACE
  }

  void log(Level level, String codePackage, String codeClass, String codeFunction,
           String message);

  Level getLogLevel();
}
