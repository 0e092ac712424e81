package com.brameto.googlebigquery.googlebigquery;

import com.google.api.services.bigquery.model.DatasetReference;
import com.google.api.services.bigquery.model.QueryParameter;
import com.brameto.googlebigquery.googlebigquery.core.BQConnectionOptions;

import java.util.ArrayList;

/**
 * BQ specific execution context.
 */
public class BQExecutionContext {
    // The list of BQ parameters replacing ? holders in this query,
    // in ordered from left to right.
    public ArrayList<QueryParameter> bqParameters = new ArrayList<QueryParameter>();

    // The default dataset
    public DatasetReference defaultDataset = null;

    // The KMS key used for encryption.
    public String KMSKeyName = "";

    // The default project id
    public String projectId = "";

    // The query to execute, this could be empty.
    public String query = "";

    // The query dialect being used.
    public BQConnectionOptions.QueryDialect queryDialect = BQConnectionOptions.QueryDialect.SQL;

    // Whether a destination table will be used
    public boolean useDestinationTable = false;

    // Whether jobs query will be used
    public boolean useJobsQuery = false;

    public BQExecutionContext(){}

    /**
     * Copies only the connection-level defaults: dataset, KMS key, project id and dialect. The
     * parameter list, query text and the destination-table and jobs-query flags keep their field
     * defaults, so each statement sets them itself.
     */
    public BQExecutionContext(BQConnectionOptions connectionOptions){
        this();
        defaultDataset = connectionOptions.m_defaultDataSet;
        KMSKeyName = connectionOptions.m_KMSKeyName;
        projectId = connectionOptions.m_projectId;
        queryDialect = connectionOptions.m_queryDialect;
    }
}
