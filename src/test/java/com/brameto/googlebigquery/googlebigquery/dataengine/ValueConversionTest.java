package com.brameto.googlebigquery.googlebigquery.dataengine;

import com.brameto.googlebigquery.dsi.dataengine.utilities.DataWrapper;
import com.brameto.googlebigquery.dsi.dataengine.utilities.ParameterInputValue;
import com.brameto.googlebigquery.googlebigquery.utils.BQCoreUtils;
import com.brameto.googlebigquery.support.conv.CharConverter;
import com.brameto.googlebigquery.support.conv.ConversionResult;

import org.junit.Test;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.sql.Types;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * Cell text of the REST API becomes typed values, and parameter values become query parameter text.
 */
public class ValueConversionTest
{
    private static DataWrapper parse(int in_type, String in_typeName, String in_text, long in_maxLength)
        throws Exception
    {
        DataWrapper data = new DataWrapper();
        BQRestParser.getDataOldAPI((short) in_type, in_typeName, 0, in_maxLength, data, in_text, null, null);
        return data;
    }

    @Test
    public void restCellsBecomeTypedValues() throws Exception
    {
        assertEquals(Long.valueOf(-9007199254740993L), parse(Types.BIGINT, "INTEGER", "-9007199254740993", -1).getBigIntAsLong());
        assertEquals(new BigDecimal("12.500000000"), parse(Types.NUMERIC, "NUMERIC", "12.5", -1).getNumeric());
        assertEquals(Boolean.TRUE, parse(Types.BOOLEAN, "BOOLEAN", "true", -1).getBoolean());
        assertArrayEquals(new byte[] { 1, 2, 3 }, parse(Types.VARBINARY, "BYTES", "AQID", -1).getVarBinary());
        assertEquals("2020-02-29", parse(Types.DATE, "DATE", "2020-02-29", -1).getDate().toString());
        // TIMESTAMP cells are epoch seconds; the value shows the UTC wall clock, as the Storage API path does.
        assertEquals(Timestamp.valueOf("2023-11-14 22:13:20.123456"),
            parse(Types.TIMESTAMP, "TIMESTAMP", "1.700000000123456E9", -1).getTimestamp());
        assertEquals(Timestamp.valueOf("2023-11-14 22:13:20.5"),
            parse(Types.TIMESTAMP, "DATETIME", "2023-11-14T22:13:20.5", -1).getTimestamp());
    }

    @Test
    public void restStringsArePutAPieceAtATime() throws Exception
    {
        DataWrapper data = new DataWrapper();
        assertTrue(BQRestParser.getDataOldAPI((short) Types.VARCHAR, "STRING", 2, 3, data, "abcdefg", null, null));
        assertEquals("cde", data.getVarChar());
        assertFalse(BQRestParser.getDataOldAPI((short) Types.VARCHAR, "STRING", 5, 3, data, "abcdefg", null, null));
        assertEquals("fg", data.getVarChar());
    }

    @Test
    public void charConverterRecordsHowTheConversionWent()
    {
        ConversionResult result = new ConversionResult();
        assertEquals(new BigDecimal("1.24"), CharConverter.toExactNum("1.235", result, 38, (short) 2));
        assertEquals(ConversionResult.TypeConversionState.FRAC_TRUNCATION_ROUNDED_UP, result.getState());

        result = new ConversionResult();
        assertEquals(BigDecimal.ZERO, CharConverter.toExactNum("12a", result, 38, (short) 9));
        assertEquals(ConversionResult.TypeConversionState.INVALID_CHAR_VAL_FOR_CAST, result.getState());

        result = new ConversionResult();
        assertEquals("10:11:12", CharConverter.toTime("10:11:12.1234567", result, (short) 6, null).toString());
        assertEquals(ConversionResult.TypeConversionState.FRAC_TRUNCATION_ROUNDED_DOWN, result.getState());

        result = new ConversionResult();
        assertNull(CharConverter.toTime("24:00:00", result, (short) 6, null));
        assertEquals(ConversionResult.TypeConversionState.DATETIME_OVERFLOW, result.getState());
    }

    @Test
    public void parameterValuesBecomeQueryParameterText() throws Exception
    {
        DataWrapper data = new DataWrapper();
        data.setVarBinary(new byte[] { 1, 2, 3 });
        assertEquals("AQID", BQCoreUtils.getParamValueAsText(new ParameterInputValue(null, data)));
        data.setNumeric(new BigDecimal("3.25"));
        assertEquals("3.25", BQCoreUtils.getParamValueAsText(new ParameterInputValue(null, data)));
        data.setNull(Types.BIGINT);
        assertNull(BQCoreUtils.getParamValueAsText(new ParameterInputValue(null, data)));
    }
}
