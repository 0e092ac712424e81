package com.brameto.googlebigquery.googlebigquery.client;

import com.google.api.services.bigquery.model.Job;
import com.google.api.services.bigquery.model.TableFieldSchema;
import com.google.api.services.bigquery.model.TableSchema;
import com.google.cloud.bigquery.storage.v1.BatchCommitWriteStreamsRequest;
import com.google.cloud.bigquery.storage.v1.BatchCommitWriteStreamsResponse;
import com.google.cloud.bigquery.storage.v1.BigQueryWriteClient;
import com.google.cloud.bigquery.storage.v1.StorageError;
import com.google.cloud.bigquery.storage.v1.TableName;
import com.google.protobuf.ByteString;
import com.google.protobuf.Descriptors;
import com.brameto.googlebigquery.dsi.dataengine.utilities.ExecutionContext;
import com.brameto.googlebigquery.dsi.dataengine.utilities.ExecutionContexts;
import com.brameto.googlebigquery.dsi.dataengine.utilities.ParameterInputValue;
import com.brameto.googlebigquery.googlebigquery.BigQuery;
import com.brameto.googlebigquery.googlebigquery.client.exceptions.QueryCancelledException;
import com.brameto.googlebigquery.googlebigquery.core.BQDriver;
import com.brameto.googlebigquery.googlebigquery.exceptions.BQMessageKey;
import com.brameto.googlebigquery.googlebigquery.utils.BQCoreUtils;
import com.brameto.googlebigquery.support.ILogger;
import com.brameto.googlebigquery.support.LogUtilities;
import com.brameto.googlebigquery.support.exceptions.ErrorException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Handles a batch insert query (INSERT INTO ...)
 * Uses Storage Write API to bulk inserts data on server.
 */
public class BQBulkInsertClient {

    /**
     * Upper bound on commit attempts repeated after KMS_SERVICE_ERROR. Each such error in a
     * response counts as one attempt.
     */
    final int MAX_RETRY_WRITE_STREAM = 5;

    private final ILogger m_logger;
    private final BigQueryWriteClient m_writeClient;
    private final WriteApiDataWrapper m_writer ;
    private final TableSchema m_tableSchema;
    private final TableName m_parentTable;
    private final int m_WriteAPIAppendRowCount;


    // Construct BQBulkInsertClient based on service and destination table
    public BQBulkInsertClient(ILogger logger, BigQueryWriteClient writeClient, Job job, int WriteAPIRowCount) throws ErrorException {
        // The job must carry a query configuration with a destination table and query statistics
        // with a schema, or the lookups below throw a NullPointerException. The schema's field
        // order is the column order that inputs are matched against, by position.
        LogUtilities.logFunctionEntrance(logger);
        m_logger = logger;
        m_writeClient = writeClient;
        // Rows go to the stream in chunks of exactly this many.
        m_WriteAPIAppendRowCount = WriteAPIRowCount;

        //Get Destination table details
        m_parentTable = TableName.of(
                job.getConfiguration().getQuery().getDestinationTable().getProjectId(),
                job.getConfiguration().getQuery().getDestinationTable().getDatasetId(),
                job.getConfiguration().getQuery().getDestinationTable().getTableId());

        //Get Destination table schema meta data
        m_tableSchema = job.getStatistics().getQuery().getSchema();

        m_writer  = new WriteApiDataWrapper(m_logger);

    }

    /**
     * Appends every parameter row, closes the stream, then commits it in one batch. The returned
     * count is the one reported when the stream closed. A cancel propagates as
     * QueryCancelledException unchanged. Any other failure, including a failed commit, becomes a
     * RESULT_STREAM_GET_ERR general exception.
     */
    public long executeBatchInsertQuery(ExecutionContexts executionContexts, Object lock, AtomicBoolean isQueryCanceled) throws ErrorException {
        LogUtilities.logFunctionEntrance(m_logger);

        LogUtilities.logDebug("starting process of Bulk insert using Storage write API.", m_logger);
        try {

            long rowCount = 0;

            // Create the write stream
            m_writer.initialize(m_parentTable, m_writeClient);

            // Write all rows in ExecutionContext to stream and close stream
            rowCount = AppendAllDataAndCloseStream(executionContexts,lock,isQueryCanceled);

            // Commit the write stream.
            BatchCommitWriteStreamsRequest commitRequest =
                    BatchCommitWriteStreamsRequest.newBuilder()
                            .setParent(m_parentTable.toString())
                            .addWriteStreams(m_writer.getStreamName())
                            .build();

            int MaxAttempts = 0;
            boolean isCommitSuccessful = false;
            //Verify stream didn't get canceled
            synchronized (lock) {
                // This is the last cancel check. It comes after the stream is closed and before
                // the commit, which is the step that makes the appended rows part of the table.
                if(isQueryCanceled.get()) {
                    throw new QueryCancelledException();
                }
            }
            //Commit the stream, retrying on KMS errors
            do {
                // After a pass this is true only when the response carried a KMS_SERVICE_ERROR,
                // meaning another attempt follows. A response with a commit time leaves it false
                // and ends the loop.
                isCommitSuccessful = false;
                BatchCommitWriteStreamsResponse commitResponse =
                        m_writeClient.batchCommitWriteStreams(commitRequest);
                // If the response does not have a commit time, it means the commit operation failed.
                if (!commitResponse.hasCommitTime()) {
                    // Each KMS error in the list adds one attempt and a one-second pause, so
                    // several in one response use up the limit faster. Other errors are only
                    // logged here.
                    for(StorageError err :commitResponse.getStreamErrorsList() ) {
                        LogUtilities.logError("Error committing the write stream."+ err.getErrorMessage(), m_logger);
                        //This Error happen when writing to CMEK table with unavailable/wrong Key
                        if(err.getCode() == StorageError.StorageErrorCode.KMS_SERVICE_ERROR)
                        // retry this error
                        {
                            isCommitSuccessful = true;
                            ++MaxAttempts;
                            Thread.sleep(1000);
                        }
                    }

                    String errorText = "stream Error list was null.";
                    if(null != commitResponse.getStreamErrorsList()) errorText = commitResponse.getStreamErrorsList().toString();

                    // A failure without any KMS error is not retried.
                    if (!isCommitSuccessful) {
                        throw new RuntimeException("Error committing the streams. " + errorText);
                    }
                }
            } while (isCommitSuccessful && MaxAttempts < MAX_RETRY_WRITE_STREAM);

            // Retries were exhausted without a successful commit
            if (isCommitSuccessful) {
                throw new RuntimeException("Error committing the streams. Retry limit reached.");
            }
            LogUtilities.logDebug(String.format("Commited %d rows Using Storage Write API.", rowCount), m_logger);

            return rowCount;
        } catch (QueryCancelledException e) {
            throw e;
        } catch  (Exception ex) {
            throw BQDriver.s_BQMessages.createGeneralException(BQMessageKey.RESULT_STREAM_GET_ERR.name(), ex.getMessage(), ex);
        }
    }

    /*
    Get the parameter rows from the execution contexts and send them to the Storage Write API.
    Close the stream after having finished.
    @return the number of rows added
     */
    public long AppendAllDataAndCloseStream(ExecutionContexts executionContexts, Object lock, AtomicBoolean isQueryCanceled)
            throws ErrorException, Descriptors.DescriptorValidationException, IOException, ExecutionException {

        // With a chunk size of 1000 and 2500 rows, appends go out as 1000, 1000 and 500 rows,
        // passed AppendedRowCount 0, 1000 and 2000.
        long rowCount = 0;
        long AppendedRowCount = 0;
        JSONArray parametersJSONArray = new JSONArray();

        // Loop through every execution context of execution context
        for (Iterator<ExecutionContext> iter = executionContexts.contextIterator(); iter.hasNext(); ) {

            //Verify stream didn't get canceled
            synchronized (lock) {
                // Checked before each context. Rows already appended are never committed once this
                // throws, because the commit happens only after this method returns.
                if(isQueryCanceled.get()) {
                    throw new QueryCancelledException();
                }
            }

            ExecutionContext context = iter.next();

            // A context with no inputs adds no row, but the chunk-size check below still runs for
            // it.
            if (context.getInputs() != null && !context.getInputs().isEmpty()) {
                // The assert runs only with assertions enabled. Without it, more inputs than
                // schema fields fail at get(i) and are reported as EXEC_PARAM_UNSUPPORTED_ERR.
                assert m_tableSchema.getFields().size() == context.getInputs().size();

                JSONObject curRowObj = new JSONObject();

                // One JSON object per row
                for (int i = 0; i < context.getInputs().size(); i++) {

                    try {
                        ParameterInputValue parameter = (ParameterInputValue) context.getInputs().get(i);

                        // Get Column Meta data from table schema
                        TableFieldSchema columnSchema = m_tableSchema.getFields().get(i);

                        // A null mode or type is reported through the catch below as an
                        // unsupported parameter.
                        if (columnSchema.getMode() == null || columnSchema.getType() == null) {
                            throw new Exception("Mode or Type of column could not get retrieved from server.");
                        }

                        // Mode is tested before type, so repeated RECORD columns also take this
                        // branch. The data must be an ArrayList; any other object fails the cast
                        // and is reported as an unsupported parameter.
                        if (columnSchema.getMode().equalsIgnoreCase(BigQuery.MODE_REPEATED)) {

                            Object arrayParameter = parameter.getData().getObject();
                            curRowObj.put(columnSchema.getName(), (ArrayList<Object>) arrayParameter);
                        } else {
                            switch (columnSchema.getType()) {
                                case BigQuery.RECORD_TYPE:
                                    // take out map of record from parameter to append to temp array
                                    Object recordParam = parameter.getData().getObject();
                                    // The map becomes a nested JSON object under the column name.
                                    if (recordParam instanceof Map) {
                                        @SuppressWarnings("unchecked")
                                        Map<String, String> recParam = (Map<String, String>) recordParam;
                                        curRowObj.put(columnSchema.getName(), recParam);
                                    } else {
                                        throw new Exception("Parameters for Record type should be instance of Map.");
                                    }
                                    break;

                                case "BYTES":
                                    // A NULL is left out of the row, as the null text of the other types is
                                    if (parameter.getData().isNull()) {
                                        break;
                                    }
                                    // First get byte array and then convert to ByteString
                                    byte[] parameterBytes = parameter.getData().getVarBinary();
                                    // copyFrom copies the array, so later changes to it do not
                                    // reach the row.
                                    ByteString bytes = ByteString.copyFrom(parameterBytes);

                                    curRowObj.put(columnSchema.getName(), bytes);
                                    break;
                                default:
                                    // Every other type, including numbers and dates, is sent in
                                    // its text form.
                                    String parameterValue = BQCoreUtils.getParamValueAsText(parameter);
                                    // Convert to Jsonobject and put into curRow array
                                    curRowObj.put(columnSchema.getName(), parameterValue);
                            }
                        }
                    } catch (Exception ex) {
                        throw BQDriver.s_BQMessages.createGeneralException(BQMessageKey.EXEC_PARAM_UNSUPPORTED_ERR.name(),ex.getMessage(), ex);
                    }

                }
                parametersJSONArray.put(curRowObj);
            }

            // Append the collected rows to the stream once they reach the configured row count.
            if (parametersJSONArray.length()==m_WriteAPIAppendRowCount) {
                m_writer.append(parametersJSONArray,AppendedRowCount);
                AppendedRowCount += parametersJSONArray.length();
                parametersJSONArray  = new JSONArray();
            }
        }
        // Append last Data portion
        if(parametersJSONArray.length() > 0) {
            m_writer.append(parametersJSONArray, AppendedRowCount);
        }

        // Close stream and get all data written to stream
        long AppededCount = m_writer.closeStream(m_writeClient);

        LogUtilities.logDebug(String.format("Number of rows successfully added to stream: %d", AppededCount), m_logger);

        return AppededCount;
    }
}
