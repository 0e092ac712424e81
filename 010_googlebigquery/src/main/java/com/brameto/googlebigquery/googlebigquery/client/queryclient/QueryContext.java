package com.brameto.googlebigquery.googlebigquery.client.queryclient;

import com.google.api.client.util.Preconditions;
import com.google.api.services.bigquery.model.ConnectionProperty;
import com.brameto.googlebigquery.googlebigquery.core.BQConnectionOptions;

import java.util.Iterator;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 *  This class represents the context for the class in which it was provided
 *  (QueryClient, to be specific). Its role is to allow separately created class
 *  instances commmunicate with each-other.
 */
public class QueryContext
{
    protected AtomicBoolean isCancelledFlag;
    protected final Object isCancelledFlagLock;
    private String jobId;
    private String location;
    private String sessionId;

    /**
     * Constructor to initialize the QueryContext object, which represents the
     * context for the class in which it was provided.
     *
     * @param cancFlag
     *             shared cancellation flag
     * @param lockObj
     *             object used to synchronize access to the cancellation flag
     * @param bqConOpt
     *             connection options providing the location and session id
     */
    public QueryContext(AtomicBoolean cancFlag, Object lockObj,
                        BQConnectionOptions bqConOpt) {
        // Both checks throw IllegalArgumentException on null. bqConOpt is not checked, so a null
        // options object fails with NullPointerException when the location is read.
        Preconditions.checkArgument(null != cancFlag);
        Preconditions.checkArgument(null != lockObj);
        isCancelledFlag = cancFlag;
        isCancelledFlagLock = lockObj;
        jobId = "";
        // A null or empty configured location becomes "", so getLocation starts non-null until
        // setLocation stores something else.
        location = (null != bqConOpt.m_location && !bqConOpt.m_location.isEmpty())?bqConOpt.m_location:"";
        sessionId = "";

        // The session id is read only when sessions are enabled. The first "session_id" property
        // wins and the loop stops there. Without one, the id stays "".
        if (bqConOpt.m_enableSession) {
            if(bqConOpt.m_queryProperties.isEmpty()){
                return;
            }
            for(ConnectionProperty connectionProperty : bqConOpt.m_queryProperties) {
                // getKey() is dereferenced directly, so a property with a null key throws
                // NullPointerException.
                if(connectionProperty.getKey().equals("session_id")) {
                    sessionId = connectionProperty.getValue();
                    return;
                }
            }
        }
    }

    /**
     * Queries the cancellation flag.
     *
     * @return true, if cancellation has been activated; otherwise, false.
     */
    public boolean isCancelled() 
    {
        return isCancelledFlag.get();
    }

    /**
     * Sets the cancellation flag.
     *
     * @param bIsCancelledFlag true to enable cancellation; false, otherwise.
     */
    public void setCancelled(boolean bIsCancelledFlag) 
    {
        // The AtomicBoolean is the instance passed in, so this change is seen by every holder of
        // that same flag.
        isCancelledFlag.set(bIsCancelledFlag);
    }

    /**
     * Get the lock for the cancellation flag. Object returned cannot be null.
     *
     * @return The object used to synchronize access to the cancellation flag; not null.
     */
    public Object getCancelLock() 
    {
        return isCancelledFlagLock;
    }

    /**
     * Returns the latest job id.
     * @return a job id string.
     */
    public String getJobId() {
        return jobId;
    }

    /**
     * Setter for the latest executed job id.
     * @param currentJobId to be set.
     * @return returns the current context.
     */
    public QueryContext setJobId(String currentJobId) {
        jobId = currentJobId;
        return this;
    }

    /**
     * Returns the location
     * @return location should not be null
     */
    public String getLocation() {
        return location;
    }

    /**
     * Setter for the location info
     * @param locationInfo information for the geo location
     * @return returns the current context.
     */
    public QueryContext setLocation(String locationInfo) {
        location = locationInfo;
        return this;
    }

    /**
     * Returns the sessionId
     * @return @session_id should be propagated as a connection property should not be null
     */
    public String getSessionId() {
        return sessionId;
    }

    /**
     * Setter for the session id
     * @param id information for the session_id
     */
    public void setSessionId(String id) {
        sessionId = id;
    }
}
