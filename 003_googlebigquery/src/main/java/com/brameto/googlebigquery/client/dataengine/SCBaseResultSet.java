package com.brameto.googlebigquery.client.dataengine;

import com.brameto.googlebigquery.client.core.SCDriver;
import com.brameto.googlebigquery.client.exceptions.SCMessageKey;
import com.brameto.googlebigquery.dsi.dataengine.impl.future.DSISimpleResultSet;
import com.brameto.googlebigquery.dsi.dataengine.interfaces.future.IJDBCDataSource;
import com.brameto.googlebigquery.dsi.dataengine.interfaces.future.ISqlDataSourceVector;
import com.brameto.googlebigquery.support.ILogger;
import com.brameto.googlebigquery.support.IWarningListener;
import com.brameto.googlebigquery.support.LogUtilities;
import com.brameto.googlebigquery.support.exceptions.ErrorException;

import java.util.List;

/**
 * Columns, data sources and closing are all delegated to getDataSource(). It must return a usable
 * source for the whole life of the result set.
 */
public abstract class SCBaseResultSet
    extends DSISimpleResultSet
    implements ISqlDataSourceVector
{
    /**
     * The number of rows in this result set if the row count is known, or null
     * if the row count is unknown.
     */
    private final Long m_rowCount;

    /**
     * An object that proxies warning messages to us and from us.
     */
    private final WarningListenerProxy m_warningListenerProxy;

    /**
     * Create a new instance of ResultSet.
     *
     * @param rowCount
     *            the number result rows, or null if it is not known.
     * @param warningListenerProxy
     *            the WarningListenerProxy object for this result set.
     * @throws ErrorException
     *             if the ResultSet cannot be created.
     */
    public SCBaseResultSet(Long rowCount,
        WarningListenerProxy warningListenerProxy) throws ErrorException
    {
        m_rowCount = rowCount;
        m_warningListenerProxy = warningListenerProxy;
    }

    @Override
    public void registerWarningListener(final IWarningListener warningListener)
    {
        super.registerWarningListener(warningListener);
        // The proxy gets the same listener, so warnings raised through it reach the registered
        // listener.
        m_warningListenerProxy.setWarningListener(warningListener);
    }

    @Override
    public boolean hasRowCount()
    {
        return m_rowCount != null;
    }

    @Override
    public long getRowCount() throws ErrorException
    {
        // Returns -1 when the row count is unknown, that is, when null was passed to the
        // constructor.
        return hasRowCount() ? m_rowCount.longValue() : -1;
    }

    @Override
    public boolean supportsHasMoreRows()
    {
        LogUtilities.logFunctionEntrance(getLog());
        // Always false, so callers must not call hasMoreRows, which always throws.
        return false;
    }

    @Override
    public boolean hasMoreRows() throws ErrorException
    {
        throw SCDriver.s_SCExceptionBuilder
            .createGeneralException(SCMessageKey.FUNC_NOT_SUPPORTED.name());
    }

    @Override
    protected void doCloseCursor() throws ErrorException
    {
        LogUtilities.logFunctionEntrance(getLog());
        // Closing the cursor closes the data source.
        getDataSource().close();
    }

    @Override
    public List<SCColumn> getSelectColumns()
    {
        return getDataSource().getSelectColumns();
    }


    @Override
    public IJDBCDataSource getSqlDataSource(int columnIndex)
        throws ErrorException
    {
        return getDataSource().getSqlDataSource(columnIndex);
    }

    /**
     * Gets the underlying data source for this result set.
     *
     * @return the underlying data source for this result set.
     */
    protected abstract IResultDataSource getDataSource();

    /**
     * Gets the logger of the statement behind the data source.
     *
     * @return the current logger.
     */
    protected ILogger getLog()
    {
        // The logger is reached through the data source's statement, so it depends on
        // getDataSource() as well.
        return getDataSource().getStatement().getLog();
    }
}
