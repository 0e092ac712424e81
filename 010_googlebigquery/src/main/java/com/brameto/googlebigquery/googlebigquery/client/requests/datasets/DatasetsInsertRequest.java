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
public class DatasetsInsertRequest extends AbstractRequestWithRetry<Dataset> {
	private String projectId;
	
	/**
	 * Constructor to initialize the Datasets object, which inserts a dataset via
	 * the execute() method.
	 * @param logger The created request will be able to access the driver's logger instance via this variable.
	 * @param backoffTimeout The total time we should retry before we give up.
	 * @param bigquery The google client wrapper.
	 */
	public DatasetsInsertRequest(ILogger logger, long backoffTimeout, Bigquery bigquery){
		super(logger, backoffTimeout, bigquery);
	}

	/**
	 * @return Returns a Dataset response received from the Bigquery api
	 * 
	 */
	@Override
	public Dataset execute() throws Exception {
		// Reads the fields directly. projectId and dataset must both be set first, because nothing
		// supplies defaults.
		return getBigQueryClient().datasets().insert(projectId, dataset).execute();
	} 
	
	/**
	 * Overriding base implementation to wrap the exception message into a DatasetOperationsErrorException.
	 * @param e Exception to be thrown
	 */
	@Override
	public void throwException(Exception e) throws ErrorException {
		// Only the message is passed on, not the original exception or its type.
		throw new DatasetOperationsErrorException(e.getMessage());
	}

	public String getProjectId(){ 
		return projectId;
	}

	public DatasetsInsertRequest setProjectId(String projectId) {
		this.projectId = projectId;
		return this;
	}

	public Dataset getDataset() {
		return dataset;
	}

	/**
	 * Returns this so calls can be chained with setProjectId.
	 */
	public DatasetsInsertRequest setDataset(Dataset dataset) {
		this.dataset = dataset;
		return this;
	}

	/**
	 * Package-private, so code in this package can reach it without the accessors.
	 */
	Dataset dataset;
}
