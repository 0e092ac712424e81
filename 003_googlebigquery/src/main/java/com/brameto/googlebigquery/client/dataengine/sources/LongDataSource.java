/*
 * Reports which rows of one column or parameter carry long data, using a BitSet, and opens a
 * LongData stream on the statement for such a row. close drops the statement. After that, every
 * method except close throws IllegalStateException.
 */
package com.brameto.googlebigquery.client.dataengine.sources;

import com.brameto.googlebigquery.client.core.SCStatement;
import com.brameto.googlebigquery.client.dataengine.LongData;
import com.brameto.googlebigquery.support.exceptions.ErrorException;

import java.io.InputStream;
import java.util.BitSet;

/**
 * {@link ClientDataSource.ILongDataSource} backed by a statement.
 */
public class LongDataSource implements ClientDataSource.ILongDataSource
{
    /**
     * Not final because close clears it; null doubles as the closed marker.
     */
    private SCStatement m_statement;
    private final int m_columnIndex;
    private final long m_parameterSetOffset;
    /**
     * May be null, which changes the answers of hasAnyLongData and hasLongData differently.
     */
    private final BitSet m_bitSet;

    /**
     * Constructor.
     *
     * @param statement
     *            the Statement to get long data from
     * @param columnIndex
     *            the column or parameter index
     * @param parameterSetOffset
     *            the parameter set offset
     * @param bitSet
     *            the BitSet indicating which rows have long data
     */
    public LongDataSource(
        final SCStatement statement,
        final int columnIndex,
        final long parameterSetOffset,
        final BitSet bitSet)
    {
        assert statement != null;
        assert columnIndex >= 0;
        assert parameterSetOffset >= 0;

        m_statement = statement;
        m_columnIndex = columnIndex;
        m_parameterSetOffset = parameterSetOffset;
        m_bitSet = bitSet;
    }

    @Override
    public boolean hasAnyLongData()
    {
        checkIfClosed();
        // A null BitSet counts as having long data here, even though hasLongData still reports
        // false for every row.
        return m_bitSet == null || !m_bitSet.isEmpty();
    }

    @Override
    public boolean hasLongData(int rowIndex)
    {
        checkIfClosed();
        // Indexes at or beyond the BitSet's size read as false without being looked up.
        return m_bitSet != null && rowIndex < m_bitSet.size() ? m_bitSet.get(rowIndex) : false;
    }

    @Override
    public InputStream getLongData(int rowIndex) throws ErrorException
    {
        checkIfClosed();
        assert (hasLongData(rowIndex));
        // The row given to LongData is offset by the parameter set: an offset of 100 and a row
        // index of 3 open row 103 on the statement.
        return new LongData(m_parameterSetOffset + rowIndex, m_columnIndex, m_statement);
    }

    @Override
    public void close()
    {
        m_statement = null;
    }

    private void checkIfClosed()
    {
        if (m_statement == null)
        {
            throw new IllegalStateException("Closed!");
        }
    }
}
