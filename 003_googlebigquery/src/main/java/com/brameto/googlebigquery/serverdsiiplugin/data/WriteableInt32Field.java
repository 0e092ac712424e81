/*
 * Write handle taking a signed 32-bit int, returned by addInt32Field.
 */
package com.brameto.googlebigquery.serverdsiiplugin.data;

public interface WriteableInt32Field extends WriteableIntegerField
{
	void setInt32(int value);
}
