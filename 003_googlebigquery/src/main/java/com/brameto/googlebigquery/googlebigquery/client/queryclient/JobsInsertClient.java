/*
 * Runs a query by inserting a BigQuery query job and then polling it for results. executeQuery
 * first checks for cancellation, then builds the job in setupInsertJob and inserts it with
 * retries. It records the job ID and location in the shared query context and, when sessions are
 * enabled, saves the session ID taken from the job. After polling it checks for cancellation
 * again, and for script statements it gathers the child jobs before wrapping everything in a
 * response. For large results, setupInsertJob first makes sure a destination dataset exists and
 * points the job at a configured table or a newly named one.
 */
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

public class JobsInsertClient extends QueryClient
{
    // Dataset ID used for saving query result on BQ temporary tables.
    private final static String HIDDEN_DATASET = "_simba_jdbc";
    // Prefix for table name
    private final static String PREFIX_TABLE_NAME = "temp_table_";
    // Prefix for job name
    private final static String SIMBA_JOB_PREFIX = "SimbaJDBC_Job_";
    // Query option of scripts
    private final static String SCRIPT_OPTION_KEY = "scriptOptions.keyResultStatement";
    /**
     * Set on every job with SCRIPT_OPTION_KEY, so a multi-statement script takes its first SELECT
     * as the statement whose result is returned.
     */
    private final static String SCRIPT_OPTION_VALUE = "FIRST_SELECT";
    private static final String QUERY_TYPE_DROP_PREFIX = "DROP_";
    private static final String QUERY_TYPE_SCRIPT = "SCRIPT";
    // The dedicated dataset is kept for 1 day.
    private static final long EXPIRE_TIME = (60 * 60 * 24 * 1000L);
    // Write disposition for large result.
    private static final String WRITE_TRUNCATE = "WRITE_TRUNCATE";

    JobsInsertClient(Builder builder)
    {
        super(builder);
    }
    
    /**
    * ------------------------------------------------------------------------
    * Post a job to the given project
    * ------------------------------------------------------------------------
    */
    @Override
    public IBQResponse executeQuery() throws ErrorException
    {
        LogUtilities.logFunctionEntrance(logger);
        // Checked under the cancel lock, so a cancel that arrives before the insert stops the
        // query before any job is sent.
        synchronized (getQueryContext().getCancelLock())
        {
            if (getQueryContext().isCancelled())
            {
                throw new QueryCancelledException();
            }
        }

        Job insert = new JobsInsertRequest(
            logger,
            connectionOptions.m_timeout,
            bqClient)
            .setProjectId(executionContext.projectId)
            .setJobToInsert(setupInsertJob())
            .executeWithRetry();

        // getChildJobs later reads this stored job ID and uses it as the parent ID when it lists
        // jobs.
        queryContext.setJobId(insert.getJobReference().getJobId());
        queryContext.setLocation(insert.getJobReference().getLocation());

        // If the user set SessionEnabled, grab the session info from the
        // previous results to use in the next request.
        if (connectionOptions.m_enableSession)
        {
            synchronized (sessionLock)
            {
                // It should only create one session per BigQuery Connection.
                if (getQueryContext().getSessionId().isEmpty())
                {
                    // With no session saved yet, the session has to come from this job's
                    // statistics. Missing or empty session info raises SessionIdNotFoundException
                    // instead of continuing without a session.
                    final SessionInfo sessionInfo = insert.getStatistics().getSessionInfo();
                    if (null == sessionInfo || sessionInfo.getSessionId().isEmpty())
                    {
                        throw new SessionIdNotFoundException();
                    }
                    saveSessionInfo(sessionInfo.getSessionId());
                }
            }
        }

        GetQueryResultsResponse response = pollQueryJob();

        // Checked again after polling, so a cancel that arrives during the wait raises an
        // exception and no results are returned.
        synchronized (getQueryContext().getCancelLock())
        {
            if (getQueryContext().isCancelled())
            {
                throw new QueryCancelledException();
            }
        }

        String statementType = insert.getStatistics().getQuery().getStatementType();
        List<JobList.Jobs> childJobs = null;
        // Child jobs are listed only when the statement type equals SCRIPT or DROP_, ignoring
        // case. For any other type, null is passed to the response.
        if (statementType.equalsIgnoreCase(QUERY_TYPE_SCRIPT) || statementType.equalsIgnoreCase(QUERY_TYPE_DROP_PREFIX))
        {
            childJobs = getChildJobs();
        }

        return new BQGetQueryResultsResponse(insert, response, childJobs);
    }
    
    /**
    * --------------------------------------------------------------------------------
    * Creates a dataset in Google BigQuery
    *
    * @param String  the project ID
    * @param String  the dataset ID
    * @throws ErrorException if the dataset cannot be created
    * --------------------------------------------------------------------------------
    */
    private void createDataset(String projectId, String datasetId) throws ErrorException
    {
        // The hidden dataset gives its tables a one-day default expiry (60*60*24*1000 = 86,400,000
        // ms). Any other dataset uses the configured large-results expiration.
        LogUtilities.logFunctionEntrance(logger, projectId, datasetId);
        // Use the lifetime of a hidden dataset to be 1 day.
        Dataset dataset = new Dataset().setDatasetReference(new DatasetReference().setProjectId(projectId)
            .setDatasetId(datasetId)).setDefaultTableExpirationMs(datasetId.equals(HIDDEN_DATASET) ? EXPIRE_TIME
            : connectionOptions.m_largeResultsDatasetExpirationTime);
        // The dataset is placed in the location held in the query context when that location is
        // non-empty; otherwise no location is sent.
        if (!queryContext.getLocation().isEmpty())
        {
            dataset.setLocation(queryContext.getLocation());
        }
        new DatasetsInsertRequest(logger, connectionOptions.m_timeout, bqClient).setProjectId(projectId).setDataset(dataset)
            .executeWithRetry();
    }
    
    private void createTempTableForLargeResults(JobConfigurationQuery jobQuery, String projectId)
        throws ErrorException
    {
        LogUtilities.logFunctionEntrance(logger, jobQuery, projectId);

        // Create a temporary table for a query result
        String datasetId = null == connectionOptions.m_largeResultDataset ? HIDDEN_DATASET
            : connectionOptions.m_largeResultDataset;
        // Without a configured table, each query gets a fresh table name from the pattern
        // day_month_year_hour_minute_second_millisecond plus a random UUID. A configured table
        // name is shared by every query.
        String tableId = null != connectionOptions.m_largeResultTable ? connectionOptions.m_largeResultTable
            : PREFIX_TABLE_NAME + (new SimpleDateFormat("dd_MM_yyyy_HH_mm_ss_SSS").format(new Date())) + "_"
            + UUID.randomUUID();

        // Any failure of this lookup, not only a missing dataset, leads to a create attempt. If
        // the create also fails, its ErrorException propagates.
        try
        {
            // Get the dataset.
            new DatasetsGetRequest(logger, connectionOptions.m_timeout, getBigQueryClient()).setProjectId(projectId)
                .setDatasetId(datasetId).executeWithRetry();
        }
        catch (Exception ex)
        {
            // If the dataset isn't present, create the dataset
            createDataset(projectId, datasetId);
        }

        // WRITE_TRUNCATE replaces whatever the destination table already holds. This matters when
        // a fixed configured table is reused by each query.
        jobQuery.setDestinationTable(new TableReference().setProjectId(projectId).setDatasetId(datasetId).setTableId(tableId))
        .setAllowLargeResults(true).setWriteDisposition(WRITE_TRUNCATE);
    }
    
    private List<JobList.Jobs> getChildJobs() throws ErrorException
    {
        LogUtilities.logFunctionEntrance(logger);
        String projectId = connectionOptions.m_projectId;
        String parentJobId = queryContext.getJobId();
        // An empty token asks for the first page. The loop stops when the returned token is null
        // or empty, or when a request returns null.
        String nextPageToken = "";
        List<JobList.Jobs> childJobs = new ArrayList<>();

        do
        {
            JobList result = new JobsListRequest(logger, connectionOptions.m_timeout, bqClient).setProjectId(projectId)
                .setParentJobId(parentJobId).setPageToken(nextPageToken).setMaxResults(connectionOptions.m_maxResults)
                .executeWithRetry();

            if (null != result)
            {
                nextPageToken = result.getNextPageToken();
                if (null != result.getJobs())
                {
                    childJobs.addAll(result.getJobs());
                }
            }
            else
            {
                nextPageToken = "";
            }

        } while (null != nextPageToken && !nextPageToken.isEmpty());

        if (!childJobs.isEmpty())
        {
            // Reverses the order in which the listing returned the jobs. An empty listing becomes
            // null, so callers get null both for non-script statements and for scripts with no
            // child jobs.
            Collections.reverse(childJobs);
        }
        else
        {
            childJobs = null;
        }

        return childJobs;
    }
    
    /**
    * ------------------------------------------------------------------------
    * Setup insert job for GBQ jobs().insert() method
    * @return [Job] a job that needs to be run
    * ------------------------------------------------------------------------
    */
    private Job setupInsertJob() throws ErrorException
    {
        LogUtilities.logFunctionEntrance(logger);
        // Legacy SQL is turned on only when the dialect is BIG_QUERY; any other dialect sends
        // standard SQL.
        JobConfigurationQuery jobQuery =
            new JobConfigurationQuery().setQuery(executionContext.query)
            .setUseQueryCache(connectionOptions.m_useQueryCache)
            .setUseLegacySql(BQConnectionOptions.QueryDialect.BIG_QUERY == executionContext.queryDialect)
            .set(SCRIPT_OPTION_KEY, SCRIPT_OPTION_VALUE); // Always forcing script option

        if (executionContext.useDestinationTable)
        {
            // The dataset is found or created here, during setup, so the destination table is
            // already set on jobQuery when the job is inserted.
            createTempTableForLargeResults(jobQuery, executionContext.projectId);
        }
        
        // Send the default dataset if it is specified
        if (null != executionContext.defaultDataset)
        {
            jobQuery.setDefaultDataset(executionContext.defaultDataset);
        }

        // If Session flag is set, create a session for the connection using
        // jobQuery. The check is done under the session lock to avoid a
        // race condition.
        if (connectionOptions.m_enableSession)
        {
            synchronized (sessionLock)
            {
                // Asks for a new session only while none is saved. executeQuery then takes the
                // created session from the inserted job's statistics.
                if (getQueryContext().getSessionId().isEmpty())
                {
                    LogUtilities.logDebug("Enabling session.", logger);
                    jobQuery.setCreateSession(true);
                }
            }
        }

        if (!executionContext.bqParameters.isEmpty())
        {
            // Parameters are bound by position, in the order they appear in bqParameters.
            jobQuery.setParameterMode("POSITIONAL").setQueryParameters(executionContext.bqParameters);
        }

        if (!connectionOptions.m_queryProperties.isEmpty())
        {
            jobQuery.setConnectionProperties(connectionOptions.m_queryProperties);
        }
        
        // Handle the use case of CMK
        if (null != connectionOptions.m_KMSKeyName)
        {
            jobQuery.setDestinationEncryptionConfiguration(new EncryptionConfiguration()
                .setKmsKeyName(connectionOptions.m_KMSKeyName));
        }
        
        JobReference jobReference = createJobReferenceBase();
        // A random UUID after the fixed prefix gives each job built here its own ID on top of the
        // shared reference base.
        String jobId = SIMBA_JOB_PREFIX + UUID.randomUUID();
        jobReference.setJobId(jobId);
        Job insert = new Job().setJobReference(jobReference).setConfiguration(new JobConfiguration().setQuery(jobQuery));

        return insert;
    }
}
