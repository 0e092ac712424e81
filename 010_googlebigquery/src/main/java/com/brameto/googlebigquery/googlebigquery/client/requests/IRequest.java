package com.brameto.googlebigquery.googlebigquery.client.requests;

import com.brameto.googlebigquery.support.exceptions.ErrorException;

/**
 * Interface which represents a request's main capabilities. Specifically a request should be able to communicate via HTTP with
 * a service and return a specific type when done with its execution.
 * @param <ExecuteResultType> Generic class type that IRequest implementors will return
 */
public interface IRequest<ExecuteResultType> {
	/***
	 * Request initialization and normal execution.
	 * @return The request's wrapper execute, which returns the request's execute return.
	 * @throws Exception Exception for requests' normal execution.
	 */
	ExecuteResultType execute() throws Exception;

	/***
	 * A general exception throwing method (which fits into the retrying schema).
	 * The idea is that the method throwException would be overriden by children classes.
	 * In this manner, each type of request will throw the correct error, in case of an exception.
	 * @param e The exception that caused the failure
	 * @throws ErrorException An exception type appropriate to the request
	 */
	void throwException(Exception e) throws ErrorException;
}
