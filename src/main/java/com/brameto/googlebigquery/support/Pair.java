package com.brameto.googlebigquery.support;

import java.util.Objects;

/**
 * Two values held together; pairs with equal keys and values are equal.
 *
 * @param <K> The type of the first value.
 * @param <V> The type of the second value.
 */
public final class Pair<K, V>
{
    private final K m_key;

    private final V m_value;

    /**
     * @param in_key   The first value.
     * @param in_value The second value.
     */
    public Pair(K in_key, V in_value)
    {
        m_key = in_key;
        m_value = in_value;
    }

    /**
     * @return The first value.
     */
    public K key()
    {
        return m_key;
    }

    /**
     * @return The second value.
     */
    public V value()
    {
        return m_value;
    }

    @Override
    public boolean equals(Object in_other)
    {
        // The check is false for null. Type arguments are not compared, only the contents.
        if (!(in_other instanceof Pair))
        {
            return false;
        }
        Pair<?, ?> other = (Pair<?, ?>) in_other;
        return Objects.equals(m_key, other.m_key) && Objects.equals(m_value, other.m_value);
    }

    @Override
    public int hashCode()
    {
        // The hash is consistent with equals, and null keys and values are allowed.
        return Objects.hash(m_key, m_value);
    }

    @Override
    public String toString()
    {
        return "(" + m_key + ", " + m_value + ")";
    }
}
