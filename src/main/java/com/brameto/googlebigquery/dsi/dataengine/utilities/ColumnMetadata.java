package com.brameto.googlebigquery.dsi.dataengine.utilities;

/**
 * The description of a result column: its type, names, and properties.
 */
public class ColumnMetadata
{
    private final TypeMetadata m_typeMetadata;

    private String m_name;

    private String m_label;

    private String m_catalogName;

    private String m_schemaName;

    private String m_tableName;

    private boolean m_autoUnique;

    private boolean m_caseSensitive;

    private Nullable m_nullable = Nullable.UNKNOWN;

    private Searchable m_searchable = Searchable.SEARCHABLE;

    private Updatable m_updatable = Updatable.READ_ONLY;

    private int m_position;

    public ColumnMetadata(TypeMetadata in_typeMetadata)
    {
        m_typeMetadata = in_typeMetadata;
    }

    public TypeMetadata getTypeMetadata()
    {
        return m_typeMetadata;
    }

    public String getName()
    {
        return m_name;
    }

    public void setName(String in_name)
    {
        m_name = in_name;
    }

    public String getLabel()
    {
        return null == m_label ? m_name : m_label;
    }

    public void setLabel(String in_label)
    {
        m_label = in_label;
    }

    public String getCatalogName()
    {
        return m_catalogName;
    }

    public void setCatalogName(String in_catalogName)
    {
        m_catalogName = in_catalogName;
    }

    public String getSchemaName()
    {
        return m_schemaName;
    }

    public void setSchemaName(String in_schemaName)
    {
        m_schemaName = in_schemaName;
    }

    public String getTableName()
    {
        return m_tableName;
    }

    public void setTableName(String in_tableName)
    {
        m_tableName = in_tableName;
    }

    public boolean isAutoUnique()
    {
        return m_autoUnique;
    }

    public void setAutoUnique(boolean in_autoUnique)
    {
        m_autoUnique = in_autoUnique;
    }

    public boolean isCaseSensitive()
    {
        return m_caseSensitive;
    }

    public void setCaseSensitive(boolean in_caseSensitive)
    {
        m_caseSensitive = in_caseSensitive;
    }

    public Nullable getNullable()
    {
        return m_nullable;
    }

    public void setNullable(Nullable in_nullable)
    {
        m_nullable = in_nullable;
    }

    public Searchable getSearchable()
    {
        return m_searchable;
    }

    public void setSearchable(Searchable in_searchable)
    {
        m_searchable = in_searchable;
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
     * @return The JDBC column size of the column's type.
     */
    public long getColumnLength()
    {
        return TypeUtilities.getColumnSize(m_typeMetadata);
    }
}
