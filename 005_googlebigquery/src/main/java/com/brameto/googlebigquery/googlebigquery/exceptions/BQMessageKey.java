package com.brameto.googlebigquery.googlebigquery.exceptions;

/**
 * Contains keys used for retrieving error messages.
 *
 */
public enum BQMessageKey
{
    /**
     * Indicate error when fetching dataset names.
     */
    BIGQUERY_DATASET_ERR,

    /**
     * Indicate error when fetching project names.
     */
    BIGQUERY_PROJECTLIST_OBJ_ERR,

    /*
     * Indicate error when fetching table names.
     */
    BIGQUERY_TABLE_ERR,

    /**
     * Unable to retrieve the BigQuery connection.
     */
    CONN_BIGQUERY_OBJ_ERR,

    /**
     * Default Driver specific Properties could not be initialized.
     */
    CONN_DEFAULT_PROP_ERR,

    /**
     * A connection to the BigQuery API could not be established.
     */
    CONN_FAILED_ERR,

    /**
     * Error during Google authentication.
     */
    CONN_GOOGLE_AUTH_ERR,

    /**
     * IO error during the creation of the HTTP Transport.
     */
    CONN_HTTP_IO_ERR,

    /**
     * Thrown when an HTTP security error occurs.
     */
    CONN_HTTP_SECURITY_ERR,

    /**
     * The private key provided is invalid.
     */
    CONN_INVALID_PVT_KEY_FILE,

    /**
     * A mandatory connection attribute is not set.
     */
    CONN_MISSING_ATTR,

    /**
     * Unable to get value of the UseLegacySQL option.
     */
    CONN_OPTION_GET_ERR,

    /**
     * Default Driver specific Properties could not be initialized.
     */
    DRIVER_DEFAULT_PROP_ERR,

    /**
     * Failed to terminate the query.
     */
    EXEC_CANCEL_FAIL_ERR,

    /**
     * Unable to retrieve the response for the query.
     */
    EXEC_GET_RESPONSE_ERR,

    /**
     * An error occurred during the execution of the query.
     */
    EXEC_JOB_EXECUTION_ERR,

    /**
     * An error occurred while trying to create/get a job.
     */
    EXEC_JOB_GET_ERR,

    /**
     * An error occurred while trying to retrieve status of a job.
     */
    EXEC_JOB_GET_STATUS_ERR,

    /**
     * Thrown when a job timeout occurs.
     */
    EXEC_JOB_TIMEOUT_ERR,

    /**
     * Unable to replace parameter marker in the query.
     */
    EXEC_PARAM_REPLACE_ERR,

    /**
     * Parameter markers in the query are unsupported.
     */
    EXEC_PARAM_UNSUPPORTED_ERR,

    /**
     * Unable to retrieve a cell value from the requested column.
     */
    EXEC_RESULT_GET_CELL_ERR,

    /**
     * License validation error.
     */
    LICENSE_VALIDATION_ERROR,

    /**
     * Unable to process the CatalogsOnly metadata setting value.
     */
    METADATA_CATALOG_SCHEMA_ERR,

    /**
     * The metadata column could not be found within the metadata rowSet.
     */
    METADATA_COLUMN_NOT_FOUND_ERR,

    /**
     * The incorrect type is being used for setting value of metadata column.
     */
    METADATA_INCORRECT_TYPE_ERR,
    
    /**
     * Thrown when an unsupported column type is queried.
     */
    METADATA_INVALID_COLUMN_TYPE_ERR,

    /**
     * Unable to return a list of metadata tables.
     */
    METADATA_TABLES_OBJ_ERR,

    /**
     * Unable to allocate a buffer retrieving data.
     */
    RESULT_BUFFER_GET_ERR,

    /**
     * Unable to allocate a buffer retrieving data.
     */
    RESULT_BUFFER_SET_ERR,

    /**
     * Unable to construct the result column object for a requested column.
     */
    RESULT_COLUMN_INIT_ERR,

    /**
     * Thrown when a result set date could not be parsed.
     */
    RESULT_DATE_PARSE_ERR,

    /**
     * Thrown when a result set dateTime could not be parsed.
     */
    RESULT_DATETIME_PARSE_ERR,

    /**
     * Thrown when an unhandled cell type is encountered.
     */
    RESULT_INVALID_COLUMN_TYPE_ERR,

    /**
     * An invalid response object was returned.
     */
    RESULT_INVALID_RESPONSE_OBJ_ERR,

    /**
     * The time overflow as a result of conversion from time to datetime.
     */
    RESULT_TIME_DATETIME_OVERFLOW,

    /**
     * Time fractional seconds to nano seconds conversion caused truncating of
     * several digits.
     */
    RESULT_TIME_FRAC_TRUNCATION_ROUNDED_DOWN,

    /**
     * Unable to parse because of invalid character.
     */
    RESULT_TIME_INVALID_CHAR_VAL,

    /**
     * Invalid format specified by the user. Expecting something like 'hh:mm:ss'
     * or 'hh:mm:ss.s' or 'hh:mm:ss.sss'.
     */
    RESULT_TIME_PARSE_ERR,

    /**
     * Table Schema retrieval failed.
     */
    RESULT_JOB_TABLE_SCHEMA,

    /**
     * An invalid call to buildGetNextBufferRequest was made.
     */
    RESULT_INVALID_GET_NEXT_BUFFER,

    /**
     * The query was canceled.
     */
    EXEC_QUERY_CANCELLED_ERR,

    /**
     * A missing refresh token for the OAuth configuration.
     */
    CONN_MISSING_TOKEN,

    /**
     * A missing client ID for the OAuth configuration.
     */
    CONN_MISSING_CLIENT_ID,

    /**
     * A missing client secret for the OAuth configuration.
     */
    CONN_MISSING_CLIENT_SECRET,

    /**
     * Error authenticating via GoogleApplication Default credential
     */
    CONN_APPLICATION_DEFAULT_ERR,

    /**
     * An invalid result set timestamp was send back from the server for a
     * BigIntCell.
     */
    RESULT_TIMESTAMP_PARSE_ERR,

    /**
     * This error only occurs when JVM separates negative Unix epoch time in
     * such a way that the milli seconds portion reported to BQ is different
     * from fractional seconds after ‘.’ in the actual Unix epoch time.
     */
    CONN_TIMESTAMP_FALLBACK_MISMATCH,

    /**
     * An invalid result set numeric was send back from the server for a
     * BigIntCell.
     */
    RESULT_NUMERIC_INVALID_CHAR_VAL,

    /**
     * Google Drive scope can only be set when connecting with User Account to
     * BigQuery.
     */
    CONN_GDRIVE_SCOPE_OPTION_ERR,

    /**
     * Fetch response from HTAPI is null.
     */
    RESULT_INVALID_GET_NEXT_STREAM,

    /**
     * Error occurred during stream data fetching
     */
    RESULT_STREAM_GET_ERR,

    /**
     * Unable to allocate buffer for stream data.
     */
    RESULT_STREAM_SET_ERR,

    /**
     * Thrown when an error occurs in the get the large result set api
     */
    RESULT_CHOOSE_READ_API_ERR,

    /**
     * Error during creation of BigQueryStorage Client
     */
    CONN_BIGQUERYSTORAGECLIENT_OBJ_ERR,

    /**
     * Error during copying data to temp file for large result queries
     */
    RESULT_HTAPI_COPY_DATA_TO_TEMP_ERR,

    /**
     * Error with OAuth token for Big Query Storage Client
     */
    CONN_BIGQUERYSTORAGECLIENT_OAUTH_TOKEN_ERR,

    /**
     * Error occurred while initializing the HTAPI.
     */
    STORAGE_API_INIT_ERR,

    /**
     * Thrown when trying to fetch function metadata and no results found.
     */
    METADATA_FUNCTION_NOT_FOUND_ERR,

    /**
     * An error occurred in api when creating a function.
     */
    BIGQUERY_FUNCTION_ERR,
    
    /**
     * InputArguments field missing from API when creating a function.
     */
    METADATA_FUNC_COL_ERR,

    /**
     * Columns InputArguments field not found.
     */
    METADATA_FUNCTION_COL_NOT_FOUND_ERR,

    /**
     * BQ returning Child job info is null
     */
    EXEC_GET_CHILD_JOBS_ERR,

    /**
     * Error getting child job id from list of child job info
     */
    EXEC_GET_CHILD_JOB_ID_ERR,

    /**
     * BQ Query properties field malformed
     */
    BQ_QUERYPROPERTIES_MALFORMED,

    /**
     * BQ Query properties field contains duplicate property
     */
    BQ_QUERYPROPERTIES_DUPLICATEPROPERTY,

    /**
     * Example: Connection option filterTables's value is changed from on to off
     */
    CONN_PROP_OPTIONAL_VALUE_CHANGED,

    /**
     * AllowLargeQueryResults is ON but the queries are not materializing the
     * destination table.
     */
    CONN_PROP_VALUE_UNUSED;
}
