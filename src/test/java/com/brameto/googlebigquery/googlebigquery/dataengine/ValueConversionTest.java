/*
 * Tests that check value conversion between BigQuery and the driver's typed holders. They cover
 * REST cell text read into DataWrapper values, strings read a piece at a time, repeated REST cells
 * and Avro values from the Storage API written out as nested text, the state CharConverter
 * records, and parameter values turned into query parameter text. Each test builds its own inputs
 * and calls static parser or utility methods directly, so no state is shared between tests.
 */
package com.brameto.googlebigquery.googlebigquery.dataengine;

import com.brameto.googlebigquery.dsi.dataengine.utilities.ColumnMetadata;
import com.brameto.googlebigquery.dsi.dataengine.utilities.DataWrapper;
import com.brameto.googlebigquery.dsi.dataengine.utilities.ParameterInputValue;
import com.brameto.googlebigquery.googlebigquery.core.BQConnectionOptions;
import com.brameto.googlebigquery.googlebigquery.dataengine.metadata.BQColumnMetadata;
import com.brameto.googlebigquery.googlebigquery.utils.BQCoreUtils;
import com.brameto.googlebigquery.support.conv.CharConverter;
import com.brameto.googlebigquery.support.conv.ConversionResult;
import com.google.api.services.bigquery.model.TableCell;
import com.google.api.services.bigquery.model.TableFieldSchema;

import org.apache.avro.Conversions;
import org.apache.avro.Schema;
import org.apache.avro.generic.GenericData;
import org.junit.Test;

import java.math.BigDecimal;
import java.nio.ByteBuffer;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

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
    /**
     * Reads the whole cell from offset 0 into a fresh DataWrapper, so no value is left over from
     * another call; the tests pass -1 as the length to get the full value.
     */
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
        // The value is one past 2^53 in magnitude, so parsing it through a double would lose the
        // last digit; the assertion pins an exact long.
        assertEquals(Long.valueOf(-9007199254740993L), parse(Types.BIGINT, "INTEGER", "-9007199254740993", -1).getBigIntAsLong());
        // BigDecimal.equals compares scale as well as value, so this checks that NUMERIC text
        // comes back with scale 9: 12.5 becomes 12.500000000.
        assertEquals(new BigDecimal("12.500000000"), parse(Types.NUMERIC, "NUMERIC", "12.5", -1).getNumeric());
        assertEquals(Boolean.TRUE, parse(Types.BOOLEAN, "BOOLEAN", "true", -1).getBoolean());
        // BYTES cells are base64 text: "AQID" decodes to the bytes 1, 2, 3.
        assertArrayEquals(new byte[] { 1, 2, 3 }, parse(Types.VARBINARY, "BYTES", "AQID", -1).getVarBinary());
        assertEquals("2020-02-29", parse(Types.DATE, "DATE", "2020-02-29", -1).getDate().toString());
        // TIMESTAMP cells are epoch seconds; the value shows the UTC wall clock, as the Storage API path does.
        assertEquals(Timestamp.valueOf("2023-11-14 22:13:20.123456"),
            parse(Types.TIMESTAMP, "TIMESTAMP", "1.700000000123456E9", -1).getTimestamp());
        // DATETIME cells are ISO wall-clock text with a T separator and a fractional second,
        // unlike the epoch seconds of TIMESTAMP cells.
        assertEquals(Timestamp.valueOf("2023-11-14 22:13:20.5"),
            parse(Types.TIMESTAMP, "DATETIME", "2023-11-14T22:13:20.5", -1).getTimestamp());
    }

    @Test
    public void restStringsArePutAPieceAtATime() throws Exception
    {
        DataWrapper data = new DataWrapper();
        // Offset 2 with a piece length of 3 gives characters 2 to 4 of "abcdefg", which is "cde";
        // the call returns true while characters remain after the piece.
        assertTrue(BQRestParser.getDataOldAPI((short) Types.VARCHAR, "STRING", 2, 3, data, "abcdefg", null, null));
        assertEquals("cde", data.getVarChar());
        // From offset 5 only "fg" is left, so the piece is shorter than 3 and the call returns
        // false because the end was reached.
        assertFalse(BQRestParser.getDataOldAPI((short) Types.VARCHAR, "STRING", 5, 3, data, "abcdefg", null, null));
        assertEquals("fg", data.getVarChar());
    }

    /**
     * Builds a REPEATED column with the given name and type, wraps each value as a {"v": value}
     * map, and formats one row holding a single cell at column index 0.
     */
    private static String restArray(String in_name, String in_type, Object... in_values) throws Exception
    {
        TableFieldSchema field = new TableFieldSchema().setName(in_name).setType(in_type).setMode("REPEATED");
        BQColumnMetadata column = new BQColumnMetadata(null, "p", "d", "t", field, new BQConnectionOptions());
        List<Object> cells = new ArrayList<>();
        for (Object value : in_values)
        {
            cells.add(Collections.singletonMap("v", value));
        }
        StringBuilder text = new StringBuilder();
        BQRestParser.arrayToString(0, column, text, Collections.singletonList(new TableCell().setV(cells)));
        return text.toString();
    }

    @Test
    public void restArraysBecomeNestedText() throws Exception
    {
        // With no elements, the text is still an object holding an empty list.
        assertEquals("{\"v\":[]}", restArray("tags", "STRING"));
        // Elements are read by the column's type, not by its name.
        assertEquals("{\"v\":[{\"v\":\"abc\"}]}", restArray("dates", "STRING", "abc"));
    }

    /**
     * Reads a Storage API value as VARCHAR from offset 0 with no length limit and returns the
     * resulting text.
     */
    private static String storageApiText(String in_type, String in_json) throws Exception
    {
        DataWrapper data = new DataWrapper();
        BQHTParser.getDataHTAPI((short) Types.VARCHAR, in_type, 0, -1, data, in_json, null, null);
        return data.getVarChar();
    }

    @Test
    public void storageApiValuesBecomeText() throws Exception
    {
        // 14 months is 1 year and 2 months, giving "1-2"; then 3 days; and 5000 microseconds is
        // 0.005 seconds, giving "0:0:0.005".
        assertEquals("1-2 3 0:0:0.005", storageApiText("INTERVAL", "{\"months\":14,\"days\":3,\"microseconds\":5000}"));
        // 123 microseconds prints as 0.000123, so the fraction keeps microsecond precision rather
        // than being cut to milliseconds.
        assertEquals("0-0 0 0:0:0.000123", storageApiText("INTERVAL", "{\"months\":0,\"days\":0,\"microseconds\":123}"));

        // Each struct field is formatted by its own logical type, and text is left as it is.
        Schema schema = new Schema.Parser().parse("{\"type\":\"record\",\"name\":\"r\",\"fields\":["
            + "{\"name\":\"a\",\"type\":[\"null\",{\"type\":\"long\",\"logicalType\":\"timestamp-micros\"}]},"
            + "{\"name\":\"d\",\"type\":[\"null\",\"string\"]},"
            + "{\"name\":\"b\",\"type\":{\"type\":\"array\",\"items\":{\"type\":\"long\",\"logicalType\":\"timestamp-micros\"}}}]}");
        // Field "a" is a nullable union, so its timestamp-micros type has to be found inside the
        // union; 1700000000123456 microseconds prints as the same UTC wall clock as the REST
        // TIMESTAMP case.
        GenericData.Record record = new GenericData.Record(schema);
        record.put("a", 1700000000123456L);
        record.put("d", "The Zoo");
        record.put("b", new GenericData.Array<>(schema.getField("b").schema(), Collections.singletonList(1700000000123456L)));
        assertEquals("{\"v\":{\"f\":[{\"v\":\"2023-11-14 22:13:20.123456\"},{\"v\":\"The Zoo\"},"
                + "{\"v\":[{\"v\":\"2023-11-14 22:13:20.123456\"}]}]}}",
            BQHTParser.avroToString(null, record, Schema.Type.RECORD, new StringBuilder(), null, null, -1, null));

        // Array elements of bytes are told apart by the column's type, not by its name.
        List<ColumnMetadata> columns = new ArrayList<>();
        // The two REPEATED columns differ by type, and the name "numeric_codes" says the opposite
        // of the column's BYTES type.
        for (String[] column : new String[][] { { "numeric_codes", "BYTES" }, { "amounts", "NUMERIC" } })
        {
            columns.add(new BQColumnMetadata(null, "p", "d", "t",
                new TableFieldSchema().setName(column[0]).setType(column[1]).setMode("REPEATED"), new BQConnectionOptions()));
        }
        // One Avro array of bytes is formatted twice, first as column index 0 and then as column
        // index 1 of the list.
        GenericData.Array<Object> cells = new GenericData.Array<>(Schema.createArray(Schema.create(Schema.Type.BYTES)),
            Collections.singletonList(ByteBuffer.wrap(new byte[] { 1, 2, 3 })));
        assertEquals("{\"v\":[{\"v\":\"AQID\"}]}",
            BQHTParser.avroToString(null, cells, Schema.Type.ARRAY, new StringBuilder(), null, null, 0, columns));
        // Read as NUMERIC, the bytes 1, 2, 3 form the big-endian unscaled integer 65536 + 512 + 3
        // = 66051; at scale 9 that is 0.000066051.
        assertEquals("{\"v\":[{\"v\":\"0.000066051\"}]}",
            BQHTParser.avroToString(null, cells, Schema.Type.ARRAY, new StringBuilder(), null, null, 1, columns));

        // A REQUIRED BIGNUMERIC keeps the scale of its own schema.
        Schema.Field bigNumeric = new Schema.Field("n", new Schema.Parser().parse(
            "{\"type\":\"bytes\",\"logicalType\":\"decimal\",\"precision\":77,\"scale\":38}"));
        // Scale 38 matches the schema, and the assertion below compares scale too, so any
        // rescaling of the decoded value would fail it.
        BigDecimal value = new BigDecimal("1.5").setScale(38);
        DataWrapper data = new DataWrapper();
        // The value is passed as Avro decimal bytes together with its field, so the decoder can
        // take precision 77 and scale 38 from that field's schema.
        BQHTParser.getDataHTAPI((short) Types.NUMERIC, "BIGNUMERIC", 0, -1, data,
            new Conversions.DecimalConversion().toBytes(value, bigNumeric.schema(), bigNumeric.schema().getLogicalType()),
            bigNumeric, null);
        assertEquals(value, data.getNumeric());
    }

    @Test
    public void charConverterRecordsHowTheConversionWent()
    {
        ConversionResult result = new ConversionResult();
        // Cutting 1.235 to 2 fraction digits rounds half up to 1.24, and the result records that
        // rounding went up.
        assertEquals(new BigDecimal("1.24"), CharConverter.toExactNum("1.235", result, 38, (short) 2));
        assertEquals(ConversionResult.TypeConversionState.FRAC_TRUNCATION_ROUNDED_UP, result.getState());

        result = new ConversionResult();
        // An invalid character makes the conversion return zero, and the failure is recorded in
        // the result rather than thrown.
        assertEquals(BigDecimal.ZERO, CharConverter.toExactNum("12a", result, 38, (short) 9));
        assertEquals(ConversionResult.TypeConversionState.INVALID_CHAR_VAL_FOR_CAST, result.getState());

        result = new ConversionResult();
        // The input's seven fraction digits go past the 6 allowed; the printed value shows whole
        // seconds, and dropping the fraction is recorded as rounded down.
        assertEquals("10:11:12", CharConverter.toTime("10:11:12.1234567", result, (short) 6, null).toString());
        assertEquals(ConversionResult.TypeConversionState.FRAC_TRUNCATION_ROUNDED_DOWN, result.getState());

        result = new ConversionResult();
        // Hour 24 is out of range, so null is returned and an overflow is recorded.
        assertNull(CharConverter.toTime("24:00:00", result, (short) 6, null));
        assertEquals(ConversionResult.TypeConversionState.DATETIME_OVERFLOW, result.getState());
    }

    @Test
    public void parameterValuesBecomeQueryParameterText() throws Exception
    {
        // The same DataWrapper is reused, and each setter replaces the value held before it, so
        // the text follows the most recent setter.
        DataWrapper data = new DataWrapper();
        data.setVarBinary(new byte[] { 1, 2, 3 });
        assertEquals("AQID", BQCoreUtils.getParamValueAsText(new ParameterInputValue(null, data)));
        data.setNumeric(new BigDecimal("3.25"));
        assertEquals("3.25", BQCoreUtils.getParamValueAsText(new ParameterInputValue(null, data)));
        // A null value of any type yields null rather than text.
        data.setNull(Types.BIGINT);
        assertNull(BQCoreUtils.getParamValueAsText(new ParameterInputValue(null, data)));
    }
}
