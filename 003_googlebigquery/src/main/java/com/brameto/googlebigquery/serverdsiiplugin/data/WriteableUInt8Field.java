package com.brameto.googlebigquery.serverdsiiplugin.data;

/**
 * Callers keep the value between 0 and 255.
 */
public interface WriteableUInt8Field extends WriteableIntegerField
{
	/**
	 * As Java doesn't have unsigned types, we use a short.
	 */
	void setUInt8(short value);
}
