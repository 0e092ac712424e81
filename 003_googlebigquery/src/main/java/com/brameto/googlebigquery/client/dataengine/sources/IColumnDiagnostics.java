package com.brameto.googlebigquery.client.dataengine.sources;

import com.brameto.googlebigquery.support.IWarningListener;
import com.brameto.googlebigquery.support.exceptions.ErrorException;

/**
 * Interface for classes that inform or warn (via warning listener) about
 * certain conditions.
 */
public interface IColumnDiagnostics
{
    /**
     * Inform or warn (via warning listener) about certain conditions.
     *
     * @param currentRow
     *            the row index 
     * @param warningListener
     *            the warning listener 
     * @throws ErrorException
     */
    void dispatchDiagnostics(int currentRow, IWarningListener warningListener) throws ErrorException;
}
