package com.brameto.googlebigquery.googlebigquery.client.requests.datasets;

import com.google.api.services.bigquery.Bigquery;
import com.google.api.services.bigquery.model.DatasetList;
import com.brameto.googlebigquery.googlebigquery.client.exceptions.DatasetOperationsErrorException;
import com.brameto.googlebigquery.googlebigquery.client.requests.AbstractRequestWithRetry;
import com.brameto.googlebigquery.support.ILogger;
import com.brameto.googlebigquery.support.exceptions.ErrorException;

/**
 * Datasets class will be responsible for providing the dataset operations which is being provided by
 * google 'datasets' service.
 * 
 */
public class DatasetsListRequest extends AbstractRequestWithRetry<DatasetList> {
	private String projectId;
	/**
	 * Defaults to the cap, so an unconfigured request asks for 1000 datasets per page.
	 */
	private long maxResults = DATASETSLIST_MAXRESULTS;
	private String pageToken;
	private static final long DATASETSLIST_MAXRESULTS = 1000;
	
	/**
	 * Constructor to initialize the Datasets object, which lists datasets via
	 * the execute() method.
	 * @param logger The created request will be able to access the driver's logger instance via this variable.
	 * @param backoffTimeout The total time we should retry before we give up.
	 * @param bigquery The google client wrapper.
	 */
	public DatasetsListRequest(ILogger logger, long backoffTimeout, Bigquery bigquery){
		super(logger, backoffTimeout, bigquery);
	}

	/**
	 * @return Returns a DatasetList response received from the Bigquery api
	 * 
	 */
	@Override
	public DatasetList execute() throws Exception {
		// A null page token asks for the first page. To continue, pass the nextPageToken of the
		// previous DatasetList.
		return getBigQueryClient().datasets().list(getProjectId())
				.setMaxResults(getMaxResults())
				.setPageToken(getPageToken())
				.execute();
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

	
	public String getPageToken() {
		return pageToken;
	}

	public DatasetsListRequest setPageToken(String pageToken) {
		this.pageToken = pageToken;
		return this;
	}

	public String getProjectId(){ 
		return projectId;
	}

	public DatasetsListRequest setProjectId(String projectId) {
		this.projectId = projectId;
		return this;
	}

	public long getMaxResults() {
		return maxResults;
	}

	public DatasetsListRequest setMaxResults(long maxResults) {
		// Values above the cap are clamped: 5000 stores 1000, while 200 stays 200. Zero and
		// negative values pass through unchanged.
		maxResults = Math.min(maxResults, DATASETSLIST_MAXRESULTS);
		this.maxResults = maxResults;
		return this;
	}

}
