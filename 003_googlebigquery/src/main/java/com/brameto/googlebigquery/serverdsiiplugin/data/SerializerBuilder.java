/*
 * Declares serialized fields. Each add method returns a typed write handle for signed or unsigned
 * integers, float, double or binary data, and build produces the Serializer.
 */
package com.brameto.googlebigquery.serverdsiiplugin.data;

import com.brameto.googlebigquery.serverdsiiplugin.exceptions.PluginException;

public interface SerializerBuilder
{
	WriteableInt8Field addInt8Field();
	WriteableInt16Field addInt16Field();
	WriteableInt32Field addInt32Field();
	WriteableInt64Field addInt64Field();
	
	WriteableUInt8Field addUInt8Field();
	WriteableUInt16Field addUInt16Field();
	WriteableUInt32Field addUInt32Field();
	WriteableUInt64Field addUInt64Field();
	WriteableFloatField addFloatField();
	WriteableDoubleField addDoubleField();
	WriteableBinaryField addBinaryField();

	Serializer build() throws PluginException;
}
