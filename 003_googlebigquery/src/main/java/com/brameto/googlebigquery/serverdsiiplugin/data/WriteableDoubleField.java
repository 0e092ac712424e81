/*
 * Write handle for a double field, returned by SerializerBuilder.addDoubleField.
 */
package com.brameto.googlebigquery.serverdsiiplugin.data;

public interface WriteableDoubleField
{
	void setDouble(double value);
}
