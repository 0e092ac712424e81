/*
 * Sets up the BigQuery JDBC driver object. At construction it stores fixed identity properties
 * built from the BrandingPreferences values, then registers the driver's message bundle with the
 * inherited message source and hands that source to ProductInfoHandlerContext. Environments are
 * created on demand, each bound to this driver. The logger is made lazily and dropped by unload,
 * so the next getDriverLog call builds a new one. Any failure while setting properties surfaces as
 * one general exception built from the shared s_BQMessages builder.
 */
package com.brameto.googlebigquery.googlebigquery.core;

import com.brameto.googlebigquery.dsi.core.impl.DSIDriver;
import com.brameto.googlebigquery.dsi.core.impl.DSILogger;
import com.brameto.googlebigquery.dsi.core.interfaces.IEnvironment;
import com.brameto.googlebigquery.dsi.core.utilities.Variant;
import com.brameto.googlebigquery.googlebigquery.commons.BrandingPreferences;
import com.brameto.googlebigquery.googlebigquery.exceptions.BQMessageKey;
import com.brameto.googlebigquery.jdbc.common.ProductInfoHandlerContext;
import com.brameto.googlebigquery.support.exceptions.ErrorException;
import com.brameto.googlebigquery.support.exceptions.ExceptionBuilder;
import com.brameto.googlebigquery.support.exceptions.ExceptionUtilities;

import java.text.MessageFormat;

/**
 * JDBC-specific implementation of DSIDriver.
 */
public class BQDriver extends DSIDriver {

    // Logging module name.
    private static final String LOG_NAME = "BigQueryJDBC_driver";

    // Database name supported by the driver.
    public static final String DATABASE_NAME = "Google BigQuery";

    // Database version supported by the driver.
    public static final String DATABASE_VERSION = "2.0";

    // Driver version information.
    public static final int DRIVER_BUILD_NUMBER = Integer.parseInt(BrandingPreferences.defaultDriverBuildNumber);
    public static final int DRIVER_HOTFIX_VERSION = Integer.parseInt(BrandingPreferences.defaultDriverHotFixVersion);
    public static final String DRIVER_LICENSE_FILE_NAME = BrandingPreferences.defaultDriverLicenseFileName;
    public static final String DRIVER_LICENSE_PRODUCT_NAME = BrandingPreferences.defaultDriverProductName;
    public static final int DRIVER_MAJOR_VERSION = BrandingPreferences.defaultDriverMajorVersion;
    public static final int DRIVER_MINOR_VERSION = BrandingPreferences.defaultDriverMinorVersion;
    public static final String s_shortProductVersion = BrandingPreferences.defaultProductVersion;
    public static final String DRIVER_NAME = BrandingPreferences.defaultDriverName;
    /**
     * Dotted version built from the branding values: 1, 3, 0 and 1001 give "1.3.0.1001".
     */
    public static final String DRIVER_VERSION = DRIVER_MAJOR_VERSION + "." + DRIVER_MINOR_VERSION + "."
            + DRIVER_HOTFIX_VERSION + "." + DRIVER_BUILD_NUMBER;

    // User facing message catalog.
    public static final String RESOURCE_NAME = "messages";
    /**
     * Shared by the driver's classes to build user-facing exceptions; it is created with the same
     * 101 value that the constructor registers the message bundle under.
     */
    public static ExceptionBuilder s_BQMessages = new ExceptionBuilder(101);

    public static String VENDOR_NAME = BrandingPreferences.defaultVendorName;

    /**
     * Read once when the class loads, so later changes to the system property are not seen here.
     */
    public static final String s_OS_NAME = System.getProperty("os.name");

    private DSILogger m_log;

    /**
     * Default properties are set before the message bundle is registered, and the vendor name is
     * set on the message source before that source is handed to ProductInfoHandlerContext.
     */
    public BQDriver() throws ErrorException {
        // Set all default driver-level properties.
        setDefaultProperties();

        // Register driver message catalog
        String bundleLocation = ExceptionUtilities.getPackageName(this.getClass()) + "." + RESOURCE_NAME;
        // The bundle location comes from getClass(), the runtime class, so a subclass in another
        // package would look for "messages" in its own package.
        m_msgSrc.registerMessages(bundleLocation, 101, "BigQueryJDBCDriver");
        m_msgSrc.setVendorName(VENDOR_NAME);
        ProductInfoHandlerContext.setDefaultMsgSource(m_msgSrc, "BigQueryJDBCDriver");
    }

    /**
     * Set and initialize all driver level properties based on the product configuration.
     *
     * @throws ErrorException If a default property could not be set.
     */
    private void setDefaultProperties() throws ErrorException {
        try {
            // DSI Driver Properties
            setProperty(DSIDriver.DSI_DRIVER_DRIVER_NAME, new Variant(Variant.TYPE_WSTRING, DRIVER_NAME));
            // Zero-padded display form: 1, 3, 0 and 1001 format as "01.03.00.1001", unlike the
            // unpadded DRIVER_VERSION.
            String versionDisplayString = MessageFormat.format("{0,number,00}.{1,number,00}.{2,number,00}.{3,number,0000}",
                                                               DRIVER_MAJOR_VERSION, DRIVER_MINOR_VERSION,
                                                               DRIVER_HOTFIX_VERSION, DRIVER_BUILD_NUMBER);
            setProperty(DSIDriver.DSI_DRIVER_VER, new Variant(Variant.TYPE_WSTRING, versionDisplayString));
            setProperty(10, new Variant(Variant.TYPE_INT32, 0));

            setProperty(1000, new Variant(Variant.TYPE_INT16, (short) 1));
            setProperty(36, new Variant(Variant.TYPE_UINT32, 1L));
        } catch (Throwable th) {
            // Any throwable, errors included, is replaced by one general exception keyed by
            // DRIVER_DEFAULT_PROP_ERR, and the caught throwable is not passed to the builder.
            throw s_BQMessages.createGeneralException(BQMessageKey.DRIVER_DEFAULT_PROP_ERR.name());
        }
    }

    /**
     * Implementation of abstract method that creates an instance of a class that implements DSIEnvironment.
     *
     * @return New environment instance
     */
    @Override
    public IEnvironment createEnvironment() throws ErrorException {
        // Each call returns a new environment bound to this driver, and nothing is cached.
        return new BQEnvironment(this);
    }

    /**
     * Return the internal driver logger.
     *
     * @return Driver logger
     */
    @Override
    public DSILogger getDriverLog() {
        // Created on first use, so a driver that never logs builds no logger.
        if (null == m_log) {
            m_log = new DSILogger(LOG_NAME);
        }

        return m_log;
    }

    public void unload() {
        // Releases the logger, and a later getDriverLog call creates a fresh one instead of
        // failing.
        m_log = null;
    }
}
