/*
 * Read handle for a float field, returned by DeserializerBuilder.addFloatField.
 */
package com.brameto.googlebigquery.serverdsiiplugin.data;

public interface ReadableFloatField
{
	float getFloat();
}
