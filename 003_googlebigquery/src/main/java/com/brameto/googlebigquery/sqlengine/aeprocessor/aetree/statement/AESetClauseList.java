package com.brameto.googlebigquery.sqlengine.aeprocessor.aetree.statement;

import com.brameto.googlebigquery.sqlengine.aeprocessor.aetree.AbstractAENodeList;
import com.brameto.googlebigquery.sqlengine.aeprocessor.aetree.IAENodeVisitor;
import com.brameto.googlebigquery.support.exceptions.ErrorException;

/**
 * Node that represents a list of set clauses.
 */
public class AESetClauseList extends AbstractAENodeList<AESetClause>
{
  /**
   * Constructor that initializes a empty set clause list.
   */
  public AESetClauseList()
  {
  }

  /**
   * Constructor that initializes a copy of the provided source.
   */
  public AESetClauseList(
      AESetClauseList source)
  {
    super(source);
  }

  @Override
  public <T> T acceptVisitor(
      IAENodeVisitor<T> visitor)
      throws ErrorException
  {
    // Dispatches to the visitor's overload for AESetClauseList, so visitors can handle set-clause
    // lists apart from other node lists.
    return visitor.visit(this);
  }

  @Override
  public AESetClauseList copy()
  {
    // Returns the concrete type, so callers need no cast.
    return new AESetClauseList(this);
  }
}
