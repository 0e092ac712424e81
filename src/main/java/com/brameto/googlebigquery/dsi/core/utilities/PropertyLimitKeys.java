package com.brameto.googlebigquery.dsi.core.utilities;

/**
 * The keys of the two properties that hold the smallest and the largest value another property may be
 * set to.
 */
public final class PropertyLimitKeys
{
    /**
     * Either key may be null; nothing here checks the keys or their order.
     */
    private final Integer m_minLimitKey;

    private final Integer m_maxLimitKey;

    /**
     * @param in_minLimitKey The key of the property that holds the smallest value.
     * @param in_maxLimitKey The key of the property that holds the largest value.
     */
    public PropertyLimitKeys(Integer in_minLimitKey, Integer in_maxLimitKey)
    {
        m_minLimitKey = in_minLimitKey;
        m_maxLimitKey = in_maxLimitKey;
    }

    public Integer getMinLimitkey()
    {
        return m_minLimitKey;
    }

    public Integer getMaxLimitkey()
    {
        return m_maxLimitKey;
    }
}
