package com.brameto.googlebigquery.client.dataengine.sinks;

import com.brameto.googlebigquery.client.protocol.ResizableByteBuffer;
import com.brameto.googlebigquery.dsi.dataengine.interfaces.future.IJDBCDataSink;
import com.brameto.googlebigquery.serverdsiiplugin.data.Serializer;
import com.brameto.googlebigquery.support.exceptions.ErrorException;

/**
 * Interface that allows data to be placed into binary representations to send to the driver client.
 */
public interface ClientDataSink extends IJDBCDataSink
{
    /**
     * Add the current value to the sink.
     * <p>
     * This function must be called after each value is visited within each row.
     * 
     * @throws ErrorException If any exception occurs.
     */
    void addBatch() throws ErrorException;

    /**
     * Clear the data in the sink.
     */
    void clear();

    /**
     * Return the current stream associated with the column cursor.
     * <p>
     * If the column cursor currently contains a streamable value, this returns the
     * StreamPartitioner under the cursor. Otherwise this returns null.
     * 
     * @return The current stream, or null if the data is not stream-able.
     */
    Serializer.StreamPartitioner getCurrentStream();

    /**
     * Serialize this column cursor to the provided buffer.
     * 
     * @param buffer The buffer that this cursor will be added to.
     */
    void serialize(final ResizableByteBuffer buffer);
}
