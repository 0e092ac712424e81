package com.brameto.googlebigquery.client.dataengine;

import com.brameto.googlebigquery.serverdsiiplugin.data.Serializer;

/**
 * A stream partitioner for use with the serverDSI plugin.
 */
public abstract class StreamPartitioner implements Serializer.StreamPartitioner
{
	/**
	 * 64 * 1024 = 65,536 bytes per chunk.
	 */
	public static final int CHUNK_SIZE = 64 * 1024;
}
