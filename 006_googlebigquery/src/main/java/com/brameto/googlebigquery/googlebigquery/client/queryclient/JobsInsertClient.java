package com.brameto.googlebigquery.googlebigquery.client.queryclient;

import com.google.api.services.bigquery.model.Dataset;
import com.google.api.services.bigquery.model.DatasetReference;
import com.google.api.services.bigquery.model.EncryptionConfiguration;
import com.google.api.services.bigquery.model.GetQueryResultsResponse;
import com.google.api.services.bigquery.model.Job;
import com.google.api.services.bigquery.model.JobConfiguration;
import com.google.api.services.bigquery.model.JobConfigurationQuery;
import com.google.api.services.bigquery.model.JobList;
import com.google.api.services.bigquery.model.JobReference;
import com.google.api.services.bigquery.model.SessionInfo;
import com.google.api.services.bigquery.model.TableReference;
import com.brameto.googlebigquery.googlebigquery.client.BQGetQueryResultsResponse;
import com.brameto.googlebigquery.googlebigquery.client.IBQResponse;
import com.brameto.googlebigquery.googlebigquery.client.exceptions.JobExecutionErrorException;
import com.brameto.googlebigquery.googlebigquery.client.exceptions.QueryCancelledException;
import com.brameto.googlebigquery.googlebigquery.client.exceptions.SessionIdNotFoundException;
import com.brameto.googlebigquery.googlebigquery.client.requests.datasets.DatasetsGetRequest;
import com.brameto.googlebigquery.googlebigquery.client.requests.datasets.DatasetsInsertRequest;
import com.brameto.googlebigquery.googlebigquery.client.requests.jobs.JobsInsertRequest;
import com.brameto.googlebigquery.googlebigquery.client.requests.jobs.JobsListRequest;
import com.brameto.googlebigquery.googlebigquery.core.BQConnectionOptions;
import com.brameto.googlebigquery.support.LogUtilities;
import com.brameto.googlebigquery.support.exceptions.ErrorException;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.UUID;

/**
 * Runs queries through jobs.insert. The call returns as soon as the job exists, and results come
 * only from polling.
 */
public class JobsInsertClient extends QueryClient {
    private static final String HIDDEN_DATASET = "_simba_jdbc";
    private static final String WRITE_TRUNCATE = "WRITE_TRUNCATE";
    private static final String PREFIX_TABLE_NAME = "temp_table_";
    private static final String SCRIPT_OPTION_KEY = "scriptOptions.keyResultStatement";
    private static final String SCRIPT_OPTION_VALUE = "FIRST_SELECT";
    private static final String QUERY_TYPE_SCRIPT = "SCRIPT";
    private static final String QUERY_TYPE_DROP_PREFIX = "DROP_";
    private static final String SIMBA_JOB_PREFIX = "SimbaJDBC_Job_";
    /**
     * 24 * 60 * 60 * 1000 = 86,400,000 ms, the default table expiry for the hidden dataset.
     */
    private static final long EXPIRE_TIME = 24L * 60L * 60L * 1000L;  // 1 day

    JobsInsertClient(Builder builder) {
        super(builder);
    }

    /**
     * Executes the query job using the JobsInsert API. It executes the job asynchronously and requires polling for the
     * job to be complete.
     *
     * @return BQGetQueryResultsResponse response
     * @throws ErrorException
     */
    @Override
    public IBQResponse executeQuery() throws ErrorException {
        Job job;

        LogUtilities.logFunctionEntrance(logger);

        // Cancellation is checked under the cancel lock both before submitting and after polling.
        // A cancel that arrives while polling is only noticed once polling returns.
        synchronized(getQueryContext().getCancelLock()) {
            if (getQueryContext().isCancelled()) {
                throw new QueryCancelledException();
            }
        }

        // Prepare and Execute the Insert Job request
        try {
            job = new JobsInsertRequest(logger, connectionOptions.m_timeout, bqClient)
                    .setProjectId(executionContext.projectId)
                    .setJobToInsert(setupInsertJob())
                    .executeWithRetry();
        } catch (Exception e) {
            // when enableTimestampPicos = true, try to give more information about incompatible handling of Standard and Legacy SQL new types
            if (connectionOptions.m_enableTimestampPicos && executionContext.queryDialect == BQConnectionOptions.QueryDialect.BIG_QUERY) {
                // With picosecond timestamps enabled and the legacy dialect, every failure is
                // rethrown as this message, whatever its cause. The original exception is kept as
                // the cause.
                throw new JobExecutionErrorException("Picosecond data is incompatible with Legacy SQL. " +
                    "To query your Picosecond data, please set QueryDialect to SQL and restructure your query as a Standard SQL query.", e);
            }
            throw e;
        }

        // Store Job ID and location to be used by BQGetQueryResultsResponse for fetching the rows during the next() call.
        queryContext.setJobId(job.getJobReference().getJobId());
        // Job id and location must be stored before polling, because polling and later row fetches
        // read them from the query context.
        queryContext.setLocation(job.getJobReference().getLocation());

        if (connectionOptions.m_enableSession){
            // The session id is saved only by the first query that finds none, under sessionLock.
            // The session must be created when setupInsertJob requested it, otherwise this throws.
            synchronized (sessionLock) {
                // save session id, if current query context doesn't have a session id when enable session is enabled
                if (getQueryContext().getSessionId().isEmpty()) {
                    SessionInfo newSessionInfo = job.getStatistics().getSessionInfo();
                    if(null == newSessionInfo || newSessionInfo.getSessionId().isEmpty()) {
                        throw new SessionIdNotFoundException();
                    }
                    saveSessionInfo(newSessionInfo.getSessionId());
                }
            }
        }

        // Poll the query results.
        GetQueryResultsResponse response = pollQueryJob();

        // The job's statistics come from the insert response, not from the poll result.
        synchronized(getQueryContext().getCancelLock()) {
            if(getQueryContext().isCancelled()){
                throw new QueryCancelledException();
            }
        }
        String statementType = job.getStatistics().getQuery().getStatementType();

        List<JobList.Jobs> childJobsList = null;

        // Scripts and DROP_ statements have child jobs
        if (statementType.equalsIgnoreCase(QUERY_TYPE_SCRIPT) || statementType.equalsIgnoreCase(QUERY_TYPE_DROP_PREFIX)) {
            //if Query is a SCRIPT, we need to create the JobList and execute the child jobs pagination
            childJobsList = getChildJobs();
        }

        // childJobsList is null unless the statement needs child jobs and at least one was
        // returned.
        return new BQGetQueryResultsResponse(job, response, childJobsList);

    }

    /**
     * Creates the dataset based on the datasetId passed. The hidden dataset expires after 1 day, other datasets
     * use the largeResultsDatasetExpirationTime.
     *
     * @param projectId
     * @param datasetId
     * @throws ErrorException
     */
    private void createDataset(String projectId, String datasetId)
            throws ErrorException {

        LogUtilities.logFunctionEntrance(logger, projectId, datasetId);
        // Prepare the new dataset
        Dataset dataset = new Dataset()
                .setDatasetReference(new DatasetReference().setProjectId(projectId).setDatasetId(datasetId))
                .setDefaultTableExpirationMs((datasetId.equals(HIDDEN_DATASET)) ? EXPIRE_TIME
                        : connectionOptions.m_largeResultsDatasetExpirationTime); // Table expiry on the results table in ms



        // If location was set, set the location field in Dataset
        if (!queryContext.getLocation().isEmpty()) {
            // Location is set only when a previous job recorded one. An empty location leaves the
            // dataset in the service default.
            dataset.setLocation(queryContext.getLocation());
        }

        new DatasetsInsertRequest(logger, connectionOptions.m_timeout, bqClient)
                .setProjectId(projectId)
                .setDataset(dataset)
                .executeWithRetry();

    }

    /**
     * Validates the dataset and table ids based on the property values passed through the connection.
     * Validates the existence of the dataset. If not valid creates a new one.
     *
     * @param queryConfiguration
     * @param projectId
     * @throws ErrorException
     */
    private void createTempTableForLargeResults(JobConfigurationQuery queryConfiguration, String projectId)
            throws ErrorException {
        LogUtilities.logFunctionEntrance(logger, queryConfiguration, projectId);
        // Setup destination table
        String datasetIdValue = ((null == connectionOptions.m_largeResultDataset)
                ? HIDDEN_DATASET : connectionOptions.m_largeResultDataset);

        // Precedence puts all the concatenation in the else branch. A configured table name is
        // used unchanged. Otherwise the name looks like
        // temp_table_<dd>_<MM>_<yyyy>_<HH>_<mm>_<ss>_<SSS>_<uuid>, and the UUID keeps names unique
        // within one millisecond.
        String tableIdValue = (null != connectionOptions.m_largeResultTable)
                ? connectionOptions.m_largeResultTable : PREFIX_TABLE_NAME
                + (new SimpleDateFormat("dd_MM_yyyy_HH_mm_ss_SSS")).format(new Date())
                + "_" + UUID.randomUUID();

        // Check if the dataset exists, if not create the dataset
        try {
            // Any failure of this lookup, not only a missing dataset, leads to an attempt to
            // create the dataset.
            new DatasetsGetRequest(logger, connectionOptions.m_timeout, getBigQueryClient())
                    .setProjectId(projectId)
                    .setDatasetId(datasetIdValue)
                    .executeWithRetry();
        } catch (Exception e) {
            createDataset(projectId, datasetIdValue);
        }

        // Set the dataset/table in query configuration with the large results disposition to truncate
        queryConfiguration.setDestinationTable(new TableReference()
                .setProjectId(projectId)
                .setDatasetId(datasetIdValue)
                .setTableId(tableIdValue))
                .setAllowLargeResults(true)
                .setWriteDisposition(WRITE_TRUNCATE);
    }
    /**
     * This method implements the sequential paging fetch logic for a scripting query.
     *
     * @return the child jobs in creation order, or null if none were returned
     * @throws ErrorException
     */
    private List<JobList.Jobs> getChildJobs () throws ErrorException {
        LogUtilities.logFunctionEntrance(logger);
        // Table reference required for JobList request
        String projectId = connectionOptions.m_projectId;
        // Child jobs are listed in the connection's project, while the parent job was submitted
        // under the execution context's project.
        String  parentJobId = queryContext.getJobId();

        // GetChildJobs request parameters
        String pageToken = "";
        List<JobList.Jobs> jobList = new ArrayList<>();

        // Run Job list in a loop to get all the entries.
        do {
            JobList response = new JobsListRequest(logger, connectionOptions.m_timeout, bqClient)
                    .setProjectId(projectId)
                    .setParentJobId(parentJobId)
                    .setPageToken(pageToken)
                    .setMaxResults(connectionOptions.m_maxResults)
                    .executeWithRetry();

            if (response != null) {
                pageToken = response.getNextPageToken();
                if(null != response.getJobs()){
                    //Response returned some child jobs, add it to the result.
                    jobList.addAll(response.getJobs());
                }
            } else {
                pageToken = "";
            }
        } while (pageToken != null && !pageToken.isEmpty());
        if (!jobList.isEmpty()) {
            // By default JobsList APIs return list of jobs starting from the most recent execution
            // Hence we have to reverse the jobList, to run the child jobs in the same order as they got
            // created
            Collections.reverse(jobList);
        }
        else{
            //Sending null, to exclude the scenario where Parent job is completed, but child job is not returned to be added
            // to jobList yet.
            jobList = null;
        }
        // Returns jobs oldest first, or null when none were listed.
        return jobList;
    }

    /**
     * Setup Insert job request with job configuration containing all the parameters.
     *
     * @return Job
     * @throws ErrorException
     */
    private Job setupInsertJob()
            throws ErrorException {
        // The FIRST_SELECT script option is set on every job, not only scripts. It selects which
        // statement's result a script reports.
        LogUtilities.logFunctionEntrance(logger);
        // Setup query configuration
        JobConfigurationQuery queryConfiguration = new JobConfigurationQuery().
                setQuery(executionContext.query).
                setUseQueryCache(connectionOptions.m_useQueryCache).
                setUseLegacySql(BQConnectionOptions.QueryDialect.BIG_QUERY == executionContext.queryDialect).
                set(SCRIPT_OPTION_KEY,SCRIPT_OPTION_VALUE);

        // This must run before the job is built, because it writes the destination table and
        // truncate disposition into queryConfiguration.
        if (executionContext.useDestinationTable) {
            // If large results is enabled create a temp table to get large results.
            createTempTableForLargeResults(queryConfiguration, executionContext.projectId);
        }

        if (null != executionContext.defaultDataset) {
            queryConfiguration.setDefaultDataset(executionContext.defaultDataset);
        }

        if (connectionOptions.m_enableSession){
            synchronized (sessionLock){
                // A session is requested only while the context has none. executeQuery relies on
                // this to find session info in the job statistics.
                if (getQueryContext().getSessionId().isEmpty()) {
                    LogUtilities.logDebug("Enabling session.", logger);
                    queryConfiguration.setCreateSession(true);
                }
            }
        }

        // Set Parameter mode and Query parameters if parameters were set in the query.
        if (!executionContext.bqParameters.isEmpty()) {
            queryConfiguration.setParameterMode(PARAMETERMODE_POSITIONAL).setQueryParameters(executionContext.bqParameters);
        }
        // Set Query properties
        if(!connectionOptions.m_queryProperties.isEmpty()) {
            queryConfiguration.setConnectionProperties(connectionOptions.m_queryProperties);
        }

        if(null != connectionOptions.m_KMSKeyName) {
            queryConfiguration.setDestinationEncryptionConfiguration(
                    new EncryptionConfiguration().setKmsKeyName(connectionOptions.m_KMSKeyName));
        }
        // Setup job reference and JobConfiguration parameters
        JobReference jobReferenceBase = createJobReferenceBase();
        // Set simba job prefix so we can identify the jobs that were initiated by the jdbc driver
        jobReferenceBase.setJobId(SIMBA_JOB_PREFIX + UUID.randomUUID());

        // The job id is the fixed prefix plus a random UUID, so every call submits a new job.
        return new Job()
                .setJobReference(jobReferenceBase)
                .setConfiguration(new JobConfiguration().setQuery(queryConfiguration));

    }
}
