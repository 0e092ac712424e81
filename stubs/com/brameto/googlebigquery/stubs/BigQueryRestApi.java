/*
 * handle answers every request with JSON. It sends route's result with status 200, or an error
 * body whose status comes from the thrown GoogleApiException, 400 for an IllegalArgumentException,
 * or 500 for any other RuntimeException, and it closes the exchange in every case. route rejects
 * paths outside BASE_PATH and checks the bearer token before it decodes the segments, drops
 * trailing empty ones and dispatches on their count and the method, where X-HTTP-Method-Override
 * wins over the request method. Query jobs live in m_jobs: startJob stores a job as RUNNING and
 * hands it to the executor, and runJob replaces its Job resource and releases its latch.
 * jobs.insert, jobs.query and jobs.getQueryResults wait on that latch for at most MAX_WAIT_MS.
 * Result pages and list pages share one token form, Base64 of a scope and a row offset, and the
 * scope is checked when a token comes back.
 */
package com.brameto.googlebigquery.stubs;

import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.client.util.Data;
import com.google.api.services.bigquery.model.ConnectionProperty;
import com.google.api.services.bigquery.model.Dataset;
import com.google.api.services.bigquery.model.DatasetList;
import com.google.api.services.bigquery.model.DatasetReference;
import com.google.api.services.bigquery.model.ErrorProto;
import com.google.api.services.bigquery.model.GetQueryResultsResponse;
import com.google.api.services.bigquery.model.Job;
import com.google.api.services.bigquery.model.JobCancelResponse;
import com.google.api.services.bigquery.model.JobConfiguration;
import com.google.api.services.bigquery.model.JobConfigurationQuery;
import com.google.api.services.bigquery.model.JobList;
import com.google.api.services.bigquery.model.JobReference;
import com.google.api.services.bigquery.model.JobStatistics;
import com.google.api.services.bigquery.model.JobStatistics2;
import com.google.api.services.bigquery.model.JobStatus;
import com.google.api.services.bigquery.model.ListRoutinesResponse;
import com.google.api.services.bigquery.model.ProjectList;
import com.google.api.services.bigquery.model.ProjectReference;
import com.google.api.services.bigquery.model.Routine;
import com.google.api.services.bigquery.model.QueryParameter;
import com.google.api.services.bigquery.model.QueryRequest;
import com.google.api.services.bigquery.model.QueryResponse;
import com.google.api.services.bigquery.model.ScriptStatistics;
import com.google.api.services.bigquery.model.SessionInfo;
import com.google.api.services.bigquery.model.Table;
import com.google.api.services.bigquery.model.TableCell;
import com.google.api.services.bigquery.model.TableList;
import com.google.api.services.bigquery.model.TableReference;
import com.google.api.services.bigquery.model.TableRow;
import com.google.api.services.bigquery.model.ViewDefinition;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.math.BigInteger;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.regex.Pattern;

/**
 * A stand-in for Google BigQuery's REST API v2 (https://bigquery.googleapis.com/bigquery/v2/),
 * used because Google's servers cannot be reached from the machines that build and test this driver.
 * It serves, for the one project it holds, the calls the driver makes: jobs.insert (query jobs, dry runs included),
 * jobs.query, jobs.getQueryResults (paged; "pageToken" is written before "rows"), jobs.get, jobs.list, jobs.cancel,
 * datasets.get/list/insert, tables.get/list, projects.list and routines.get/list (the routines CREATE FUNCTION /
 * PROCEDURE made). Query jobs run on an executor: the calls that wait for one answer RUNNING / jobComplete false
 * while it runs, and jobs.cancel stops its H2 statement. Every
 * answer is computed from the request by {@link QueryEngine}; requests and answers use the client library's model
 * classes and JSON factory, so the wire names are Google's. Every call must carry "Authorization: Bearer" with a
 * token {@link TokenEndpoint} issued (or, as Google also accepts, a JWT self-signed with the service account key),
 * else 401.
 */
final class BigQueryRestApi implements HttpHandler {
    static final String BASE_PATH = "/bigquery/v2/";
    static final String ROOT_URL = "https://bigquery.googleapis.com";
    /** The dataset of the anonymous tables that hold query results (as the Storage Read API reads them). */
    static final String ANONYMOUS_DATASET = "_standin_anonymous";
    private static final String DEFAULT_LOCATION = "US";
    private static final long DEFAULT_PAGE_ROWS = 100_000L;
    /**
     * How long jobs.insert, jobs.query and jobs.getQueryResults wait for a running job at most (BigQuery too may
     * answer before a request's timeoutMs); then they answer that the job runs, and the client polls.
     */
    private static final long MAX_WAIT_MS = 1000L;
    private static final Pattern JOB_ID = Pattern.compile("[A-Za-z0-9_-]{1,1024}");
    private static final SecureRandom RANDOM = new SecureRandom();
    private static final JsonFactory JSON = GsonFactory.getDefaultInstance();

    private final String m_projectId;
    private final ServiceAccount m_account;
    private final TokenEndpoint m_tokens;
    private final QueryEngine m_engine;
    private final JobStore m_jobs = new JobStore();
    private final Executor m_executor;

    /** @param executor Runs the query jobs. */
    BigQueryRestApi(String projectId, ServiceAccount account, TokenEndpoint tokens, QueryEngine engine,
                    Executor executor) {
        m_projectId = projectId;
        m_account = account;
        m_tokens = tokens;
        m_engine = engine;
        m_executor = executor;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        try {
            String json;
            int status = 200;
            try {
                json = route(exchange);
            } catch (GoogleApiException e) {
                status = e.getHttpStatus();
                json = e.toJson().toString();
                if (401 == status) {
                    exchange.getResponseHeaders().set("WWW-Authenticate", "Bearer realm=\"https://accounts.google.com/\"");
                }
            } catch (IllegalArgumentException e) {
                status = 400;
                json = GoogleApiException.invalid("Invalid request: " + e.getMessage()).toJson().toString();
            } catch (RuntimeException e) {
                status = 500;
                json = new GoogleApiException(500, "internalError", "Internal error in the BigQuery stand-in: " + e)
                    .toJson().toString();
            }
            StandInHttp.sendJson(exchange, status, json);
        } finally {
            exchange.close();
        }
    }

    private String route(HttpExchange exchange) throws IOException, GoogleApiException {
        String rawPath = exchange.getRequestURI().getRawPath();
        if (!rawPath.startsWith(BASE_PATH)) {
            throw GoogleApiException.notFound("URL " + rawPath);
        }
        authorize(exchange);
        String[] raw = rawPath.substring(BASE_PATH.length()).split("/", -1);
        List<String> seg = new ArrayList<>();
        for (String s : raw) {
            seg.add(URLDecoder.decode(s, StandardCharsets.UTF_8));
        }
        while (!seg.isEmpty() && seg.get(seg.size() - 1).isEmpty()) {
            seg.remove(seg.size() - 1);
        }
        Map<String, String> query = StandInHttp.parseQuery(exchange.getRequestURI().getRawQuery());
        String method = exchange.getRequestMethod().toUpperCase();
        String override = exchange.getRequestHeaders().getFirst("X-HTTP-Method-Override");
        if (null != override) {
            method = override.toUpperCase();
        }
        byte[] body = StandInHttp.readBody(exchange);
        int n = seg.size();

        if (n >= 1 && seg.get(0).equals("projects")) {
            if (1 == n) {
                requireMethod(method, "GET");
                return JSON.toString(projectsList());
            }
            checkProject(seg.get(1));
            String collection = n >= 3 ? seg.get(2) : "";
            if (collection.equals("jobs")) {
                if (3 == n) {
                    if (method.equals("POST")) {
                        return JSON.toString(jobsInsert(parse(body, Job.class)));
                    }
                    requireMethod(method, "GET");
                    return JSON.toString(jobsList(query));
                }
                if (4 == n) {
                    requireMethod(method, "GET");
                    return JSON.toString(storedJob(seg.get(3)).job);
                }
                if (5 == n && seg.get(4).equals("cancel")) {
                    requireMethod(method, "POST");
                    JobStore.StoredJob stored = storedJob(seg.get(3));
                    if (null != stored.query) {
                        stored.query.cancel();
                    }
                    return JSON.toString(new JobCancelResponse().setKind("bigquery#jobCancelResponse")
                        .setJob(stored.job));
                }
            } else if (collection.equals("queries")) {
                if (3 == n) {
                    requireMethod(method, "POST");
                    return JSON.toString(jobsQuery(parse(body, QueryRequest.class)));
                }
                if (4 == n) {
                    requireMethod(method, "GET");
                    return JSON.toString(getQueryResults(seg.get(3), query));
                }
            } else if (collection.equals("datasets")) {
                if (3 == n) {
                    if (method.equals("POST")) {
                        return JSON.toString(datasetsInsert(parse(body, Dataset.class)));
                    }
                    requireMethod(method, "GET");
                    return JSON.toString(datasetsList(query));
                }
                String dataset = seg.get(3);
                if (4 == n) {
                    requireMethod(method, "GET");
                    return JSON.toString(datasetResource(requireDataset(dataset)));
                }
                String sub = seg.get(4);
                if (sub.equals("tables")) {
                    requireMethod(method, "GET");
                    requireDataset(dataset);
                    if (5 == n) {
                        return JSON.toString(tablesList(dataset, query));
                    }
                    if (6 == n) {
                        return JSON.toString(tablesGet(dataset, seg.get(5)));
                    }
                } else if (sub.equals("routines")) {
                    requireMethod(method, "GET");
                    requireDataset(dataset);
                    if (5 == n) {
                        return JSON.toString(routinesList(dataset, query));
                    }
                    if (6 == n) {
                        Routine routine = m_engine.routine(dataset, seg.get(5));
                        if (null == routine) {
                            throw GoogleApiException.notFound("Routine " + m_projectId + ":" + dataset + "."
                                + seg.get(5));
                        }
                        return JSON.toString(routine);
                    }
                }
            }
        }
        throw GoogleApiException.notFound("URL " + rawPath);
    }

    // ---------------------------------------------------------------------------------------------------------
    // Checks

    private void authorize(HttpExchange exchange) throws GoogleApiException {
        String header = exchange.getRequestHeaders().getFirst("Authorization");
        if (null != header && header.regionMatches(true, 0, "Bearer ", 0, 7)) {
            String token = header.substring(7).trim();
            if (m_tokens.isIssued(token)) {
                return;
            }
            if (token.chars().filter(ch -> ch == '.').count() == 2) {
                try {
                    m_account.verify(token, null);
                    return;
                } catch (IllegalArgumentException e) {
                    // fall through to 401
                }
            }
            throw new GoogleApiException(401, "authError", "Request had invalid authentication credentials. "
                + "Expected OAuth 2 access token, login cookie or other valid authentication credential. "
                + "See https://developers.google.com/identity/sign-in/web/devconsole-project.");
        }
        throw new GoogleApiException(401, "required", "Request is missing required authentication credential. "
            + "Expected OAuth 2 access token, login cookie or other valid authentication credential. "
            + "See https://developers.google.com/identity/sign-in/web/devconsole-project.");
    }

    private static void requireMethod(String method, String expected) throws GoogleApiException {
        if (!method.equals(expected)) {
            throw new GoogleApiException(405, "httpMethodNotAllowed", "HTTP method " + method + " is not supported"
                + " by this URL");
        }
    }

    private void checkProject(String project) throws GoogleApiException {
        if (!m_projectId.equals(project)) {
            throw GoogleApiException.projectNotFound(project);
        }
    }

    private String requireDataset(String dataset) throws GoogleApiException {
        if (!m_engine.datasetExists(dataset)) {
            throw GoogleApiException.notFound("Dataset " + m_projectId + ":" + dataset);
        }
        return dataset;
    }

    /** @return The default dataset of a request (its project checked), or null. */
    private String defaultDataset(DatasetReference ref) throws GoogleApiException {
        if (null == ref || null == ref.getDatasetId() || ref.getDatasetId().isEmpty()) {
            return null;
        }
        if (null != ref.getProjectId() && !ref.getProjectId().isEmpty()) {
            checkProject(ref.getProjectId());
        }
        return ref.getDatasetId();
    }

    private static String sessionId(List<ConnectionProperty> properties) {
        if (null != properties) {
            for (ConnectionProperty p : properties) {
                if ("session_id".equals(p.getKey()) && null != p.getValue() && !p.getValue().isEmpty()) {
                    return p.getValue();
                }
            }
        }
        return null;
    }

    private static <T> T parse(byte[] body, Class<T> type) throws IOException, GoogleApiException {
        if (0 == body.length) {
            throw GoogleApiException.invalid("Required request body is missing");
        }
        try {
            return JSON.fromString(new String(body, StandardCharsets.UTF_8), type);
        } catch (IllegalArgumentException | IOException e) {
            throw GoogleApiException.invalid("Invalid JSON payload received. " + e.getMessage());
        }
    }

    /** @return The result of the job whose anonymous table this is, or null. */
    QueryEngine.StatementResult jobResult(String anonymousTable) {
        JobStore.StoredJob job = anonymousTable.startsWith("anon_") ? m_jobs.get(anonymousTable.substring(5)) : null;
        return null == job ? null : job.result;
    }

    private JobStore.StoredJob storedJob(String jobId) throws GoogleApiException {
        JobStore.StoredJob job = m_jobs.get(jobId);
        if (null == job) {
            throw GoogleApiException.notFound("Job " + m_projectId + ":" + DEFAULT_LOCATION + "." + jobId);
        }
        return job;
    }

    // ---------------------------------------------------------------------------------------------------------
    // Jobs

    private Job jobsInsert(Job request) throws GoogleApiException {
        JobConfiguration conf = request.getConfiguration();
        // Only query jobs run here; BigQuery's jobs.insert also takes load, copy and extract jobs,
        // which are refused here.
        if (null == conf || null == conf.getQuery()) {
            throw GoogleApiException.invalid("The BigQuery stand-in runs query jobs only: configuration.query is missing");
        }
        JobConfigurationQuery q = conf.getQuery();
        if (null == q.getQuery() || q.getQuery().trim().isEmpty()) {
            throw GoogleApiException.invalid("Required parameter is missing: query");
        }
        JobReference ref = request.getJobReference();
        String location = (null != ref && null != ref.getLocation() && !ref.getLocation().isEmpty())
            ? ref.getLocation() : DEFAULT_LOCATION;
        String defaultDataset = defaultDataset(q.getDefaultDataset());
        String sessionId = sessionId(q.getConnectionProperties());
        long now = System.currentTimeMillis();
        conf.setJobType("QUERY");

        if (Boolean.TRUE.equals(conf.getDryRun())) {
            QueryEngine.Outcome outcome = m_engine.dryRun(q.getQuery(), defaultDataset, sessionId,
                Boolean.TRUE.equals(q.getUseLegacySql()));
            QueryEngine.StatementResult r = outcome.result;
            if (null != r.destinationTable) {
                q.setDestinationTable(r.destinationTable);
            }
            // A dry run here reports 0 bytes processed and marks that PRECISE, whereas BigQuery
            // reports the bytes the query would read.
            JobStatistics2 qs = new JobStatistics2().setStatementType(r.statementType).setTotalBytesProcessed(0L)
                .setTotalBytesProcessedAccuracy("PRECISE").setCacheHit(false)
                .setSchema(r.schema).setUndeclaredQueryParameters(r.undeclaredParameters);
            return new Job().setKind("bigquery#job")
                .setJobReference(new JobReference().setProjectId(m_projectId).setLocation(location))
                .setConfiguration(conf)
                .setStatus(new JobStatus().setState("DONE"))
                .setStatistics(new JobStatistics().setCreationTime(now).setTotalBytesProcessed(0L).setQuery(qs));
        }

        String jobId = (null != ref && null != ref.getJobId() && !ref.getJobId().isEmpty()) ? ref.getJobId() : newJobId();
        if (!JOB_ID.matcher(jobId).matches()) {
            throw GoogleApiException.invalid("Invalid job ID \"" + jobId + "\". Job IDs must be alphanumeric (plus"
                + " underscores and dashes) and must be at most 1024 characters long.");
        }
        if (m_jobs.contains(jobId)) {
            throw GoogleApiException.alreadyExists("Job " + m_projectId + ":" + location + "." + jobId);
        }
        JobStore.StoredJob stored = startJob(jobId, location, conf, defaultDataset, sessionId, now);
        if (stored.await(MAX_WAIT_MS) && null != stored.error) {
            throw stored.error;
        }
        return stored.job;
    }

    private QueryResponse jobsQuery(QueryRequest request) throws GoogleApiException {
        if (null == request.getQuery() || request.getQuery().trim().isEmpty()) {
            throw GoogleApiException.invalid("Required parameter is missing: query");
        }
        String location = (null != request.getLocation() && !request.getLocation().isEmpty())
            ? request.getLocation() : DEFAULT_LOCATION;
        String defaultDataset = defaultDataset(request.getDefaultDataset());
        String sessionId = sessionId(request.getConnectionProperties());
        long now = System.currentTimeMillis();

        if (Boolean.TRUE.equals(request.getDryRun())) {
            QueryEngine.Outcome outcome = m_engine.dryRun(request.getQuery(), defaultDataset, sessionId,
                Boolean.TRUE.equals(request.getUseLegacySql()));
            return new QueryResponse().setKind("bigquery#queryResponse").setJobComplete(true)
                .setJobReference(new JobReference().setProjectId(m_projectId).setLocation(location))
                .setSchema(outcome.result.schema).setStatementType(outcome.result.statementType)
                .setTotalBytesProcessed(0L).setCacheHit(false);
        }

        JobStore.StoredJob stored = null;
        String earlier = m_jobs.jobIdOfRequest(request.getRequestId());
        if (null != earlier) {
            stored = m_jobs.get(earlier);
        }
        if (null == stored) {
            JobConfigurationQuery q = new JobConfigurationQuery().setQuery(request.getQuery())
                .setUseLegacySql(request.getUseLegacySql()).setUseQueryCache(request.getUseQueryCache())
                .setDefaultDataset(request.getDefaultDataset()).setParameterMode(request.getParameterMode())
                .setQueryParameters(request.getQueryParameters())
                .setConnectionProperties(request.getConnectionProperties())
                .setCreateSession(request.getCreateSession());
            JobConfiguration conf = new JobConfiguration().setJobType("QUERY").setQuery(q);
            String jobId = newJobId();
            stored = startJob(jobId, location, conf, defaultDataset, sessionId, now);
            m_jobs.rememberRequest(request.getRequestId(), jobId);
        }
        boolean done = stored.await(waitMillis(request.getTimeoutMs()));
        if (done && null != stored.error) {
            throw stored.error;
        }
        QueryEngine.StatementResult r = stored.result;
        QueryResponse response = new QueryResponse().setKind("bigquery#queryResponse")
            .setJobReference(stored.job.getJobReference()).setJobComplete(done)
            .setTotalBytesProcessed(0L).setCacheHit(false).setStatementType(stored.job.getStatistics().getQuery()
                .getStatementType())
            .setCreationTime(stored.creationTime).setStartTime(stored.creationTime)
            .setEndTime(stored.job.getStatistics().getEndTime()).setLocation(stored.location)
            .setSessionInfo(stored.job.getStatistics().getSessionInfo());
        if (!done) {
            return response;
        }
        if (null != r.rows) {
            Page page = page(stored, 0, request.getMaxResults());
            response.setSchema(r.schema).setTotalRows(BigInteger.valueOf(r.rows.size()))
                .setRows(page.rows).setPageToken(page.token);
        }
        if (null != r.dmlAffectedRows) {
            response.setNumDmlAffectedRows(r.dmlAffectedRows);
        }
        return response;
    }

    /**
     * Starts a query job and stores it, RUNNING: its text is read now (errors in it are the request's), and it runs on
     * the executor (see {@link #runJob}). A session it creates is created now, so that the answer names it.
     */
    private JobStore.StoredJob startJob(String jobId, String location, JobConfiguration conf, String defaultDataset,
                                        String sessionId, long now) throws GoogleApiException {
        JobConfigurationQuery q = conf.getQuery();
        List<QueryParameter> params = q.getQueryParameters();
        // Named parameters are refused here, whereas BigQuery also accepts parameterMode NAMED.
        if (null != params && !params.isEmpty() && null != q.getParameterMode()
            && !"POSITIONAL".equalsIgnoreCase(q.getParameterMode())) {
            throw GoogleApiException.invalidQuery("The BigQuery stand-in supports positional query parameters only");
        }
        TableReference destination = q.getDestinationTable();
        if (null != destination) {
            checkProject(destination.getProjectId());
            // BigQuery also accepts WRITE_APPEND and WRITE_EMPTY; here any other disposition,
            // including a missing one, is refused.
            if (!"WRITE_TRUNCATE".equals(q.getWriteDisposition())) {
                throw GoogleApiException.invalid(
                    "The BigQuery stand-in writes destination tables with WRITE_TRUNCATE only");
            }
        }
        QueryEngine.Query query = new QueryEngine.Query();
        query.sql = q.getQuery();
        query.legacySql = Boolean.TRUE.equals(q.getUseLegacySql());
        String statementType = m_engine.statementType(query.sql, query.legacySql);
        query.defaultDataset = defaultDataset;
        query.parameters = params;
        query.sessionId = (null == sessionId && Boolean.TRUE.equals(q.getCreateSession()))
            ? m_engine.createSession() : sessionId;
        query.firstSelect = "FIRST_SELECT".equals(keyResultStatement(q));
        query.destinationTable = destination;
        final JobStore.StoredJob stored = new JobStore.StoredJob(jobId, location, now);
        stored.query = query;
        stored.job = jobResource(stored, conf, statementType, null, query.sessionId, null);
        if (!m_jobs.add(stored)) {
            throw GoogleApiException.alreadyExists("Job " + m_projectId + ":" + location + "." + jobId);
        }
        m_executor.execute(new Runnable() {
            @Override
            public void run() {
                runJob(stored, conf);
            }
        });
        return stored;
    }

    /** Runs a started job to its end: stores its result or error and its script children, then marks it DONE. */
    private void runJob(JobStore.StoredJob stored, JobConfiguration conf) {
        QueryEngine.Outcome outcome = null;
        try {
            outcome = m_engine.run(stored.query);
        } catch (GoogleApiException e) {
            stored.error = e;
        } catch (RuntimeException e) {
            stored.error = new GoogleApiException(500, "internalError",
                "Internal error in the BigQuery stand-in: " + e);
        }
        long end = System.currentTimeMillis();
        String session = stored.query.sessionId;
        if (null == outcome) {
            stored.job = jobResource(stored, conf, stored.job.getStatistics().getQuery().getStatementType(), null,
                session, end);
        } else if (outcome.script) {
            stored.result = outcome.result;
            int k = 0;
            for (QueryEngine.StatementResult r : outcome.statements) {
                String childId = "script_job_" + randomHex(16) + "_" + k++;
                JobStore.StoredJob child = new JobStore.StoredJob(childId, stored.location, stored.creationTime);
                child.parentJobId = stored.jobId;
                child.result = r;
                JobConfiguration childConf = new JobConfiguration().setJobType("QUERY").setQuery(
                    new JobConfigurationQuery().setQuery(r.sql).setUseLegacySql(false)
                        .setDefaultDataset(conf.getQuery().getDefaultDataset()));
                child.job = jobResource(child, childConf, r.statementType, r, session, end);
                child.job.getStatistics().setParentJobId(stored.jobId)
                    .setScriptStatistics(new ScriptStatistics().setEvaluationKind("STATEMENT"));
                child.done.countDown();
                m_jobs.add(child);
                stored.childJobIds.add(childId);
            }
            stored.job = jobResource(stored, conf, "SCRIPT", null, session, end);
            stored.job.getStatistics().setNumChildJobs((long) outcome.statements.size());
        } else {
            stored.result = outcome.result;
            stored.job = jobResource(stored, conf, outcome.result.statementType, outcome.result, session, end);
        }
        stored.done.countDown();
    }

    /** @return scriptOptions.keyResultStatement, also as the dotted key the driver sets on the query config. */
    private static String keyResultStatement(JobConfigurationQuery q) {
        Object dotted = q.get("scriptOptions.keyResultStatement");
        if (null != dotted) {
            return dotted.toString();
        }
        return null != q.getScriptOptions() ? q.getScriptOptions().getKeyResultStatement() : null;
    }

    /** @param end When the job ended; null while it runs. */
    private Job jobResource(JobStore.StoredJob stored, JobConfiguration conf, String statementType,
                            QueryEngine.StatementResult r, String sessionId, Long end) {
        JobStatus status = new JobStatus().setState(null == end ? "RUNNING" : "DONE");
        if (null != stored.error) {
            ErrorProto error = new ErrorProto().setReason(stored.error.getReason())
                .setMessage(stored.error.getMessage()).setLocation("query");
            status.setErrorResult(error).setErrors(Collections.singletonList(error));
        }
        // Bytes processed and billed are always 0, and cacheHit is always false, unlike the real
        // figures BigQuery reports.
        JobStatistics2 qs = new JobStatistics2().setTotalBytesProcessed(0L).setTotalBytesBilled(0L)
            .setCacheHit(false).setStatementType(statementType);
        if (null != r) {
            if (null != r.rows) {
                qs.setSchema(r.schema);
                if (null == conf.getQuery().getDestinationTable()) {
                    conf.getQuery().setDestinationTable(new TableReference().setProjectId(m_projectId)
                        .setDatasetId(ANONYMOUS_DATASET).setTableId("anon_" + stored.jobId));
                }
            }
            if (null != r.dmlAffectedRows) {
                qs.setNumDmlAffectedRows(r.dmlAffectedRows);
            }
        }
        JobStatistics stats = new JobStatistics().setCreationTime(stored.creationTime)
            .setStartTime(stored.creationTime).setEndTime(end).setTotalBytesProcessed(0L).setQuery(qs);
        if (null != sessionId) {
            stats.setSessionInfo(new SessionInfo().setSessionId(sessionId));
        }
        return new Job().setKind("bigquery#job")
            .setId(m_projectId + ":" + stored.location + "." + stored.jobId)
            .setSelfLink(ROOT_URL + BASE_PATH + "projects/" + m_projectId + "/jobs/" + stored.jobId
                + "?location=" + stored.location)
            .setUserEmail(m_account.getEmail())
            .setJobReference(new JobReference().setProjectId(m_projectId).setJobId(stored.jobId)
                .setLocation(stored.location))
            .setConfiguration(conf).setStatus(status).setStatistics(stats);
    }

    private GetQueryResultsResponse getQueryResults(String jobId, Map<String, String> query) throws GoogleApiException {
        JobStore.StoredJob stored = storedJob(jobId);
        boolean done = stored.await(waitMillis(query.containsKey("timeoutMs")
            ? parseLong(query.get("timeoutMs"), "timeoutMs") : null));
        if (done && null != stored.error) {
            throw stored.error;
        }
        GetQueryResultsResponse response = new GetQueryResultsResponse().setKind("bigquery#getQueryResultsResponse")
            .setJobReference(stored.job.getJobReference()).setJobComplete(done)
            .setTotalBytesProcessed(0L).setCacheHit(false).setEtag(randomHex(8));
        if (!done) {
            return response;
        }
        QueryEngine.StatementResult r = stored.result;
        if (null != r && null != r.rows) {
            long start = 0;
            if (query.containsKey("startIndex")) {
                start = parseLong(query.get("startIndex"), "startIndex");
            } else if (query.containsKey("pageToken") && !query.get("pageToken").isEmpty()) {
                start = pageTokenOffset(jobId, query.get("pageToken"));
            }
            Long maxResults = query.containsKey("maxResults") ? parseLong(query.get("maxResults"), "maxResults") : null;
            Page page = page(stored, start, maxResults);
            response.setSchema(r.schema).setTotalRows(BigInteger.valueOf(r.rows.size()))
                .setPageToken(page.token).setRows(page.rows);
        }
        if (null != r && null != r.dmlAffectedRows) {
            response.setNumDmlAffectedRows(r.dmlAffectedRows);
        }
        return response;
    }

    private JobList jobsList(Map<String, String> query) throws GoogleApiException {
        // Of jobs.list's filters, only parentJobId is applied; BigQuery's stateFilter, allUsers
        // and creation-time bounds are ignored here.
        List<JobStore.StoredJob> all = m_jobs.list(query.get("parentJobId"));
        long start = query.containsKey("pageToken") && !query.get("pageToken").isEmpty()
            ? pageTokenOffset("jobs", query.get("pageToken")) : 0;
        long max = query.containsKey("maxResults") ? parseLong(query.get("maxResults"), "maxResults") : 1000;
        List<JobList.Jobs> jobs = new ArrayList<>();
        for (long i = start; i < all.size() && i < start + max; i++) {
            Job j = all.get((int) i).job;
            jobs.add(new JobList.Jobs().setKind("bigquery#job").setId(j.getId()).setJobReference(j.getJobReference())
                .setState(j.getStatus().getState()).setStatus(j.getStatus())
                .setErrorResult(j.getStatus().getErrorResult()).setStatistics(j.getStatistics())
                .setConfiguration(j.getConfiguration()).setUserEmail(j.getUserEmail()));
        }
        JobList list = new JobList().setKind("bigquery#jobList").setEtag(randomHex(8));
        if (!jobs.isEmpty()) {
            list.setJobs(jobs);
        }
        if (start + max < all.size()) {
            list.setNextPageToken(pageToken("jobs", start + max));
        }
        return list;
    }

    /** @return How long to wait for a job: the request's timeoutMs, at most {@link #MAX_WAIT_MS}. */
    private static long waitMillis(Long timeoutMs) {
        return null == timeoutMs ? MAX_WAIT_MS : Math.max(0L, Math.min(timeoutMs, MAX_WAIT_MS));
    }

    // ---------------------------------------------------------------------------------------------------------
    // Pages

    private static final class Page {
        List<TableRow> rows;
        String token;
    }

    private Page page(JobStore.StoredJob stored, long start, Long maxResults) {
        List<List<String>> rows = stored.result.rows;
        long max = (null == maxResults || maxResults < 0) ? DEFAULT_PAGE_ROWS : maxResults;
        long from = Math.min(Math.max(0, start), rows.size());
        long to = Math.min(rows.size(), from + max);
        Page page = new Page();
        List<TableRow> out = new ArrayList<>();
        for (long i = from; i < to; i++) {
            List<TableCell> cells = new ArrayList<>();
            for (String v : rows.get((int) i)) {
                cells.add(new TableCell().setV(null == v ? Data.nullOf(Object.class) : v));
            }
            out.add(new TableRow().setF(cells));
        }
        page.rows = out.isEmpty() ? null : out;
        page.token = to < rows.size() ? pageToken(stored.jobId, to) : null;
        return page;
    }

    private static String pageToken(String scope, long offset) {
        return Base64.getUrlEncoder().withoutPadding()
            .encodeToString((scope + ":" + offset).getBytes(StandardCharsets.UTF_8));
    }

    private static long pageTokenOffset(String scope, String token) throws GoogleApiException {
        try {
            String text = new String(Base64.getUrlDecoder().decode(token), StandardCharsets.UTF_8);
            int colon = text.lastIndexOf(':');
            if (colon > 0 && text.substring(0, colon).equals(scope)) {
                return Long.parseLong(text.substring(colon + 1));
            }
        } catch (IllegalArgumentException e) {
            // invalid below
        }
        throw GoogleApiException.invalid("Invalid page token: " + token);
    }

    private static long parseLong(String text, String name) throws GoogleApiException {
        try {
            return Long.parseLong(text.trim());
        } catch (NumberFormatException e) {
            throw GoogleApiException.invalid("Invalid value for " + name + ": " + text);
        }
    }

    // ---------------------------------------------------------------------------------------------------------
    // Projects, datasets, tables

    private ProjectList projectsList() {
        ProjectList.Projects project = new ProjectList.Projects().setKind("bigquery#project").setId(m_projectId)
            .setNumericId(BigInteger.valueOf(Math.abs((long) m_projectId.hashCode()) + 100_000_000_000L))
            .setProjectReference(new ProjectReference().setProjectId(m_projectId)).setFriendlyName(m_projectId);
        return new ProjectList().setKind("bigquery#projectList").setEtag(randomHex(8))
            .setProjects(Collections.singletonList(project)).setTotalItems(1);
    }

    private Dataset datasetResource(String dataset) {
        return new Dataset().setKind("bigquery#dataset").setId(m_projectId + ":" + dataset).setEtag(randomHex(8))
            .setSelfLink(ROOT_URL + BASE_PATH + "projects/" + m_projectId + "/datasets/" + dataset)
            .setDatasetReference(new DatasetReference().setProjectId(m_projectId).setDatasetId(dataset))
            .setLocation(DEFAULT_LOCATION).setType("DEFAULT");
    }

    private DatasetList datasetsList(Map<String, String> query) throws GoogleApiException {
        List<String> names = new ArrayList<>();
        // BigQuery lists hidden datasets when datasets.list is called with all=true, but this stub
        // never lists them.
        for (String name : m_engine.datasets()) {
            // Hidden datasets (as the driver's "_simba_jdbc" for large results) are not listed.
            if (!name.startsWith("_")) {
                names.add(name);
            }
        }
        long start = query.containsKey("pageToken") && !query.get("pageToken").isEmpty()
            ? pageTokenOffset("datasets", query.get("pageToken")) : 0;
        long max = query.containsKey("maxResults") ? parseLong(query.get("maxResults"), "maxResults") : 1000;
        List<DatasetList.Datasets> datasets = new ArrayList<>();
        for (long i = start; i < names.size() && i < start + max; i++) {
            String name = names.get((int) i);
            datasets.add(new DatasetList.Datasets().setKind("bigquery#dataset").setId(m_projectId + ":" + name)
                .setDatasetReference(new DatasetReference().setProjectId(m_projectId).setDatasetId(name))
                .setLocation(DEFAULT_LOCATION).setType("DEFAULT"));
        }
        DatasetList list = new DatasetList().setKind("bigquery#datasetList").setEtag(randomHex(8));
        if (!datasets.isEmpty()) {
            list.setDatasets(datasets);
        }
        if (start + max < names.size()) {
            list.setNextPageToken(pageToken("datasets", start + max));
        }
        return list;
    }

    private Dataset datasetsInsert(Dataset request) throws GoogleApiException {
        DatasetReference ref = request.getDatasetReference();
        if (null == ref || null == ref.getDatasetId()) {
            throw GoogleApiException.invalid("Required parameter is missing: datasetReference.datasetId");
        }
        if (null != ref.getProjectId()) {
            checkProject(ref.getProjectId());
        }
        // The requested location is not kept: the dataset always reports US, whereas BigQuery
        // keeps the location given on insert.
        m_engine.createDataset(ref.getDatasetId());
        Dataset created = datasetResource(ref.getDatasetId());
        long now = System.currentTimeMillis();
        created.setCreationTime(now).setLastModifiedTime(now)
            .setDefaultTableExpirationMs(request.getDefaultTableExpirationMs());
        return created;
    }

    private TableList tablesList(String dataset, Map<String, String> query) throws GoogleApiException {
        List<QueryEngine.TableInfo> all = m_engine.tables(dataset);
        long start = query.containsKey("pageToken") && !query.get("pageToken").isEmpty()
            ? pageTokenOffset("tables", query.get("pageToken")) : 0;
        long max = query.containsKey("maxResults") ? parseLong(query.get("maxResults"), "maxResults") : 1000;
        List<TableList.Tables> tables = new ArrayList<>();
        for (long i = start; i < all.size() && i < start + max; i++) {
            QueryEngine.TableInfo t = all.get((int) i);
            TableList.Tables entry = new TableList.Tables().setKind("bigquery#table")
                .setId(m_projectId + ":" + dataset + "." + t.name)
                .setTableReference(new TableReference().setProjectId(m_projectId).setDatasetId(dataset)
                    .setTableId(t.name))
                .setType(t.type);
            if ("VIEW".equals(t.type)) {
                // Views always report standard SQL here, whereas BigQuery reports each view's own
                // legacy-SQL flag; tables.get below does the same.
                entry.setView(new TableList.Tables.View().setUseLegacySql(false));
            }
            tables.add(entry);
        }
        TableList list = new TableList().setKind("bigquery#tableList").setEtag(randomHex(8))
            .setTotalItems(all.size());
        if (!tables.isEmpty()) {
            list.setTables(tables);
        }
        if (start + max < all.size()) {
            list.setNextPageToken(pageToken("tables", start + max));
        }
        return list;
    }

    private ListRoutinesResponse routinesList(String dataset, Map<String, String> query) throws GoogleApiException {
        String filter = query.get("filter");
        String routineType = null;
        if (null != filter && !filter.isEmpty()) {
            if (!filter.startsWith("routineType:")) {
                throw GoogleApiException.invalid("Invalid filter: " + filter
                    + " (the stand-in filters on routineType)");
            }
            routineType = filter.substring("routineType:".length());
        }
        List<Routine> all = m_engine.routines(dataset, routineType);
        long start = query.containsKey("pageToken") && !query.get("pageToken").isEmpty()
            ? pageTokenOffset("routines", query.get("pageToken")) : 0;
        long max = query.containsKey("maxResults") ? parseLong(query.get("maxResults"), "maxResults") : 1000;
        ListRoutinesResponse list = new ListRoutinesResponse();
        if (start < all.size()) {
            list.setRoutines(all.subList((int) start, (int) Math.min(all.size(), start + max)));
        }
        if (start + max < all.size()) {
            list.setNextPageToken(pageToken("routines", start + max));
        }
        return list;
    }

    private Table tablesGet(String dataset, String table) throws GoogleApiException {
        QueryEngine.TableInfo t = m_engine.table(dataset, table);
        if (null == t) {
            throw GoogleApiException.notFound("Table " + m_projectId + ":" + dataset + "." + table);
        }
        Table result = new Table().setKind("bigquery#table").setEtag(randomHex(8))
            .setId(m_projectId + ":" + dataset + "." + t.name)
            .setSelfLink(ROOT_URL + BASE_PATH + "projects/" + m_projectId + "/datasets/" + dataset + "/tables/" + t.name)
            .setTableReference(new TableReference().setProjectId(m_projectId).setDatasetId(dataset).setTableId(t.name))
            .setSchema(t.schema).setNumRows(BigInteger.valueOf(t.numRows)).setNumBytes(0L)
            .setType(t.type).setLocation(DEFAULT_LOCATION).setTableConstraints(t.constraints);
        if ("VIEW".equals(t.type)) {
            result.setView(new ViewDefinition().setQuery(t.viewQuery).setUseLegacySql(false));
        }
        return result;
    }

    // ---------------------------------------------------------------------------------------------------------

    private static String newJobId() {
        byte[] bytes = new byte[21];
        RANDOM.nextBytes(bytes);
        return "job_" + Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    private static String randomHex(int bytes) {
        byte[] b = new byte[bytes];
        RANDOM.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) {
            sb.append(String.format("%02x", x));
        }
        return sb.toString();
    }
}
