package com.brameto.googlebigquery.serverdsiiplugin.data;

/**
 * The range is 0 to 4294967295, past int's 2147483647, so a long holds every value.
 */
public interface ReadableUInt32Field extends ReadableIntegerField
{
	/**
	 * As Java doesn't have unsigned types, we use a long.
	 */
	long getUInt32();
}
