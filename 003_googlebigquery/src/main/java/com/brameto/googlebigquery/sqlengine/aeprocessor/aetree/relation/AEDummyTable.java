package com.brameto.googlebigquery.sqlengine.aeprocessor.aetree.relation;

import com.brameto.googlebigquery.dsi.dataengine.interfaces.IColumn;
import com.brameto.googlebigquery.sqlengine.aeprocessor.aetree.IAENode;
import com.brameto.googlebigquery.sqlengine.aeprocessor.aetree.IAENodeVisitor;
import com.brameto.googlebigquery.support.exceptions.ErrorException;

import java.util.Collections;
import java.util.Iterator;

/**
 * Relation expr with a singular row on no columns
 * This is generally used in cases where a query does not have a from clause and 
 * without the dummy is converted into a select with no columns
 */
public class AEDummyTable extends AERelationalExpr
{
    /**
     * AEDummy Table copy constructor.
     */
    private AEDummyTable(AEDummyTable input)
    {
        // The class has no fields of its own, so the base copy is the whole copy.
        super(input);
    }
    
    /**
     * AEDummy Table Constructor.
     */
    public AEDummyTable()
    {
        
    }

    @Override
    public <T> T acceptVisitor(IAENodeVisitor<T> visitor) throws ErrorException
    {
        return visitor.visit(this);
    }

    @Override
    public AEDummyTable copy()
    {
        return new AEDummyTable(this);
    }

    @Override
    public Iterator<IAENode> getChildItr()
    {
        // This node is a leaf; it has no operands.
        return Collections.<IAENode>emptyList().iterator();
    }

    @Override
    public String getLogString()
    {
        return "AEDummyTable: ";
    }

    @Override
    public int getNumChildren()
    {
        return 0;
    }

    @Override
    public boolean isEquivalent(IAENode otherNode)
    {
        // Dummy tables carry no state, so any two are equivalent.
        return otherNode instanceof AEDummyTable;
    }

    @Override
    public int getColumnCount()
    {
        // Zero columns means every column index is out of range. The column accessors below
        // therefore always throw.
        return 0;
    }

    @Override
    public IColumn getColumn(int col)
    {
        throw new IndexOutOfBoundsException("Illegal index for dummy table: " + col);
    }

    @Override
    public boolean getDataNeeded(int col)
    {
        throw new IndexOutOfBoundsException("Illegal index for dummy table: " + col);
    }

    @Override
    public int setDataNeeded(AERelationalExpr caller, int col) throws ErrorException
    {
        // This throws before the caller is examined, so no caller can mark data needed on a dummy
        // table.
        throw new IndexOutOfBoundsException("Illegal index for dummy table: " + col);
    }

    @Override
    public void setDataNeededOnChild() throws ErrorException
    {
        // No children.
    }

}
