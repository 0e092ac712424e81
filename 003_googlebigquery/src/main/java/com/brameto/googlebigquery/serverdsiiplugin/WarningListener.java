package com.brameto.googlebigquery.serverdsiiplugin;

import java.sql.SQLWarning;

/**
 * Provides the ability to send warnings to the driver's warning system.
 */
public interface WarningListener {
  /**
   * Posts a warning to the driver's warning system.
   *
   * @param warning An SQLWarning object to post to the driver.
   */
  void postWarning(SQLWarning warning);
}
