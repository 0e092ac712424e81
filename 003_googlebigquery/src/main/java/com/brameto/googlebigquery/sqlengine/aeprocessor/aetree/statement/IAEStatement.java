package com.brameto.googlebigquery.sqlengine.aeprocessor.aetree.statement;

import com.brameto.googlebigquery.sqlengine.aeprocessor.aetree.IAENode;
import com.brameto.googlebigquery.sqlengine.aeprocessor.aetree.value.AEParameter;
import com.brameto.googlebigquery.support.exceptions.ErrorException;

import java.util.List;

/**
 * Root of an AETree. Copies are finalized with AETreeCopyUtil.finalizeStatementCopy, which
 * requires every column, proxy and common table reference to resolve within the copy.
 */
public interface IAEStatement extends IAENode
{
  /**
   * Recursively invokes reprocessMetadata, which reprocesses the metadata of all IAENodes in
   * the AETree.
   *
   * @throws ErrorException
   */
  public void reprocessMetadata() throws ErrorException;

  /**
   * Notify data needed for response types of metadata queries with positional
   * rows.
   *
   * Metadata queries with positional rows have pseudo-select like alt names
   * so it is needed to ensure that the data required for using those names is
   * loaded into memory.
   *
   * @throws ErrorException
   */
  public void notifyDataNeeded() throws ErrorException;

  /*
   * Get all dynamic parameters in the statement.
   * Dynamic parameter refers to the parameter that is associated with AEParameter object and is used in the
   * query as placeholder of user value.
   *
   * @return  List of AEParameter object associated with dynamic parameter.
   */
  public List<AEParameter> getDynamicParameters();
}
