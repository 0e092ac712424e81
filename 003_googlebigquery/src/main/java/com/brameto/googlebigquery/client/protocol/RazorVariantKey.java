package com.brameto.googlebigquery.client.protocol;

/**
 *  Container for the key portion of a {@link com.brameto.googlebigquery.client.protocol.RazorVariant}.
 *
 */
public class RazorVariantKey
{
    public final int m_key;
    public final boolean m_isCustom;
    public final boolean m_isKnown;

    private final int m_hash;

    /**
     *  Constructor for a {@link RazorVariantKey} object.
     *
     * @param key
     *            Key to be given to this {@link RazorVariantKey} object.
     * @param isCustom
     *            Is the given {@link RazorVariantKey} object considered
     *            to be a custom variant type.
     */
    public RazorVariantKey(int key, boolean isCustom)
    {
        // Keys built with this constructor count as known.
        this(key, isCustom, true);
    }

    /**
     *  Constructor for a {@link RazorVariantKey} object.
     *
     * @param key
     *            Key to be given to this {@link RazorVariantKey} object.
     * @param isCustom
     *            Is the given {@link RazorVariantKey} object considered
     *            to be a custom variant type.
     * @param isKnown
     *            Is the given {@link RazorVariantKey} object considered
     *            to be a known variant type.
     */
    public RazorVariantKey(int key, boolean isCustom, boolean isKnown)
    {
        m_key = key;
        m_isCustom = isCustom;
        m_isKnown = isKnown;
        // Runs last, because ComputeHash reads the final fields set above.
        m_hash = ComputeHash();
    }

    /**
     *  Returns true if {@link RazorVariantKey} is equivalent to provided {@link Object}.
     *
     * @param o
     *            Object to be checked for equivalence.
     *
     * @return <code>true</code> if {@link RazorVariantKey} and Object are equivalent, <code>false</code> otherwise.
     */
    @Override
    public boolean equals(Object o)
    {
        if (this == o)
        {
            return true;
        }
        // Requires an exact class match, so an instance of a subclass never equals a plain
        // RazorVariantKey.
        if (o == null || getClass() != o.getClass())
        {
            return false;
        }

        RazorVariantKey that = (RazorVariantKey) o;

        if (m_key != that.m_key)
        {
            return false;
        }
        return m_isCustom == that.m_isCustom;
    }

    /**
     *  Returns {@link RazorVariantKey} hash code.
     *
     * @return {@link RazorVariantKey} hash code.
     */
    @Override
    public int hashCode()
    {
        return m_hash;
    }

    /**
     *  Returns {@link String} representation of {@link RazorVariantKey}.
     *
     * @return {@link String} representation of {@link RazorVariantKey}.
     */
    @Override
    public String toString()
    {
        final StringBuilder builder = new StringBuilder();
        builder.append("Key: ").append(m_key);
        // Custom takes precedence over known, and a key that is neither prints only its number.
        if (m_isCustom)
        {
            builder.append(' ').append("(Custom)");
        }
        else
        {
            if (m_isKnown)
            {
                builder.append(' ').append("(Known)");
            }
        }
        return builder.toString();
    }

    /**
     * Uses exactly the fields that equals compares. m_isKnown is left out of both, so keys
     * differing only in it are equal and hash alike. For example, key 5 marked custom hashes to 5
     * * 31 + 1 = 156.
     */
    private int ComputeHash()
    {
        int result = m_key;
        result = 31 * result + (m_isCustom ? 1 : 0);
        return result;
    }
}
