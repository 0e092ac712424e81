/*
 * Wraps a list of value expressions as one execution-tree node. Open, reset and close are passed
 * to every child in iteration order. isOpen and retrieveData pick one child by index and return
 * that child's answer unchanged, so the caller chooses which expression fills a given request.
 */
package com.brameto.googlebigquery.sqlengine.executor.etree.value;

import com.brameto.googlebigquery.sqlengine.executor.etree.AbstractETNodeList;
import com.brameto.googlebigquery.sqlengine.executor.etree.ETDataRequest;
import com.brameto.googlebigquery.sqlengine.executor.etree.IETNode;
import com.brameto.googlebigquery.sqlengine.executor.etree.IETNodeVisitor;
import com.brameto.googlebigquery.support.exceptions.ErrorException;

/**
 * Represents a list of value expressions.
 */
public class ETValueExprList extends AbstractETNodeList<ETValueExpr> implements IETNode
{
    @Override
    public <T> T acceptVisitor(IETNodeVisitor<T> visitor)
        throws ErrorException
    {
        return visitor.visit(this);
    }

    public void close(boolean isForced)
    {
        for (ETValueExpr child : this)
        {
            child.close(isForced);
        }
    }

    public boolean isOpen(int idx)
    {
        return getChild(idx).isOpen();
    }

    public void open() throws ErrorException
    {
        for (ETValueExpr child : this)
        {
            child.open();
        }
    }

    public void reset() throws ErrorException
    {
        for (ETValueExpr child : this)
        {
            child.reset();
        }
    }

    /**
     * The boolean comes straight from the chosen child, so its meaning (such as a truncation flag)
     * is whatever that child reports.
     */
    public boolean retrieveData(int idx, ETDataRequest request)
        throws ErrorException
    {
        return getChild(idx).retrieveData(request);
    }
}
