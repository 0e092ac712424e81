package com.brameto.googlebigquery.googlebigquery.commons;

/**
 * Branding constants read by BQDriver. The hot fix version and build number are strings, but
 * BQDriver parses them with Integer.parseInt, so they must stay plain decimal integers.
 */
public class BrandingPreferences {

	// Default driver name.
	public static final String defaultDriverName = "SimbaJDBCDriverforGoogleBigQuery";

	// Default driver product name.
	public static final String defaultDriverProductName = "Simba JDBC Driver for Google BigQuery";

	// Default driver major version.
	public static final int defaultDriverMajorVersion = 1;

	// Default driver minor version.
	public static final int defaultDriverMinorVersion = 3;

	// Default driver hot fix version.
	public static final String defaultDriverHotFixVersion = "0";

	// Default driver build number.
	public static final String defaultDriverBuildNumber = "1001";

	// Default driver license file name.
	public static final String defaultDriverLicenseFileName = "SimbaJDBCDriverforGoogleBigQuery.lic";

	// Default short version number.
	public static final String defaultProductVersion = "1.3";

	// Default database name.
	public static final String defaultDatabaseName = "BigQuery";

	// Default vendor name.
	public static final String defaultVendorName = "Simba";
}
