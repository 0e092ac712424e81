/*
 * Holds the description of one result column: a type fixed at construction plus names, flags and
 * properties that callers fill in afterwards through setters, each of which just replaces the
 * stored value. Sizes are not stored; they are computed from the type on every call through
 * TypeUtilities. The label falls back to the name when none was set.
 */
package com.brameto.googlebigquery.dsi.dataengine.utilities;

import com.brameto.googlebigquery.dsi.dataengine.interfaces.IColumn;
import com.brameto.googlebigquery.support.exceptions.ErrorException;

/**
 * The description of a result column: its type, names, and properties.
 */
public class ColumnMetadata implements IColumn
{
    /**
     * Set only in the constructor; getColumnLength and getDisplaySize both derive their results
     * from it on each call, so they always agree with the type the column was built with.
     */
    private final TypeMetadata m_typeMetadata;

    /**
     * The string fields stay null until their setters are called, and the boolean flags start
     * false.
     */
    private String m_name;

    private String m_label;

    private String m_catalogName;

    private String m_schemaName;

    private String m_tableName;

    private boolean m_autoUnique;

    private boolean m_caseSensitive;

    /**
     * Until set, a column reports UNKNOWN nullability, SEARCHABLE and READ_ONLY.
     */
    private Nullable m_nullable = Nullable.UNKNOWN;

    private Searchable m_searchable = Searchable.SEARCHABLE;

    private Updatable m_updatable = Updatable.READ_ONLY;

    /**
     * Stays 0 until setPosition is called; the setter does no range check.
     */
    private int m_position;

    public ColumnMetadata(TypeMetadata in_typeMetadata)
    {
        m_typeMetadata = in_typeMetadata;
    }

    @Override
    public TypeMetadata getTypeMetadata()
    {
        return m_typeMetadata;
    }

    @Override
    public String getName()
    {
        return m_name;
    }

    public void setName(String in_name)
    {
        m_name = in_name;
    }

    @Override
    public String getLabel()
    {
        // Only null falls back: a column named "id" with no label reports "id", while a label set
        // to "" is returned as "".
        return null == m_label ? m_name : m_label;
    }

    public void setLabel(String in_label)
    {
        m_label = in_label;
    }

    @Override
    public String getCatalogName()
    {
        return m_catalogName;
    }

    public void setCatalogName(String in_catalogName)
    {
        m_catalogName = in_catalogName;
    }

    @Override
    public String getSchemaName()
    {
        return m_schemaName;
    }

    public void setSchemaName(String in_schemaName)
    {
        m_schemaName = in_schemaName;
    }

    @Override
    public String getTableName()
    {
        return m_tableName;
    }

    public void setTableName(String in_tableName)
    {
        m_tableName = in_tableName;
    }

    @Override
    public boolean isAutoUnique()
    {
        return m_autoUnique;
    }

    public void setAutoUnique(boolean in_autoUnique)
    {
        m_autoUnique = in_autoUnique;
    }

    @Override
    public boolean isCaseSensitive()
    {
        return m_caseSensitive;
    }

    public void setCaseSensitive(boolean in_caseSensitive)
    {
        m_caseSensitive = in_caseSensitive;
    }

    @Override
    public Nullable getNullable()
    {
        return m_nullable;
    }

    public void setNullable(Nullable in_nullable)
    {
        m_nullable = in_nullable;
    }

    @Override
    public Searchable getSearchable()
    {
        return m_searchable;
    }

    public void setSearchable(Searchable in_searchable)
    {
        m_searchable = in_searchable;
    }

    @Override
    public Updatable getUpdatable()
    {
        return m_updatable;
    }

    public void setUpdatable(Updatable in_updatable)
    {
        m_updatable = in_updatable;
    }

    /**
     * @return The 1-based position of the column in its result.
     */
    public int getPosition()
    {
        return m_position;
    }

    public void setPosition(int in_position)
    {
        m_position = in_position;
    }

    /**
     * @return The JDBC column size of the column's type; 0 for a type code that is not known.
     */
    public long getColumnLength()
    {
        try
        {
            return TypeUtilities.getColumnSize(m_typeMetadata);
        }
        catch (ErrorException e)
        {
            // An ErrorException from the size lookup is turned into 0 here, whereas getDisplaySize
            // lets the same kind of exception reach its caller.
            return 0;
        }
    }

    @Override
    public long getDisplaySize() throws ErrorException
    {
        return TypeUtilities.getDisplaySize(m_typeMetadata);
    }
}
