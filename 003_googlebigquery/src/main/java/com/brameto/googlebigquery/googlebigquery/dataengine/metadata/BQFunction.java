package com.brameto.googlebigquery.googlebigquery.dataengine.metadata;

import com.google.api.services.bigquery.model.Argument;
import com.google.api.services.bigquery.model.Routine;

import java.util.List;

/**
 * Object to hold BQ function properties.
 */
public class BQFunction
{
    // The catalog name.
    //
    private final String m_catalogName;

    // The schema name.
    //
    private final String m_schemaName;

    // The function name.
    //
    private final String m_functionName;

    // The routine definition.
    //
    private final String m_routineDef;

    // The function return type.
    //
    private short m_returnType = 0;

    // The routine.
    //
    private Routine m_routine;

    // The argument list.
    //
    private List<Argument> m_argList;

    // Indicate if the routine is a function or a stored proc.
    //
    private boolean m_isFunction;

    /**
     * Catalog, schema and name come from the routine reference as project id, dataset id and
     * routine id, so in_routine and its reference must be non-null.
     */
    public BQFunction(Routine in_routine, boolean isFunction)
    {
        m_routine = in_routine;
        m_catalogName = in_routine.getRoutineReference().getProjectId();
        m_schemaName = in_routine.getRoutineReference().getDatasetId();
        m_functionName = in_routine.getRoutineReference().getRoutineId();

        m_routineDef = in_routine.getDefinitionBody();
        m_argList = in_routine.getArguments();
        m_isFunction = isFunction;
    }

    /**
     * Get the function return type.
     *
     * @return the function return type:
     *         SQL_RT_UNKNOWN = 0,
     *         SQL_RT_PROCEDURE_RETURNS_RESULT = 1,
     */
    public short getReturnType()
    {
        // For a procedure with arguments, the result is 1 when any argument mode contains "out" in
        // any case, which includes "INOUT". Functions, and procedures with a null argument list,
        // are judged by whether the body contains "return" in any case.
        if (!m_isFunction && (null != m_argList))
        {
            for (Argument arg : m_argList)
            {
                if ((null != arg.getMode()) &&
                    arg.getMode().toLowerCase().contains("out"))
                {
                    m_returnType =  (short) 1;
                    break;
                }
            }
        }
        else if ((null != m_routineDef) && (m_routineDef.toLowerCase().contains("return")))
        {
            m_returnType = 1;
        }
        // m_returnType is kept across calls, so once it is 1 it stays 1.
        return m_returnType;
    }

    public String getRoutineDef()
    {
        return m_routineDef;
    }

    public String getCatalogName()
    {
        return m_catalogName;
    }

    public String getSchemaName()
    {
        return m_schemaName;
    }

    public String getFunctionName()
    {
        return m_functionName;
    }

    public Routine getRoutine()
    {
        return m_routine;
    }

    public List<Argument> getArguments()
    {
        return m_argList;
    }

}
