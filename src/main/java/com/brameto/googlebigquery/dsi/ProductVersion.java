package com.brameto.googlebigquery.dsi;

/**
 * The version of the DSI layer's product line, which a client reports when no version is configured.
 * The slick encoding of this line is version 10.3.3 (slick.SENVersion).
 */
public final class ProductVersion
{
    /**
     * Only the major and minor parts are held here.
     */
    public static final int VER_MAJOR = 10;

    public static final int VER_MINOR = 3;

    private ProductVersion()
    {
    }
}
