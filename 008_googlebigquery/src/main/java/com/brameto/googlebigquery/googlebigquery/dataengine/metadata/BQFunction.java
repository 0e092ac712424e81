package com.brameto.googlebigquery.googlebigquery.dataengine.metadata;

import com.google.api.services.bigquery.model.Argument;
import com.google.api.services.bigquery.model.Routine;

import java.sql.DatabaseMetaData;
import java.util.List;

/**
 * Contains information about a function in a BigQuery dataset.
 */
public class BQFunction {

  /**
   * the catalog name for the function
   */
  private final String m_catalogName;

  /**
   * the schema name for the function
   */
  private final String m_schemaName;

  /**
   * the name of the function
   */
  private final String m_functionName;

  /**
   * the routine definition for the function
   */
  private final String m_routineDef;

  /**
   * contains whether the function returns a value or not
   */
  private short m_returnType = 0;

  /**
   * the BQ routine for this function
   */
  private Routine m_routine;

  /**
   * the arguments for the function
   */
  private List<Argument> m_argList;

  /**
   * Whether the procedure is a function
   */
  private boolean m_isFunction;

  /***
   * Creates a BQFunction with the provided BQ routine
   * 
   * @param routine
   *          the routine for this BQFunction
   * @param isFunction
   *          specifies whether the BQFunction is a function
   */
  public BQFunction(Routine routine, boolean isFunction) {
    // The routine and its routine reference must be non-null. The argument list may be null.
    this.m_routine = routine;
    this.m_catalogName = m_routine.getRoutineReference().getProjectId();
    this.m_schemaName = m_routine.getRoutineReference().getDatasetId();
    this.m_functionName = m_routine.getRoutineReference().getRoutineId();
    this.m_routineDef = m_routine.getDefinitionBody();
    this.m_argList = m_routine.getArguments();
    this.m_isFunction = isFunction; 
  }

  /**
   * Get the return type for the BQFunction
   * 
   * @return the return type for the BQFunction
   */
  public short getReturnType() {
    // Procedures are judged by their argument modes and functions by their body text. The match is
    // a lower-cased substring test, so "OUT" and "INOUT" both count.
    if (!m_isFunction && null != m_argList) {
      for (Argument arg : m_argList) {
        if (null != arg.getMode() 
            && arg.getMode().toLowerCase().contains("out")) {
          // if any arg contains "out", the procedure returns a value
          m_returnType = DatabaseMetaData.procedureReturnsResult;
          return m_returnType;
        }
      }
     // This is only reached when a procedure has arguments and none of them is an output.
     m_returnType = DatabaseMetaData.procedureNoResult;
    } else if (null != m_routineDef
        && m_routineDef.toLowerCase().contains("return")) {
      // 2 is DatabaseMetaData.procedureReturnsResult. Any occurrence of "return" in the body
      // counts, "RETURNS" included. A procedure with a null argument list also lands here. If
      // nothing matches, the stored value, initially 0, is returned.
      m_returnType = 2;
    }

    return m_returnType;
  }

  /**
   * returns the routine def for the BQFunction
   * 
   * @return the routine def of the BQFunction
   */
  public String getRoutineDef() {
    return m_routineDef;
  }

  /**
   * Returns the functions catalog name.
   * 
   * @return the functions catalog name.
   */
  public String getCatalogName() {
    return m_catalogName;
  }

  /**
   * Returns the functions schema name.
   * 
   * @return the functions schema name.
   */
  public String getSchemaName() {
    return m_schemaName;
  }

  /**
   * Returns the functions name.
   * 
   * @return the functions name.
   */
  public String getFunctionName() {
    return m_functionName;
  }

  /**
   * Returns the BigQuery routine
   * 
   * @return the BigQuery routine
   */
  public Routine getRoutine() {
    return m_routine;
  }
  
  /**
   * gets the arguments for the routine
   * @return the arguments for the routine for this function
   */
  public List<Argument> getArguments(){
    return m_argList;
  }

}
