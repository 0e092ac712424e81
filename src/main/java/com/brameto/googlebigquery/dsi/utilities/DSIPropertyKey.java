package com.brameto.googlebigquery.dsi.utilities;

/**
 * The base of the classes that name the connection settings of a data source, as constants.
 */
public class DSIPropertyKey
{
}
