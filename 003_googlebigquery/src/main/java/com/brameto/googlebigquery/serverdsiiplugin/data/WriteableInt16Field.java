/*
 * Write handle taking a signed 16-bit short, returned by addInt16Field.
 */
package com.brameto.googlebigquery.serverdsiiplugin.data;

public interface WriteableInt16Field extends WriteableIntegerField
{
	void setInt16(short value);
}
