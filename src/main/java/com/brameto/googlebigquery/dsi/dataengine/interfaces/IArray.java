package com.brameto.googlebigquery.dsi.dataengine.interfaces;

/**
 * An array value that a data source gives for a column (ResultSet.getArray). No data source of the
 * tree holds array values (they answer getArray as unsupported), so it carries nothing yet.
 */
public interface IArray
{
}
