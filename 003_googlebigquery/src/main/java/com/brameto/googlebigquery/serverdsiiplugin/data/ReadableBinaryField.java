package com.brameto.googlebigquery.serverdsiiplugin.data;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public interface ReadableBinaryField
{
	/**
	 * This gives the whole value at once; getStream and pushToStream give streamed access instead.
	 */
	byte[] getBinary();
	InputStream getStream();
	/**
	 * @param stream will be closed by this method if supports being closed.
	 */
	boolean pushToStream(OutputStream stream) throws IOException;
}
