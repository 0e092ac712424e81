package com.brameto.googlebigquery.googlebigquery.dataengine.metadata;

/**
 * This holds the metadata for each primary key column including catalog name,
 * schema name, table name, column name, and its ordinal position.
 */
public class BQPrimaryKey {

  private final String m_catalogName;

  private final String m_schemaName;

  private final String m_tableName;

  private final String m_columnName;

  /**
   * The 1-based position of the column within the primary key, as set by getPrimaryKeys. The first
   * key column is 1.
   */
  private final int m_sequenceNumber;

  /**
   * All fields are set once here and never change afterwards.
   */
  public BQPrimaryKey(String catalogName, String schemaName, String tableName, String columnName,
                      int sequenceNumber) {
    this.m_catalogName = catalogName;
    this.m_schemaName = schemaName;
    this.m_tableName = tableName;
    this.m_columnName = columnName;
    this.m_sequenceNumber = sequenceNumber;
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

  public String getColumnName() {
    return m_columnName;
  }

  public int getSequenceNumber() {
    return m_sequenceNumber;
  }

}
