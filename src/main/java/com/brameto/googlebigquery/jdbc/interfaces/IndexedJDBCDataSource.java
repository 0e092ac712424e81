package com.brameto.googlebigquery.jdbc.interfaces;

import com.brameto.googlebigquery.support.IWarningListener;

import java.sql.Date;
import java.sql.SQLException;
import java.sql.Timestamp;

/**
 * Gives the values of the columns of the current row by their 0-based index, so that shared conversion
 * code can read a row without knowing the JDBC object that holds it.
 */
public interface IndexedJDBCDataSource
{
    /**
     * @param zeroBasedColumnIndex The 0-based column.
     * @return The value as a date; null for NULL.
     * @throws SQLException If the column does not exist, there is no current row, or the value cannot be
     *                      converted.
     */
    Date getDate(int zeroBasedColumnIndex) throws SQLException;

    /**
     * @param zeroBasedColumnIndex The 0-based column.
     * @return The value as a timestamp; null for NULL.
     * @throws SQLException If the column does not exist, there is no current row, or the value cannot be
     *                      converted.
     */
    Timestamp getTimestamp(int zeroBasedColumnIndex) throws SQLException;

    /**
     * @param zeroBasedColumnIndex The 0-based column.
     * @return The value as text; null for NULL.
     * @throws SQLException If the column does not exist or there is no current row.
     */
    String getString(int zeroBasedColumnIndex) throws SQLException;

    /**
     * @return The listener that gives the locale and the messages of the errors.
     */
    IWarningListener getWarningListener();
}
