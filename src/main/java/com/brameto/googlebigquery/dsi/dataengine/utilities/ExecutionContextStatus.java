package com.brameto.googlebigquery.dsi.dataengine.utilities;

/**
 * How the execution of one parameter set went.
 */
public enum ExecutionContextStatus
{
    SUCCESS,
    ERROR,
    /**
     * The set was skipped, rather than run and failed.
     */
    NOT_EXECUTED
}
