/*
 * Collects typed fields: each add method returns a read handle for signed or unsigned 8- to 64-bit
 * integers, float, double or binary data. build then yields a Deserializer, given a stream flag
 * and an event handler.
 */
package com.brameto.googlebigquery.serverdsiiplugin.data;

import com.brameto.googlebigquery.serverdsiiplugin.exceptions.PluginException;

public interface DeserializerBuilder
{	
	/**
	 * Callbacks passed to build; each one may throw PluginException.
	 */
	interface EventHandler
	{
		void onCleared() throws PluginException;
		void onRowsDeserialized(int rows) throws PluginException;
		void onRowChanged(int row) throws PluginException;
	}

	ReadableInt8Field addInt8Field();
	ReadableInt16Field addInt16Field();
	ReadableInt32Field addInt32Field();
	ReadableInt64Field addInt64Field();

	ReadableUInt8Field addUInt8Field();
	ReadableUInt16Field addUInt16Field();
	ReadableUInt32Field addUInt32Field();
	ReadableUInt64Field addUInt64Field();
	
	ReadableFloatField addFloatField();
	ReadableDoubleField addDoubleField();
	
	ReadableBinaryField addBinaryField();

	Deserializer build(boolean canReturnStreams, EventHandler eventHandler) throws PluginException;
}
