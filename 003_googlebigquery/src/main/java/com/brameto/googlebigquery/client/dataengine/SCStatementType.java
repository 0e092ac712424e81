package com.brameto.googlebigquery.client.dataengine;

/**
 * Enumerates the possible Statement types.
 */
public enum SCStatementType 
{
	/**
	 * Constant order fixes the ordinal values, so reordering changes ordinal() and compareTo
	 * results.
	 */
	SELECT_STATEMENT,
    ROW_COUNT_DML_STATEMENT,
    PROCEDURE_STATEMENT
}
