/*
 * Read handle for a double field, returned by DeserializerBuilder.addDoubleField.
 */
package com.brameto.googlebigquery.serverdsiiplugin.data;

public interface ReadableDoubleField
{
	double getDouble();
}
