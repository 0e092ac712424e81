/*
 * Holds the product version string that Huff, SlickUtil and ColumnType return from GetSENVersion.
 */
package com.brameto.googlebigquery.slick;

public class SENVersion {
	
	public SENVersion() {	}
	
	public static final String VER_PRODUCTVERSION_STR="10.3.1.1003";
}
