/*
 * Reports the current row index, whether the value is null, and whether streams can be returned,
 * and it supplies them.
 */
package com.brameto.googlebigquery.serverdsiiplugin.data;

import com.brameto.googlebigquery.serverdsiiplugin.exceptions.PluginException;

import java.io.InputStream;

public interface Deserializer
{
	int getCurrentRow();
	boolean isNull();
	boolean canReturnStreams();
	InputStream getStream() throws PluginException;
}
