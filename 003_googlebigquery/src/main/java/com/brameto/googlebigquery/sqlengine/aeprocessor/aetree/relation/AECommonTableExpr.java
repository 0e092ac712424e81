package com.brameto.googlebigquery.sqlengine.aeprocessor.aetree.relation;

import com.brameto.googlebigquery.dsi.dataengine.interfaces.IColumn;
import com.brameto.googlebigquery.sqlengine.aeprocessor.aetree.IAENode;
import com.brameto.googlebigquery.sqlengine.aeprocessor.aetree.IAENodeVisitor;
import com.brameto.googlebigquery.support.exceptions.ErrorException;

import java.util.Collections;
import java.util.Iterator;
import java.util.Objects;

/**
 * Expression for a table used in a 'from' list that is defined in the 'with' clause.
 * <p>
 * {@code AECommonTableExpr} holds a reference to a {@link AEWithClause.CTERef}, and the
 * table name for {@code CommonTableExpr} comes from the {@code CTERef}.
 * <p>
 * {@code AECommonTableExpr} may have a correlation name. Example: {@code WITH TEMP AS (SELECT * FROM WORKAT) SELECT *
 * FROM TEMP T1}.
 */
public final class AECommonTableExpr extends AENamedRelationalExpr
{
    /**
     * The {@link AEWithClause.CTERef} that defines this {@link AECommonTableExpr}.
     */
    private AEWithClause.CTERef m_cteRef;


    /**
     * Tracking data needed of the table from the query.
     */
    private final boolean[] m_dataNeeded;

    /**
     * Create a {@code AECommonTableExpr} from a {@link AEWithClause.CTERef}.
     *
     * @param input
     *            The {@code CTERef} that this {@code AECommonTableExpr} refers to.
     */
    public AECommonTableExpr(AEWithClause.CTERef input)
    {
        // The reference must be set first, because getColumnCount() reads the column count through
        // it.
        m_cteRef = Objects.requireNonNull(input);

        // The flag array is sized once, from the CTE's column count at construction. Any later
        // index outside that count throws ArrayIndexOutOfBoundsException in getDataNeeded and
        // setDataNeeded.
        m_dataNeeded = new boolean[getColumnCount()];
    }

    /**
     * Copy constructor.
     * <p>
     * The {@code CTERef} is shared with the copied expression; the data needed flags are cloned.
     *
     * @param input
     *            the {@code AECommonTableExpr} to copy
     */
    private AECommonTableExpr(AECommonTableExpr input)
    {
        super(input);
        m_cteRef = input.m_cteRef;
        // The flags are cloned, so marking columns on a copy leaves the original unchanged. The
        // CTERef is shared, so updateWithClause on either instance affects both.
        m_dataNeeded = input.m_dataNeeded.clone();
    }

    /**
     * Return a {@code AENamedRelationalExpr} that this {@code AECommonTableExpr} refers to.
     *
     * @return a {@code AENamedRelationalExpr} this refers to.
     */
    public AENamedRelationalExpr GetCommonTableExpression()
    {
        return m_cteRef.getCommonTableExpression();
    }

    @Override
    public <T> T acceptVisitor(IAENodeVisitor<T> visitor) throws ErrorException
    {
        return visitor.visit(this);
    }

    @Override
    public Iterator<? extends IAENode> getChildItr()
    {
        // This is a leaf. The CTE definition is reached through the CTERef, not as a child, so
        // tree walks do not descend into the with clause from here.
        return Collections.emptyIterator();
    }

    @Override
    public int getNumChildren()
    {
        return 0;
    }

    @Override
    public boolean isEquivalent(IAENode otherNode)
    {
        // Only the CTERef is compared. Two references to the same CTE under different correlation
        // names count as equivalent.
        return otherNode instanceof AECommonTableExpr && m_cteRef.isEquivalent(((AECommonTableExpr)otherNode).m_cteRef);
    }

    @Override
    /**
     * If the correlation name exists, returns the empty string instead of the catalog name.
     */
    public String getCatalogName()
    {
        // If correlation name exists, catalog name does not.
        if (hasCorrelationName())
        {
            // An empty string is returned, never null, so callers can treat a correlated reference
            // as unqualified.
            return "";
        }

        // The catalog name should come from the CTE.
        return GetCommonTableExpression().getCatalogName();
    }

    @Override
    /**
     * If the correlation name exists, returns the empty string instead of the schema name.
     */
    public String getSchemaName()
    {
        // If correlation name exists, schema name does not.
        if (hasCorrelationName())
        {
            return "";
        }

        // The schema name should come from the CTE.
        return GetCommonTableExpression().getSchemaName();
    }

    @Override
    /**
     * If the correlation name exists, returns the correlation name instead of the table
     * name. Otherwise returns the table name.
     */
    public String getTableName()
    {
        // If correlation name exists, return it instead of the table name.
        if (hasCorrelationName())
        {
            // With "FROM TEMP T1", this returns "T1", not "TEMP".
            return getCorrelationName();
        }

        // The CommonTableExpr should come from the CTE.
        return GetCommonTableExpression().getTableName();
    }

    @Override
    public String getLogString()
    {
        StringBuilder builder = new StringBuilder(20);

        builder.append("AECommonTableExpr: ");

        // The CTE's own table name is used here, not getTableName(). This way the log shows "TEMP
        // AS T1" rather than "T1 AS T1".
        builder.append(GetCommonTableExpression().getTableName());
        if (hasCorrelationName())
        {
            builder.append(" AS ").append(getCorrelationName());
        }
        builder.append(" (Scope=");
        builder.append(m_cteRef.getScopeIdentifier());
        builder.append(")");

        return builder.toString();
    }

    @Override
    public IColumn getBaseColumn(int index)
    {
        // Column positions match the CTE's positions one to one.
        return GetCommonTableExpression().getColumn(index);
    }

    @Override
    public AECommonTableExpr copy()
    {
        return new AECommonTableExpr(this);
    }

    @Override
    public int getColumnCount()
    {
        return GetCommonTableExpression().getColumnCount();
    }

    @Override
    public boolean getDataNeeded(int index)
    {
        return m_dataNeeded[index];
    }

    @Override
    public int setDataNeeded(AERelationalExpr caller, int index) throws ErrorException
    {
        // Only a request made by this node is accepted. Any other caller gets -1 and no flag
        // changes.
        if (caller.equals(this))
        {
            m_dataNeeded[index] = true;
            AENamedRelationalExpr cte = GetCommonTableExpression();
            // The CTE is passed as its own caller so that it accepts the request and marks the
            // same column index.
            cte.setDataNeeded(cte, index);
            return index;
        }

        return -1;
    }

    @Override
    public void setDataNeededOnChild() throws ErrorException
    {
        // No children.
    }

    public AEWithClause getReferencedWithClause()
    {
        return m_cteRef.getWithClause();
    }

    public void updateWithClause(AEWithClause withClause)
    {
        // The CTERef is shared with copies, so the change is seen by every copy of this
        // expression.
        m_cteRef.updateWithClause(withClause);
    }
}
