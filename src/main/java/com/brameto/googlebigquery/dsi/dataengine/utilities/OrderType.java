package com.brameto.googlebigquery.dsi.dataengine.utilities;

/**
 * The order of the rows of a metadata result.
 */
public enum OrderType
{
    /** The order the metadata source gives. */
    NONE,

    /** The order the JDBC specification gives for the result (see MetadataSourceID). */
    JDBC
}
