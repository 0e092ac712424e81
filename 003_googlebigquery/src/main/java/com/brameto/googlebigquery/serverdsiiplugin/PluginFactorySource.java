package com.brameto.googlebigquery.serverdsiiplugin;

import java.util.UUID;

/**
 * Provides PluginFactory objects on demand from available plugin classes.
 */
public interface PluginFactorySource {
  /**
   * Retrieves an object which can produce new Plugins based on the requested
   * type.
   */
  PluginFactory getFactoryFor(UUID dsiiType);
}
