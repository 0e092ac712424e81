package com.brameto.googlebigquery.client.communication;

/**
 * An interface that is notified of a connection's clone key. Shared
 * connection keys allow an application to have multiple clones of the same
 * connection.
 */
interface ICloneObserver
{
    
    /**
     * Sets an application's clone key 
     * @param key
     * The application's clone key 
     */
    void setCloneKey(byte[] key);
}
