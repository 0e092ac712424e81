/*
 * Read handle giving a signed 64-bit long, returned by addInt64Field.
 */
package com.brameto.googlebigquery.serverdsiiplugin.data;

public interface ReadableInt64Field extends ReadableIntegerField
{
	long getInt64();
}
