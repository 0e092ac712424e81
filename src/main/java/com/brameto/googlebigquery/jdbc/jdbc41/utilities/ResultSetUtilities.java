package com.brameto.googlebigquery.jdbc.jdbc41.utilities;

import com.brameto.googlebigquery.jdbc.interfaces.IndexedJDBCDataSource;

import java.sql.SQLException;

/**
 * Utilities that read the values of JDBC result sets.
 */
public class ResultSetUtilities
{
    /**
     * Reads the value of a column as an object of one Java class.
     *
     * @param <T> The class the value is read as.
     */
    public interface Getter<T>
    {
        /**
         * @param dataSource           The row.
         * @param zeroBasedColumnIndex The 0-based column.
         * @param dataType             The class the value is read as.
         * @return The value; null for NULL.
         * @throws SQLException If the value cannot be read or converted.
         */
        T get(IndexedJDBCDataSource dataSource, int zeroBasedColumnIndex, Class<T> dataType) throws SQLException;
    }
}
