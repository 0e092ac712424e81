package com.brameto.googlebigquery.client.communication;

import com.brameto.googlebigquery.client.core.SCDriver;
import com.brameto.googlebigquery.client.exceptions.SCMessageKey;
import com.brameto.googlebigquery.client.protocol.Razor;
import com.brameto.googlebigquery.support.exceptions.ErrorException;

/**
 * The header of a response message: the message size, the request id, and the
 * OpCode. The message size defines the entire message and the request id
 * relates the request to the response. 
 */
public class MessageHeader
{
    /**
     * -1 and null mark fields that have not been set yet.
     */
    private long m_requestId = -1;
    private Razor.OpCode m_opCode = null;
    private int m_byteCount = -1;
    
    /**
     * Get the request id which matches the response with a request.
     * 
     * @return The request id.
     */
    public long getRequestId()
    {
        return m_requestId;
    }
    
    /**
     * Set the request id of the request that matches this repsonse.
     * 
     * @param requestId the request id.
     * 
     * @return the MessageHeader.
     */
    public MessageHeader setRequestId(long requestId)
    {
        m_requestId = requestId;
        return this;
    }
    
    /**
     * @return the OpCode of the Razor Protocol.
     */
    public Razor.OpCode getOpCode()
    {
        return m_opCode;
    }

    /**
     * The the OpCode of the Razor Protocol.
     * 
     * @param opCode the OpCode
     * 
     * @return the MessageHeader.
     */
    public MessageHeader setOpCode(Razor.OpCode opCode)
    {
        m_opCode = opCode;
        return this;
    }

    /**
     * Get the message size which from the beginning of the messages to the end
     * of the message.
     * 
     * @return the byte count
     */
    public int getByteCount()
    {
        return m_byteCount;
    }

    /**
     * Sets the message size.
     * 
     * @param byteCount the message size.
     * 
     * @return the MessageHeader.
     * 
     * @throws ErrorException if the value is negative or too large as a response size.
     */
    public MessageHeader setByteCount(final long byteCount) throws ErrorException
    {
        // Rejecting values above Integer.MAX_VALUE keeps the int cast exact. For example,
        // 2147483648 is rejected rather than wrapping to a negative size.
        if (byteCount < 0 || byteCount > Integer.MAX_VALUE)
        {
            throw SCDriver.s_SCExceptionBuilder.createGeneralException(SCMessageKey.INVALID_RESPONSE_SIZE.name(),
                                                                     new String[] { String.valueOf(byteCount) });
        }

        m_byteCount = (int) byteCount;
        return this;
    }

    @Override
    public boolean equals(Object o)
    {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        MessageHeader that = (MessageHeader) o;

        if (m_byteCount != that.m_byteCount) return false;
        if (m_requestId != that.m_requestId) return false;
        if (m_opCode != that.m_opCode) return false;

        return true;
    }

    @Override
    public int hashCode()
    {
        // Uses the same three fields as equals, so equal headers hash alike.
        int result = m_byteCount;
        result = 31 * result + (m_opCode != null ? m_opCode.hashCode() : 0);
        // Folds the 64-bit request id into 32 bits by XOR-ing its high half into its low half.
        result = 31 * result + (int) (m_requestId ^ (m_requestId >>> 32));
        return result;
    }

    @Override
    public String toString()
    {
        return String.format("MessageHeader{requestId=%d, opCode=%s, byteCount=%d}",
                m_requestId, m_opCode, m_byteCount);
    }
}
