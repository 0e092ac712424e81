/*
 * Write handle taking a signed 8-bit byte, returned by addInt8Field.
 */
package com.brameto.googlebigquery.serverdsiiplugin.data;

public interface WriteableInt8Field extends WriteableIntegerField
{
	void setInt8(byte value);
}
