/*
 * Shared base of integer read handles, so any of them can be read as a boolean.
 */
package com.brameto.googlebigquery.serverdsiiplugin.data;

public interface ReadableIntegerField
{
	boolean getBoolean();
}
