/*
 * Adapts an IWarningListener to the plugin WarningListener interface: each posted SQLWarning
 * becomes a Warning and is forwarded to the wrapped listener.
 */
package com.brameto.googlebigquery.client.dataengine;

import com.brameto.googlebigquery.serverdsiiplugin.WarningListener;
import com.brameto.googlebigquery.support.IWarningListener;
import com.brameto.googlebigquery.support.Warning;

import java.sql.SQLWarning;

public class PluginWarningListener implements WarningListener
{
  private final IWarningListener m_wrapped;

  public PluginWarningListener(final IWarningListener wrapped)
  {
    // Rejecting null up front lets postWarning forward without checking.
    if (wrapped == null)
    {
      throw new NullPointerException();
    }

    m_wrapped = wrapped;
  }

  @Override
  public void postWarning(final SQLWarning warning)
  {
    m_wrapped.postWarning(toWarning(warning));
  }

  private Warning toWarning(final SQLWarning warning)
  {
    // Only the SQL state and localized message are carried over.
    return new Warning(
        warning.getSQLState(),
        warning.getLocalizedMessage());
  }
}
