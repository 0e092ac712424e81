package com.brameto.googlebigquery.sqlengine.aeprocessor.aetree.relation;

import com.brameto.googlebigquery.sqlengine.aeprocessor.aetree.IAENode;
import com.brameto.googlebigquery.sqlengine.aeprocessor.aetree.IAENodeVisitor;
import com.brameto.googlebigquery.support.exceptions.ErrorException;

/**
 * Expression that joins all the rows of its left and
 * right children.
 */
public class AECrossJoin extends AEBinaryRelationalExpr
{
    /**
     * AECrossJoin Constructor
     * 
     * @param left
     *            AERelationalExpr on left side
     * @param right
     *            AERelationalExpr on right side
     */
    public AECrossJoin(AERelationalExpr left, AERelationalExpr right)
    {
        super(left, right);
    }

    /**
     * Copy Constructor
     * 
     * @param input
     *            The AECrossJoin to be copied over
     */
    private AECrossJoin(AECrossJoin input)
    {
        super(input);
    }

    /**
     * Traverse the Cross Join Expression
     */
    @Override
    public <T> T acceptVisitor(IAENodeVisitor<T> visitor) throws ErrorException
    {
        return visitor.visit(this);
    }

    /**
     * Returns the Num of children
     */
    @Override
    public int getNumChildren()
    {
        return 2;
    }

    /**
     * Returns if this and the other Cross Join Expression are equivalent or
     * not
     */
    @Override
    public boolean isEquivalent(IAENode otherNode)
    {
        // A node compared with itself returns true without walking the subtrees.
        if (this == otherNode)
        {
            return true;
        }
        if (!(otherNode instanceof AECrossJoin))
        {
            return false;
        }

        AECrossJoin joinOther = (AECrossJoin)otherNode;

        // The comparison is order-sensitive: A CROSS JOIN B is not equivalent to B CROSS JOIN A,
        // even though both yield the same rows.
        return getLeftOperand().isEquivalent(joinOther.getLeftOperand())
            && getRightOperand().isEquivalent(joinOther.getRightOperand());
    }

    /**
     *Method to return a new copy for Cross Join Expression
     */
    @Override
    public AECrossJoin copy()
    {
        return new AECrossJoin(this);
    }

    @Override
    protected IAENode getChild(int index)
    {
        // Index 0 is the left operand and 1 is the right, consistent with getNumChildren()
        // returning 2.
        switch (index)
        {
            case 0:
                return getLeftOperand();
            case 1:
                return getRightOperand();
            default:
                // Any other index throws, with the index itself as the message.
                throw new IndexOutOfBoundsException(index + "");
        }
    }
}
