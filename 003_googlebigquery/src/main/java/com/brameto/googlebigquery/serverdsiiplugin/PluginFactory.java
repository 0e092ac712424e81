package com.brameto.googlebigquery.serverdsiiplugin;

import java.util.Date;
import java.util.Set;

/**
 * Represents a factory for instances of a plugin.
 */
public interface PluginFactory {
  /**
   * Returns the release date of the plugin.
   */
  Date getReleaseDate();

  /**
   * Returns a set of strings representing DSII API Versions that this plugin
   * supports.
   *
   * @return The set of supported internal API versions.
   */
  Set<String> getSupportedDSIIVersions();

  /**
   * Instantiates a new instance of the plugin with the specified ID and version.
   *
   * @param dsiiVersion The ID of the plugin to create.
   * @param dsiiConfig The plugin version to create.
   * @param warningListener A listener which the plugin can post warnings to.
   * @return A pluginObject.
   */
  Plugin createInstance(String dsiiVersion, String dsiiConfig, WarningListener warningListener);
}
