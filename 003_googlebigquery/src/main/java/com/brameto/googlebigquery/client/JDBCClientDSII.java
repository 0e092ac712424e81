/*
 * Holds the client component name and an ID with only bit 16 set (65536).
 */
package com.brameto.googlebigquery.client;

public class JDBCClientDSII
{

    public static final int CLIENT_ID = 1 << 16;
    
    public static final String CLIENT_COMPONENT_NAME = "JDBCClient";
}
