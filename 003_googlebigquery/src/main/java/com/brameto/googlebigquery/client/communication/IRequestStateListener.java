package com.brameto.googlebigquery.client.communication;

/**
 * An interface that provides callbacks for status changes in a Request object:
 * when a Request is satisfied, unsatisfied, or stopped. Handlers for Request
 * status changes should be implemented using this interface.
 */
public interface IRequestStateListener
{
    
    /**
     * Callback for satisfied request. Executed when the requesting thread is
     * no longer waiting for more data.
     */
    void handleSatisfiedRequest(Object owner, long requestId);

    /**
     * Callback for unsatisfied request. Executed when the requesting thread
     * wants more data.
     */
    void handleUnsatisfiedRequest(Object owner, long requestId);

    /**
     * Callback executed when the request has been stopped. Perform cleanup to
     * prevent memory leaks.
     */
    void handleStoppedRequest(Request request);
}
