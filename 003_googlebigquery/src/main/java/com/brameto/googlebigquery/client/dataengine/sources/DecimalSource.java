/*
 * Reassembles decimal values from parallel columns: fourteen 32-bit magnitude words, a word count,
 * a sign byte, an overflow flag and a scale. All eighteen columns are moved, cleared and
 * decompressed together. The word-count column supplies the row count, the cursor and the null
 * test. get builds a BigDecimal for the current row on the first read and caches it until the row
 * changes, the source is cleared or new rows are deserialized, so repeated reads of one row decode
 * only once.
 */
package com.brameto.googlebigquery.client.dataengine.sources;

import com.brameto.googlebigquery.client.core.SCDriver;
import com.brameto.googlebigquery.client.dataengine.ConversionDiagnostics;
import com.brameto.googlebigquery.client.exceptions.SCMessageKey;
import com.brameto.googlebigquery.client.protocol.slick.column.DefaultColumnContainer;
import com.brameto.googlebigquery.client.protocol.slick.column.Int16ColumnContainer;
import com.brameto.googlebigquery.client.protocol.slick.column.Int32ColumnContainer;
import com.brameto.googlebigquery.client.protocol.slick.column.Int8ColumnContainer;
import com.brameto.googlebigquery.dsi.core.utilities.impl.future.ConversionConfig;
import com.brameto.googlebigquery.dsi.core.utilities.impl.future.DecimalJDBCDataSource;
import com.brameto.googlebigquery.dsi.exceptions.ConversionFailed;
import com.brameto.googlebigquery.support.exceptions.ErrorException;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

public class DecimalSource extends DecimalJDBCDataSource implements ClientDataSource {
    private static final int NUM_WORDS = 14;
    private static final int WORD_SIZE = 4;

    private final ConversionDiagnostics m_conversionDiags;
    private final Int32ColumnContainer[] m_wordArrayColumns;
    private final Int16ColumnContainer m_wordCountColumn;
    private final Int8ColumnContainer m_signColumn;
    private final Int8ColumnContainer m_overflowColumn;
    private final Int32ColumnContainer m_scaleColumn;
    private final IColumnDiagnostics m_diagnostics;
    /**
     * This scratch buffer holds 57 bytes: fourteen 4-byte words plus one leading byte that stays
     * zero. That byte makes BigInteger read the bytes as a non-negative magnitude, and the sign is
     * applied separately.
     */
    private final ByteBuffer m_tempBuff = ByteBuffer.allocate(NUM_WORDS * WORD_SIZE + 1).order(ByteOrder.BIG_ENDIAN);
    /**
     * Only non-null results are stored here, so a null row is checked again on every get instead
     * of being cached.
     */
    private BigDecimal m_cachedCurrValue = null;

    public DecimalSource(ConversionDiagnostics conversionDiags, IColumnDiagnostics diagnostics, ConversionConfig config) {
        super(conversionDiags.getWarningListener(), config);
        m_conversionDiags = conversionDiags;
        m_wordArrayColumns = new Int32ColumnContainer[NUM_WORDS];
        for (int i = 0; i < m_wordArrayColumns.length; ++i) {
            m_wordArrayColumns[i] = new Int32ColumnContainer(false, m_conversionDiags.getLog());
        }

        m_wordCountColumn = new Int16ColumnContainer(false, m_conversionDiags.getLog());
        m_signColumn = new Int8ColumnContainer(true, m_conversionDiags.getLog());
        m_overflowColumn = new Int8ColumnContainer(true, m_conversionDiags.getLog());
        m_scaleColumn = new Int32ColumnContainer(true, m_conversionDiags.getLog());

        m_diagnostics = diagnostics;
    }

    @Override
    public int getNumRows() {
        return m_wordCountColumn.numRows();
    }

    @Override
    public int getCurrentRow() {
        return m_wordCountColumn.getCurrentRow();
    }

    @Override
    public void setCurrentRow(int currentRow) {
        // Moving to the row that is already current keeps the cached value; moving to any other
        // row drops it.
        if (currentRow != getCurrentRow()) {
            for (int i = 0; i < m_wordArrayColumns.length; ++i) {
                m_wordArrayColumns[i].move(currentRow);
            }

            m_wordCountColumn.move(currentRow);
            m_signColumn.move(currentRow);
            m_overflowColumn.move(currentRow);
            m_scaleColumn.move(currentRow);

            m_cachedCurrValue = null;
        }
    }

    @Override
    public void clear() {
        for (int i = 0; i < m_wordArrayColumns.length; ++i) {
            m_wordArrayColumns[i].clear();
        }

        m_wordCountColumn.clear();
        m_signColumn.clear();
        m_overflowColumn.clear();
        m_scaleColumn.clear();

        m_cachedCurrValue = null;
    }

    @Override
    public void deserialize(int rowCount, ByteBuffer payload, ILongDataSource longDataSource) throws ErrorException {
        if (longDataSource.hasAnyLongData()) {
            throw SCDriver.s_SCExceptionBuilder.createGeneralException(SCMessageKey.COMMUNICATION_ERROR.name(), "Unexpected long data.");
        }

        for (int i = 0; i < m_wordArrayColumns.length; ++i) {
            m_wordArrayColumns[i].decompress(payload, rowCount);
        }

        m_wordCountColumn.decompress(payload, rowCount);
        m_signColumn.decompress(payload, rowCount);
        m_overflowColumn.decompress(payload, rowCount);
        m_scaleColumn.decompress(payload, rowCount);

        // Eighteen slots hold the fourteen word columns followed by word count, sign, overflow and
        // scale.
        DefaultColumnContainer[] columns = new DefaultColumnContainer[m_wordArrayColumns.length + 4];
        System.arraycopy(m_wordArrayColumns, 0, columns, 0, m_wordArrayColumns.length);
        columns[columns.length - 4] = m_wordCountColumn;
        columns[columns.length - 3] = m_signColumn;
        columns[columns.length - 2] = m_overflowColumn;
        columns[columns.length - 1] = m_scaleColumn;

        DefaultColumnContainer.checkNullRowsAreConsistent(columns);

        m_cachedCurrValue = null;
    }

    private BigDecimal createBigDecimal() throws ErrorException {
        if (m_overflowColumn.getBoolean()) {
            throw SCDriver.s_SCExceptionBuilder.createGeneralException(SCMessageKey.COMMUNICATION_ERROR.name(), "Overflow flag was set!");
        }

        // A word count above fourteen would need more words than the columns hold, so it is
        // rejected as a communication error.
        int wordCount = m_wordCountColumn.getUInt16();
        if (wordCount > NUM_WORDS) {
            throw SCDriver.s_SCExceptionBuilder.createGeneralException(SCMessageKey.COMMUNICATION_ERROR.name(), "Invalid # of words: " + wordCount);
        }

        // Fill the leading bytes of the buffer with 0s
        final int numLeadingZeroBytes = WORD_SIZE * (NUM_WORDS - wordCount) + 1;
        // The leading zeros plus wordCount words always fill all 57 bytes, so nothing from a
        // previous row survives. Example: wordCount 2 gives 4 * 12 + 1 = 49 zero bytes followed by
        // 8 bytes of words, and wordCount 0 gives 57 zeros and the value 0.
        Arrays.fill(m_tempBuff.array(), 0, numLeadingZeroBytes, (byte) 0);
        m_tempBuff.position(numLeadingZeroBytes);
        // Word 0 is the least significant, because writing from the highest index down puts it
        // last in the big-endian buffer. Example: words[1] = 1 and words[0] = 5 give 1 * 2^32 + 5
        // = 4294967301.
        for (int i = wordCount - 1; i >= 0; i--) {
            // The unsigned value is narrowed to int only so that its 32 bits can be written.
            // putInt keeps the bit pattern, so values above Integer.MAX_VALUE are not lost.
            m_tempBuff.putInt((int) m_wordArrayColumns[i].getUInt32()); // big endian
        }

        BigInteger bigInt = new BigInteger(m_tempBuff.array());
        // The wire scale is a power-of-ten exponent, which is why it is negated. A wire scale of
        // -2 gives a BigDecimal scale of 2, so 4294967301 becomes 42949673.01.
        BigDecimal result = new BigDecimal(bigInt, -m_scaleColumn.getInt32());

        // Any negative sign byte negates the magnitude; a zero or positive byte leaves it
        // positive.
        if (m_signColumn.getInt8() < 0) {
            result = result.negate();
        }

        return result;
    }

    @Override
    public BigDecimal get() throws ErrorException {
        m_diagnostics.dispatchDiagnostics(getCurrentRow(), getWarningListener());

        BigDecimal result = null;
        if (m_cachedCurrValue != null) {
            result = m_cachedCurrValue;
        } else if (!m_wordCountColumn.isNull()) {
            m_cachedCurrValue = createBigDecimal();
            result = m_cachedCurrValue;
            assert result != null;
        }

        return returnObject(result);
    }

    @Override
    protected void onOverflow(Object source, String typeName) throws ConversionFailed {
        m_conversionDiags.onOverflow(source, typeName);
    }

    @Override
    protected void onFractionalTruncation(Object source, int typeId, String typeName) throws ConversionFailed {
        m_conversionDiags.onFractionalTruncation(source, typeId, typeName);
    }
}
