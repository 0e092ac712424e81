package com.brameto.googlebigquery.googlebigquery.client;

import com.google.api.client.googleapis.json.GoogleJsonResponseException;
import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.HttpRequestInitializer;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.core.ApiFunction;
import com.google.api.gax.core.CredentialsProvider;
import com.google.api.gax.rpc.HeaderProvider;
import com.google.api.gax.rpc.TransportChannelProvider;
import com.google.api.services.bigquery.Bigquery;
import com.google.api.services.bigquery.model.Dataset;
import com.google.api.services.bigquery.model.DatasetList;
import com.google.api.services.bigquery.model.DatasetReference;
import com.google.api.services.bigquery.model.GetQueryResultsResponse;
import com.google.api.services.bigquery.model.Job;
import com.google.api.services.bigquery.model.ListRoutinesResponse;
import com.google.api.services.bigquery.model.ProjectList;
import com.google.api.services.bigquery.model.ProjectReference;
import com.google.api.services.bigquery.model.Routine;
import com.google.api.services.bigquery.model.Table;
import com.google.api.services.bigquery.model.TableConstraints;
import com.google.api.services.bigquery.model.TableFieldSchema;
import com.google.api.services.bigquery.model.TableList;
import com.google.api.services.bigquery.model.TableReference;
import com.google.api.services.bigquery.model.TableSchema;
import com.google.auth.http.HttpCredentialsAdapter;
import com.google.auth.oauth2.GoogleCredentials;
import com.google.cloud.bigquery.storage.v1.AvroSerializationOptions;
import com.google.cloud.bigquery.storage.v1.BigQueryReadClient;
import com.google.cloud.bigquery.storage.v1.BigQueryReadSettings;
import com.google.cloud.bigquery.storage.v1.BigQueryWriteClient;
import com.google.cloud.bigquery.storage.v1.BigQueryWriteSettings;
import com.google.cloud.bigquery.storage.v1.CreateReadSessionRequest;
import com.google.cloud.bigquery.storage.v1.DataFormat;
import com.google.cloud.bigquery.storage.v1.ReadSession;
import com.brameto.googlebigquery.googlebigquery.BQExecutionContext;
import com.brameto.googlebigquery.googlebigquery.client.authentication.AbstractAuthentication;
import com.brameto.googlebigquery.googlebigquery.client.queryclient.QueryClient;
import com.brameto.googlebigquery.googlebigquery.client.queryclient.QueryContext;
import com.brameto.googlebigquery.googlebigquery.client.requests.FetchQueryResultsRequest;
import com.brameto.googlebigquery.googlebigquery.client.requests.datasets.DatasetsGetRequest;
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
import com.brameto.googlebigquery.googlebigquery.core.propertyutils.PrivateServiceConnectUris;
import com.brameto.googlebigquery.googlebigquery.dataengine.BQBufferManager;
import com.brameto.googlebigquery.googlebigquery.exceptions.BQMessageKey;
import com.brameto.googlebigquery.support.ILogger;
import com.brameto.googlebigquery.support.LogUtilities;
import com.brameto.googlebigquery.support.exceptions.ErrorException;

import io.grpc.HttpConnectProxiedSocketAddress;
import io.grpc.ManagedChannelBuilder;
import io.grpc.ProxiedSocketAddress;
import io.grpc.ProxyDetector;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

/**
 * A client that calls Big Query REST apis.
 */
public class BQClient
{
    private final BQConnectionOptions m_connectionOptions;
    private final ILogger m_connLogger;
    private final QueryClient.Builder m_queryClientBuilder;

    /** The bigquery client. */
    private Bigquery m_bqClient;

    /** The big query storage read client. */
    private BigQueryReadClient m_readClient;

    /** The read session. */
    private ReadSession m_readSession = null;

    /** The table reference. */
    private String m_tableReference = null;

    /** The maximum HTAPI streams */
    private static final int MAX_HTAPI_STREAMS = 1;

    /** The user agent */
    private final String m_userAgent;

    /** The big query storage write client. */
    private BigQueryWriteClient m_writeClient;

    /*
     * Creates the client and builds the user agent string.
     */
    public BQClient(
        ILogger connLogger,
        BQConnectionOptions connSettings)
    {
        // No BigQuery client exists after construction. authenticateAndTest must run before any
        // request method, because every request uses m_bqClient.
        m_connLogger = connLogger;
        m_connectionOptions = connSettings;
        m_queryClientBuilder = new QueryClient.Builder();
        StringBuilder builder = new StringBuilder();
        // The user agent is built once and shared by the REST client and both storage clients.
        builder.append("SimbaJDBCDriverforGoogleBigQuery").append("/")
                .append("1.6").append(" (GPN:Simba;")
                .append(BQDriver.s_OS_NAME).append(")");
        m_userAgent = builder.toString();
    }

    /**
     * Cancels/terminates execution of query. It is fine to cancel a completed or
     * half way completed jobs.
     *
     * @param projectId   the project id
     * @param queryJobId  the query job id
     * @param jobLocation the job location for interjurisdiction support
     * @throws ErrorException the error exception
     */
    public void cancelQuery(String projectId, String queryJobId, String jobLocation) throws ErrorException
    {
        LogUtilities.logFunctionEntrance(m_connLogger, projectId, queryJobId, jobLocation);
        // Cancelling a job that has already finished is allowed. The request uses the connection
        // timeout.
        JobsCancelRequest request = new JobsCancelRequest(m_connLogger, m_connectionOptions.m_timeout, m_bqClient);
        request.setProjectId(projectId);
        request.setJobId(queryJobId);
        request.setLocation(jobLocation);
        request.executeWithRetry();
    }

    /**
     * Execute query.
     *
     * @param context              the BQExecutionContext
     * @param bufferManagerLock    the buffer manager lock
     * @param taskCancelledFlag    the task cancelled flag
     * @return the query response
     * @throws ErrorException the error exception
     */
    public IBQResponse executeQuery(BQExecutionContext context, Object bufferManagerLock, AtomicBoolean taskCancelledFlag)
            throws ErrorException
    {
        LogUtilities.logFunctionEntrance(m_connLogger, context.query, context.projectId, context.defaultDataset,
                context.useDestinationTable, context.queryDialect,
                null != context.KMSKeyName ? "with CMEK" : "default key", taskCancelledFlag);

        // The builder is a single field reused by executeQuery and prepare. Each call sets its
        // values on it again before building a new QueryClient.
        return m_queryClientBuilder.setLogger(m_connLogger)
                .setBigQueryClient(m_bqClient)
                .setExecutionContext(context)
                .setConnectionOptions(m_connectionOptions)
                .setQueryContext(new QueryContext(taskCancelledFlag, bufferManagerLock, m_connectionOptions))
                .build().executeQuery();
    }

    /**
     * Gets the fields of a specified table.
     *
     * @param projectId the project id
     * @param datasetId the dataset id
     * @param tableId   the table id
     * @return the table columns
     * @throws ErrorException the error exception
     */
    public List<TableFieldSchema> getColumns(String projectId, String datasetId, String tableId)
            throws ErrorException
    {
        LogUtilities.logFunctionEntrance(m_connLogger, projectId, datasetId, tableId);

        TablesGetRequest request = new TablesGetRequest(m_connLogger, m_connectionOptions.m_timeout,
                m_bqClient);
        request.setProjectId(projectId);
        request.setDatasetId(datasetId);
        request.setTableId(tableId);

        TableSchema response = request.executeWithRetry().getSchema();

        // The result is null, not an empty list, when the table has no schema.
        return null == response ? null : response.getFields();
    }

    /**
     * Gets the table constraints.
     *
     * @param projectId the project id
     * @param datasetId the dataset id
     * @param tableId   the table id
     * @return the TableConstraints object for the specified table. Will be null
     *         if no constraints are present for the table.
     * @throws ErrorException the error exception
     */
    public TableConstraints getTableConstraints(String projectId, String datasetId, String tableId)
            throws ErrorException
    {
        LogUtilities.logFunctionEntrance(m_connLogger, projectId, datasetId, tableId);

        TablesGetRequest request = new TablesGetRequest(m_connLogger, m_connectionOptions.m_timeout, m_bqClient);
        request.setProjectId(projectId);
        request.setDatasetId(datasetId);
        request.setTableId(tableId);
        request.setLogError(false);

        Table response = request.executeWithRetry();

        // The result is null when either the table response or its constraints are absent.
        return response != null ? response.getTableConstraints() : null;
    }

    /**
     * Gets the dataset corresponding to the data set id.
     *
     * @param projectId the project id
     * @param datasetId the dataset id
     * @return the data set
     * @throws ErrorException the error exception
     */
    public Dataset getDataSet(String projectId, String datasetId) throws ErrorException
    {
        LogUtilities.logFunctionEntrance(m_connLogger, projectId, datasetId);

        DatasetsGetRequest request = new DatasetsGetRequest(m_connLogger, m_connectionOptions.m_timeout, m_bqClient);
        request.setProjectId(projectId);
        request.setDatasetId(datasetId);
        return request.executeWithRetry();
    }

    /**
     * Gets the Dataset list. A list is provided to hide pagination handling with
     * multiple api calls.
     *
     * @param projectId the project id
     * @return the data sets
     * @throws ErrorException the error exception
     */
    public List<DatasetList> getDatasetLists(String projectId) throws ErrorException
    {
        LogUtilities.logFunctionEntrance(m_connLogger, projectId);
        List<DatasetList> datasetsList = new ArrayList<>();

        // Pagination starts with a null token and ends on a null or empty token. Every page is
        // kept, even one with no datasets, so callers must handle pages whose dataset list is
        // null.
        String nextPageToken = null;
        do
        {
            DatasetsListRequest request = new DatasetsListRequest(m_connLogger, m_connectionOptions.m_timeout,
                    m_bqClient);
            request.setProjectId(projectId);
            request.setMaxResults(m_connectionOptions.m_maxResults);
            request.setPageToken(nextPageToken);

            DatasetList response = request.executeWithRetry();
            nextPageToken = response.getNextPageToken();
            datasetsList.add(response);

        } while (null != nextPageToken && !nextPageToken.isEmpty());
        return datasetsList;
    }

    /**
     * Is project valid?.
     *
     * @param projectName the project name
     * @return true, if project is valid
     */
    public boolean IsProjectValid(String projectName)
    {
        // Any exception, including network or permission errors, is reported as an invalid
        // project. Only the first page is requested, which is enough to prove the project is
        // accessible.
        LogUtilities.logFunctionEntrance(m_connLogger, projectName);

        try
        {
            DatasetsListRequest request = new DatasetsListRequest(m_connLogger, m_connectionOptions.m_timeout,
                    m_bqClient);
            request.setProjectId(projectName);
            request.setMaxResults(m_connectionOptions.m_maxResults);
            request.executeWithRetry();
            return true;
        }
        catch (Exception e)
        {
            return false;
        }
    }

    /**
     * Gets the projects.
     *
     * @return the projects
     * @throws ErrorException the error exception
     */
    public ArrayList<String> getProjects() throws ErrorException
    {
        LogUtilities.logFunctionEntrance(m_connLogger);
        ArrayList<String> projectIdsList = new ArrayList<>();

        String nextPageToken = null;
        do
        {
            ProjectsListRequest request = new ProjectsListRequest(m_connLogger, m_connectionOptions.m_timeout,
                    m_bqClient);

            request.setPageToken(nextPageToken);
            request.setMaxResults(m_connectionOptions.m_maxResults);

            ProjectList response = request.executeWithRetry();
            // A page with no projects ends the loop even if it returned a next page token.
            if (null != response && null != response.getProjects() && !response.getProjects().isEmpty())
            {
                nextPageToken = response.getNextPageToken();
                projectIdsList.addAll(response.getProjects()
                        .stream()
                        .map(ProjectList.Projects::getProjectReference)
                        .map(ProjectReference::getProjectId)
                        .collect(Collectors.toList()));
            }
            else
            {
                nextPageToken = null;
            }

        } while (nextPageToken != null && !nextPageToken.isEmpty());

        if (null != m_connectionOptions.m_additionalProjects)
        {
            // Only the whole string is trimmed, so spaces around an entry inside the list are
            // kept. For example, "a, b" yields "a" and " b". Empty entries such as those from
            // "a,,b" are skipped.
            String[] additionalProjectIds = m_connectionOptions.m_additionalProjects.trim().split(",");

            if (0 != additionalProjectIds.length)
            {
                for (String projectId : additionalProjectIds)
                {
                    if (!projectId.isEmpty())
                    {
                        try
                        {
                            DatasetsListRequest request = new DatasetsListRequest(m_connLogger, m_connectionOptions.m_timeout,
                                    m_bqClient);
                            request.setProjectId(projectId);
                            // One dataset is enough to prove the project is reachable. A project
                            // that fails the probe is logged as a warning and left out, and it
                            // does not stop the others.
                            request.setMaxResults(1L);

                            DatasetList response = request.executeWithRetry();

                            // A project already returned by the project listing is not added
                            // twice.
                            if (null != response && !projectIdsList.contains(projectId))
                            {
                                projectIdsList.add(projectId);
                            }

                        }
                        catch (Exception e)
                        {
                            LogUtilities.logWarning(e.getMessage(), m_connLogger);
                        }
                    }
                }
            }
        }

        return projectIdsList;
    }

    /**
     * Gets the query results.
     *
     * @param job_id          the job id
     * @param project_id      the project id
     * @param job_location    the job location
     * @param pageNumber      the page token
     * @param timeout         the timeout
     * @param maxResultsToGet the max results to get
     * @param bufferManager   the buffer manager
     * @return the query results
     * @throws ErrorException the error exception
     */
    public GetQueryResultsResponse getQueryResults(String job_id, String project_id, String job_location, String pageNumber, long timeout,
            long maxResultsToGet, BQBufferManager bufferManager) throws ErrorException
    {
        LogUtilities.logFunctionEntrance(m_connLogger, job_id, project_id, pageNumber, timeout, maxResultsToGet,
                bufferManager);
        // This request uses the timeout passed by the caller rather than the connection timeout.
        // pageNumber is sent as the page token.
        FetchQueryResultsRequest request = new FetchQueryResultsRequest(m_connLogger, timeout, m_bqClient);
        request.setBufferManager(bufferManager);
        request.setProjectId(project_id);
        request.setJobId(job_id);
        request.setLocation(job_location);
        request.setPageToken(pageNumber);
        request.setMaxResults(maxResultsToGet);

        return request.executeWithRetry();
    }

    /**
     * Gets the table meta data.
     *
     * @param projectId the project id
     * @param datasetId the dataset id
     * @param tableId   the table id
     * @return the table
     * @throws ErrorException the error exception
     */
    public Table getTable(String projectId, String datasetId, String tableId) throws ErrorException
    {
        LogUtilities.logFunctionEntrance(m_connLogger, projectId, datasetId, tableId);

        TablesGetRequest request = new TablesGetRequest(m_connLogger, m_connectionOptions.m_timeout, m_bqClient);
        request.setProjectId(projectId);
        request.setDatasetId(datasetId);
        request.setTableId(tableId);

        return request.executeWithRetry();
    }

    /**
     * Gets the table list. A list is provided to hide pagination handling with
     * multiple api calls.
     *
     * @param projectId the project id
     * @return the table list
     * @throws ErrorException the error exception
     */
    public List<TableList> getTableList(String projectId) throws ErrorException
    {
        LogUtilities.logFunctionEntrance(m_connLogger, projectId);
        List<TableList> tableList = new ArrayList<>();

        // Each dataset is listed again table by table, so the number of requests grows with the
        // number of datasets and their table pages.
        List<DatasetList> datasetList = getDatasetLists(projectId);
        Iterator<DatasetList> iterator = datasetList.iterator();
        while (iterator.hasNext())
        {
            List<DatasetList.Datasets> datasets = iterator.next().getDatasets();
            if (null == datasets)
            {
                continue;
            }
            Iterator<DatasetList.Datasets> datasetListIterator = datasets.iterator();

            while (datasetListIterator.hasNext())
            {
                DatasetList.Datasets datasetObj = datasetListIterator.next();
                DatasetReference datasetRef = datasetObj.getDatasetReference();
                if (null != datasetRef)
                {
                    List<TableList> datasetTables = getTableList(projectId, datasetRef.getDatasetId());
                    tableList.addAll(datasetTables);
                }
            }
        }
        return tableList;
    }

    /**
     * Gets the table list. A list is provided to hide pagination handling with
     * multiple api calls.
     *
     * @param projectId the project id
     * @param datasetId the dataset id
     * @return the table list
     * @throws ErrorException the error exception
     */
    public List<TableList> getTableList(String projectId, String datasetId) throws ErrorException
    {
        LogUtilities.logFunctionEntrance(m_connLogger, projectId, datasetId);
        List<TableList> tableReferrences = new ArrayList<>();

        // pagination handling
        String nextPageToken = "";
        do
        {
            TablesListRequest request = new TablesListRequest(m_connLogger, m_connectionOptions.m_timeout,
                    m_bqClient);
            request.setProjectId(projectId);
            request.setDatasetId(datasetId);
            request.setMaxResults(m_connectionOptions.m_maxResults);
            request.setPageToken(nextPageToken);

            TableList response = request.executeWithRetry();
            if (null != response)
            {
                nextPageToken = response.getNextPageToken();
                // Pages with no fields at all are dropped rather than added as empty entries.
                if (!response.isEmpty())
                {
                    tableReferrences.add(response);
                }
            }

        } while (null != nextPageToken && !nextPageToken.isEmpty());

        return tableReferrences;
    }

    /**
     * Gets the function metadata of a specified function.
     *
     * @param projectId  the project id
     * @param datasetId  the dataset id
     * @param functionId the function id
     * @return the function
     * @throws ErrorException the error exception
     */
    public Routine getFunction(String projectId, String datasetId, String functionId) throws ErrorException
    {
        LogUtilities.logFunctionEntrance(m_connLogger, projectId, datasetId, functionId);

        RoutinesGetRequest request = new RoutinesGetRequest(m_connLogger, m_connectionOptions.m_timeout, m_bqClient);
        request.setProjectId(projectId);
        request.setDatasetId(datasetId);
        request.setRoutineId(functionId);

        return request.executeWithRetry();
    }

    /**
     * Gets the function list. A list is provided to hide pagination handling with
     * multiple api calls.
     *
     * @param projectId  the project id
     * @param datasetId  the dataset id
     * @param typeFilter the routine type filter
     * @return the list of function lists
     * @throws ErrorException the error exception
     */
    public List<ListRoutinesResponse> getFunctionList(String projectId, String datasetId, String typeFilter) throws ErrorException
    {
        LogUtilities.logFunctionEntrance(m_connLogger, projectId, datasetId);
        List<ListRoutinesResponse> functionList = new ArrayList<>();

        // pagination handling
        String nextPageToken = "";
        do
        {
            RoutinesListRequest request = new RoutinesListRequest(m_connLogger, m_connectionOptions.m_timeout,
                    m_bqClient);
            request.setProjectId(projectId);
            request.setDatasetId(datasetId);
            request.setMaxResults(m_connectionOptions.m_maxResults);
            request.setTypeFilter(typeFilter);
            request.setPageToken(nextPageToken);
            ListRoutinesResponse response = request.executeWithRetry();
            if (null != response)
            {
                nextPageToken = response.getNextPageToken();
                functionList.add(response);
            }
            else
            {
                // A null response ends pagination.
                nextPageToken = "";
            }
        }
        while (null != nextPageToken && !nextPageToken.isEmpty());

        return functionList;
    }

    /**
     * Prepare the query to get the metadata. This is run as a dry run.
     *
     * @param context the execution context holding the query and its settings
     * @return the job
     * @throws ErrorException the error exception
     */
    public Job prepare(BQExecutionContext context) throws ErrorException
    {
        LogUtilities.logFunctionEntrance(m_connLogger);

        // No query context is set here. The dry run only needs the client, the options and the
        // execution context.
        return m_queryClientBuilder.setLogger(m_connLogger)
                                   .setBigQueryClient(m_bqClient)
                                   .setConnectionOptions(m_connectionOptions)
                                   .setExecutionContext(context)
                                   .build().executeDryRun();
    }

    /**
     * authenticates the credentials and tests it. Creates a bq client for
     * authenticated users and also a
     * bigQueryStorageClient for supporting high throughput API.
     *
     * @param auth the auth
     * @param trustStore the trust store settings
     * @param proxySettings the proxy settings
     * @throws ErrorException the error exception
     */
    public void authenticateAndTest(AbstractAuthentication auth,
                                    BQConnectionOptions.TrustStoreSettings trustStore,
                                    BQConnectionOptions.ProxySettings proxySettings) throws ErrorException
    {
        LogUtilities.logFunctionEntrance(m_connLogger);

        GoogleCredentials credentials = auth.buildCredentials();
        HttpCredentialsAdapter httpRequestInitializer = new HttpCredentialsAdapter(credentials);
        JsonFactory jsonFactory = GsonFactory.getDefaultInstance();
        BQHttpTransportFactory httpTransportFactory = new BQHttpTransportFactory(trustStore, proxySettings);
        HttpTransport transport = httpTransportFactory.create();

        try
        {
            // A null universe domain on the credentials skips the comparison. Otherwise it must
            // equal the domain taken from the configured BigQuery URI. Any exception thrown in
            // this block, including the mismatch thrown below, reaches the caller as
            // CONN_HTTP_IO_ERR with the I/O message from the catch. The check runs before any
            // client is built, so no request is sent on a mismatch.
            if (credentials.getUniverseDomain() != null && !credentials.getUniverseDomain().equals(PrivateServiceConnectUris.getUniverseDomainFromUri(m_connectionOptions.m_baseUrls.getBigQueryUri())))
            {
                throw BQDriver.s_BQMessages.createGeneralException(BQMessageKey.CONN_HTTP_IO_ERR.name(), "UniverseDomainMismatch");
            }
        }
        catch (Exception e)
        {
            throw BQDriver.s_BQMessages.createGeneralException(BQMessageKey.CONN_HTTP_IO_ERR.name(), "Failed to retrieve or validate universe domain due to an I/O error");
        }

        // create and test main client
        createAndTestClient(httpRequestInitializer, jsonFactory, transport);

        // only create high throughput API client if desired.

        if (m_connectionOptions.m_forceHTAPI ||
            m_connectionOptions.m_enableHighThroughPutAPI ||
            m_connectionOptions.m_enableWriteAPI)
        {
            // create bigQueryStorage client for supporting read and write API.
            createBigQueryStorageClients(credentials, trustStore, proxySettings);
        }
    }

    /**
     * Get the transport channel provider to use with proxy settings
     *
     * @param trustStore the trust store settings, or null
     * @param proxySettings the proxy settings
     * @return TransportChannelProvider
     * @throws IOException
     */
    TransportChannelProvider getTransportChannelProvider(BQConnectionOptions.TrustStoreSettings trustStore, BQConnectionOptions.ProxySettings proxySettings) throws IOException
    {
        LogUtilities.logInfo("Setting proxy host " + proxySettings.m_host + " for Storage API Client.", m_connLogger);

        // The channel comes from the read settings' default gRPC builder, but
        // createBigQueryStorageClients passes the same provider to the write client too.
        return BigQueryReadSettings.defaultGrpcTransportProviderBuilder()
                .setChannelConfigurator(new ApiFunction<ManagedChannelBuilder, ManagedChannelBuilder>() {
                    @Override
                    public ManagedChannelBuilder apply(ManagedChannelBuilder channelBuilder) {
                        // The detector returns a proxied address for every target, so all storage
                        // API traffic goes through the HTTP CONNECT proxy. No target is connected
                        // to directly.
                        return BQGrpcTrust.trust(channelBuilder, trustStore).proxyDetector(new ProxyDetector() {
                            @Override
                            public ProxiedSocketAddress proxyFor(SocketAddress targetServerAddress) throws IOException {
                                final HttpConnectProxiedSocketAddress.Builder builder = HttpConnectProxiedSocketAddress.newBuilder();

                                // Proxy credentials are sent only when both username and password
                                // are present. With only one of them, the proxy is used without
                                // authentication.
                                if (proxySettings.hasUsername() && proxySettings.hasPassword()) {
                                    builder.setUsername(proxySettings.m_uid).setPassword(proxySettings.m_pwd);
                                }

                                // The target is cast to InetSocketAddress, so this detector
                                // assumes gRPC always passes an InetSocketAddress. The proxy host
                                // name is resolved each time a connection is made.
                                return builder.setProxyAddress(new InetSocketAddress(proxySettings.m_host, proxySettings.m_port))
                                        .setTargetAddress((InetSocketAddress) targetServerAddress)
                                        .build();
                            }
                        });
                    }
                })
                .build();
    }

    /**
     * Creates the BigQuery Storage read and write clients.
     * HTAPI : High through put API.
     *
     * @param credentials the authenticated/test credentials
     * @param trustStore the trust store settings, or null
     * @param proxySettings the proxy settings
     * @throws ErrorException the error exception
     */
    private void createBigQueryStorageClients(GoogleCredentials credentials, BQConnectionOptions.TrustStoreSettings trustStore, BQConnectionOptions.ProxySettings proxySettings) throws ErrorException
    {
        try
        {
            // Both storage clients receive this same credentials object that authenticated the
            // REST client.
            CredentialsProvider credentialsProvider = () -> credentials;

            // configuration header setter
            HeaderProvider headerProvider = () -> {
                Map<String, String> headers = new HashMap<>();
                // The same user agent string that the REST client sends as its application name.
                headers.put("user-agent", m_userAgent);
                return headers;
            };

            TransportChannelProvider transportChannelProvider = null;
            // The proxy channel is used only when a proxy host is non-empty and the port is
            // positive. That path also applies the trust store inside getTransportChannelProvider.
            // With neither a proxy nor a trust store the provider stays null, and both storage
            // clients keep their library default transport.
            if (proxySettings != null && !proxySettings.m_host.isEmpty() && proxySettings.m_port > 0)
            {
                transportChannelProvider = getTransportChannelProvider(trustStore, proxySettings);
            }
            else if (null != trustStore)
            {
                transportChannelProvider = BigQueryReadSettings.defaultGrpcTransportProviderBuilder()
                        .setChannelConfigurator(channelBuilder -> BQGrpcTrust.trust(channelBuilder, trustStore)).build();
            }

            // The read client is created only when HTAPI is forced or enabled. Otherwise
            // m_readClient stays null, and createReadSession and getBigQueryStorageReadClient
            // depend on it.
            if (m_connectionOptions.m_forceHTAPI || m_connectionOptions.m_enableHighThroughPutAPI)
            {
                BigQueryReadSettings.Builder clientSettingsBuilder = BigQueryReadSettings.newBuilder();
                clientSettingsBuilder.setCredentialsProvider(credentialsProvider);

                if (!m_connectionOptions.m_baseUrls.getReadApiUri().isEmpty())
                {
                    // endpoint cannot be empty. "" is not accepted and hence
                    // set only when provided.
                    clientSettingsBuilder.setEndpoint(m_connectionOptions.m_baseUrls.getReadApiUri());
                }

                clientSettingsBuilder.setHeaderProvider(headerProvider);

                if (null != transportChannelProvider)
                {
                    clientSettingsBuilder.setTransportChannelProvider(transportChannelProvider);
                }

                m_readClient = BigQueryReadClient.create(clientSettingsBuilder.build());

            }


            if (m_connectionOptions.m_enableWriteAPI)
            {
                BigQueryWriteSettings.Builder builder = BigQueryWriteSettings.newBuilder();
                builder.setCredentialsProvider(credentialsProvider);
                if (!m_connectionOptions.m_baseUrls.getWriteApiUri().isEmpty())
                {
                    // endpoint cannot be empty. "" is not accepted and hence
                    // set only when provided.
                    builder.setEndpoint(m_connectionOptions.m_baseUrls.getWriteApiUri());
                }
                builder.setHeaderProvider(headerProvider);

                if (null != transportChannelProvider)
                {
                    builder.setTransportChannelProvider(transportChannelProvider);
                }

                m_writeClient = BigQueryWriteClient.create(builder.build());
            }
        }
        catch (Exception exception)
        {
            // A failure creating either storage client is reported as one error, with the OAuth
            // type as its parameter.
            throw BQDriver.s_BQMessages.createGeneralException(BQMessageKey.CONN_BIGQUERYSTORAGECLIENT_OBJ_ERR.name(),
                    m_connectionOptions.m_OAuthType.toString(), exception);
        }
    }

    /**
     * Creates the read session.
     *
     * @param jobId the job id
     * @param jobLocation the job location
     * @return the read session
     * @throws ErrorException the error exception
     */
    public ReadSession createReadSession(String jobId, String jobLocation) throws ErrorException
    {
        // This uses m_readClient, which exists only if authenticateAndTest created it. A null or
        // empty job id is rejected before any request is made.
        if (null != jobId && !jobId.isEmpty())
        {
            // get the table reference
            try
            {
                // The session reads the query job's destination table, not the query itself. The
                // reference stays in m_tableReference until resetHTAPIVariables clears it.
                m_tableReference = getTableReference(jobId, jobLocation);
            }
            catch (ErrorException | GoogleJsonResponseException e)
            {
                throw BQDriver.s_BQMessages.createGeneralException(BQMessageKey.RESULT_HTAPI_COPY_DATA_TO_TEMP_ERR.name(),e);
            }

            // Read as Avro with the display name attribute enabled.
            AvroSerializationOptions avroSerializationOptions = AvroSerializationOptions.newBuilder().setEnableDisplayNameAttribute(true).build();
            ReadSession.TableReadOptions tableReadOptions =
                    ReadSession.TableReadOptions.newBuilder().setAvroSerializationOptions(avroSerializationOptions).build();
            ReadSession.Builder builder = ReadSession.newBuilder().setTable(m_tableReference)
                    .setDataFormat(DataFormat.AVRO).setReadOptions(tableReadOptions);

            // The session is created under the connection's project. That project can differ from
            // the project that owns the destination table.
            String parent = "projects/" + m_connectionOptions.m_projectId;
            // MAX_HTAPI_STREAMS is 1, so the server returns at most one stream and all rows are
            // read from it in order.
            CreateReadSessionRequest sessionCreateRequest = CreateReadSessionRequest.newBuilder().setReadSession(builder)
                    .setParent(parent).setMaxStreamCount(MAX_HTAPI_STREAMS).build();

            // create the read session.
            m_readSession = m_readClient.createReadSession(sessionCreateRequest);
            if (m_readSession != null)
            {
                LogUtilities.logInfo("Read session Name: " + m_readSession.getName(), m_connLogger);
            }
            return m_readSession;
        }
        else
            throw BQDriver.s_BQMessages.createGeneralException(BQMessageKey.STORAGE_API_INIT_ERR.name(),
                    "Job Id is empty. Can not create read session.");
    }

    /**
     * Gets the big query storage read client.
     *
     * @return the big query storage read client
     */
    public BigQueryReadClient getBigQueryStorageReadClient()
    {
        return m_readClient;
    }

    /**
     * Gets the big query storage write client.
     *
     * @return the big query storage write client
     */
    public BigQueryWriteClient getBigQueryStorageWriteClient()
    {
        return m_writeClient;
    }

    /**
     * Gets the read session.
     *
     * @return the read session
     */
    public ReadSession getReadSession()
    {
        return m_readSession;
    }

    /**
     * Reset HTAPI variables needed for every query.
     */
    public void resetHTAPIVariables()
    {
        // Only the table reference is cleared. The last read session stays available through
        // getReadSession until the next createReadSession call replaces it.
        m_tableReference = null;
    }

    /**
     * Gets the table reference.
     *
     * @param jobId the job id
     * @param jobLocation the job location
     * @return the table reference
     * @throws ErrorException the error exception
     */
    private String getTableReference(String jobId, String jobLocation) throws ErrorException, GoogleJsonResponseException
    {
        LogUtilities.logFunctionEntrance(m_connLogger, jobId, jobLocation);
        // The job is looked up in the connection's project, so the job id must belong to that
        // project. It must be a query job with a destination table, because the configuration
        // chain is dereferenced without null checks.
        Job job = getJob(m_connectionOptions.m_projectId, jobId, jobLocation);
        TableReference tableRef = job.getConfiguration().getQuery().getDestinationTable();
        // This is the resource path form used by the storage API. For example, project p, dataset
        // d and table t give "projects/p/datasets/d/tables/t".
        return ("projects/" + tableRef.getProjectId() + "/datasets/" + tableRef.getDatasetId() + "/tables/"
                + tableRef.getTableId());
    }

    /**
     * Creates the and test client.
     *
     * @param initializer the initializer
     * @param jsonFactory the json factory
     * @param transport   the transport
     * @throws ErrorException the error exception
     */
    private void createAndTestClient(HttpRequestInitializer initializer, JsonFactory jsonFactory, HttpTransport transport)
            throws ErrorException
    {
        // Wraps the given initializer and applies fixed connect and read timeouts.
        final HttpRequestInitializer httpRequestInitializer = new HttpRequestInitializer()
        {
            @Override
            public void initialize(HttpRequest request) throws IOException
            {
                initializer.initialize(request);
                // These run after the wrapped initializer, so the fixed 120000 ms (two minute)
                // connect and read timeouts replace any timeouts that initializer set. Moving them
                // above the delegate call would let it override them.
                request.setConnectTimeout(120000);
                request.setReadTimeout(120000);
            }
        };
        final Bigquery.Builder builder = new Bigquery.Builder(transport, jsonFactory, httpRequestInitializer);
        builder.setApplicationName(m_userAgent);
        if (!m_connectionOptions.m_baseUrls.getBigQueryUri().isEmpty())
        {
            builder.setRootUrl(m_connectionOptions.m_baseUrls.getBigQueryUri());
        }

        // m_bqClient must be assigned before the dry run below, because prepare hands the current
        // m_bqClient to the query client builder.
        m_bqClient = builder.build();

        // test the client with a dry run.
        try
        {
            // A dry run of "select 1" checks that the credentials, transport and root URL work
            // without running a query. Any failure here fails the whole connection attempt.
            BQExecutionContext context = new BQExecutionContext(m_connectionOptions);
            context.query = "select 1";

            @SuppressWarnings("unused")
            Job job = prepare(context);
        }
        catch (ErrorException e)
        {
            // When the cause carries message parameters they are passed through as parameters.
            // Otherwise only its message text is kept, and the original exception is not attached.
            if (e.hasMessageParams())
            {
                // The ErrorException only has a vector of parameters, not a single message string.
                // Must separate the error code and parameter.
                throw BQDriver.s_BQMessages.createGeneralException(BQMessageKey.CONN_HTTP_IO_ERR.name(),
                                                                   e.getMessageParams(),
                                                                   e);
            }
            else
            {
                throw BQDriver.s_BQMessages.createGeneralException(BQMessageKey.CONN_HTTP_IO_ERR.name(), e.getMessage());
            }
        }
    }

    /**
     * Gets the job using jobId.
     *
     * @param projectId   the project id
     * @param jobId       the job id
     * @param jobLocation the job location for interjurisdiction support
     * @return the job
     * @throws ErrorException the error exception
     */
    public Job getJob(String projectId, String jobId, String jobLocation) throws ErrorException
    {
        LogUtilities.logFunctionEntrance(m_connLogger, projectId, jobId);
        JobsGetRequest request = new JobsGetRequest(m_connLogger, m_connectionOptions.m_timeout,
                m_bqClient);
        request.setProjectId(projectId);
        request.setJobId(jobId);
        request.setLocation(jobLocation);
        return request.executeWithRetry();
    }

    /**
     * Begins a transaction
     */
    public void beginTransaction(BQConnectionOptions connSettings) throws ErrorException
    {
        LogUtilities.logFunctionEntrance(m_connLogger);

        BQExecutionContext context = new BQExecutionContext(connSettings);

        // A transaction statement runs as an ordinary job without a destination table or the
        // jobs.query path.
        context.useDestinationTable = false;
        context.useJobsQuery = false;
        context.query = "begin transaction;";

        // A new lock object and a flag that stays false mean no other caller can cancel this
        // statement or share its lock.
        executeQuery(context, new Object(), new AtomicBoolean(false));
    }

    /**
     * Commits a transaction
     */
    public void commitTransaction(BQConnectionOptions connSettings) throws ErrorException
    {
        LogUtilities.logFunctionEntrance(m_connLogger);

        BQExecutionContext context = new BQExecutionContext(connSettings);

        context.useDestinationTable = false;
        context.useJobsQuery = false;
        context.query = "commit transaction;";

        // The commit runs in the same way as begin, with a fresh lock and a cancel flag that is
        // never set.
        executeQuery(context, new Object(), new AtomicBoolean(false));
    }

    /**
     * Rolls back a transaction
     */
    public void rollbackTransaction(BQConnectionOptions connSettings) throws ErrorException
    {
        LogUtilities.logFunctionEntrance(m_connLogger);

        BQExecutionContext context = new BQExecutionContext(connSettings);

        context.useDestinationTable = false;
        context.useJobsQuery = false;
        context.query = "rollback transaction;";

        // The rollback runs in the same way as begin, with a fresh lock and a cancel flag that is
        // never set.
        executeQuery(context, new Object(), new AtomicBoolean(false));
    }
}
