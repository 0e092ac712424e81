package com.brameto.googlebigquery.sqlengine.aeprocessor.aetree.relation;

import com.brameto.googlebigquery.dsi.dataengine.interfaces.IColumn;
import com.brameto.googlebigquery.sqlengine.aeprocessor.aetree.IAEBinaryNode;
import com.brameto.googlebigquery.sqlengine.aeprocessor.aetree.IAENode;
import com.brameto.googlebigquery.sqlengine.aeprocessor.aetree.IAENodeVisitor;
import com.brameto.googlebigquery.support.exceptions.ErrorException;

import java.util.Arrays;
import java.util.Iterator;
import java.util.Objects;

/**
 * Associates {@code AECommonTableExpr}s to an {@code AERelationalExpr}.
 * <p>
 * {@code AECommonTableExprScope} establishes the scope of the {@code CommonTableExpr}s of the with clause in
 * leftOperand, made available to the {@code AERelationalExpr} in rightOperand.
 * <p>
 * The unique identifier distinguishes multiple {@code AECommonTableExprScope}s from each other.
 */
public final class AECommonTableExprScope extends AERelationalExpr implements IAEBinaryNode<AEWithClause, AERelationalExpr>
{
    private AEWithClause m_withClause;


    private AERelationalExpr m_relOperand;

    /**
     * Identifier of this scope.
     */
    private final long m_uniqueID;


    private IAENode m_parent;

    public AECommonTableExprScope(AEWithClause withClause, AERelationalExpr relationalOperand, long uniqueID)
    {
        this(withClause, relationalOperand, uniqueID, null);
    }

    private AECommonTableExprScope(AEWithClause withClause, AERelationalExpr relationalOperand, long uniqueID,
                                   AECommonTableExprScope parent)
    {
        super(parent);

        m_withClause = Objects.requireNonNull(withClause);
        // Both operands are reparented to this scope, including the fresh copies made by the copy
        // constructor.
        m_withClause.setParent(this);
        m_relOperand = Objects.requireNonNull(relationalOperand);
        m_relOperand.setParent(this);
        m_uniqueID = uniqueID;
    }

    /**
     * Copy constructor.
     * <p>
     * The operands are copied from the copied scope and get this scope as their parent.
     *
     * @param input
     *            the {@link AECommonTableExprScope} to be copied.
     */
    private AECommonTableExprScope(AECommonTableExprScope input)
    {
        // Both operands are deep-copied, but the unique ID is kept, so the copy and the original
        // carry the same scope identifier.
        this(input.m_withClause.copy(), (AERelationalExpr)input.m_relOperand.copy(), input.m_uniqueID, input);
    }

    /**
     * Getter for {@code uniqueID}.
     *
     * @return the identifier value
     */
    public long getUniqueID()
    {
        return m_uniqueID;
    }

    @Override
    public AEWithClause getLeftOperand()
    {
        return m_withClause;
    }

    @Override
    public AERelationalExpr getRightOperand()
    {
        return m_relOperand;
    }

    /**
     * Replace the right child with a different relational expression
     *
     * @param input
     *            New relational expression.
     */
    public void setRightOperand(AERelationalExpr input)
    {
        m_relOperand = Objects.requireNonNull(input);
    }

    @Override
    public <T> T acceptVisitor(IAENodeVisitor<T> visitor) throws ErrorException
    {
        return visitor.visit(this);
    }

    @Override
    public AECommonTableExprScope copy()
    {
        return new AECommonTableExprScope(this);
    }

    @Override
    public Iterator<? extends IAENode> getChildItr()
    {
        // The order is left (with clause) then right (relational operand), matching
        // getNumChildren() of 2.
        return Arrays.asList(getLeftOperand(), getRightOperand()).iterator();
    }

    @Override
    public String getLogString()
    {
        return "AECommonTableExprScope " + m_uniqueID;
    }

    @Override
    public int getNumChildren()
    {
        return 2;
    }

    @Override
    public IAENode getParent()
    {
        return m_parent;
    }

    @Override
    public void setParent(IAENode parent)
    {
        m_parent = parent;
    }

    @Override
    public boolean isEquivalent(IAENode otherNode)
    {
        if (otherNode instanceof AECommonTableExprScope)
        {
            AECommonTableExprScope other = (AECommonTableExprScope)otherNode;
            // The unique ID is not compared. Scopes with equivalent operands are equivalent even
            // when their identifiers differ.
            return other.getLeftOperand().isEquivalent(getLeftOperand())
                && other.getRightOperand().isEquivalent(getRightOperand());
        }

        return false;
    }

    @Override
    public IColumn getColumn(int col)
    {
        // The with clause adds no columns; the scope exposes exactly the right operand's columns.
        return getRightOperand().getColumn(col);
    }

    @Override
    public int getColumnCount()
    {
        return getRightOperand().getColumnCount();
    }

    @Override
    public boolean getDataNeeded(int col)
    {
        return getRightOperand().getDataNeeded(col);
    }

    @Override
    public int setDataNeeded(AERelationalExpr caller, int col) throws ErrorException
    {
        // When the request names this scope, it is re-addressed to the right operand so that the
        // operand treats it as its own. Other callers are forwarded unchanged, and the operand
        // decides whether to accept them.
        if (caller.equals(this))
        {
            caller = m_relOperand;
        }

        return m_relOperand.setDataNeeded(caller, col);
    }

    @Override
    public void setDataNeededOnChild() throws ErrorException
    {
        // Only the right operand is told to propagate. The with clause's CTEs get their flags when
        // an AECommonTableExpr forwards a request to them.
        getRightOperand().setDataNeededOnChild();
    }
}
