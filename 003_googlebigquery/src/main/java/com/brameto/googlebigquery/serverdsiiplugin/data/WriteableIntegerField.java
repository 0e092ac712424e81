/*
 * Shared base of integer write handles, so any of them accepts a boolean.
 */
package com.brameto.googlebigquery.serverdsiiplugin.data;

public interface WriteableIntegerField
{
	void setBoolean(boolean value);
}
