package com.brameto.googlebigquery.dsi.dataengine.utilities;

/**
 * Whether a column can be written.
 */
public enum Updatable
{
    READ_ONLY,
    WRITE,
    UNKNOWN
}
