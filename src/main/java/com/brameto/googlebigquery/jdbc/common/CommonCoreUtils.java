package com.brameto.googlebigquery.jdbc.common;

/**
 * The base of the drivers' core utilities.
 */
public class CommonCoreUtils
{
}
