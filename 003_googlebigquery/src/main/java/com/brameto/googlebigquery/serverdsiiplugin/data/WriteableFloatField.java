/*
 * Write handle for a float field, returned by SerializerBuilder.addFloatField.
 */
package com.brameto.googlebigquery.serverdsiiplugin.data;

public interface WriteableFloatField
{
	void setFloat(float value);
}
