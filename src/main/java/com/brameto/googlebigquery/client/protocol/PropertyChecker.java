package com.brameto.googlebigquery.client.protocol;

/**
 * Tells which connection and statement property keys the Razor version in use knows.
 */
public interface PropertyChecker
{
    /**
     * @param in_key A connection property key.
     * @return Whether the server knows the connection property (otherwise it is sent as a custom one).
     */
    boolean isKnownConnProp(int in_key);

    /**
     * @param in_key A statement property key.
     * @return Whether the server knows the statement property.
     */
    boolean isKnownStmtProp(int in_key);

    /**
     * @param in_key A connection property key.
     * @return Whether the key is one of the connection properties of the JDBC layer.
     */
    boolean isJDBCConnProp(int in_key);
}
