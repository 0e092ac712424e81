package com.brameto.googlebigquery.client.dataengine.sinks;

import com.brameto.googlebigquery.client.protocol.slick.column.DefaultColumnContainer;

/**
 * Base class for a holder of a single value that is set and then put onto an underlying column.
 * This holder does double duty where it holds onto a value and does the put onto the column.
 */
public abstract class SlickValueHolder<ColumnT extends DefaultColumnContainer> {
    /**
     * The column where the value is to be flushed into.
     */
    private final ColumnT m_column;
    
    /**
     * The column is required and fixed for the holder's lifetime; getColumn never returns null.
     */
    public SlickValueHolder(ColumnT column) {
        if (column == null) {
            // Throwing null raises a NullPointerException, so a missing column fails here rather
            // than on the first put.
            throw null;
        }
        m_column = column;
    }
    
    /**
     * @return the column to which this holder should store its value onto during the sink.
     */
    public final ColumnT getColumn() {
        return m_column;
    }

    /**
     * Sets the current value on m_column.
     */
    public abstract void setCurrentValueOnColumn();

    /**
     * Puts a null on m_column.
     */
    public void setNullOnColumn() {
        // Writes a null entry so the row still occupies a position in the column.
        m_column.putNull();
    }
}
