package com.brameto.googlebigquery.dsi.dataengine.utilities;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The parameter sets a statement is executed with: one for a plain execution, several for a batch.
 */
public class ExecutionContexts
{
    /**
     * The sets are kept in the order added, which is the order contextIterator gives them. A plain
     * execution has one.
     */
    private final List<ExecutionContext> m_contexts = new ArrayList<>();

    public void addContext(ExecutionContext in_context)
    {
        m_contexts.add(in_context);
    }

    public Iterator<ExecutionContext> contextIterator()
    {
        return m_contexts.iterator();
    }

    public int getCount()
    {
        return m_contexts.size();
    }
}
