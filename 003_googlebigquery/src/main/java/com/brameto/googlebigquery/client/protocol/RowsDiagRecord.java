package com.brameto.googlebigquery.client.protocol;

/**
 * Class that wraps a DiagRecord object along with its allocation row in a rowset.
 */
public class RowsDiagRecord {

  // The row where this diag record is located.
  private final long m_relativeRow;
  // The column where this diag record is located.
  private final int m_column;
  /**
   * The record is stored as given, with no copy and no null check, so later changes to the
   * DiagRecord are visible through getRecord().
   */
  private final DiagRecord m_record;

  /**
   * Initializes a new instance of RowsDiagRecord class.
   *
   * @param p_relativeRow  The relative row where this diag record belongs.
   * @param p_column       The column where this diag record belongs.
   * @param p_record       The diag record.
   */
  public RowsDiagRecord(long p_relativeRow, int p_column, DiagRecord p_record) {
    // All three fields are final and set only here, so an instance never changes after
    // construction.
    m_relativeRow = p_relativeRow;
    m_column = p_column;
    m_record = p_record;
  }

  /**
   * Accessor for the DiagRecord.
   *
   * @return The diag record corresponding to this struct.
   */
  public DiagRecord getRecord() {
    return m_record;
  }

  /**
   * Accessor for the relative row.
   *
   * @return The relative row corresponding to this struct.
   */
  public long getRelativeRow() {
    return m_relativeRow;
  }

  /**
   * Accessor for the column.
   *
   * @return The column corresponding to this struct.
   */
  public int getColumn() {
    return m_column;
  }
}
