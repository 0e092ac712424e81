/*
 * Holds the product version string that every GetSENVersion method here returns.
 */
package com.brameto.googlebigquery.slick;

public class SENVersion
{
    public static final String VER_PRODUCTVERSION_STR = "10.3.3.1005";
}
