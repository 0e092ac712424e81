package com.brameto.googlebigquery.utilities;

/**
 * The JDBC versions a JDBC object can support.
 */
public enum JDBCVersion
{
    /**
     * JDBC 4.2 comes with Java 8, JDBC 4.3 with Java 9.
     */
    JDBC42,
    JDBC43
}
