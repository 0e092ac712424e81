package com.brameto.googlebigquery.support;

import java.util.Locale;

/**
 * A source of the user facing messages of the components that registered their message bundles.
 */
public interface IMessageSource
{
    /**
     * Loads the message for the given key, prefixed with the vendor and component names.
     *
     * @param in_locale      The locale of the message.
     * @param in_componentId The component the key belongs to.
     * @param in_key         The message key.
     * @param in_params      The values of the message's placeholders.
     * @return The message; the key itself when no bundle holds it.
     */
    String loadMessage(Locale in_locale, int in_componentId, String in_key, Object... in_params);

    /**
     * Registers the message bundle of a component.
     *
     * @param in_bundleName    The base name of the resource bundle.
     * @param in_componentId   The component id used by exceptions and warnings.
     * @param in_componentName The component name shown in the messages.
     */
    void registerMessages(String in_bundleName, int in_componentId, String in_componentName);

    /**
     * @param in_vendorName The vendor name shown in the messages.
     */
    void setVendorName(String in_vendorName);
}
