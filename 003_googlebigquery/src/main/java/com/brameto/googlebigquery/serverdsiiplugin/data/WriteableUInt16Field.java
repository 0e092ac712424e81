package com.brameto.googlebigquery.serverdsiiplugin.data;

/**
 * Callers keep the value between 0 and 65535.
 */
public interface WriteableUInt16Field extends WriteableIntegerField
{
	/**
	 * As Java doesn't have unsigned types, we use an int.
	 */
	void setUInt16(int value);
}
