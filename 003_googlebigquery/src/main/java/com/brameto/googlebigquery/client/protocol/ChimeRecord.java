package com.brameto.googlebigquery.client.protocol;

import com.brameto.googlebigquery.client.core.Endpoint;

import java.util.Map;

/**
 * Give access to a chime record returned from the chime service.
 * Specifically, methods to obtain the connection info from the chime record and
 * get the metric direct from chime to know what the records rank is.
 */
public class ChimeRecord
{
    // Keys used in the chime record to give connection info (host, port)
    public static final String CHIME_HOST = "h";

    public static final String CHIME_PORT = "p";

    // Key given from the chime service to represent the rank of the record
    public static final String CHIME_RANK = "r";

    private final Endpoint m_connectInfo;
    private final double m_metric;

    /**
     * Constructs a new chime record from given map of key value pairs.
     * The chime record will have connection information and the metric for the record itself.
     */
    public ChimeRecord(Map<String, String> chimeRecord)
    {
        // A missing or non-numeric port or rank throws at construction: parseInt gives
        // NumberFormatException and parseDouble of null gives NullPointerException. The record
        // therefore always holds a parsed port and metric.
        m_connectInfo = new Endpoint(chimeRecord.get(CHIME_HOST),
                                         Integer.parseInt(chimeRecord.get(CHIME_PORT)));
        m_metric = Double.parseDouble(chimeRecord.get(CHIME_RANK));
    }

    /**
     * Returns the connection information about this record such as host and port (ip).
     */
    public Endpoint getConnectInfo()
    {
        return m_connectInfo;
    }

    /**
     * Returns the metric of this chime record such as the rank for the record.
     */
    public double getMetric()
    {
        return m_metric;
    }
}
