package com.brameto.googlebigquery.googlebigquery.dataengine.metadata;

/**
 * Represents table related information with strings (from BQ lists)
 */
public class BQTable {

    /**
     * The table name.
     */
    private final String m_tableName;

    /**
     * The table's catalog name.
     */
    private final String m_catalogName;

    /**
     * The table's schema name (BQ dataset name).
     */
    private final String m_schemaName;

    /**
     * The table type.
     */
    private final String m_tableType;

    /**
     * The values are stored as given, with no null checks. The argument order is catalog, schema,
     * table, type, which differs from the order the fields are declared in.
     */
    public BQTable(final String i_catalogName, final String i_schemaName,
                    final String i_tableName, final String i_tableType) {
        m_catalogName = i_catalogName;
        m_schemaName = i_schemaName;
        m_tableName = i_tableName;
        m_tableType = i_tableType;
    }

    public String getCatalogName() {
        return m_catalogName;
    }

    public String getSchemaName() {
        return m_schemaName;
    }

    public String getTableName() {
        return m_tableName;
    }

    public String getTableType() {
        return m_tableType;
    }

}
