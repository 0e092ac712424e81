package com.brameto.googlebigquery.client.communication;

import com.brameto.googlebigquery.support.exceptions.ErrorException;

/**
 * An interface that provides callbacks for incoming Razor responses.
 * All Razor responses will be handled by one of the below handlers.  More
 * sophisticated request processing can be implemented using this interface.
 */
public interface IResponseListener
{
    /**
      * Adds new data from the server to the buffer for processing.
      * @param message The contents of the server response.
      */
    void handleResponse(Message message) throws ErrorException;

    /**
     * Handles the DONE message that ends a server response.
     * @param message The contents of the server response.
     */
    void handleDone(Message message) throws ErrorException;

    /**
     * Update the response listener state to indicate that the client has fully sent the request.
     *
     * @param requestId The targeted request ID.
     */
    void handleRequestFullySentToServer(long requestId) throws ErrorException;

    /**
     * Updates the response listener state to indicate that pending requests are irrecoverably broken
     * due to a lost connection.
     *
     * @param requestId The targeted request ID.
     */
    void handleServerConnectionLost(long requestId);
}
