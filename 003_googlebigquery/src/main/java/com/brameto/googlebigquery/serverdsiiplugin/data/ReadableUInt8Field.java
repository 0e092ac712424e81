package com.brameto.googlebigquery.serverdsiiplugin.data;

/**
 * The range is 0 to 255, above byte's 127, so a short holds every value.
 */
public interface ReadableUInt8Field extends ReadableIntegerField
{
	/**
	 * As Java doesn't have unsigned types, we use a short.
	 */
	short getUInt8();
}
