package com.brameto.googlebigquery.googlebigquery.dataengine.metadata;

import com.google.api.services.bigquery.model.TableConstraints;

/**
 * Represents the metadata for a Foreign Key within the result set.
 */
public class BQForeignKey
{
    /**
     * Name of the Primary Key Catalog.
     */
    private String m_pkcatalogName = null;

    /**
     * Name of the Primary Key Schema.
     */
    private String m_pkschemaName = null;

    /**
     * Name of the Primary Key Table.
     */
    private String m_pktableName = null;

    /**
     * Name of the Primary Key Column.
     */
    private String m_pkcolumnName = null;

    /**
     * Name of the Foreign Key Catalog.
     */
    private String m_fkcatalogName = null;

    /**
     * Name of the Foreign Key Schema.
     */
    private String m_fkschemaName = null;

    /**
     * Name of the Foreign Key Table.
     */
    private String m_fktableName = null;

    /**
     * Name of the Foreign Key Column.
     */
    private String m_fkcolumnName = null;

    /**
     * Sequence number of the key.
     */
    private int m_key_sequence = 0;

    /**
     * Name of the Foreign Key.
     */
    private String m_foreignKeyName = null;

    /**
     * Creates a foreign key entry for one column reference of the
     * given table's foreign key constraint.
     */
    public BQForeignKey (
        BQTable table,
        TableConstraints.ForeignKeys foreignKey,
        int columnNumber)
    {
    	// FK Table information
        m_fkcatalogName = table.getCatalogName(); 
        m_fkschemaName = table.getSchemaName();
        m_fktableName = table.getTableName();
        // columnNumber is a 0-based index into the constraint's column references. An index
        // outside the list throws from List.get.
        m_fkcolumnName = foreignKey.getColumnReferences().get(columnNumber).getReferencingColumn();

        // PK table information
        m_pkcatalogName = foreignKey.getReferencedTable().getProjectId();
        // The referenced table's project, dataset and table become the primary key's catalog,
        // schema and table.
        m_pkschemaName = foreignKey.getReferencedTable().getDatasetId(); 
        m_pktableName =  foreignKey.getReferencedTable().getTableId(); 

        m_pkcolumnName = foreignKey.getColumnReferences().get(columnNumber).getReferencedColumn();
        
        // For example, columnNumber 0 gives key sequence 1.
        m_key_sequence = columnNumber + 1; // Key sequence numbers start from 1.
        m_foreignKeyName = foreignKey.getName();
    }

    /**
     * Leaves every name null and the sequence 0, so the fields have to be filled through the
     * chained setters.
     */
    public BQForeignKey()
    {
    }

    public String getPKCatalogName()
    {
        return m_pkcatalogName;
    }

    public String getPKSchemaName()
    {
        return m_pkschemaName;
    }

    public String getPKTableName()
    {
        return m_pktableName;
    }

    public String getPKColumnName()
    {
        return m_pkcolumnName;
    }

    public String getFKCatalogName()
    {
        return m_fkcatalogName;
    }

    public String getFKSchemaName()
    {
        return m_fkschemaName;
    }

    public String getFKTableName()
    {
        return m_fktableName;
    }

    public String getFKColumnName()
    {
        return m_fkcolumnName;
    }

    public int getKeySequence()
    {
        return m_key_sequence;
    }

    public String getForeignKeyName()
    {
        return m_foreignKeyName;
    }
    
    /**
     * Set the Primary Key catalog name.
     *
     * @param PKCatalogName Primary Key catalog name
     */
    public BQForeignKey setPKCatalogName(String PKCatalogName)
    {
        m_pkcatalogName = PKCatalogName;
        // Each setter returns this so that calls can be chained.
        return this;
    }

    /**
     * Set the Primary Key schema name.
     *
     * @param PKSchemaName Primary Key schema name
     */
    public BQForeignKey setPKSchemaName(String PKSchemaName)
    {
        m_pkschemaName = PKSchemaName;
        return this;
    }

    /**
     * Set the Primary Key table name.
     *
     * @param PKTableName Primary Key table name
     */
    public BQForeignKey setPKTableName(String PKTableName)
    {
        m_pktableName = PKTableName;
        return this;
    }

    /**
     * Set the Primary Key Column name.
     *
     * @param PKColumnName Primary Key column name
     */
    public BQForeignKey setPKColumnName(String PKColumnName)
    {
        m_pkcolumnName = PKColumnName;
        return this;
    }

    /**
     * Set the Foreign Key catalog name.
     *
     * @param FKCatalogName Foreign Key catalog name
     */
    public BQForeignKey setFKCatalogName(String FKCatalogName)
    {
        m_fkcatalogName = FKCatalogName;
        return this;
    }

    /**
     * Set the Foreign Key schema name.
     *
     * @param FKSchemaName Foreign Key schema name
     */
    public BQForeignKey setFKSchemaName(String FKSchemaName)
    {
        m_fkschemaName = FKSchemaName;
        return this;
    }

    /**
     * Set the Foreign Key table name.
     *
     * @param FKTableName Foreign Key table name
     */
    public BQForeignKey setFKTableName(String FKTableName)
    {
        m_fktableName = FKTableName;
        return this;
    }

    /**
     * Set the Foreign Key column name.
     *
     * @param FKColumnName Foreign Key column name
     */
    public BQForeignKey setFKColumnName(String FKColumnName)
    {
        m_fkcolumnName = FKColumnName;
        return this;
    }

    /**
     * Set the Foreign Key Sequence Number
     *
     * @param keySequence Foreign Key Sequence Number
     */
    public BQForeignKey setKeySequence(int keySequence)
    {
        m_key_sequence = keySequence;
        return this;
    }

    /**
     * Set the Foreign Key Name
     *
     * @param foreignKeyName Foreign Key Name
     */
    public BQForeignKey setForeignKeyName(String foreignKeyName)
    {
        m_foreignKeyName = foreignKeyName;
        return this;
    }
}
