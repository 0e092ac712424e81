package com.brameto.googlebigquery.serverdsiiplugin.data;

/**
 * The maximum is 4294967295, and negative values are outside the range as well.
 */
public interface WriteableUInt32Field extends WriteableIntegerField
{
	/**
	 * As Java doesn't have unsigned types, we use a long. Callers of this
	 * must be certain if the number is <= unsigned 32 bit max.
	 */
	void setUInt32(long value);
}
