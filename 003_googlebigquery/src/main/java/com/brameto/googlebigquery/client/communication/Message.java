package com.brameto.googlebigquery.client.communication;

import com.brameto.googlebigquery.client.protocol.Razor;
import com.brameto.googlebigquery.client.protocol.ResizableByteBuffer;

/**
 * Message is a convenience wrapper that encodes an OpCode, a requestID and an
 * entire message body. Useful for returning items of this information from methods.
 */
public class Message
{
    /** The message's body. May be empty indicating an empty body. */
    private ResizableByteBuffer m_buffer;
    /** The message's OpCode type indicating the kind of message body. */
    public final Razor.OpCode m_opCode;
    /** The message's request ID tying the message to a specific request. */
    public final long m_requestId;
    
    /**
     * Constructor for Message.
     * 
     * @param opCode
     * The type of OpCode for the request.
     * @param requestId
     * The ID identifying the specific request to which this message pertains.
     */
    public Message(final Razor.OpCode opCode,
                   final long requestId)
    {
        // The body stays null until attach is called.
        m_opCode = opCode;
        m_requestId = requestId;
    }
    
    /**
     * Attaches a previously constructed ResizableByteBuffer to the Message.
     * 
     * @param buffer
     * The message body to attach to the Message.
     */
    public void attach(ResizableByteBuffer buffer)
    {
        // This stores the reference as given and replaces any earlier body. Later changes to that
        // buffer show through getBuffer.
        m_buffer = buffer;
    }
    
    /**
     * Accessor to the ResizableByteBuffer.
     * 
     * @return The message's body expected to be a ResizableByteBuffer.
     * May be null if no message was attached via {@link #attach(ResizableByteBuffer)}.
     */
    public ResizableByteBuffer getBuffer()
    {
        return m_buffer;
    }
}
