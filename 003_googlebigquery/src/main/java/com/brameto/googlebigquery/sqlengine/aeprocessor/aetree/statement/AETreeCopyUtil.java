/*
 * Repairs the links inside a freshly copied tree so that they point at copied nodes instead of the
 * originals. copySubtree copies a node with its own copy method and then finalizes it; callers
 * that copy a statement themselves call finalizeStatementCopy afterwards. Finalizing walks the
 * copy in pre-order with a CopyFinalizer. Each copied relational expression and WITH clause is
 * recorded against its origin, and each later column reference, proxy column or common table
 * expression that names an original is repointed to the recorded copy. A target must therefore be
 * visited before the nodes that refer to it.
 */
package com.brameto.googlebigquery.sqlengine.aeprocessor.aetree.statement;

import com.brameto.googlebigquery.sqlengine.aeprocessor.aetree.AEDefaultVisitor;
import com.brameto.googlebigquery.sqlengine.aeprocessor.aetree.IAENode;
import com.brameto.googlebigquery.sqlengine.aeprocessor.aetree.relation.AECommonTableExpr;
import com.brameto.googlebigquery.sqlengine.aeprocessor.aetree.relation.AENamedRelationalExpr;
import com.brameto.googlebigquery.sqlengine.aeprocessor.aetree.relation.AERelationalExpr;
import com.brameto.googlebigquery.sqlengine.aeprocessor.aetree.relation.AEWithClause;
import com.brameto.googlebigquery.sqlengine.aeprocessor.aetree.value.AEColumnReference;
import com.brameto.googlebigquery.sqlengine.aeprocessor.aetree.value.AEProxyColumn;
import com.brameto.googlebigquery.sqlengine.exceptions.SQLEngineExceptionFactory;
import com.brameto.googlebigquery.support.exceptions.ErrorException;

import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;

/**
 * Utility for copying an AETree.
 */
public class AETreeCopyUtil
{
  /**
   * Copy a subtree. Updates AENameReferences (used in WHERE, HAVING, and GROUP BY clauses)
   */
  @SuppressWarnings("unchecked")
  public static <T extends IAENode> T copySubtree(
      IAENode source)
  {
    // The copy must not be null and must be an instance of the source's runtime class, so the
    // unchecked cast to T holds as far as the caller's T matches the source.
    IAENode copy = source.getClass().cast(Objects.requireNonNull(source.copy()));
    finalizeSubtreeCopy(copy);
    return (T)copy;
  }

  /**
   * Finalizes a mutable statement. Updates AENameReferences (used in WHERE, HAVING, and GROUP BY clauses)
   */
  public static void finalizeStatementCopy(
      IAEStatement copy)
  {
    // In statement mode a reference to a node outside the copied tree fails instead of being kept.
    finalizeCopy(copy, false);
  }

  /**
   * Finalizes a subtree copy. Updates AENameReferences (used in WHERE, HAVING, and GROUP BY clauses)
   */
  public static void finalizeSubtreeCopy(
      IAENode copy)
  {
    assert !(copy instanceof IAEStatement);
    finalizeCopy(copy, true); // Statements cannot be in subtrees.
  }
  
  private static void finalizeCopy(
      IAENode copy,
      boolean isSubtree)
  {
    // ErrorException is wrapped in an unchecked RuntimeException so the public entry points need
    // not declare it.
    try
    {
      copy.acceptVisitor(new CopyFinalizer(isSubtree));
    }
    catch (ErrorException error)
    {
      throw new RuntimeException(error);
    }
  }

  private static class CopyFinalizer extends AEDefaultVisitor<Void>
  {
    /**
     * Identity maps key on the original node objects, so two equal but distinct originals still
     * map to their own copies.
     */
    private final Map<AERelationalExpr, AERelationalExpr> m_relExprMap = new IdentityHashMap<AERelationalExpr, AERelationalExpr>();
    private final Map<AEWithClause, AEWithClause> m_withClauseMap = new IdentityHashMap<AEWithClause, AEWithClause>();
    /**
     * When true, references whose target was not copied keep pointing at the original tree instead
     * of failing.
     */
    private final boolean m_isSubTree;

    public CopyFinalizer(boolean isSubTree)
    {
      this.m_isSubTree = isSubTree;
    }

    @Override
    protected Void defaultVisit(IAENode node) throws ErrorException
    {
      // Each node is handled before its children, so a referenced expression is registered only if
      // it comes earlier in this walk.
      if(node instanceof AERelationalExpr)
      {
        AERelationalExpr copiedExpr = (AERelationalExpr)node;
        AERelationalExpr originalExpr = Objects.requireNonNull(copiedExpr.getOrigin());
        assert originalExpr != null;
        // Each original may be reached once; a second visit would mean two copies share one
        // origin.
        assert !m_relExprMap.containsKey(originalExpr);
        m_relExprMap.put(originalExpr, copiedExpr);
      }
      else if(node instanceof AEWithClause)
      {
        // Build up map which is used to update the name references of the AECommonTableExprs
        AEWithClause copiedWithClause = (AEWithClause) node;
        AEWithClause originalWithClause = copiedWithClause.getOrigin();
        assert originalWithClause != null;
        assert !m_withClauseMap.containsKey(originalWithClause);
        m_withClauseMap.put(originalWithClause, copiedWithClause);
      }
      else if(node instanceof AEColumnReference)
      {
        AEColumnReference nameReference = (AEColumnReference) node;
        // The lookup uses the reference's current target, which is still the original node at this
        // point.
        AENamedRelationalExpr updatedRelationalExpr = (AENamedRelationalExpr)m_relExprMap.get(nameReference.getNamedRelationalExpr());
        if(null == updatedRelationalExpr)
        {
          // In a subtree the target may lie outside the copy, so the old link is left as it is.
          if(!m_isSubTree)
          {
            throw new RuntimeException(SQLEngineExceptionFactory.invalidAETreeException());
          }
        }
        else
        {
          nameReference.setNamedRelationalExpr(updatedRelationalExpr);
        }
      }
      else if(node instanceof AEProxyColumn)
      {
        AEProxyColumn proxyColumn = (AEProxyColumn) node;
        AERelationalExpr updatedRelationalExpr = m_relExprMap.get(proxyColumn.getRelationalExpr());
        if(null == updatedRelationalExpr)
        {
          if(!m_isSubTree)
          {
            throw new RuntimeException(SQLEngineExceptionFactory.invalidAETreeException());
          }
        }
        else
        {
          proxyColumn.setRelationalExpr(updatedRelationalExpr);
        }
      }
      else if(node instanceof AECommonTableExpr)
      {
        AECommonTableExpr commonTableExpr = (AECommonTableExpr) node;
        // The WITH clause must already be recorded by an earlier visit in this walk, or the lookup
        // returns null.
        AEWithClause correspondingWithClause = commonTableExpr.getReferencedWithClause();
        AEWithClause updatedWithClause = m_withClauseMap.get(correspondingWithClause);
        if(null == updatedWithClause)
        {
          if(!m_isSubTree)
          {
            throw new RuntimeException(SQLEngineExceptionFactory.invalidAETreeException());
          }
        }
        else
        {
          commonTableExpr.updateWithClause(updatedWithClause);
        }
      }

      // Children are visited only after the node's own links are repaired, giving the pre-order
      // that registration relies on.
      if (node.getNumChildren() > 0)
      {
        Iterator<? extends IAENode> itr = node.getChildItr();
        while (itr.hasNext())
        {
          itr.next().acceptVisitor(this);
        }
      }

      return null;
    }
  }
}
