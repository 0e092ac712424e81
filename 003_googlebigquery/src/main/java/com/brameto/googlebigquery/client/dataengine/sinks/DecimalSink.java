package com.brameto.googlebigquery.client.dataengine.sinks;

import com.brameto.googlebigquery.client.dataengine.ConversionDiagnostics;
import com.brameto.googlebigquery.client.dataengine.StreamPartitioner;
import com.brameto.googlebigquery.client.exceptions.SCMessageKey;
import com.brameto.googlebigquery.client.protocol.NumberUtils;
import com.brameto.googlebigquery.client.protocol.ResizableByteBuffer;
import com.brameto.googlebigquery.client.protocol.slick.column.Int16ColumnContainer;
import com.brameto.googlebigquery.client.protocol.slick.column.Int32ColumnContainer;
import com.brameto.googlebigquery.client.protocol.slick.column.Int8ColumnContainer;
import com.brameto.googlebigquery.dsi.core.utilities.impl.future.ConversionConfig;
import com.brameto.googlebigquery.dsi.core.utilities.impl.future.DecimalJDBCDataSink;
import com.brameto.googlebigquery.dsi.dataengine.utilities.TypeMetadata;
import com.brameto.googlebigquery.dsi.exceptions.ConversionFailed;
import com.brameto.googlebigquery.support.exceptions.DataException;
import com.brameto.googlebigquery.support.exceptions.DiagState;
import com.brameto.googlebigquery.support.exceptions.ErrorException;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

/**
 * Column sink for BigDecimal type.
 */
public class DecimalSink extends DecimalJDBCDataSink implements ClientDataSink
{
    /**
     * Number of 32-bit words available for the unscaled value.
     */
    private static int NUM_WORDS = 14;

    /**
     * The value in the currently processed row.
     */
    private BigDecimal m_currentValue = null;

    /**
     * The diagnostics for conversions.
     */
    private final ConversionDiagnostics m_conversionDiags;

    /**
     * The columns for storing the Decimal data.
     */
    private final Int32ColumnContainer[] m_wordArrayColumns;
    private final Int16ColumnContainer m_wordCountColumn;
    private final Int8ColumnContainer m_signColumn;
    private final Int8ColumnContainer m_overflowColumn;
    private final Int32ColumnContainer m_scaleColumn;

    /**
     * Construct a DecimalSink.
     * 
     * @param targetTypeMetadata Type metadata.
     * @param conversionDiags The diagnostics for the sink.
     * @param conversionConfig Configuration for conversions.
     */
    public DecimalSink(final TypeMetadata targetTypeMetadata, final ConversionDiagnostics conversionDiags,
                              final ConversionConfig conversionConfig)
    {
        super(conversionDiags.getWarningListener(), targetTypeMetadata, conversionConfig);

        m_conversionDiags = conversionDiags;
        m_wordArrayColumns = new Int32ColumnContainer[NUM_WORDS];
        for (int i = 0; i < NUM_WORDS; i++)
        {
            m_wordArrayColumns[i] = new Int32ColumnContainer(false, m_conversionDiags.getLog());
        }

        m_wordCountColumn = new Int16ColumnContainer(false, m_conversionDiags.getLog());
        m_signColumn = new Int8ColumnContainer(true, m_conversionDiags.getLog());
        m_overflowColumn = new Int8ColumnContainer(true, m_conversionDiags.getLog());
        m_scaleColumn = new Int32ColumnContainer(true, m_conversionDiags.getLog());
    }

    // //////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    // ClientDataSink
    // //////////////////////////////////////////////////////////////////////////////////////////////////////////////////////

    @Override
    public void addBatch() throws ErrorException
    {
        // Every column gets exactly one entry per row, NULL or not, so all eighteen columns stay
        // the same length.
        if (null == m_currentValue)
        {
            // Store a NULL value in every column.

            for (int i = 0; i < NUM_WORDS; i++)
            {
                m_wordArrayColumns[i].putNull();
            }
            m_wordCountColumn.putNull();
            m_signColumn.putNull();
            m_overflowColumn.putNull();
            m_scaleColumn.putNull();
        }
        else
        {
            /*
             * Overview: The BigDecimal is handled in parts. The absolute unscaled value, its sign, its scale, and an
             * overflow flag are all stored separately. The unscaled value is split into big-endian words of 4 bytes
             * each, the first word padded if needed. A column is created for each of the following: - Word Count -
             * Up to 14 separate words - Sign (-1 = negative, 1 = non-negative) - Overflow - Scale.
             */

            // Get the BigDecimal value, it's scale, and it's sign
            int valueScale = m_currentValue.scale();
            // Moving the point right by the scale gives the unscaled value with scale 0, e.g.
            // 12.345 (scale 3) becomes 12345 and 1.2E+5 (scale -4) becomes 12.
            BigDecimal unscaledValue = m_currentValue.movePointRight(valueScale);
            int valueSignNum = unscaledValue.signum();
            if (valueSignNum < 0)
            {
                // Store a positive unscaledValue
                unscaledValue = unscaledValue.negate();
            }

            // The scale is now zero, so the exact conversion cannot fail. toByteArray gives two's
            // complement with a sign bit, so 255 needs two bytes, 00 FF.
            BigInteger unscaledValueInteger = unscaledValue.toBigIntegerExact();
            byte[] bytesArray = unscaledValueInteger.toByteArray();

            // Calculate the number of 4-byte words needed, rounding up.
            int numberofWords = ((bytesArray.length + 4 - 1)) / 4;
            // Fourteen words hold 56 bytes, and that count includes the sign byte added by
            // toByteArray.
            if (numberofWords > NUM_WORDS)
            {
                // Strip the trailing 0s off the unscaled value and reduce the scale accordingly.
                // If we still don't have enough space, we'll throw an exception.

                // Get the number of trailing 0s and reduce the value's scale
                String valueString = unscaledValueInteger.toString();
                // Each trailing zero moves into the scale, e.g. unscaled 1000 with scale 2 becomes
                // 1 with scale -1; the value is unchanged.
                int numberofZeroes = getNumTrailingZeroes(valueString);
                valueScale -= numberofZeroes;
                // The value was made non-negative above, so the string holds only digits.
                String subString = valueString.substring(0, valueString.length() - numberofZeroes);
                unscaledValueInteger = new BigInteger(subString);

                // Validate enough words exist
                bytesArray = unscaledValueInteger.toByteArray();
                numberofWords = ((bytesArray.length + 4 - 1)) / 4;
                if (numberofWords > NUM_WORDS)
                {
                    // The value is too large to fit into the number of words given.
                    throw new DataException(DiagState.DIAG_NUM_VAL_OUT_OF_RANGE,
                            65536,
                            SCMessageKey.NUMERIC_CANNOT_SERIALIZE.toString(), new String[]
                            { m_currentValue.toString() });
                }
            }

            // Number of padding bytes needed to make the byte array a whole number of words.
            int bytesOffset = (4 - bytesArray.length % 4) % 4;
            assert numberofWords > 0;

            // Pad the front of the array with copies of the sign bits of its most significant byte.
            byte filler = (byte) ((bytesArray[0] >> 8)); // ? 0xFF : 0x00
            // The magnitude is non-negative, so its leading byte has a clear top bit and the
            // filler bytes are zero.
            byte[] filler_array = new byte[bytesOffset];
            Arrays.fill(filler_array, filler);

            ByteBuffer signBuffer = ByteBuffer.allocate(bytesOffset +
                    bytesArray.length).order(ByteOrder.BIG_ENDIAN).put(filler_array)
                    .put(bytesArray);

            // Move the cursor back to the start
            signBuffer.flip();
            // Drop a leading word that is all zeros: three padding bytes plus the zero sign byte of the BigInteger.
            if (numberofWords >= 2 && bytesOffset == 3 && bytesArray[0] == 0x00)
            {
                // Example: 4294967295 gives 00 FF FF FF FF, padded to eight bytes; the all-zero
                // first word is skipped and one word remains.
                signBuffer.getInt();
                numberofWords = numberofWords - 1;
            }

            // Set values of words that will not store the unscaledValues to 0.
            for (int i = NUM_WORDS - 1; i >= 0; i--)
            {
                // The loop runs from the top index down, so the most significant word lands in
                // column numberofWords - 1 and the least significant in column 0; unused higher
                // columns hold 0.
                if (i >= numberofWords)
                {
                    m_wordArrayColumns[i].putUInt32(0);
                }
                else
                {
                    m_wordArrayColumns[i].putUInt32(NumberUtils.intToUInt32(signBuffer.getInt()));
                }
            }

            // Store component values into SCColumns
            m_wordCountColumn.putUInt16(numberofWords);
            // Zero counts as non-negative and stores sign 1.
            m_signColumn.putSInt8((byte) (valueSignNum == 0 ? 1 : valueSignNum));
            m_overflowColumn.putBoolean(false);
            // The scale is stored negated, so 12.345 stores -3 and 1.2E+5 stores 4.
            m_scaleColumn.putSInt32(-valueScale);
            // Overflow is always false since we throw an exception if the value will not fit within the words.

        }
    }

    @Override
    public void clear()
    {
        for (int i = 0; i < NUM_WORDS; i++)
        {
            m_wordArrayColumns[i].clear();
        }
        m_wordCountColumn.clear();
        m_signColumn.clear();
        m_overflowColumn.clear();
        m_scaleColumn.clear();
    }

    @Override
    public StreamPartitioner getCurrentStream()
    {
        return null;
    }

    @Override
    public void serialize(final ResizableByteBuffer buffer)
    {
        // This column order is the serialized layout: words 0 to 13, then word count, sign,
        // overflow and scale.
        for (int i = 0; i < NUM_WORDS; i++)
        {
            m_wordArrayColumns[i].compress(buffer);
        }
        m_wordCountColumn.compress(buffer);
        m_signColumn.compress(buffer);
        m_overflowColumn.compress(buffer);

        m_scaleColumn.compress(buffer);
    }

    // //////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    // DecimalJDBCDataSink
    // //////////////////////////////////////////////////////////////////////////////////////////////////////////////////////

    @Override
    protected void doSet(final BigDecimal value) throws ErrorException
    {
        m_currentValue = value;
    }

    @Override
    protected void onOverflow(final Object value, final String targetType) throws ConversionFailed
    {
        m_conversionDiags.onOverflow(value, targetType);
    }

    @Override
    protected void onFractionalTruncation(final Object value, final int valueScale, final String targetType)
            throws ConversionFailed
    {
        m_conversionDiags.onFractionalTruncation(value, valueScale, targetType);
    }

    // //////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    // Private Helper Methods
    // //////////////////////////////////////////////////////////////////////////////////////////////////////////////////////

    /**
     * Helper function to count the trailing 'zeros' in a String of digits and then return the result.
     * 
     * @param unscaledValue The String to count.
     * @return The number of trailing 'zeros' counted.
     */
    private int getNumTrailingZeroes(final String unscaledValue)
    {
        // Index from the end of the string so the loop counts the trailing 0s
        for (int counter = 0; counter < unscaledValue.length(); counter++)
        {
            // Scans from the last character backwards; an all-zero string returns its full length.
            if (unscaledValue.charAt(unscaledValue.length() - counter - 1) != '0')
            {
                return counter;
            }
        }
        return unscaledValue.length();
    }
}
