package com.brameto.googlebigquery.serverdsiiplugin.data;

import java.math.BigInteger;

public interface ReadableUInt64Field extends ReadableIntegerField
{
	/**
	 * Caller must ensure that it is safe to cast the unsigned to a signed.
	 */
	long getUInt64AsLong();
	/**
	 * A BigInteger covers the whole range up to 18446744073709551615, which getUInt64AsLong
	 * cannot.
	 */
	BigInteger getUInt64();
}
