package com.brameto.googlebigquery.dsi.dataengine.utilities;

import java.util.ArrayList;
import java.util.List;

/**
 * One set of parameter values to execute a statement with.
 */
public class ExecutionContext
{
    private final List<ParameterInputValue> m_inputs;

    public ExecutionContext(List<ParameterInputValue> in_inputs)
    {
        // The list is copied, so the caller may change its own list afterwards. The input values
        // themselves are shared.
        m_inputs = new ArrayList<>(in_inputs);
    }

    /**
     * @return The input values, in parameter order.
     */
    public List<ParameterInputValue> getInputs()
    {
        return m_inputs;
    }
}
