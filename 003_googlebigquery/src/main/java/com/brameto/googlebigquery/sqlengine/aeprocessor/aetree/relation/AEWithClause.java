/*
 * Holds the common table expressions of a WITH clause as an ordered child list and resolves table
 * names to them. Entries go in only through addCommonTableExpression, which rejects a name already
 * present before appending, since addNode throws. Lookup scans every child and returns a CTERef
 * pairing the clause with the matching index, or null when nothing matches. A copy records the
 * clause it came from, so a CTERef can later be repointed at that copy through updateWithClause.
 */
package com.brameto.googlebigquery.sqlengine.aeprocessor.aetree.relation;

import com.brameto.googlebigquery.sqlengine.aeprocessor.aetree.AbstractAENodeList;
import com.brameto.googlebigquery.sqlengine.aeprocessor.aetree.IAENodeVisitor;
import com.brameto.googlebigquery.sqlengine.exceptions.SQLEngineException;
import com.brameto.googlebigquery.sqlengine.utilities.SQLEngineMessageKey;
import com.brameto.googlebigquery.support.exceptions.DiagState;
import com.brameto.googlebigquery.support.exceptions.ErrorException;

import java.util.Objects;

public final  class AEWithClause extends AbstractAENodeList<AENamedRelationalExpr> {
    /**
     * Clause this one was copied from; null for a clause built with the public constructor.
     */
    private final AEWithClause m_origin;

    public AEWithClause() {
        this.m_origin = null;
    }

    private AEWithClause(AEWithClause origin) {
        super(origin);
        this.m_origin = origin;
    }

    public <T> T acceptVisitor(IAENodeVisitor<T> visitor) throws ErrorException {
        return visitor.visit(this);
    }

    public AEWithClause copy() {
        return new AEWithClause(this);
    }

    public void addNode(AENamedRelationalExpr child) {
        // Throwing here sends every addition through the uniqueness check below.
        throw new RuntimeException("Should not be called, use addCommonTableExpression instead.");
    }

    public void addCommonTableExpression(AENamedRelationalExpr child) throws ErrorException{
        String cte_table_name = child.getTableName();
        // The check is case-sensitive, so "a" and "A" can both be added, yet a later
        // case-insensitive lookup of either then finds two matches and raises an error.
        if (resolveCommonTableExpression(cte_table_name, true) != null) {
            throw new SQLEngineException(DiagState.DIAG_SYNTAX_ERR_OR_ACCESS_VIOLATION, SQLEngineMessageKey.CTE_NOT_UNIQUE_IN_WITH_CLAUSE.name(), new String[] { cte_table_name });
        }

        super.addNode(child);
    }

    public AEWithClause getOrigin() {
        return m_origin;
    }

    public boolean isRecursive() {
        return  false;
    }

    public CTERef resolveCommonTableExpression(String name, boolean case_sensitive) throws ErrorException {
        Objects.requireNonNull(name);

        int idx = -1;

        for (int i = 0; i < getNumChildren(); ++i) {
            String cteName = getChild(i).getTableName();

            if ((case_sensitive && cteName.equals(name))
                    || (!case_sensitive && cteName.equalsIgnoreCase(name))) {
                // A second match makes the name ambiguous, so an error is raised instead of
                // returning the first match.
                if (idx >= 0) {
                    throw new SQLEngineException(DiagState.DIAG_SYNTAX_ERR_OR_ACCESS_VIOLATION, SQLEngineMessageKey.TABLE_REF_MATCHES_MULT_CTES.name(), new String[] { name });
                }
                idx = i;
            }
        }

        if (idx < 0) {
            return null;
        } else {
            return new CTERef(this, idx);
        }
    }

    public static final class CTERef {
        private final int m_index;
        /**
         * Not final so that updateWithClause can retarget the reference to a copied clause.
         */
        private AEWithClause m_parent;

        private CTERef(AEWithClause parent, int index) {
            this.m_parent = Objects.requireNonNull(parent);
            // Rejects indexes outside the children, giving a message such as "3 ∉ [0, 3)" when the
            // index equals the child count.
            if (index < 0 || index >= m_parent.getNumChildren()) {
                throw new IndexOutOfBoundsException(
                        String.format("%d %c [0, %d)", index, '\u2209', m_parent.getNumChildren()));
            }

            this.m_index = index;
        }

        public AENamedRelationalExpr getCommonTableExpression() {
            return m_parent.getChild(m_index);
        }

        public AEWithClause getWithClause() {
            return m_parent;
        }

        public AECycleClause getCycleClause() {
            return null;
        }

        public AESearchClause getSearchClause() {
            return null;
        }

        public long getScopeIdentifier() {
            // The cast expects the clause's parent to be an AECommonTableExprScope; any other
            // parent throws ClassCastException.
            return ((AECommonTableExprScope) m_parent.getParent()).getUniqueID();
        }

        public boolean isEquivalent(CTERef rhs) {
            // Equal position plus equivalent clauses, not object identity.
            return m_index == rhs.m_index && m_parent.isEquivalent(rhs.m_parent);
        }

        public void updateWithClause(AEWithClause result) {
            // With assertions enabled, only a copy made from the current parent is accepted.
            assert result.getOrigin() == m_parent;
            m_parent = result;
        }
    }
}
