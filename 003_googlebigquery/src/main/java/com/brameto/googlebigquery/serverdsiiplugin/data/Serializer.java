/*
 * Takes null values, or a stream supplied as successive ByteBuffers from a StreamPartitioner, and
 * reports a desired chunk size.
 */
package com.brameto.googlebigquery.serverdsiiplugin.data;

import java.io.IOException;
import java.nio.ByteBuffer;

public interface Serializer
{
	interface StreamPartitioner
	{
		ByteBuffer next() throws IOException;
	}
	void setNull();
	void setStream(StreamPartitioner partitioner);
	int getDesiredStreamChunkSize();
}
