package com.brameto.googlebigquery.dsi.core.utilities.impl.future;

/**
 * The driver-wide settings of the conversions that the JDBC data sources and sinks make. A connection
 * takes it once from the driver and hands it to every source and sink it creates. The driver has no
 * setting that changes a conversion, so all connections share one configuration.
 */
public final class ConversionConfig
{
    /** The configuration of the driver. */
    private static final ConversionConfig s_driverConfig = new ConversionConfig();

    /**
     * There are no other instances; every caller gets the one configuration from
     * createFromDSIDriverSingleton.
     */
    private ConversionConfig()
    {
    }

    /**
     * @return The conversion configuration of the driver.
     */
    public static ConversionConfig createFromDSIDriverSingleton()
    {
        // Every call returns the same instance.
        return s_driverConfig;
    }
}
