package com.brameto.googlebigquery.dsi.core.utilities.impl.future;

/**
 * A source whose value is NULL in every row, for the columns a result must have but its data lacks.
 * It holds no state, so one instance serves every result.
 */
public final class NullJDBCDataSource extends JDBCDataSource
{
    /** The instance. */
    public static final NullJDBCDataSource INSTANCE = new NullJDBCDataSource();

    private NullJDBCDataSource()
    {
        // No listener is passed, so this one shared instance is tied to no statement.
        super(null, "NULL");
    }

    /**
     * @return True: every value is NULL.
     */
    @Override
    public boolean wasNull()
    {
        return true;
    }

    /**
     * @return Null: every value is NULL.
     */
    @Override
    protected Object getValue()
    {
        return null;
    }
}
