package com.brameto.googlebigquery.jdbc.common;

import com.brameto.googlebigquery.support.IMessageSource;

/**
 * Holds the message source the driver registered, which gives the text of its errors and warnings.
 */
public final class ProductInfoHandlerContext
{
    /**
     * Shared by every driver instance in the class loader; read and written only under the class
     * lock.
     */
    private static IMessageSource s_defaultMsgSource;

    private ProductInfoHandlerContext()
    {
    }

    /**
     * @param in_messageSource The message source of the driver.
     * @param in_componentName The name of the driver's component in its messages.
     */
    public static synchronized void setDefaultMsgSource(IMessageSource in_messageSource, String in_componentName)
    {
        // A later call replaces the source set by an earlier one.
        s_defaultMsgSource = in_messageSource;
    }

    /**
     * @return The message source of the driver; null before a driver registered one.
     */
    public static synchronized IMessageSource getDefaultMsgSource()
    {
        return s_defaultMsgSource;
    }
}
