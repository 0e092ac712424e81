/*
 * Read handle giving a signed 32-bit int, returned by addInt32Field.
 */
package com.brameto.googlebigquery.serverdsiiplugin.data;

public interface ReadableInt32Field extends ReadableIntegerField
{
	int getInt32();
}
