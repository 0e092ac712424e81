package com.brameto.googlebigquery.googlebigquery.client;

import com.google.api.client.googleapis.json.GoogleJsonResponseException;
import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.HttpRequestInitializer;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.gax.core.CredentialsProvider;
import com.google.api.gax.rpc.HeaderProvider;
import com.google.api.services.bigquery.Bigquery;
import com.google.api.services.bigquery.model.DatasetList;
import com.google.api.services.bigquery.model.DatasetReference;
import com.google.api.services.bigquery.model.GetQueryResultsResponse;
import com.google.api.services.bigquery.model.Job;
import com.google.api.services.bigquery.model.ListRoutinesResponse;
import com.google.api.services.bigquery.model.ProjectList;
import com.google.api.services.bigquery.model.ProjectReference;
import com.google.api.services.bigquery.model.Routine;
import com.google.api.services.bigquery.model.Table;
import com.google.api.services.bigquery.model.TableFieldSchema;
import com.google.api.services.bigquery.model.TableList;
import com.google.api.services.bigquery.model.TableReference;
import com.google.api.services.bigquery.model.TableSchema;
import com.google.auth.http.HttpCredentialsAdapter;
import com.google.auth.oauth2.GoogleCredentials;
import com.google.cloud.bigquery.storage.v1.AvroSerializationOptions;
import com.google.cloud.bigquery.storage.v1.BigQueryReadClient;
import com.google.cloud.bigquery.storage.v1.BigQueryReadSettings;
import com.google.cloud.bigquery.storage.v1.CreateReadSessionRequest;
import com.google.cloud.bigquery.storage.v1.DataFormat;
import com.google.cloud.bigquery.storage.v1.ReadSession;
import com.brameto.googlebigquery.googlebigquery.BQExecutionContext;
import com.brameto.googlebigquery.googlebigquery.client.authentication.AbstractAuthentication;
import com.brameto.googlebigquery.googlebigquery.client.queryclient.QueryClient;
import com.brameto.googlebigquery.googlebigquery.client.queryclient.QueryContext;
import com.brameto.googlebigquery.googlebigquery.client.requests.FetchQueryResultsRequest;
import com.brameto.googlebigquery.googlebigquery.client.requests.datasets.DatasetsListRequest;
import com.brameto.googlebigquery.googlebigquery.client.requests.jobs.JobsCancelRequest;
import com.brameto.googlebigquery.googlebigquery.client.requests.jobs.JobsGetRequest;
import com.brameto.googlebigquery.googlebigquery.client.requests.projects.ProjectsListRequest;
import com.brameto.googlebigquery.googlebigquery.client.requests.routines.RoutinesGetRequest;
import com.brameto.googlebigquery.googlebigquery.client.requests.routines.RoutinesListRequest;
import com.brameto.googlebigquery.googlebigquery.client.requests.tables.TablesGetRequest;
import com.brameto.googlebigquery.googlebigquery.client.requests.tables.TablesListRequest;
import com.brameto.googlebigquery.googlebigquery.core.BQConnectionOptions;
import com.brameto.googlebigquery.googlebigquery.core.BQDriver;
import com.brameto.googlebigquery.googlebigquery.dataengine.BQBufferManager;
import com.brameto.googlebigquery.googlebigquery.exceptions.BQMessageKey;
import com.brameto.googlebigquery.support.ILogger;
import com.brameto.googlebigquery.support.LogUtilities;
import com.brameto.googlebigquery.support.exceptions.ErrorException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

/**
 * The BQClient is a wrapper to the Google BigQuery Client Library. It wraps and
 * simplifies Google BigQuery Client API usage.
 * 
 * NOTE: This class is not thread safe. Multiple BQClient instances should be
 * created when dealing with multithreaded code.
 * 
 */
public class BQClient {

  /**
   * The preferred number of read streams for HTAPI.
   */
  private static final int MAX_HTAPI_STREAMS = 1;

  /**
   * A bigQuery Client java object to access Google BigQuery.
   */
  private Bigquery m_bqClient;

  /**
   * A query client to construct and execute queries to Google BigQuery.
   */
  private final QueryClient.Builder m_queryClientBuilder;


  /**
  * A bigquery storage credential used to create Google BigQuery storage client object.
  */
  private GoogleCredentials m_bqStorageCredential;


  /**
   * The connection options for the connection that owns this BQClient.
   */
  private final BQConnectionOptions m_connectionOptions;

  /**
   * The connection logger.
   */
  private final ILogger m_connLogger;

  /**
   * A bigquery storage client to access high throughput api methods.
   */
  private BigQueryReadClient m_readClient;

  /**
   *  A bigquery storage client session object to access BigQuery tables.
   */
  private ReadSession m_readSession = null;

  /**
   * Table reference string of the query's destination table, read through the storage API.
   */
  private String m_tableReference = null;
  
  /**
   * The user agent.
   */
  private final String m_userAgent;

  /**
   * The constructor.
   *
   * @param connLogger
   *          The logger associated with the connection.
   * @param connectionOptions
   *          The connection options of the owning connection.
   */
  public BQClient(ILogger connLogger, BQConnectionOptions connectionOptions) {
    // m_bqClient is assigned only in createAndTestClient and m_readClient only in
    // createBigQueryStorageClient, so authenticateAndTest must succeed before any API method here
    // is called.
    m_connLogger = connLogger;
    m_connectionOptions = connectionOptions;
    m_queryClientBuilder = new QueryClient.Builder();
    // This one string is the application name of the REST client and the user-agent header of the
    // storage read client.
    m_userAgent = "SimbaJDBCDriverforGoogleBigQuery/1.3 (GPN:Simba;)";
  }

  ///////////////////////
  // BQJDBC FACING API //
  ///////////////////////

  /**
   * Cancel the query job with the given information.
   * 
   * @param projectId
   *          The ID of the project that the job belongs to.
   * @param jobId
   *          The ID of the job to cancel.
   * @param location
   *          The location of the query job to cancel.
   * @throws ErrorException
   *           If there is an error calling the cancel method of the bq API.
   */
  public void cancelQuery(String projectId, String jobId, String location) throws ErrorException {
    LogUtilities.logFunctionEntrance(m_connLogger, projectId, jobId, location);
    // The job is addressed by project, job ID and location together, so the location must match
    // the one the job ran in.
    new JobsCancelRequest(m_connLogger, m_connectionOptions.m_timeout, m_bqClient)
        .setProjectId(projectId).setJobId(jobId).setLocation(location).executeWithRetry();
  }

  /**
   * Executes a query.
   * @param executionContext The query and related data to be executed.
   * @param lock The lock object passed to the query context.
   * @param isCancelled The cancellation flag passed to the query context.
   * @return The response of the executed query.
   * @throws ErrorException On failure executing the query.
   */
  public IBQResponse executeQuery(final BQExecutionContext executionContext, Object lock, AtomicBoolean isCancelled)
          throws ErrorException {
    LogUtilities.logFunctionEntrance(m_connLogger, executionContext.query, executionContext.projectId, executionContext.defaultDataset,
            executionContext.useDestinationTable, executionContext.queryDialect, (null != executionContext.KMSKeyName) ? "with CMEK" : "default key", isCancelled);

    // One builder instance serves every call on this client and is overwritten field by field,
    // which is one reason the class is single-threaded. Each call gets a new QueryContext wrapping
    // the caller's lock and cancel flag.
    return m_queryClientBuilder
            .setLogger(m_connLogger)
            .setBigQueryClient(m_bqClient)
            .setExecutionContext(executionContext)
            .setConnectionOptions(m_connectionOptions)
            .setQueryContext(new QueryContext(isCancelled, lock, m_connectionOptions))
            .build()
            .executeQuery();
  }

  /**
   * Gets a list of all Columns associated with a table.
   *
   * @param projectId
   *          The project that owns the table to get columns from.
   * @param datasetId
   *          The dataset inside the project.
   * @param tableId
   *          The id of the table inside the dataset.
   * @return A list of columns associated with the table.
   * @throws ErrorException
   *           If there is an error executing the get table API method.
   */
  public List<TableFieldSchema> getColumns(String projectId, String datasetId, String tableId) throws ErrorException {
    LogUtilities.logFunctionEntrance(m_connLogger, projectId, datasetId, tableId);
    TableSchema tableSchema = new TablesGetRequest(m_connLogger, m_connectionOptions.m_timeout, m_bqClient)
                        .setProjectId(projectId).setDatasetId(datasetId).setTableId(tableId).executeWithRetry().getSchema();
    // A table without a schema yields null here, not an empty list, so callers must handle null.
    return null == tableSchema ? null : tableSchema.getFields();
  }

  /**
   * Gets references to all datasets for a project.
   * 
   * @param projectId
   *          The project that owns the datasets.
   * @return A list of datasets for that project.
   * @throws ErrorException
   *           If there is an error executing the list datasets API method.
   */
  public List<DatasetList> getDatasetLists(String projectId) throws ErrorException {
    LogUtilities.logFunctionEntrance(m_connLogger, projectId);
    // Each page is kept as its own DatasetList, so the result has one entry per page, not one per
    // dataset.
    List<DatasetList> projectDatasets = new ArrayList<>();
    // The first request goes out with a null page token, and paging stops once the returned token
    // is null or empty.
    String nextPageToken = null;
    do {
      DatasetList datasetList = new DatasetsListRequest(m_connLogger, m_connectionOptions.m_timeout, m_bqClient)
                                    .setProjectId(projectId)
                                    .setMaxResults(m_connectionOptions.m_maxResults)
                                    .setPageToken(nextPageToken).executeWithRetry();
      nextPageToken = datasetList.getNextPageToken();
      projectDatasets.add(datasetList);
    } while (null != nextPageToken && !nextPageToken.isEmpty());
    return projectDatasets;
  }

  /**
   * Gets a list of projects for the current user together with the additional
   * project ids from the connection options.
   * 
   * @return A list containing project IDs for the current user.
   * @throws ErrorException
   *           If there is an error executing the list projects API method.
   */
  public ArrayList<String> getProjects() throws ErrorException {
    LogUtilities.logFunctionEntrance(m_connLogger);
    ArrayList<String> projectIDs = new ArrayList<>();
    String nextPageToken = null;
    do {
      ProjectList projectList = new ProjectsListRequest(m_connLogger, m_connectionOptions.m_timeout, m_bqClient)
                                    .setPageToken(nextPageToken)
                                    .setMaxResults(m_connectionOptions.m_maxResults).executeWithRetry();
      // A null response ends paging. An empty page is skipped, but its next token is still
      // followed, because continue in a do-while jumps to the loop condition.
      if (null != projectList) {
        nextPageToken = projectList.getNextPageToken();
        if (projectList.isEmpty() || null == projectList.getProjects()) {
          continue;
        }
        projectIDs.addAll(
           projectList.getProjects().stream().map(ProjectList.Projects::getProjectReference).map(ProjectReference::getProjectId).
            collect(Collectors.toList()));
      }
      else {
        nextPageToken = null;
      }
    } while (null != nextPageToken && !nextPageToken.isEmpty());

    // Add additional projects
    if (null != m_connectionOptions.m_additionalProjects) {
      // Split the comma separated list of project IDs.
      String[] additionalProjects = m_connectionOptions.m_additionalProjects.trim().split(",");
      if (0 != additionalProjects.length) {
        for (String projectId : additionalProjects) {
          // Empty entries, as from "a,,b", are skipped. Only the whole setting is trimmed, so "a,
          // b" yields the ID " b".
          if (!projectId.isEmpty()){
            // A one-row dataset listing shows the user can reach the project. Any failure is
            // logged as a warning and the project is left out, rather than failing the whole call.
            try {
              // To test the project ID add a call to get dataset id.
              // Otherwise, not able to verify if user has access to the project.
              DatasetList datasetsList =  new DatasetsListRequest(m_connLogger, m_connectionOptions.m_timeout, m_bqClient)
                    .setProjectId(projectId).setMaxResults(1L)
                    .executeWithRetry();
              if (null != datasetsList) {
                // A project that is both listed and configured appears once.
                if (!projectIDs.contains(projectId))
                  projectIDs.add(projectId);
              }
            } catch (Exception e) {
              LogUtilities.logWarning(e.getMessage(), m_connLogger);
            }
          }
        }
      }
    }
    // Listed projects come first in page order, followed by the configured extras in setting
    // order.
    return projectIDs;
  }


  /**
   * Calls the endpoint to get the results for a job id.
   * 
   * @param jobId
   *          Job ID to get results for.
   * @param projectId
   *          Project ID to get results from.
   * @param location
   *          The location of the query job.
   * @param pageToken
   *          The token for paging.
   * @param timeout
   *          The the request timeout value.
   * @param maxResults
   *          The max count of records in the response.
   * @return The query results page.
   * @throws ErrorException
   *           If there is an error executing the get query results API method.
   */
  public GetQueryResultsResponse getQueryResults(String jobId, String projectId, String location, String pageToken, long timeout, long maxResults, BQBufferManager bqBufferMgr)
          throws ErrorException {
    LogUtilities.logFunctionEntrance(m_connLogger, jobId, projectId, pageToken, timeout, maxResults, bqBufferMgr);
    // Unlike the other requests, this one uses the caller's timeout instead of the connection
    // timeout.
    return new FetchQueryResultsRequest(m_connLogger, timeout, m_bqClient)
            .setBufferManager(bqBufferMgr).setProjectId(projectId)
            .setJobId(jobId).setLocation(location)
            .setPageToken(pageToken)
            .setMaxResults(maxResults)
            .executeWithRetry();
  }

  /**
   * Gets a Table object based on reference info provided.
   *
   * @param projectId
   *          The project that contains the dataset containing the table.
   *
   * @param datasetId
   *          The dataset inside the project containing the table.
   * @param tableId
   *          The Id of the table inside the dataset.
   * @return A Table object for the table represented by the reference info.
   * @throws ErrorException
   *           If there is an error executing the get table API method.
   */
  public Table getTable(String projectId, String datasetId, String tableId)
      throws ErrorException {
    LogUtilities.logFunctionEntrance(m_connLogger, projectId, datasetId, tableId);
    return new TablesGetRequest(m_connLogger, m_connectionOptions.m_timeout, m_bqClient).setProjectId(projectId)
                               .setDatasetId(datasetId).setTableId(tableId).executeWithRetry();
  }

  /**
   * Gets a TableList object based on projectId provided.
   *
   * @param projectId
   *          The project that contains the dataset containing the table.
   *
   * @return A TableList object for the table represented by the projectId provided.
   * @throws ErrorException
   *           If there is an error executing the get table API method.
   */
  public List<TableList> getTableList(String projectId)
          throws ErrorException {
    LogUtilities.logFunctionEntrance(m_connLogger, projectId);

    List<TableList> projectTables = new ArrayList<>();
    // The result is flattened across every dataset page: one table listing per dataset, in listing
    // order. Datasets with no reference are skipped.
    List<DatasetList> datasetLists= getDatasetLists(projectId);

    // Get the list of tables for each dataset
    for (DatasetList datasetList : datasetLists) {
      List<DatasetList.Datasets> datasets =  datasetList.getDatasets();
      if (null == datasets) {
        continue;
      }
      for (DatasetList.Datasets dataset : datasets) {
        DatasetReference datasetReference = dataset.getDatasetReference();
        if (datasetReference != null)
          projectTables.addAll(getTableList(projectId, datasetReference.getDatasetId()));
      }
    }

    return projectTables;
  }

  /**
   * Gets an array of TableList object based on projectId and datasetId provided.
   *
   * @param projectId
   *          The project that contains the dataset containing the table.
   * @param datasetId
   *          The dataset inside the project containing the table.
   * @return A TableList object for the table represented by the projectId and datasetId provided.
   * @throws ErrorException
   *           If there is an error executing the get table API method.
   */
  public List<TableList> getTableList(String projectId, String datasetId) throws ErrorException {
    LogUtilities.logFunctionEntrance(m_connLogger, projectId, datasetId);

    List<TableList> projectTables = new ArrayList<>();
    // The page token starts as "" here, not null, so the first request carries an empty token.
    String nextPageToken = "";
    do {
      TableList tableList = new TablesListRequest(m_connLogger, m_connectionOptions.m_timeout, m_bqClient)
                                  .setProjectId(projectId).setDatasetId(datasetId).setPageToken(nextPageToken).executeWithRetry();
      if (null != tableList) {
        nextPageToken = tableList.getNextPageToken();
        // Empty pages are not added, but their next token is still followed, because continue
        // jumps to the loop condition.
        if (tableList.isEmpty()) {
          continue;
        }
        projectTables.add(tableList);
      }
    } while (null != nextPageToken && !nextPageToken.isEmpty());
    return projectTables;
  }

  /**
   * Gets a Function object based on reference info provided.
   *
   * @param projectId
   *          The project that contains the dataset containing the table.
   *
   * @param datasetId
   *          The dataset inside the project containing the table.
   * @param routineId
   *          The Id of the function inside the dataset.
   * @return A Routine object for the function represented by the reference info.
   * @throws ErrorException
   *           If there is an error executing the get function API method.
   */
  public Routine getFunction(String projectId, String datasetId, String routineId)
          throws ErrorException {
    LogUtilities.logFunctionEntrance(m_connLogger, projectId, datasetId, routineId);


    return new RoutinesGetRequest(m_connLogger, m_connectionOptions.m_timeout, m_bqClient).setProjectId(projectId)
            .setDatasetId(datasetId).setRoutineId(routineId).executeWithRetry();
  }

  /**
   * Gets an array of RoutinesList object based on dataset reference info provided.
   *
   * @param projectId Project ID of where the functions are being listed for.
   * @param datasetId Dataset ID of where the functions are being listed for.
   * @param typeFilter The routine type filter applied to the listing.
   * @return An array of RoutinesList that represents functions inside the data set.
   * @throws ErrorException If there is an error executing the list functions API method.
   */
  public List<ListRoutinesResponse> getFunctionList(String projectId, String datasetId, String typeFilter) throws ErrorException {
    LogUtilities.logFunctionEntrance(m_connLogger, projectId, datasetId);

    List<ListRoutinesResponse> projectFunctions = new ArrayList<>();
    String nextPageToken = "";
    do {
      ListRoutinesResponse routinesList = new RoutinesListRequest(m_connLogger, m_connectionOptions.m_timeout, m_bqClient)
              .setProjectId(projectId)
              .setDatasetId(datasetId)
              .setMaxResults(m_connectionOptions.m_maxResults)
              .setTypeFilter(typeFilter)
              .setPageToken(nextPageToken)
              .executeWithRetry();

      // A null response ends paging. Unlike the table listing, empty pages are kept in the result.
      if (null != routinesList) {
        nextPageToken = routinesList.getNextPageToken();
        projectFunctions.add(routinesList);
      } else {
        nextPageToken = "";
      }
    } while (null != nextPageToken && !nextPageToken.isEmpty());
    return projectFunctions;
  }

  /**
   * Prepares a statement by posting it as a dry run.
   *
   * @param executionContext
   *          container for query and state
   * @return The dry run job.
   * @throws ErrorException
   *           If there is an error executing the dry run.
   *           If the query was invalid for any reason.
   */
  public Job prepare(BQExecutionContext executionContext) throws ErrorException {
    LogUtilities.logFunctionEntrance(m_connLogger);
    // No query context is set here, unlike executeQuery. createAndTestClient also uses this dry
    // run as the connection check.
    QueryClient queryClient = m_queryClientBuilder
                                       .setLogger(m_connLogger)
                                       .setBigQueryClient(m_bqClient)
                                       .setConnectionOptions(m_connectionOptions)
                                       .setExecutionContext(executionContext).build();
    return queryClient.executeDryRun();
  }

  /**
   * Sets up a credentialed HTTP interface to the Google BigQuery APIs. This also
   * tests the connection and credentials to validate that they work.
   * 
   * @param authentication
   *          an instance of an authentication object to track and create new
   *          credentials based on the connection information.
   * @throws ErrorException
   *           If there is an error executing the test API method.
   */
  public void authenticateAndTest(AbstractAuthentication authentication, BQConnectionOptions.TrustStoreSettings trustStoreSettings, BQConnectionOptions.ProxySettings proxySettings) throws ErrorException {
    LogUtilities.logFunctionEntrance(m_connLogger);
    // Get a credential from the authenticator.
    GoogleCredentials credentials = authentication.buildCredentials();
    // The REST client is built and verified first, so a failed check throws before any storage
    // client is created.
    createAndTestClient(
        new HttpCredentialsAdapter(credentials),
        GsonFactory.getDefaultInstance(),
        new BQHttpTransportFactory(trustStoreSettings, proxySettings).create());

    if( m_connectionOptions.m_forceHTAPI || m_connectionOptions.m_enableHighThroughPutAPI) {
      // Must be stored before createBigQueryStorageClient, because its credentials provider reads
      // this field. The storage client reuses the same credential object as the REST client.
      m_bqStorageCredential = credentials;
      createBigQueryStorageClient();
    }
  }

  /**
   * Create Big Query read client.
   * @throws ErrorException If failed to create storage big query client.
   */
  public void createBigQueryStorageClient() throws ErrorException {
    try {
      // The lambda reads the field each time it is called, so the provider returns whatever
      // credential the field holds at that moment.
      CredentialsProvider credentialsProvider = () -> m_bqStorageCredential;

      HeaderProvider headerProvider =
              () -> {
                Map<String, String> headers = new HashMap<>();
                // String key must be in lower case
                headers.put("user-agent", m_userAgent);
                return headers;
              };
      BigQueryReadSettings.Builder readSettingsBuilder = BigQueryReadSettings.newBuilder();
      readSettingsBuilder.setCredentialsProvider(credentialsProvider);
      // An empty read-API URI keeps the library's default endpoint.
      if (!m_connectionOptions.m_baseUrls.getReadApiUri().isEmpty()) {
        readSettingsBuilder.setEndpoint(m_connectionOptions.m_baseUrls.getReadApiUri());
      }
      readSettingsBuilder.setHeaderProvider(headerProvider);
      m_readClient = BigQueryReadClient.create(readSettingsBuilder.build());
    }
    catch(Exception e) {
      // Any failure, including one thrown by the library, is wrapped with the OAuth type as a
      // message parameter.
      throw BQDriver.s_BQMessages.createGeneralException(BQMessageKey.CONN_BIGQUERYSTORAGECLIENT_OBJ_ERR.name(), 
        m_connectionOptions.m_OAuthType.toString(), e);
    }
  }


  /**
   * Create a read session to read the query's destination table in Avro format.
   * @param jobId The job id to be used to build the table reference
   * @param location The location of the query job.
   * @return ReadSession big query storage read session
   */
  public ReadSession createReadSession (String jobId, String location) throws ErrorException {

    // Set the table reference
    if (null == m_tableReference) {
      // The resolved table reference is cached. Later sessions reuse it until resetHTAPIVariables
      // clears it, so a new job needs that reset first, or it would read the previous job's
      // destination table.
      try {
        m_tableReference = getTableReference(jobId, location);
      }
      catch(ErrorException | GoogleJsonResponseException e) {
        // Both a driver error and an HTTP error response from the job lookup are reported under
        // the same message key.
        throw BQDriver.s_BQMessages.createGeneralException(
                BQMessageKey.RESULT_HTAPI_COPY_DATA_TO_TEMP_ERR.name(), e);
      }
    }

    // With the display-name attribute enabled, the Avro schema can carry original column names
    // that are not valid Avro names.
    AvroSerializationOptions avroSerializationOptions =
            AvroSerializationOptions.newBuilder()
                .setEnableDisplayNameAttribute(true)
                .build();

    ReadSession.TableReadOptions options =
            ReadSession.TableReadOptions.newBuilder().
                    setAvroSerializationOptions(avroSerializationOptions).build();

    ReadSession.Builder session = ReadSession.newBuilder()
            .setTable(m_tableReference)
            .setDataFormat(DataFormat.AVRO)
            .setReadOptions(options);


    // createBigQueryStorageClient must have run first. The parent is the connection's project, not
    // necessarily the table's. A single stream is requested, so all rows come through one ordered
    // stream, though the service may return fewer streams.
    CreateReadSessionRequest request =
            CreateReadSessionRequest.newBuilder()
                    .setReadSession(session)
                    .setParent("projects/" + m_connectionOptions.m_projectId)
                    .setMaxStreamCount(MAX_HTAPI_STREAMS)
                    .build();

    // create read session
    m_readSession = m_readClient.createReadSession(request);

    // The session is also kept for getReadSession.
    return m_readSession;
  }

  /**
   * Get the big query storage client.
   */
  public BigQueryReadClient getBigQueryStorageClient() {
    return m_readClient;
  }

  /**
   * Get the big query storage client session.
   */
  public ReadSession getReadSession() {
    return m_readSession;
  }

  /**
   * Reset the high throughput variables used in copying data from destination
   * table to temporary table.
   */
  public void resetHTAPIVariables() {
    // Only the cached table reference is cleared. The read client and the last session are kept.
    m_tableReference = null;
  }

  /**
   * Get the destination table name of the submitted query job.
   * The table reference is used by the storage read session.
   * @param jobId The job id to be used to build the table reference
   * @param location The location of the query job.
   * @return table reference string
   */
  private String getTableReference(String jobId, String location) throws ErrorException, GoogleJsonResponseException {
    LogUtilities.logFunctionEntrance(m_connLogger, jobId, location);
    // The job is looked up in the connection's project, so the job must belong to that project.
    Job job = getJob(m_connectionOptions.m_projectId, jobId, location);
    TableReference tableReference = job.getConfiguration().getQuery().getDestinationTable();
    // For project p1, dataset ds and table t1 this gives "projects/p1/datasets/ds/tables/t1", the
    // form the storage API expects.
    return "projects/" + tableReference.getProjectId() +
        "/datasets/" + tableReference.getDatasetId() +
        "/tables/" + tableReference.getTableId();
  }

  /**
   * Constructs, tests, and establishes a credentialed interface to the Google BigQuery API.
   *
   * @param initializer
   *          A GoogleCredentials interface to the Google BigQuery APIs.
   * @param jsonFactory
   *          The JSON factory used by the client.
   * @param httpTransport
   *          The HTTP transport used by the client.
   * @throws ErrorException
   *           If there is an error executing the test API method.
   */
  private void createAndTestClient(HttpRequestInitializer initializer,
                           JsonFactory jsonFactory, HttpTransport httpTransport) throws ErrorException {

    // Credentials are applied first, then the timeouts, so these timeouts override any that the
    // credential initializer set.
    HttpRequestInitializer httpRequestInitializer = new HttpRequestInitializer() {

      @Override
      public void initialize(HttpRequest request) throws IOException {
        // Apply the credentials, then the timeouts.
        initializer.initialize(request);
        // 120000 ms is a fixed two minutes for connect and read, independent of the connection's
        // m_timeout option.
        request.setConnectTimeout(120000);
        request.setReadTimeout(120000);
      }
    };

    // Build client.
    Bigquery.Builder builder = new Bigquery.Builder(httpTransport, jsonFactory, httpRequestInitializer);
    builder.setApplicationName(m_userAgent);
    // An empty URI keeps the library's default root URL.
    if (!m_connectionOptions.m_baseUrls.getBigQueryUri().isEmpty()) {
      builder.setRootUrl(m_connectionOptions.m_baseUrls.getBigQueryUri());
    }
    // Must be assigned before the check below, because prepare reads m_bqClient.
    m_bqClient = builder.build();

    // Verify client.
    try {
      // A dry run of "select 1" exercises credentials, transport and project access without
      // executing a query.
      BQExecutionContext ec = new BQExecutionContext(m_connectionOptions);
      ec.query = "select 1";
      // Result not needed.
      prepare(ec);
    } catch (ErrorException e) {
      // Message parameters and the cause are kept when present. Otherwise only the message text is
      // passed on and the cause is dropped.
      if (e.hasMessageParams())
        throw BQDriver.s_BQMessages.createGeneralException(BQMessageKey.CONN_HTTP_IO_ERR.name(), e.getMessageParams(), e);
      
      throw BQDriver.s_BQMessages.createGeneralException(BQMessageKey.CONN_HTTP_IO_ERR.name(), e.getMessage());
    }
  }

  /**
   * Get the information of a query job.
   *
   * @param projectId The project ID of the job to get job information (id, status).
   * @param jobId     The job id to get job information (id, status) for.
   * @param location  The location of the query job.
   * @return Job status if available.
   * @throws ErrorException If there is an error executing the get job API method.
   */
  public Job getJob(String projectId, String jobId, String location)
      throws ErrorException {
    LogUtilities.logFunctionEntrance(m_connLogger, projectId, jobId);

    return new JobsGetRequest(m_connLogger, m_connectionOptions.m_timeout, m_bqClient)
        .setProjectId(projectId).setJobId(jobId).setLocation(location).executeWithRetry();
  }

  ///////////////////////////
  // TRANSACTIONS SUPPORT  //
  ///////////////////////////

  /**
   * Begins a transaction.
   *
   * @param connectionOptions BQ connection options used to run the transaction statement
   * @throws ErrorException ErrorException
   *
   */
  public void beginTransaction(BQConnectionOptions connectionOptions) throws ErrorException {
    LogUtilities.logFunctionEntrance(m_connLogger);
    // Each transaction statement gets a fresh lock and an unset cancel flag, so no caller's flag
    // can cancel it. It uses the options passed in, while the client itself was built from
    // m_connectionOptions.
    BQExecutionContext ec = new BQExecutionContext(connectionOptions);
    ec.useDestinationTable = false;
    ec.useJobsQuery = false;
    ec.query = "begin transaction;";
    executeQuery(ec, new Object(), new AtomicBoolean(false));
  }

  /**
   * Commits a transaction.
   *
   * @param connectionOptions BQ connection options used to run the transaction statement
   * @throws ErrorException ErrorException
   *
   */
  public void commitTransaction(BQConnectionOptions connectionOptions) throws ErrorException {
    LogUtilities.logFunctionEntrance(m_connLogger);
    BQExecutionContext ec = new BQExecutionContext(connectionOptions);
    ec.useDestinationTable = false;
    ec.useJobsQuery = false;
    ec.query = "commit transaction;";
    executeQuery(ec, new Object(), new AtomicBoolean(false));
  }

  /**
   * Rollback a transaction.
   *
   * @param connectionOptions BQ connection options used to run the transaction statement
   * @throws ErrorException ErrorException
   *
   */
  public void rollbackTransaction(BQConnectionOptions connectionOptions) throws ErrorException {
    LogUtilities.logFunctionEntrance(m_connLogger);
    BQExecutionContext ec = new BQExecutionContext(connectionOptions);
    ec.useDestinationTable = false;
    ec.useJobsQuery = false;
    ec.query = "rollback transaction;";
    executeQuery(ec, new Object(), new AtomicBoolean(false));
  }
}
