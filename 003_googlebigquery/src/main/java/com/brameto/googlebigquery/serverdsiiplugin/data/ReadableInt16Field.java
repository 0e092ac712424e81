/*
 * Read handle giving a signed 16-bit short, returned by addInt16Field.
 */
package com.brameto.googlebigquery.serverdsiiplugin.data;

public interface ReadableInt16Field extends ReadableIntegerField
{
	short getInt16();
}
