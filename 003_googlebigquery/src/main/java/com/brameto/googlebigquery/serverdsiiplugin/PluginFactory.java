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
   * Instantiates a new instance of the plugin for the specified DSII version and configuration.
   *
   * @param dsiiVersion The DSII version the plugin is created for (one of getSupportedDSIIVersions()).
   * @param dsiiConfig The DSII configuration.
   * @param warningListener A listener which the plugin can post warnings to.
   * @return A pluginObject.
   */
  Plugin createInstance(String dsiiVersion, String dsiiConfig, WarningListener warningListener);
}
