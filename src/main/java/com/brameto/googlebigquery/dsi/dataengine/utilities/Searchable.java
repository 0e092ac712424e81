package com.brameto.googlebigquery.dsi.dataengine.utilities;

/**
 * How a type can be used in a WHERE clause; the ordinal is the JDBC searchability code.
 */
public enum Searchable
{
    PREDICATE_NONE,
    PREDICATE_CHAR,
    PREDICATE_BASIC,
    SEARCHABLE
}
