/*
 * Unsigned 64-bit write handle, set either from a long or from a BigInteger.
 */
package com.brameto.googlebigquery.serverdsiiplugin.data;

import java.math.BigInteger;

public interface WriteableUInt64Field extends WriteableIntegerField
{
	void setUInt64AsLong(long value);
	void setUInt64(BigInteger value);
}
