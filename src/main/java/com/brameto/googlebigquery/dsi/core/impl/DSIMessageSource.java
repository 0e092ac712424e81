package com.brameto.googlebigquery.dsi.core.impl;

import com.brameto.googlebigquery.support.IMessageSource;

import java.text.MessageFormat;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Loads messages from the resource bundles that the components registered. A key that the bundle of
 * its component does not hold is looked for in the other registered bundles.
 */
public class DSIMessageSource implements IMessageSource
{
    /** The bundle base name and component name, by component id, in registration order. */
    private final Map<Integer, String[]> m_components = new LinkedHashMap<>();

    private String m_vendorName = "";

    /**
     * The methods are synchronized because DSIDriver shares one instance among all drivers.
     */
    @Override
    public synchronized void registerMessages(String in_bundleName, int in_componentId, String in_componentName)
    {
        // Registering an id again replaces its bundle and name. The LinkedHashMap keeps the
        // entry's first place in the search order.
        m_components.put(in_componentId, new String[] { in_bundleName, in_componentName });
    }

    @Override
    public synchronized void setVendorName(String in_vendorName)
    {
        m_vendorName = in_vendorName;
    }

    @Override
    public synchronized String loadMessage(Locale in_locale, int in_componentId, String in_key, Object... in_params)
    {
        String[] component = m_components.get(in_componentId);
        // The component's own bundle is tried first. An unregistered id goes straight to the other
        // bundles.
        String pattern = null == component ? null : find(component[0], in_locale, in_key);
        for (String[] other : m_components.values())
        {
            // Bundles are tried in registration order and the first that holds the key wins. Once
            // a pattern is found, later bundles are skipped.
            if (null == pattern)
            {
                pattern = find(other[0], in_locale, in_key);
            }
        }
        String text;
        if (null == pattern)
        {
            // When no bundle holds the key, the key itself is the text: key "X" with params 1 and
            // 2 gives "X: 1, 2".
            StringBuilder params = new StringBuilder();
            for (Object param : null == in_params ? new Object[0] : in_params)
            {
                params.append(0 == params.length() ? ": " : ", ").append(param);
            }
            text = in_key + params;
        }
        else
        {
            // A placeholder that the caller gives no value for is left empty.
            MessageFormat format = new MessageFormat(pattern, in_locale);
            // The array is sized by the highest placeholder index plus one: "{0} in {2}" gives 3.
            // Extra caller params are dropped.
            Object[] params = new Object[format.getFormatsByArgumentIndex().length];
            Arrays.fill(params, "");
            if (null != in_params)
            {
                System.arraycopy(in_params, 0, params, 0, Math.min(params.length, in_params.length));
            }
            text = format.format(params);
        }
        // An unregistered component shows its number instead of a name, as in "[...][7] text".
        return "[" + m_vendorName + "][" + (null == component ? in_componentId : component[1]) + "] " + text;
    }

    private static String find(String in_bundleName, Locale in_locale, String in_key)
    {
        try
        {
            // The bundle is loaded through this class's loader, so bundles packed with the driver
            // are found whatever the thread's context loader is.
            return ResourceBundle.getBundle(in_bundleName, in_locale, DSIMessageSource.class.getClassLoader())
                .getString(in_key);
        }
        catch (MissingResourceException e)
        {
            // A missing bundle and a missing key both end here, so the caller can try the next
            // bundle.
            return null;
        }
    }
}
