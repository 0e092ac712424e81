package com.brameto.googlebigquery.serverdsiiplugin.data;

/**
 * The valid range is 0 to 65535, above short's 32767, so an int holds every value.
 */
public interface ReadableUInt16Field extends ReadableIntegerField
{
	/**
	 * As Java doesn't have unsigned types, we use an int.
	 */
	int getUInt16();
}
