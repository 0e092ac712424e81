/*
 * Write handle taking a signed 64-bit long, returned by addInt64Field.
 */
package com.brameto.googlebigquery.serverdsiiplugin.data;

public interface WriteableInt64Field extends WriteableIntegerField
{
	void setInt64(long value);
}
