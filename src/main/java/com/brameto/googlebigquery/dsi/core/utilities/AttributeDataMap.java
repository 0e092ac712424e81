package com.brameto.googlebigquery.dsi.core.utilities;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * The properties of a connection or statement, by key. A property may be held with a null value: it is
 * a property of the object whose value is not known.
 */
public class AttributeDataMap
{
    private final Map<Integer, Variant> m_properties = new HashMap<>();

    /**
     * @return The value of the property; null when it is not held or its value is not known.
     */
    public Variant getProperty(int in_key)
    {
        // A null result cannot tell an absent key from an unknown value; isProperty tells them
        // apart.
        return m_properties.get(in_key);
    }

    /**
     * @param in_key   The key of the property.
     * @param in_value Its value; null when it is not known.
     */
    public void setProperty(int in_key, Variant in_value)
    {
        m_properties.put(in_key, in_value);
    }

    /**
     * @return True if the property is held, even with a value that is not known.
     */
    public boolean isProperty(int in_key)
    {
        return m_properties.containsKey(in_key);
    }

    /**
     * @return True if the property is held with a value.
     */
    public boolean contains(int in_key)
    {
        return null != m_properties.get(in_key);
    }

    /**
     * @param in_properties The properties to hold too; their values replace those held for their keys.
     */
    public void putAll(AttributeDataMap in_properties)
    {
        // Null values are copied too, so a key held with null in the argument overwrites a known
        // value held here.
        m_properties.putAll(in_properties.m_properties);
    }

    /**
     * @return The properties held, with their values.
     */
    public Set<Map.Entry<Integer, Variant>> getEntrySet()
    {
        // This is the live entry set: removing an entry removes the property, and setValue changes
        // it.
        return m_properties.entrySet();
    }

    public void clear()
    {
        m_properties.clear();
    }
}
