package com.brameto.googlebigquery.googlebigquery.client.requests.datasets;

import com.google.api.services.bigquery.Bigquery;
import com.google.api.services.bigquery.model.Dataset;
import com.brameto.googlebigquery.googlebigquery.client.exceptions.DatasetOperationsErrorException;
import com.brameto.googlebigquery.googlebigquery.client.requests.AbstractRequestWithRetry;
import com.brameto.googlebigquery.support.ILogger;
import com.brameto.googlebigquery.support.exceptions.ErrorException;

/**
 * Datasets class will be responsible for providing the dataset operations which is being provided by
 * google 'datasets' service.
 * 
 */
public class DatasetsGetRequest extends AbstractRequestWithRetry<Dataset> {
	/**
	 * Id associated with the actual dataset.
	 */
	private String datasetId;

	/**
	 * Constructor to initialize the Datasets object, which retrieves a dataset via
	 * the execute() method.
	 * @param logger The created request will be able to access the driver's logger instance via this variable.
	 * @param backoffTimeout The total time we should retry before we give up.
	 * @param bigquery The google client wrapper.
	 */
	public DatasetsGetRequest(ILogger logger, long backoffTimeout, Bigquery bigquery) {
		super(logger, backoffTimeout, bigquery);
	}

	/**
	 * @return Returns a Dataset response received from the Bigquery api
	 * 
	 */
	@Override
	public Dataset execute() throws Exception {
		// projectId and datasetId have no defaults and must be set before executeWithRetry.
		return getBigQueryClient().datasets().get(getProjectId(), getDatasetId()).execute();
	} 
	
	/**
	 * Overriding base implementation to wrap the exception message into a DatasetOperationsErrorException.
	 * @param e Exception to be thrown
	 */
	@Override
	public void throwException(Exception e) throws ErrorException {
		// Only the message is passed on. The original exception, including an ErrorException built
		// by shouldRetry, is not attached.
		throw new DatasetOperationsErrorException(e.getMessage());
	}

	public String getProjectId(){ 
		return projectId;
	}
	/**
	 * project ID associated with the actual dataset.
	 */
	private String projectId;

	/**
	 * Returns this so calls can be chained with setDatasetId.
	 */
	public DatasetsGetRequest setProjectId(String projectId) {
		this.projectId = projectId;
		return this;
	}

	public String getDatasetId() {
		return datasetId;
	}

	public DatasetsGetRequest setDatasetId(String datasetId) {
		this.datasetId = datasetId;
		return this;
	}
}
