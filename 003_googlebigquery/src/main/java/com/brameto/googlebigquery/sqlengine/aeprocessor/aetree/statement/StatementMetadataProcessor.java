/*
 * Walks a statement's tree after it is built and updates each node's metadata from the bottom up,
 * so every child is settled before its parent is updated. Value expressions update their column
 * and boolean expressions their coercion. Table constructors reprocess their metadata after the
 * inherited visit, and procedures set up and then check their argument metadata. The class holds
 * no per-walk state, so one shared instance, reached through getInstance, serves every walk.
 */
package com.brameto.googlebigquery.sqlengine.aeprocessor.aetree.statement;

import com.brameto.googlebigquery.sqlengine.aeprocessor.aetree.AEDefaultVisitor;
import com.brameto.googlebigquery.sqlengine.aeprocessor.aetree.IAENode;
import com.brameto.googlebigquery.sqlengine.aeprocessor.aetree.bool.AEBooleanExpr;
import com.brameto.googlebigquery.sqlengine.aeprocessor.aetree.relation.AEProcedure;
import com.brameto.googlebigquery.sqlengine.aeprocessor.aetree.relation.AETableConstructor;
import com.brameto.googlebigquery.sqlengine.aeprocessor.aetree.value.AEValueExpr;
import com.brameto.googlebigquery.support.exceptions.ErrorException;

import java.util.Iterator;

/**
 * Visits the AENodes in an AEStatement to do metadata validation and processing after the AETree
 * has been constructed from the parse tree.
 */
public final class StatementMetadataProcessor extends AEDefaultVisitor<Void>
{
  /** The singleton instance that traverses the IAENodes */
  private static final StatementMetadataProcessor INSTANCE = new StatementMetadataProcessor();

  /**
   * Private Constructor.
   */
  private StatementMetadataProcessor()
  {
  }

  /* (non-Javadoc)
   * @see com.brameto.googlebigquery.sqlengine.aeprocessor.aetree.AEDefaultVisitor#visit(com.brameto.googlebigquery.sqlengine.aeprocessor.aetree.relation.AETableConstructor)
   */
  @Override
  public Void visit(AETableConstructor node) throws ErrorException
  {
    // The inherited visit runs first so the constructor's metadata is reprocessed after that
    // traversal.
    super.visit(node);
    node.reprocessMetadata();
    return null;
  }

  @Override
  public Void visit(AEProcedure node) throws ErrorException
  {
    // Children are processed before the expected argument metadata is set up, and validation needs
    // that metadata, so the three calls keep this order.
    defaultVisit(node);
    node.initializeExpectedArgMetadata();
    node.validate();
    return null;
  }

  /* (non-Javadoc)
   * @see com.brameto.googlebigquery.sqlengine.aeprocessor.aetree.AEDefaultVisitor#defaultVisit(com.brameto.googlebigquery.sqlengine.aeprocessor.aetree.IAENode)
   */
  @Override
  protected Void defaultVisit(IAENode node) throws ErrorException
  {
    // All children are visited before the node itself, so updates below are complete when this
    // node updates.
    Iterator<? extends IAENode> exprItr = node.getChildItr();
    while (exprItr.hasNext())
    {
      IAENode child = exprItr.next();
      child.acceptVisitor(this);
    }

    // Only value and boolean expressions are updated here; other node types are just traversed.
    if (node instanceof AEValueExpr)
    {
      ((AEValueExpr)node).updateColumn();
    }
    else if (node instanceof AEBooleanExpr)
    {
      ((AEBooleanExpr)node).updateCoercion();
    }

    return null;
  }

  /**
   * @return the singleton instance for the statement.
   */
  static StatementMetadataProcessor getInstance()
  {
    return INSTANCE;
  }
}
