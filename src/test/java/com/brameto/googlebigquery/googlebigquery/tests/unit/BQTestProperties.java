package com.brameto.googlebigquery.googlebigquery.tests.unit;

/**
 * The settings of the first commit's tests, which run against a live BigQuery project.
 */
public final class BQTestProperties
{
    /** The path of the project's service account key file: the system property bq.test.keyFile. */
    public static final String SERVICE_AUTH_KEYPATH_JSON = System.getProperty("bq.test.keyFile");

    /**
     * Not to be instantiated: the class holds only the key path.
     */
    private BQTestProperties()
    {
    }
}
