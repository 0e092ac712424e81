/*
 * Read handle giving a signed 8-bit byte, returned by addInt8Field.
 */
package com.brameto.googlebigquery.serverdsiiplugin.data;

public interface ReadableInt8Field extends ReadableIntegerField
{
	byte getInt8();
}
