package com.brameto.googlebigquery.googlebigquery.client.queryclient;

import com.google.api.services.bigquery.model.Dataset;
import com.google.api.services.bigquery.model.DatasetReference;
import com.google.api.services.bigquery.model.EncryptionConfiguration;
import com.google.api.services.bigquery.model.GetQueryResultsResponse;
import com.google.api.services.bigquery.model.Job;
import com.google.api.services.bigquery.model.JobConfiguration;
import com.google.api.services.bigquery.model.JobConfigurationQuery;
import com.google.api.services.bigquery.model.JobList;
import com.google.api.services.bigquery.model.SessionInfo;
import com.google.api.services.bigquery.model.TableReference;
import com.brameto.googlebigquery.googlebigquery.client.BQGetQueryResultsResponse;
import com.brameto.googlebigquery.googlebigquery.client.IBQResponse;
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
 * Query client that executes queries by inserting query jobs.
 */
public class JobsInsertClient extends QueryClient {
    private static final String PREFIX_TABLE_NAME = "temp_table_";
    private static final String HIDDEN_DATASET = "_simba_jdbc";
    private static final String SCRIPT_OPTION_KEY = "scriptOptions.keyResultStatement";
    private static final String SCRIPT_OPTION_VALUE = "FIRST_SELECT";
    private static final String QUERY_TYPE_SCRIPT = "SCRIPT";
    private static final String QUERY_TYPE_DROP_PREFIX = "DROP_";
    private static final String WRITE_TRUNCATE = "WRITE_TRUNCATE";
    //Parameters for dataset expiration time, expire every 24 hours, units in millisecond.
    private static final long EXPIRE_TIME = 24 * 60 * 60 * 1000L;

    /**
     * Constructor
     *
     * @param builder : Builder pattern passing in all needed class instances
     */
    JobsInsertClient(Builder builder) {
        super(builder);
    }

    /**
    * Creates and executes the query job.
    * If session is enabled and there is no session ID saved in the queryContext, will save session id once the query
    *  is executed.
    * If the query type is SCRIPT or DROP, will make additional API calls to fetch the child jobs.
     */
    @Override
    public IBQResponse executeQuery() throws ErrorException {
        LogUtilities.logFunctionEntrance(logger);
        //Query is thread safe, and barrier is added to prevent a cancelled statement to be executed
        synchronized(getQueryContext().getCancelLock()) {
            // Checked under the cancel lock before anything is sent, so a statement already marked
            // cancelled never inserts a job.
            if (getQueryContext().isCancelled()) {
                throw new QueryCancelledException();
            }
            //Send an insert request
            Job insertResult = new JobsInsertRequest(logger, connectionOptions.m_timeout, bqClient)
                    .setProjectId(executionContext.projectId)
                    .setJobToInsert(setupInsertJob())
                    .executeWithRetry();
            //Save the JobId and location
            queryContext.setJobId(insertResult.getJobReference().getJobId());
            // Job id and location must be stored before polling, because pollQueryJob and
            // cancelQuery read them from the query context.
            queryContext.setLocation(insertResult.getJobReference().getLocation());
            if (connectionOptions.m_enableSession) {
                //If session is enabled and session Id is not yet created, save session information
                synchronized (sessionLock) {
                    // Only the first query on a context without a session id captures one.
                    // setupInsertJob asked for a new session under the same condition, so a
                    // missing session here is an error.
                    if (getQueryContext().getSessionId().isEmpty()) {
                        SessionInfo session = insertResult.getStatistics().getSessionInfo();
                        if (null == session || session.getSessionId().isEmpty()) {
                            throw new SessionIdNotFoundException();
                        }
                        saveSessionInfo(session.getSessionId());
                    }
                }
            }
            //Poll to determine query completion
            GetQueryResultsResponse pollResult = pollQueryJob();

            String statementType = insertResult.getStatistics().getQuery().getStatementType();

            // Stays null unless the statement type matches SCRIPT or DROP_ by equalsIgnoreCase,
            // which needs the whole value to match.
            List<JobList.Jobs> childJobs = null;
            //Needs to get child job information when the job is executing a script
            if (statementType.equalsIgnoreCase(QUERY_TYPE_SCRIPT) ||
                    statementType.equalsIgnoreCase(QUERY_TYPE_DROP_PREFIX)) {
                // Listed only after polling has reported the parent job complete.
                childJobs = getChildJobs();
            }
            //Return the final response object
            BQGetQueryResultsResponse finalResult = new BQGetQueryResultsResponse(insertResult, pollResult, childJobs);
            return finalResult;
        }
    }

    /**
     * Create a dataset in BigQuery project
     * @param projectId the project that the dataset is in
     * @param datasetId the dataset Id
     */
    private void createDataset(String projectId, String datasetId) throws ErrorException {
        LogUtilities.logFunctionEntrance(logger, projectId, datasetId);

        // Table expiry is a fixed 24 hours for the hidden dataset and the connection option for
        // any other dataset.
        Dataset newDataset = new Dataset()
                .setDatasetReference(
                    new DatasetReference()
                        .setProjectId(projectId)
                        .setDatasetId(datasetId)
                )
                .setDefaultTableExpirationMs(datasetId.equals(HIDDEN_DATASET) ?
                        EXPIRE_TIME : connectionOptions.m_largeResultsDatasetExpirationTime);
        // setupInsertJob runs before executeQuery stores the new location, so only a location from
        // an earlier query on this context is used. Without one, the dataset is created with no
        // location.
        if(!queryContext.getLocation().isEmpty()) {
            newDataset.setLocation(queryContext.getLocation());
        }
        new DatasetsInsertRequest(logger, connectionOptions.m_timeout, bqClient)
        .setProjectId(projectId)
        .setDataset(newDataset)
        .executeWithRetry();
    }

    /**
     * Make sure the dataset for large results exists, creating it if needed, and set a temp destination table on the
     * query to store Large Queries.
     * @param jobConfigurationQuery the query config that will be submitted for the insertJob
     * @param projectId the project that the dataset is in
     */
    private void createTempTableForLargeResults(JobConfigurationQuery jobConfigurationQuery, String projectId) throws ErrorException {
        // With m_largeResultTable set, every query writes the same table and WRITE_TRUNCATE
        // replaces its rows. Otherwise the timestamp plus a random UUID gives each query its own
        // table.
        LogUtilities.logFunctionEntrance(logger, jobConfigurationQuery, projectId);
        //Use custom dataset if provided, otherwise, use the default hidden dataset.
        String datasetId;
        // Only null selects the hidden dataset. An empty name is used as given.
        if (null == connectionOptions.m_largeResultDataset) {
            datasetId = HIDDEN_DATASET;
        } else {
            datasetId = connectionOptions.m_largeResultDataset;
        }

        //Use unique table name. The naming convention: temp_table_dd_MM_yyyy_HH_mm_ss_SSS_UUID
        String tableId = null != connectionOptions.m_largeResultTable ? connectionOptions.m_largeResultTable
                : PREFIX_TABLE_NAME +
                new SimpleDateFormat("dd_MM_yyyy_HH_mm_ss_SSS").format(new Date()) +
                "_" + UUID.randomUUID();

        // Any failure of the lookup, even after its retries, is taken as a missing dataset and a
        // create is attempted. A failed create propagates.
        try{
            new DatasetsGetRequest(logger, connectionOptions.m_timeout, getBigQueryClient())
            .setProjectId(projectId)
            .setDatasetId(datasetId)
            .executeWithRetry();
        } catch (Exception io) {
            createDataset(projectId, datasetId);
        }
        //Set additional query parameters used by large result
        jobConfigurationQuery.setDestinationTable(new TableReference()
                .setProjectId(projectId)
                .setDatasetId(datasetId)
                .setTableId(tableId))
                .setAllowLargeResults(true)
                .setWriteDisposition(WRITE_TRUNCATE);
    }

    /**
     * When query type is SCRIPT or DROP, needs to get child job information
     * @return null or all the child jobs of the current job
     */
    private List<JobList.Jobs> getChildJobs() throws ErrorException {
        LogUtilities.logFunctionEntrance(logger);
        String projectId = connectionOptions.m_projectId;
        String parentId = queryContext.getJobId();
        // An empty token requests the first page. Paging stops on a null or empty next token, or
        // on a null response.
        String nextToken = "";
        List<JobList.Jobs> childJobs = new ArrayList<>();
        do {
            JobList jobList = new JobsListRequest(logger, connectionOptions.m_timeout, bqClient)
                    .setProjectId(projectId)
                    .setParentJobId(parentId)
                    .setPageToken(nextToken)
                    .setMaxResults(connectionOptions.m_maxResults)
                    .executeWithRetry();
            if (null != jobList) {
                nextToken = jobList.getNextPageToken();
                if (null != jobList.getJobs()) {
                    //Accept all the jobs
                    childJobs.addAll(jobList.getJobs());
                }
            } else {
                nextToken = "";
            }
        } while (null != nextToken && !nextToken.isEmpty());
        //Reverse the order of the received jobs
        List<JobList.Jobs> result;
        if(!childJobs.isEmpty()) {
            result = childJobs;
            // Reverses in place. The list was built here, so no caller's list is changed.
            Collections.reverse(result);
        } else {
            // No child jobs gives null, the same value the non-script path passes on.
            result = null;
        }
        return result;
    }

    /**
     * Figures out how the job should be configured
     * - Check if large results is enabled
     */
    private Job setupInsertJob() throws ErrorException {
        LogUtilities.logFunctionEntrance(logger);
        //Set-up the query data
        JobConfigurationQuery jobConfigurationQuery = new JobConfigurationQuery()
                .setQuery(executionContext.query)
                .setUseQueryCache(connectionOptions.m_useQueryCache)
                .setUseLegacySql((BQConnectionOptions.QueryDialect.BIG_QUERY == executionContext.queryDialect))
                .set(SCRIPT_OPTION_KEY, SCRIPT_OPTION_VALUE);

        //Set more if needed
        //Enable large results if parameters are set
        if (executionContext.useDestinationTable) {
            // May call the datasets API to look up or create the dataset before the job is built.
            createTempTableForLargeResults(jobConfigurationQuery, executionContext.projectId);
        }
        if (null != executionContext.defaultDataset) {
            // Only the dataset id is set. No project id is put on the reference.
            jobConfigurationQuery.setDefaultDataset(new DatasetReference().setDatasetId(executionContext.defaultDataset));
        }
        if (connectionOptions.m_enableSession) {
            synchronized (sessionLock) {
                // A new session is requested only while no session id is saved. executeQuery saves
                // the one the server returns.
                if (getQueryContext().getSessionId().isEmpty()) {
                    //See if the session should be enabled
                    LogUtilities.logDebug("Enabling session.", logger);
                    jobConfigurationQuery.setCreateSession(true);
                }
            }
        }
        // Update the query with parameters
        if (!executionContext.bqParameters.isEmpty()) {
            // Query parameters is an array, but it is treated as a map {1:"1", 2:"2"} thus need to set the parameter mode
            jobConfigurationQuery.setParameterMode(PARAMETERMODE_POSITIONAL)
                    .setQueryParameters(executionContext.bqParameters);
        }

        // Update the query with properties
        if (!connectionOptions.m_queryProperties.isEmpty()) {
            // After saveSessionInfo these properties include session_id, so later queries join the
            // saved session.
            jobConfigurationQuery.setConnectionProperties(connectionOptions.m_queryProperties);
        }
        if (null != connectionOptions.m_KMSKeyName) {
            jobConfigurationQuery.setDestinationEncryptionConfiguration(
                    new EncryptionConfiguration().setKmsKeyName(connectionOptions.m_KMSKeyName)
            );
        }
        // Return the created job
        Job job = new Job()
                .setJobReference(createJobReferenceBase())
                .setConfiguration(new JobConfiguration().setQuery(jobConfigurationQuery));
        // The reference carries at most a location and no job id. executeQuery reads the job id
        // from the insert result.
        return job;
    }
}
