package com.brameto.googlebigquery.dsi.dataengine.interfaces.future;

/**
 * An array value bound to a parameter (PreparedStatement.setArray) and handed to the parameter's sink.
 * No sink of the tree reads array values (they reject them as unsupported), so it carries nothing yet.
 */
public interface IJDBCArray
{
}
