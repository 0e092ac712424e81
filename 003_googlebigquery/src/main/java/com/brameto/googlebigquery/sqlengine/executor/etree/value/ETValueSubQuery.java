/*
 * Evaluates a relational sub-query as a single scalar value. A non-correlated sub-query runs once,
 * in open(): the first row's first column is cached in m_result with no size limit. Later
 * retrievals copy from that cache, or go to the operand when the cached fetch was truncated. A
 * correlated sub-query runs again on every retrieveData call, opening and force-closing the
 * operand each time. In both modes no rows give null and a second row raises an
 * invalid-value-subquery error.
 */
package com.brameto.googlebigquery.sqlengine.executor.etree.value;

import com.brameto.googlebigquery.dsi.dataengine.interfaces.IColumn;
import com.brameto.googlebigquery.dsi.dataengine.utilities.CursorType;
import com.brameto.googlebigquery.dsi.dataengine.utilities.DataWrapper;
import com.brameto.googlebigquery.dsi.dataengine.utilities.TypeUtilities;
import com.brameto.googlebigquery.sqlengine.exceptions.SQLEngineExceptionFactory;
import com.brameto.googlebigquery.sqlengine.executor.datawrapper.DefaultSqlDataWrapper;
import com.brameto.googlebigquery.sqlengine.executor.datawrapper.ISqlDataWrapper;
import com.brameto.googlebigquery.sqlengine.executor.etree.ETDataRequest;
import com.brameto.googlebigquery.sqlengine.executor.etree.IETNode;
import com.brameto.googlebigquery.sqlengine.executor.etree.IETNodeVisitor;
import com.brameto.googlebigquery.sqlengine.executor.etree.IETUnaryNode;
import com.brameto.googlebigquery.sqlengine.executor.etree.relation.ETRelationalExpr;
import com.brameto.googlebigquery.sqlengine.executor.etree.util.DataRetrievalUtil;
import com.brameto.googlebigquery.support.exceptions.ErrorException;

/**
 * A value sub-query expression represents a relational expression embedded
 * in a value expression.
 */
public class ETValueSubQuery extends ETValueExpr implements IETUnaryNode<ETRelationalExpr>
{
    private final ETRelationalExpr m_operand;
    private final IColumn m_metadata;
    /**
     * Fixed at construction; decides whether evaluation happens once in open() or on every
     * retrieval.
     */
    private final boolean m_isCorrelated;

    /**
     * Cache for the non-correlated value, built from m_metadata so it carries the column's type.
     */
    private final ETDataRequest m_result;
    /**
     * True once m_result is complete, including the null stored for an empty result; false after a
     * truncated fetch, and never set for correlated sub-queries.
     */
    private boolean m_resultHasAllData;
    private boolean m_isOpen;

    public ETValueSubQuery(
        ETRelationalExpr operand,
        IColumn metadata,
        boolean correlated)
    {
        m_operand = operand;
        m_metadata = metadata;
        m_isCorrelated = correlated;
        m_result = new ETDataRequest(m_metadata);
        if (m_isCorrelated)
        {
            // Every correlated retrieval closes the operand and then opens it again, so the
            // operand must permit reopening after close.
            m_operand.setCanReopenAfterClosed();
        }
    }

    @Override
    public <T> T acceptVisitor(IETNodeVisitor<T> visitor)
        throws ErrorException
    {
        return visitor.visit(this);
    }

    @Override
    public boolean retrieveData(ETDataRequest request)
        throws ErrorException
    {
        if (m_isCorrelated)
        {
            m_operand.open(CursorType.FORWARD_ONLY);
            try
            {
                if (!m_operand.move())
                {
                    request.getData().setNull();
                    return false;
                }
                // Reads column 0 of the first row directly into the caller's request, using the
                // request's own offset and size limits.
                boolean isTruncated = m_operand.retrieveData(0, request);
                validateSQResult();
                return isTruncated;
            }
            finally
            {
                // Always close the operand.
                m_operand.close(true);
            }
        }
        else if (!m_resultHasAllData)
        {
            // The cache was cleared after a truncated fetch, so the value must come from the
            // operand instead.
            return m_operand.retrieveData(0, request);
        }
        else
        {
            ISqlDataWrapper requestData = request.getData();
            ISqlDataWrapper resultData = m_result.getData();
            // The sub-query had no rows or produced a null value.
            if (resultData.isNull())
            {
                requestData.setNull();
                return false;
            }
            DataWrapper wrapper = new DataWrapper();
            int type = requestData.getType();
            DefaultSqlDataWrapper.setDataWrapperFromDataWrapper(m_result.getData(), request.getData());

            // Character and binary values go through the retrieval utilities with the request's
            // offset, maximum size and the column length, and their boolean becomes the result.
            // Large cached values can therefore still be handed out in pieces.
            if (TypeUtilities.isCharacterType(type))
            {
                requestData.setChar(resultData.getChar());

                return DataRetrievalUtil.retrieveCharData(
                    request.getData(),
                    request.getOffset(),
                    request.getMaxSize(),
                    m_metadata.getColumnLength(),
                    getWarningListener());
            }
            else if (TypeUtilities.isBinaryType(type))
            {
                requestData.setBinary(resultData.getBinary());

                return DataRetrievalUtil.retrieveBinaryData(
                    request.getData(),
                    request.getOffset(),
                    request.getMaxSize(),
                    m_metadata.getColumnLength(),
                    getWarningListener());
            }
            else
            {
                // Other types are copied whole through a temporary wrapper, so they always report
                // no truncation.
                resultData.retrieveData(wrapper);
                requestData.setValue(wrapper);
                return false;
            }
        }
    }

    @Override
    public void close(boolean isForced)
    {
        // A correlated operand is already closed at the end of each retrieval, so only a
        // non-correlated one is closed here.
        if (!m_isCorrelated)
        {
            m_operand.close(isForced);
        }
        m_isOpen = false;
    }

    @Override
    public boolean isOpen()
    {
        return m_isOpen;
    }

    @Override
    public int getNumChildren()
    {
        return 1;
    }

    @Override
    public ETRelationalExpr getOperand()
    {
        return m_operand;
    }

    @Override
    public void open()
        throws ErrorException
    {
        assert !m_isOpen;

        if (!m_isCorrelated)
        {
            m_operand.open(CursorType.FORWARD_ONLY);
            if (m_operand.move())
            {
                // Fetch the result of the sub-query without a size limit so that subsequent
                // calls to retrieve data can use the cached result.
                m_result.setMaxBytes(-1L);
                // retrieveData returns true on truncation, so the cache counts as complete only
                // when it returns false.
                m_resultHasAllData = !m_operand.retrieveData(0, m_result);
                if (!m_resultHasAllData)
                {
                    // If the sub-query was truncated, clear the cached result; data is then
                    // retrieved from the operand instead.
                    m_result.getData().setNull();
                }
                // Runs after the first row's data has been read, because it moves the operand
                // forward.
                validateSQResult();
            }
            else
            {
                // If there were no rows, use a null result. Also mark that the result has all its
                // data so we will not retry the sub-query when retrieving data.
                m_result.getData().setNull();
                m_resultHasAllData = true;
            }
        }

        // Correlated sub-queries do no work here; they are only marked open.
        m_isOpen = true;
    }

    @Override
    public void reset()
        throws ErrorException
    {
        assert m_isOpen;
        // Nothing to reset: a non-correlated sub-query keeps its cached result and a
        // correlated sub-query reopens its operand on each retrieval.
    }

    @Override
    protected IETNode getChild(int idx)
        throws IndexOutOfBoundsException
    {
        // The operand is the only child, matching getNumChildren returning 1.
        if (idx == 0)
        {
            return m_operand;
        }
        throw new IndexOutOfBoundsException("index: " + idx);
    }

    /**
     * Moves the operand once more. Any further row means the sub-query is not scalar, so an error
     * is thrown. A false move confirms exactly one row.
     */
    private void validateSQResult() throws ErrorException
    {
        if (m_operand.move())
        {
            throw SQLEngineExceptionFactory.invalidValueSubquery();
        }
    }
}
