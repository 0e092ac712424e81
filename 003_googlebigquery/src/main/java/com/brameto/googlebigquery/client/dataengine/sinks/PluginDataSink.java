/*
 * Adapts the driver's per-parameter setter calls into calls on a DataSink supplied by a server
 * plugin, and collects the values that plugin writes into columns that are compressed for the
 * wire. tryToCreate hands the plugin a Builder; the plugin adds typed fields, each backed by a
 * column value holder, calls build() to get the Serializer, and returns its DataSink. Each typed
 * setter except setArray goes through a shared static Setter or PrimitiveSetter, which clears the
 * Serializer's null flag and stream, forwards to the plugin, and turns plugin exceptions into
 * driver exceptions. After a set call, addBatch copies each holder's current value, or a null,
 * onto its column, and serialize compresses every column into a buffer in the order the fields
 * were added.
 */
package com.brameto.googlebigquery.client.dataengine.sinks;

import com.brameto.googlebigquery.client.dataengine.PluginWarningListener;
import com.brameto.googlebigquery.client.dataengine.SCParameterMetadata;
import com.brameto.googlebigquery.client.protocol.ResizableByteBuffer;
import com.brameto.googlebigquery.client.protocol.slick.column.BinaryColumnContainer;
import com.brameto.googlebigquery.client.protocol.slick.column.DefaultColumnContainer;
import com.brameto.googlebigquery.client.protocol.slick.column.DoubleColumnContainer;
import com.brameto.googlebigquery.client.protocol.slick.column.FloatColumnContainer;
import com.brameto.googlebigquery.client.protocol.slick.column.Int16ColumnContainer;
import com.brameto.googlebigquery.client.protocol.slick.column.Int32ColumnContainer;
import com.brameto.googlebigquery.client.protocol.slick.column.Int64ColumnContainer;
import com.brameto.googlebigquery.client.protocol.slick.column.Int8ColumnContainer;
import com.brameto.googlebigquery.dsi.dataengine.interfaces.future.IJDBCArray;
import com.brameto.googlebigquery.dsi.dataengine.utilities.SqlTypeWrapper;
import com.brameto.googlebigquery.dsi.exceptions.ConversionFailed;
import com.brameto.googlebigquery.dsi.exceptions.IncorrectTypeException;
import com.brameto.googlebigquery.dsi.exceptions.future.UnsupportedException;
import com.brameto.googlebigquery.serverdsiiplugin.Plugin;
import com.brameto.googlebigquery.serverdsiiplugin.data.DataSink;
import com.brameto.googlebigquery.serverdsiiplugin.data.SerializerBuilder;
import com.brameto.googlebigquery.serverdsiiplugin.data.WriteableBinaryField;
import com.brameto.googlebigquery.serverdsiiplugin.data.WriteableDoubleField;
import com.brameto.googlebigquery.serverdsiiplugin.data.WriteableFloatField;
import com.brameto.googlebigquery.serverdsiiplugin.data.WriteableInt16Field;
import com.brameto.googlebigquery.serverdsiiplugin.data.WriteableInt32Field;
import com.brameto.googlebigquery.serverdsiiplugin.data.WriteableInt64Field;
import com.brameto.googlebigquery.serverdsiiplugin.data.WriteableInt8Field;
import com.brameto.googlebigquery.serverdsiiplugin.data.WriteableUInt16Field;
import com.brameto.googlebigquery.serverdsiiplugin.data.WriteableUInt32Field;
import com.brameto.googlebigquery.serverdsiiplugin.data.WriteableUInt64Field;
import com.brameto.googlebigquery.serverdsiiplugin.data.WriteableUInt8Field;
import com.brameto.googlebigquery.serverdsiiplugin.exceptions.IncorrectType;
import com.brameto.googlebigquery.serverdsiiplugin.exceptions.PluginException;
import com.brameto.googlebigquery.serverdsiiplugin.exceptions.Unsupported;
import com.brameto.googlebigquery.support.ILogger;
import com.brameto.googlebigquery.support.IWarningListener;
import com.brameto.googlebigquery.support.LogUtilities;
import com.brameto.googlebigquery.support.exceptions.ErrorException;

import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.net.URL;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Date;
import java.sql.NClob;
import java.sql.Ref;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLXML;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;

/**
 * Instances come only from tryToCreate, because the constructor is private; each one pairs the
 * plugin DataSink with the Serializer built during the same createDataSink call, so set calls and
 * column state refer to the same fields.
 */
public class PluginDataSink implements ClientDataSink
{
    /**
     * Shared path for the primitive setters: every primitive is widened into one long, so a single
     * set method can do the reset and exception mapping without boxing, and each subclass narrows
     * the long back to its own type.
     */
    private static abstract class PrimitiveSetter
    {
        /**
         * Resets the per-value state, lets the subclass forward to the plugin, and maps the
         * plugin's checked exceptions onto the driver's; SQLException and ErrorException thrown by
         * doSet pass through unchanged.
         */
        public void set(PluginDataSink sink, long argument) throws IncorrectTypeException, ConversionFailed, ErrorException, SQLException
        {
            // addBatch reads IsNull to decide between null and the holders' values, so a null
            // flagged by the previous value must not carry over; the plugin sets it again through
            // Serializer.setNull if this value is null.
            sink.m_serializer.IsNull = false;
            // getCurrentStream must report only a stream the plugin registered for this value, so
            // any partitioner left from an earlier call is dropped first.
            sink.m_serializer.Stream = null;
            try
            {
                // During this call the plugin may write through its Writeable fields or call
                // setNull or setStream on the Serializer it received from build(), which changes
                // the two fields cleared above.
                doSet(sink, argument);
            }
            catch (com.brameto.googlebigquery.serverdsiiplugin.exceptions.ConversionFailed failed)
            {
                // The plugin's conversion failure is wrapped, cause included, in the driver's
                // ConversionFailed of the same name.
                throw new ConversionFailed(failed);
            }
            catch (IncorrectType type)
            {
                // The new IncorrectTypeException is built without a cause, so this log entry is
                // the only place the plugin's details survive.
                LogUtilities.logError(type, sink.m_serializer.Log);
                throw new IncorrectTypeException();
            }
            catch (PluginException e)
            {
                // Any other plugin failure reaches the caller as an SQLException that keeps the
                // plugin exception as its cause.
                throw new SQLException(e);
            }
        }

        /**
         * Implementations only narrow the long back to their own type and call the matching
         * DataSink setter; the reset and exception mapping stay in set.
         */
        protected abstract void doSet(PluginDataSink sink, long argument) throws com.brameto.googlebigquery.serverdsiiplugin.exceptions.ConversionFailed, IncorrectType, PluginException, SQLException;
    }
    /**
     * setBoolean encodes true as 1 and false as 0, so this is the only pair of values it expects.
     */
    private static final PrimitiveSetter s_booleanSetter = new PrimitiveSetter()
    {
        protected void doSet(PluginDataSink sink, long argument) throws com.brameto.googlebigquery.serverdsiiplugin.exceptions.ConversionFailed, IncorrectType, PluginException, SQLException
        {
            // Like the other asserts here, this check runs only when assertions are enabled;
            // otherwise any non-1 value is read as false.
            assert argument == 0 || argument == 1;
            sink.m_sink.setBoolean(argument == 1);
        }
    };
    /**
     * The byte was sign-extended into the long, so narrowing restores it exactly; for example -3
     * stays -3 as a long, and (byte) -3 equals -3 again.
     */
    private static final PrimitiveSetter s_byteSetter = new PrimitiveSetter()
    {
        protected void doSet(PluginDataSink sink, long argument) throws com.brameto.googlebigquery.serverdsiiplugin.exceptions.ConversionFailed, IncorrectType, PluginException, SQLException
        {
            // The assert confirms the long held a value inside the byte range, which holds for
            // every value that comes from setByte.
            assert (byte) argument == argument;
            sink.m_sink.setByte((byte) argument);
        }
    };
    /**
     * Narrows back to short; setShort widened it with sign extension, so values such as -32768
     * round-trip and satisfy the assert.
     */
    private static final PrimitiveSetter s_shortSetter = new PrimitiveSetter()
    {
        protected void doSet(PluginDataSink sink, long argument) throws com.brameto.googlebigquery.serverdsiiplugin.exceptions.ConversionFailed, IncorrectType, PluginException, SQLException
        {
            assert (short) argument == argument;
            sink.m_sink.setShort((short) argument);
        }
    };
    /**
     * Narrows back to int; only setInt feeds this setter, so the value always fits and the assert
     * holds.
     */
    private static final PrimitiveSetter s_intSetter = new PrimitiveSetter()
    {
        protected void doSet(PluginDataSink sink, long argument) throws com.brameto.googlebigquery.serverdsiiplugin.exceptions.ConversionFailed, IncorrectType, PluginException, SQLException
        {
            assert (int) argument == argument;
            sink.m_sink.setInt((int) argument);
        }
    };
    /**
     * The long carries the value itself, so no narrowing or range check is needed.
     */
    private static final PrimitiveSetter s_longSetter = new PrimitiveSetter()
    {
        protected void doSet(PluginDataSink sink, long argument) throws com.brameto.googlebigquery.serverdsiiplugin.exceptions.ConversionFailed, IncorrectType, PluginException, SQLException
        {
            sink.m_sink.setLong(argument);
        }
    };
    /**
     * Receives the raw IEEE bits of the float rather than its numeric value, so the float is
     * rebuilt exactly, fractional part included.
     */
    private static final PrimitiveSetter s_floatSetter = new PrimitiveSetter()
    {
        protected void doSet(PluginDataSink sink, long argument) throws com.brameto.googlebigquery.serverdsiiplugin.exceptions.ConversionFailed, IncorrectType, PluginException, SQLException
        {
            // Tracing 1.0f: setFloat passes floatToRawIntBits, 0x3F800000 or 1065353216, which
            // fits an int, and intBitsToFloat turns it back into 1.0f. Negative floats have
            // negative bit patterns, which were sign-extended, so the assert still holds.
            int bits = (int) argument;
            assert bits == argument;
            sink.m_sink.setFloat(Float.intBitsToFloat(bits));
        }
    };
    /**
     * Receives Double.doubleToRawLongBits of the value, which uses all 64 bits of the long, so no
     * range check applies.
     */
    private static final PrimitiveSetter s_doubleSetter = new PrimitiveSetter()
    {
        protected void doSet(PluginDataSink sink, long argument) throws com.brameto.googlebigquery.serverdsiiplugin.exceptions.ConversionFailed, IncorrectType, PluginException, SQLException
        {
            // Raw bits are decoded without canonicalising, so NaN payloads, infinities and -0.0
            // reach the plugin exactly as the caller passed them.
            sink.m_sink.setDouble(Double.longBitsToDouble(argument));
        }
    };

    /**
     * Shared path for object-valued setters: T is the value, S an optional extra such as a
     * Calendar, type name or SqlTypeWrapper, and the long carries an index, length, SQL type or a
     * packed pair.
     */
    private static abstract class Setter<T, S>
    {
        /**
         * Value only; the extra defaults to null and the argument to 0.
         */
        public void set(PluginDataSink sink, T value) throws IncorrectTypeException, ConversionFailed, UnsupportedException, ErrorException, SQLException
        {
            set(sink, value, null, 0);
        }
        /**
         * Value plus extra, used by the type-name null setter and the SqlTypeWrapper object
         * setter; the argument defaults to 0.
         */
        public void set(PluginDataSink sink, T value, S extra) throws IncorrectTypeException, ConversionFailed, UnsupportedException, ErrorException, SQLException
        {
            set(sink, value, extra, 0);
        }
        /**
         * Value plus numeric argument, used for stream lengths and SQL type codes; the extra
         * defaults to null.
         */
        public void set(PluginDataSink sink, T value, long argument) throws IncorrectTypeException, ConversionFailed, UnsupportedException, ErrorException, SQLException
        {
            set(sink, value, null, argument);
        }
        /**
         * Every overload ends here, so the state reset and exception mapping are done once for all
         * object-valued setters.
         */
        public void set(PluginDataSink sink, T value, S extra, long argument) throws IncorrectTypeException, ConversionFailed, UnsupportedException, ErrorException, SQLException
        {
            // Clears the null flag that addBatch reads, as in PrimitiveSetter; the plugin raises
            // it again through Serializer.setNull when the value is null.
            sink.m_serializer.IsNull = false;
            // Drops any partitioner from an earlier value so getCurrentStream reflects only what
            // the plugin registers in this call.
            sink.m_serializer.Stream = null;
            try
            {
                // The plugin receives the value here and records it through its fields or through
                // Serializer.setNull or setStream.
                doSet(sink, value, extra, argument);
            }
            catch (com.brameto.googlebigquery.serverdsiiplugin.exceptions.ConversionFailed failed)
            {
                // Wraps the plugin's conversion failure, keeping it as the cause.
                throw new ConversionFailed(failed);
            }
            catch (IncorrectType type)
            {
                // Logged because the replacement IncorrectTypeException carries no cause.
                LogUtilities.logError(type, sink.m_serializer.Log);
                throw new IncorrectTypeException();
            }
            catch (Unsupported unsupported)
            {
                // Unlike PrimitiveSetter, this path also maps the plugin's Unsupported onto the
                // driver's UnsupportedException, which the public object setters declare.
                throw new com.brameto.googlebigquery.dsi.exceptions.future.UnsupportedException(unsupported);
            }
            catch (PluginException e)
            {
                // Remaining plugin failures become SQLException with the original as cause.
                throw new SQLException(e);
            }
        }
        /**
         * Subclasses only unpack value, extra and argument and call one DataSink method;
         * ErrorException is declared so it can pass straight through set.
         */
        protected abstract void doSet(PluginDataSink sink, T value, S extra, long argument) throws com.brameto.googlebigquery.serverdsiiplugin.exceptions.ConversionFailed, IncorrectType, Unsupported, PluginException, SQLException, ErrorException;
    }
    /**
     * The parameter index is carried in the long argument; the value and extra are unused.
     */
    private static final Setter<Void, Void> s_nullSetter = new Setter<Void, Void>()
    {
        protected void doSet(PluginDataSink sink, Void value, Void extra, long argument) throws com.brameto.googlebigquery.serverdsiiplugin.exceptions.ConversionFailed, IncorrectType, PluginException, SQLException, ErrorException
        {
            // setNull passes an int index, so narrowing back recovers it exactly.
            int index = (int) argument;
            assert index == argument;
            sink.m_sink.setNull(index);
        }
    };
    /**
     * Same as s_nullSetter, but the extra slot carries the SQL type name passed to setNull(int,
     * String).
     */
    private static final Setter<Void, String> s_nullSetterWithTypeName = new Setter<Void, String>()
    {
        @Override
        protected void doSet(PluginDataSink sink, Void value, String typeName, long argument) throws com.brameto.googlebigquery.serverdsiiplugin.exceptions.ConversionFailed, IncorrectType, PluginException, SQLException, ErrorException
        {
            int index = (int) argument;
            assert index == argument;
            // Both the index from the long and the type name from the extra reach the plugin.
            sink.m_sink.setNull(index, typeName);
        }
    };
    /**
     * BigDecimal, String, bytes, date, time and timestamp setters are used through
     * setAlwaysSupportedType, whose callers do not declare UnsupportedException.
     */
    private static final Setter<BigDecimal, Void> s_bigDecimalSetter = new Setter<BigDecimal, Void>()
    {
        @Override
        protected void doSet(PluginDataSink sink, BigDecimal decimal, Void extra, long argument) throws com.brameto.googlebigquery.serverdsiiplugin.exceptions.ConversionFailed, IncorrectType, PluginException, SQLException, ErrorException
        {
            sink.m_sink.setBigDecimal(decimal);
        }
    };
    private static final Setter<String, Void> s_stringSetter = new Setter<String, Void>()
    {
        @Override
        protected void doSet(PluginDataSink sink, String value, Void extra, long argument) throws com.brameto.googlebigquery.serverdsiiplugin.exceptions.ConversionFailed, IncorrectType, PluginException, SQLException, ErrorException
        {
            sink.m_sink.setString(value);
        }
    };
    /**
     * The national-character variant is a separate setter so the plugin can tell setNString apart
     * from setString.
     */
    private static final Setter<String, Void> s_nStringSetter = new Setter<String, Void>()
    {
        @Override
        protected void doSet(PluginDataSink sink, String value, Void extra, long argument) throws com.brameto.googlebigquery.serverdsiiplugin.exceptions.ConversionFailed, IncorrectType, PluginException, SQLException, ErrorException
        {
            sink.m_sink.setNString(value);
        }
    };
    private static final Setter<byte[], Void> s_bytesSetter = new Setter<byte[], Void>()
    {
        @Override
        protected void doSet(PluginDataSink sink, byte[] value, Void extra, long argument) throws com.brameto.googlebigquery.serverdsiiplugin.exceptions.ConversionFailed, IncorrectType, PluginException, SQLException, ErrorException
        {
            sink.m_sink.setBytes(value);
        }
    };
    private static final Setter<Date, Void> s_dateSetter = new Setter<Date, Void>()
    {
        @Override
        protected void doSet(PluginDataSink sink, Date date, Void extra, long argument) throws com.brameto.googlebigquery.serverdsiiplugin.exceptions.ConversionFailed, IncorrectType, PluginException, SQLException, ErrorException
        {
            sink.m_sink.setDate(date);
        }
    };
    /**
     * The Calendar travels in the extra slot; the argument is unused.
     */
    private static final Setter<Date, Calendar> s_dateSetterWithCalendar = new Setter<Date, Calendar>()
    {
        @Override
        protected void doSet(PluginDataSink sink, Date date, Calendar calendar, long argument) throws com.brameto.googlebigquery.serverdsiiplugin.exceptions.ConversionFailed, IncorrectType, PluginException, SQLException, ErrorException
        {
            sink.m_sink.setDate(date, calendar);
        }
    };
    private static final Setter<Time, Void> s_timeSetter = new Setter<Time, Void>()
    {
        @Override
        protected void doSet(PluginDataSink sink, Time time, Void extra, long argument) throws com.brameto.googlebigquery.serverdsiiplugin.exceptions.ConversionFailed, IncorrectType, PluginException, SQLException, ErrorException
        {
            sink.m_sink.setTime(time);
        }
    };
    private static final Setter<Time, Calendar> s_timeSetterWithCalendar = new Setter<Time, Calendar>()
    {
        @Override
        protected void doSet(PluginDataSink sink, Time time, Calendar calendar, long argument) throws com.brameto.googlebigquery.serverdsiiplugin.exceptions.ConversionFailed, IncorrectType, PluginException, SQLException, ErrorException
        {
            sink.m_sink.setTime(time, calendar);
        }
    };
    private static final Setter<Timestamp, Void> s_timestampSetter = new Setter<Timestamp, Void>()
    {
        @Override
        protected void doSet(PluginDataSink sink, Timestamp timestamp, Void extra, long argument) throws com.brameto.googlebigquery.serverdsiiplugin.exceptions.ConversionFailed, IncorrectType, PluginException, SQLException, ErrorException
        {
            sink.m_sink.setTimestamp(timestamp);
        }
    };
    private static final Setter<Timestamp, Calendar> s_timestampSetterWithCalendar = new Setter<Timestamp, Calendar>()
    {
        @Override
        protected void doSet(PluginDataSink sink, Timestamp timestamp, Calendar calendar, long argument) throws com.brameto.googlebigquery.serverdsiiplugin.exceptions.ConversionFailed, IncorrectType, PluginException, SQLException, ErrorException
        {
            sink.m_sink.setTimestamp(timestamp, calendar);
        }
    };
    private static final Setter<InputStream, Void> s_asciiStreamSetter = new Setter<InputStream, Void>()
    {
        @Override
        protected void doSet(PluginDataSink sink, InputStream stream, Void extra, long argument) throws com.brameto.googlebigquery.serverdsiiplugin.exceptions.ConversionFailed, IncorrectType, PluginException, SQLException, ErrorException
        {
            sink.m_sink.setAsciiStream(stream);
        }
    };
    /**
     * The int-length stream setters keep the length in the long and narrow it back; the
     * long-length variants pass it on as is.
     */
    private static final Setter<InputStream, Void> s_asciiStreamSetterWithIntLength = new Setter<InputStream, Void>()
    {
        @Override
        protected void doSet(PluginDataSink sink, InputStream stream, Void extra, long argument) throws com.brameto.googlebigquery.serverdsiiplugin.exceptions.ConversionFailed, IncorrectType, PluginException, SQLException, ErrorException
        {
            // The int was sign-extended when widened, so even a negative length passes the assert
            // and reaches the plugin unchanged.
            assert (int) argument == argument;
            sink.m_sink.setAsciiStream(stream, (int) argument);
        }
    };
    /**
     * Long lengths are forwarded without narrowing, so lengths beyond the int range reach the
     * plugin.
     */
    private static final Setter<InputStream, Void> s_asciiStreamSetterWithLongLength = new Setter<InputStream, Void>()
    {
        @Override
        protected void doSet(PluginDataSink sink, InputStream stream, Void extra, long argument) throws com.brameto.googlebigquery.serverdsiiplugin.exceptions.ConversionFailed, IncorrectType, PluginException, SQLException, ErrorException
        {
            sink.m_sink.setAsciiStream(stream, argument);
        }
    };
    private static final Setter<InputStream, Void> s_binaryStreamSetter = new Setter<InputStream, Void>()
    {
        @Override
        protected void doSet(PluginDataSink sink, InputStream stream, Void extra, long argument) throws com.brameto.googlebigquery.serverdsiiplugin.exceptions.ConversionFailed, IncorrectType, PluginException, SQLException, ErrorException
        {
            sink.m_sink.setBinaryStream(stream);
        }
    };
    private static final Setter<InputStream, Void> s_binaryStreamSetterWithIntLength = new Setter<InputStream, Void>()
    {
        @Override
        protected void doSet(PluginDataSink sink, InputStream stream, Void extra, long argument) throws com.brameto.googlebigquery.serverdsiiplugin.exceptions.ConversionFailed, IncorrectType, PluginException, SQLException, ErrorException
        {
            assert (int) argument == argument;
            sink.m_sink.setBinaryStream(stream, (int) argument);
        }
    };
    private static final Setter<InputStream, Void> s_binaryStreamSetterWithLongLength = new Setter<InputStream, Void>()
    {
        @Override
        protected void doSet(PluginDataSink sink, InputStream stream, Void extra, long argument) throws com.brameto.googlebigquery.serverdsiiplugin.exceptions.ConversionFailed, IncorrectType, PluginException, SQLException, ErrorException
        {
            sink.m_sink.setBinaryStream(stream, argument);
        }
    };
    /**
     * Only an int-length form exists for the Unicode stream, so the argument is always narrowed
     * back to int.
     */
    private static final Setter<InputStream, Void> s_unicodeStreamSetter = new Setter<InputStream, Void>()
    {
        @Override
        protected void doSet(PluginDataSink sink, InputStream stream, Void extra, long argument) throws com.brameto.googlebigquery.serverdsiiplugin.exceptions.ConversionFailed, IncorrectType, PluginException, SQLException, ErrorException
        {
            assert (int) argument == argument;
            sink.m_sink.setUnicodeStream(stream, (int) argument);
        }
    };
    private static final Setter<Object, Void> s_objectSetter = new Setter<Object, Void>()
    {
        @Override
        protected void doSet(PluginDataSink sink, Object value, Void extra, long argument) throws com.brameto.googlebigquery.serverdsiiplugin.exceptions.ConversionFailed, IncorrectType, Unsupported, PluginException, SQLException, ErrorException
        {
            sink.m_sink.setObject(value);
        }
    };
    /**
     * The long argument carries the int SQL type code from setObject(Object, int).
     */
    private static final Setter<Object, Void> s_objectSetterWithSQLType = new Setter<Object, Void>()
    {
        @Override
        protected void doSet(PluginDataSink sink, Object value, Void extra, long argument) throws com.brameto.googlebigquery.serverdsiiplugin.exceptions.ConversionFailed, IncorrectType, Unsupported, PluginException, SQLException, ErrorException
        {
            // Narrowing is exact because the code started as an int.
            assert (int) argument == argument;
            sink.m_sink.setObject(value, (int) argument);
        }
    };
    /**
     * The argument is the scale or length from setObjectWithScaleOrLength, narrowed back to int.
     */
    private static final Setter<Object, Void> s_objectSetterWithLengthOrScale = new Setter<Object, Void>()
    {
        @Override
        protected void doSet(PluginDataSink sink, Object value, Void extra, long argument) throws com.brameto.googlebigquery.serverdsiiplugin.exceptions.ConversionFailed, IncorrectType, Unsupported, PluginException, SQLException, ErrorException
        {
            assert (int) argument == argument;
            sink.m_sink.setObjectWithScaleOrLength(value, (int) argument);
        }
    };
    /**
     * The argument packs two ints: the SQL type in the high 32 bits and the length or scale in the
     * low 32, as built by setObject(Object, int, int).
     */
    private static final Setter<Object, Void> s_objectSetterWithSQLTypeAndLengthOrScale = new Setter<Object, Void>()
    {
        @Override
        protected void doSet(PluginDataSink sink, Object value, Void extra, long argument) throws com.brameto.googlebigquery.serverdsiiplugin.exceptions.ConversionFailed, IncorrectType, Unsupported, PluginException, SQLException, ErrorException
        {
            // The arithmetic shift restores a negative type code, and the int cast takes the low
            // half; for type -5 and length 10 the packed value splits back into exactly -5 and 10.
            sink.m_sink.setObject(value, (int) (argument >> 32), (int) argument);
        }
    };
    /**
     * The driver's SqlTypeWrapper is rebuilt as the plugin's own SqlTypeWrapper from the wrapped
     * value, since the plugin API takes its own type.
     */
    private static final Setter<Object, SqlTypeWrapper> s_objectSetterWithSQLTypeWrapper = new Setter<Object, SqlTypeWrapper>()
    {
        @Override
        protected void doSet(PluginDataSink sink, Object value, SqlTypeWrapper wrapper, long argument) throws com.brameto.googlebigquery.serverdsiiplugin.exceptions.ConversionFailed, IncorrectType, Unsupported, PluginException, SQLException, ErrorException
        {
            // The wrapper is dereferenced here, so a null SqlTypeWrapper fails with a
            // NullPointerException, which none of the catch blocks in set handle.
            sink.m_sink.setObject(value, new com.brameto.googlebigquery.serverdsiiplugin.data.SqlTypeWrapper(wrapper.getWrapped()));
        }
    };
    /**
     * Combines the wrapper conversion with an int length or scale carried in the long argument.
     */
    private static final Setter<Object, SqlTypeWrapper> s_objectSetterWithSQLTypeWrapperAndLengthOrScale = new Setter<Object, SqlTypeWrapper>()
    {
        @Override
        protected void doSet(PluginDataSink sink, Object value, SqlTypeWrapper wrapper, long argument) throws com.brameto.googlebigquery.serverdsiiplugin.exceptions.ConversionFailed, IncorrectType, Unsupported, PluginException, SQLException, ErrorException
        {
            assert (int) argument == argument;
            // The length or scale began as an int in setObject, so narrowing back is exact.
            sink.m_sink.setObject(value, new com.brameto.googlebigquery.serverdsiiplugin.data.SqlTypeWrapper(wrapper.getWrapped()), (int) argument);
        }
    };
    private static final Setter<Reader, Void> s_characterStreamSetter = new Setter<Reader, Void>()
    {
        @Override
        protected void doSet(PluginDataSink sink, Reader reader, Void extra, long argument) throws com.brameto.googlebigquery.serverdsiiplugin.exceptions.ConversionFailed, IncorrectType, PluginException, SQLException, ErrorException
        {
            sink.m_sink.setCharacterStream(reader);
        }
    };
    private static final Setter<Reader, Void> s_characterStreamSetterWithIntLength = new Setter<Reader, Void>()
    {
        @Override
        protected void doSet(PluginDataSink sink, Reader reader, Void extra, long argument) throws com.brameto.googlebigquery.serverdsiiplugin.exceptions.ConversionFailed, IncorrectType, PluginException, SQLException, ErrorException
        {
            assert (int) argument == argument;
            sink.m_sink.setCharacterStream(reader, (int) argument);
        }
    };
    private static final Setter<Reader, Void> s_characterStreamSetterWithLongLength = new Setter<Reader, Void>()
    {
        @Override
        protected void doSet(PluginDataSink sink, Reader reader, Void extra, long argument) throws com.brameto.googlebigquery.serverdsiiplugin.exceptions.ConversionFailed, IncorrectType, PluginException, SQLException, ErrorException
        {
            sink.m_sink.setCharacterStream(reader, argument);
        }
    };
    private static final Setter<Reader, Void> s_nCharacterStreamSetter = new Setter<Reader, Void>()
    {
        @Override
        protected void doSet(PluginDataSink sink, Reader reader, Void extra, long argument) throws com.brameto.googlebigquery.serverdsiiplugin.exceptions.ConversionFailed, IncorrectType, PluginException, SQLException, ErrorException
        {
            sink.m_sink.setNCharacterStream(reader);
        }
    };
    /**
     * Only a long-length form is forwarded for national character streams, so no narrowing
     * happens.
     */
    private static final Setter<Reader, Void> s_nCharacterStreamSetterWithLength = new Setter<Reader, Void>()
    {
        @Override
        protected void doSet(PluginDataSink sink, Reader reader, Void extra, long argument) throws com.brameto.googlebigquery.serverdsiiplugin.exceptions.ConversionFailed, IncorrectType, PluginException, SQLException, ErrorException
        {
            sink.m_sink.setNCharacterStream(reader, argument);
        }
    };
    private static final Setter<Ref, Void> s_refSetter = new Setter<Ref, Void>()
    {
        @Override
        protected void doSet(PluginDataSink sink, Ref ref, Void extra, long argument) throws com.brameto.googlebigquery.serverdsiiplugin.exceptions.ConversionFailed, IncorrectType, PluginException, SQLException, ErrorException
        {
            sink.m_sink.setRef(ref);
        }
    };
    private static final Setter<URL, Void> s_urlSetter = new Setter<URL, Void>()
    {
        @Override
        protected void doSet(PluginDataSink sink, URL url, Void extra, long argument) throws com.brameto.googlebigquery.serverdsiiplugin.exceptions.ConversionFailed, IncorrectType, PluginException, SQLException, ErrorException
        {
            sink.m_sink.setURL(url);
        }
    };
    private static final Setter<RowId, Void> s_rowIDSetter = new Setter<RowId, Void>()
    {
        @Override
        protected void doSet(PluginDataSink sink, RowId id, Void extra, long argument) throws com.brameto.googlebigquery.serverdsiiplugin.exceptions.ConversionFailed, IncorrectType, PluginException, SQLException, ErrorException
        {
            sink.m_sink.setRowId(id);
        }
    };
    private static final Setter<SQLXML, Void> s_sqlXmlSetter = new Setter<SQLXML, Void>()
    {
        @Override
        protected void doSet(PluginDataSink sink, SQLXML sqlxml, Void extra, long argument) throws com.brameto.googlebigquery.serverdsiiplugin.exceptions.ConversionFailed, IncorrectType, PluginException, SQLException, ErrorException
        {
            sink.m_sink.setSQLXML(sqlxml);
        }
    };
    private static final Setter<Blob, Void> s_blobSetter = new Setter<Blob, Void>()
    {
        @Override
        protected void doSet(PluginDataSink sink, Blob blob, Void extra, long argument) throws com.brameto.googlebigquery.serverdsiiplugin.exceptions.ConversionFailed, IncorrectType, PluginException, SQLException, ErrorException
        {
            sink.m_sink.setBlob(blob);
        }
    };
    /**
     * A Blob supplied as a raw stream rather than a java.sql.Blob; the length-taking variant below
     * passes the long length unchanged.
     */
    private static final Setter<InputStream, Void> s_blobInputStreamSetter = new Setter<InputStream, Void>()
    {
        @Override
        protected void doSet(PluginDataSink sink, InputStream stream, Void extra, long argument) throws com.brameto.googlebigquery.serverdsiiplugin.exceptions.ConversionFailed, IncorrectType, PluginException, SQLException, ErrorException
        {
            sink.m_sink.setBlob(stream);
        }
    };
    private static final Setter<InputStream, Void> s_blobInputStreamSetterWithLength = new Setter<InputStream, Void>()
    {
        @Override
        protected void doSet(PluginDataSink sink, InputStream stream, Void extra, long argument) throws com.brameto.googlebigquery.serverdsiiplugin.exceptions.ConversionFailed, IncorrectType, PluginException, SQLException, ErrorException
        {
            sink.m_sink.setBlob(stream, argument);
        }
    };
    private static final Setter<Clob, Void> s_clobSetter = new Setter<Clob, Void>()
    {
        @Override
        protected void doSet(PluginDataSink sink, Clob clob, Void extra, long argument) throws com.brameto.googlebigquery.serverdsiiplugin.exceptions.ConversionFailed, IncorrectType, PluginException, SQLException, ErrorException
        {
            sink.m_sink.setClob(clob);
        }
    };
    /**
     * A Clob supplied as a Reader; the paired WithLength setter forwards the long length
     * unchanged.
     */
    private static final Setter<Reader, Void> s_clobReaderSetter = new Setter<Reader, Void>()
    {
        @Override
        protected void doSet(PluginDataSink sink, Reader reader, Void extra, long argument) throws com.brameto.googlebigquery.serverdsiiplugin.exceptions.ConversionFailed, IncorrectType, PluginException, SQLException, ErrorException
        {
            sink.m_sink.setClob(reader);
        }
    };
    private static final Setter<Reader, Void> s_clobReaderSetterWithLength = new Setter<Reader, Void>()
    {
        @Override
        protected void doSet(PluginDataSink sink, Reader reader, Void extra, long argument) throws com.brameto.googlebigquery.serverdsiiplugin.exceptions.ConversionFailed, IncorrectType, PluginException, SQLException, ErrorException
        {
            sink.m_sink.setClob(reader, argument);
        }
    };
    private static final Setter<NClob, Void> s_nClobSetter = new Setter<NClob, Void>()
    {
        @Override
        protected void doSet(PluginDataSink sink, NClob clob, Void extra, long argument) throws com.brameto.googlebigquery.serverdsiiplugin.exceptions.ConversionFailed, IncorrectType, PluginException, SQLException, ErrorException
        {
            sink.m_sink.setNClob(clob);
        }
    };
    private static final Setter<Reader, Void> s_nClobReaderSetter = new Setter<Reader, Void>()
    {
        @Override
        protected void doSet(PluginDataSink sink, Reader reader, Void extra, long argument) throws com.brameto.googlebigquery.serverdsiiplugin.exceptions.ConversionFailed, IncorrectType, PluginException, SQLException, ErrorException
        {
            sink.m_sink.setNClob(reader);
        }
    };
    private static final Setter<Reader, Void> s_nClobReaderSetterWithLength = new Setter<Reader, Void>()
    {
        @Override
        protected void doSet(PluginDataSink sink, Reader reader, Void extra, long argument) throws com.brameto.googlebigquery.serverdsiiplugin.exceptions.ConversionFailed, IncorrectType, PluginException, SQLException, ErrorException
        {
            sink.m_sink.setNClob(reader, argument);
        }
    };

    /**
     * The Serializer built by the plugin; holds the value holders for every field and the
     * per-value null flag and stream shared with the setters.
     */
    private final Serializer m_serializer;
    /**
     * The plugin's sink; every setter ends in one call on it.
     */
    private final DataSink m_sink;

    /**
     * Returns null when the plugin declines the parameter by returning no sink; a caller must then
     * handle the parameter without a plugin.
     */
    public static PluginDataSink tryToCreate(Plugin plugin, SCParameterMetadata metadata, ILogger logger, IWarningListener warningListener) throws PluginException
    {
        // The Builder records the fields the plugin adds and the Serializer it builds, so it is
        // checked after the call.
        Builder builder = new Builder(logger);
        // The caller's warning listener is wrapped in a PluginWarningListener before it is handed
        // to the plugin.
        DataSink sink = plugin.createDataSink(metadata, builder, new PluginWarningListener(warningListener));
        // A null sink means the plugin does not handle this parameter; any fields it added to the
        // builder are discarded.
        if (null == sink)
        {
            return null;
        }
        // A sink without a built Serializer would have no columns to fill, so this breach of the
        // plugin contract is raised as an unchecked error.
        if (null == builder.m_created)
        {
            throw new RuntimeException(Plugin.class.getName() + ".createDataSink(TypeMetadata, SerializerBuilder, WarningListener) returned non-null, without succesfully calling com.brameto.serverdsiiplugin.data.SerializerBuilder.build()!");
        }
        // Pairs the Serializer with the sink; from here the plugin's fields are fixed, because
        // addColumn rejects new fields once build() has run.
        return new PluginDataSink(builder.m_created, sink);
    }

    /**
     * Private so that a sink can only exist with a Serializer from the same plugin call, as
     * tryToCreate checks.
     */
    private PluginDataSink(Serializer serializer, DataSink sink)
    {
        m_serializer = serializer;
        m_sink = sink;
    }

    /**
     * The index rides in the long argument, since s_nullSetter has no other slot for it.
     */
    public void setNull(int parameterIndex) throws IncorrectTypeException, ConversionFailed, ErrorException, SQLException, UnsupportedException
    {
        s_nullSetter.set(this, null, null, parameterIndex);
    }

    /**
     * Booleans are encoded as 1 or 0 so they can share the long-based primitive path.
     */
    public void setBoolean(boolean value) throws IncorrectTypeException, ConversionFailed, ErrorException, SQLException
    {
        // s_booleanSetter turns the 1 back into true and 0 into false.
        s_booleanSetter.set(this, value ? 1 : 0);
    }

    /**
     * Byte, short, int and long widen implicitly to the long argument; the matching
     * PrimitiveSetter narrows back.
     */
    public void setByte(byte value) throws IncorrectTypeException, ConversionFailed, ErrorException, SQLException
    {
        s_byteSetter.set(this, value);
    }

    public void setShort(short value) throws IncorrectTypeException, ConversionFailed, ErrorException, SQLException
    {
        s_shortSetter.set(this, value);
    }

    public void setInt(int value) throws IncorrectTypeException, ConversionFailed, ErrorException, SQLException
    {
        s_intSetter.set(this, value);
    }

    public void setLong(long value) throws IncorrectTypeException, ConversionFailed, ErrorException, SQLException
    {
        s_longSetter.set(this, value);
    }

    /**
     * Passes the float's raw bit pattern, not its numeric value, so widening to long cannot change
     * it; s_floatSetter reverses the conversion.
     */
    public void setFloat(float value) throws IncorrectTypeException, ConversionFailed, ErrorException, SQLException
    {
        // Example: -2.5f has raw bits 0xC0200000, a negative int, which the long keeps through
        // sign extension and s_floatSetter turns back into -2.5f.
        s_floatSetter.set(this, Float.floatToRawIntBits(value));
    }

    /**
     * The double's 64 raw bits fill the long exactly, avoiding a lossy double-to-long conversion.
     */
    public void setDouble(double value) throws IncorrectTypeException, ConversionFailed, ErrorException, SQLException
    {
        s_doubleSetter.set(this, Double.doubleToRawLongBits(value));
    }

    /**
     * Runs a setter whose public method does not declare UnsupportedException; the setters passed
     * here do not declare the plugin's Unsupported in doSet, so the mapped exception is not
     * expected.
     */
    private <T, S> void setAlwaysSupportedType(Setter<? super T, ? super S> setter, T value, S extra, long argument) throws IncorrectTypeException, ConversionFailed, ErrorException, SQLException
    {
        try
        {
            setter.set(this, value, extra, argument);
        }
        catch (com.brameto.googlebigquery.dsi.exceptions.future.UnsupportedException e)
        {
            // Turns the unexpected case into an unchecked failure instead of widening the public
            // signatures.
            throw new RuntimeException("Should never happen");
        }
    }

    /**
     * The two-argument form fills the extra with null and the argument with 0 for setters that use
     * neither.
     */
    private <T, S> void setAlwaysSupportedType(Setter<? super T, ? super S> setter, T value) throws IncorrectTypeException, ConversionFailed, ErrorException, SQLException
    {
        setAlwaysSupportedType(setter, value, null, 0);
    }

    /**
     * BigDecimal, String, bytes, date, time and timestamp setters declare no UnsupportedException,
     * which is why they go through setAlwaysSupportedType.
     */
    public void setBigDecimal(BigDecimal decimal) throws IncorrectTypeException, ConversionFailed, ErrorException, SQLException
    {
        setAlwaysSupportedType(s_bigDecimalSetter, decimal);
    }

    public void setString(String value) throws IncorrectTypeException, ConversionFailed, ErrorException, SQLException
    {
        setAlwaysSupportedType(s_stringSetter, value);
    }

    public void setBytes(byte[] value) throws IncorrectTypeException, ConversionFailed, ErrorException, SQLException
    {
        setAlwaysSupportedType(s_bytesSetter, value);
    }

    public void setDate(Date date) throws IncorrectTypeException, ConversionFailed, ErrorException, SQLException
    {
        setAlwaysSupportedType(s_dateSetter, date);
    }

    public void setTime(Time time) throws IncorrectTypeException, ConversionFailed, ErrorException, SQLException
    {
        setAlwaysSupportedType(s_timeSetter, time);
    }

    public void setTimestamp(Timestamp timestamp) throws IncorrectTypeException, ConversionFailed, ErrorException, SQLException
    {
        setAlwaysSupportedType(s_timestampSetter, timestamp);
    }

    /**
     * The int length is passed as the long argument; s_asciiStreamSetterWithIntLength narrows it
     * back.
     */
    public void setAsciiStream(InputStream stream, int length) throws IncorrectTypeException, ConversionFailed, ErrorException, SQLException, UnsupportedException
    {
        s_asciiStreamSetterWithIntLength.set(this, stream, length);
    }

    public void setUnicodeStream(InputStream stream, int length) throws IncorrectTypeException, ConversionFailed, ErrorException, SQLException, UnsupportedException
    {
        s_unicodeStreamSetter.set(this, stream, length);
    }

    public void setBinaryStream(InputStream stream, int length) throws IncorrectTypeException, ConversionFailed, ErrorException, SQLException, UnsupportedException
    {
        s_binaryStreamSetterWithIntLength.set(this, stream, length);
    }

    /**
     * The SQL type is sent through the numeric argument, not the extra slot.
     */
    public void setObject(Object value, int sqlType) throws IncorrectTypeException, ConversionFailed, ErrorException, SQLException, UnsupportedException
    {
        s_objectSetterWithSQLType.set(this, value, sqlType);
    }

    /**
     * Only a length or scale is given, with no SQL type; it travels in the long argument.
     */
    public void setObjectWithScaleOrLength(Object value, int lengthOrScale) throws IncorrectTypeException, ConversionFailed, ErrorException, SQLException, UnsupportedException
    {
        s_objectSetterWithLengthOrScale.set(this, value, lengthOrScale);
    }

    /**
     * No type, length or scale is given, so the plugin must decide how to handle the object on its
     * own.
     */
    public void setObject(Object value) throws IncorrectTypeException, ConversionFailed, ErrorException, SQLException, UnsupportedException
    {
        s_objectSetter.set(this, value);
    }

    public void setCharacterStream(Reader value, int lengthOrScale) throws SQLException, ErrorException, IncorrectTypeException, ConversionFailed, UnsupportedException
    {
        s_characterStreamSetterWithIntLength.set(this, value, lengthOrScale);
    }

    public void setRef(Ref ref) throws IncorrectTypeException, ConversionFailed, ErrorException, SQLException, UnsupportedException
    {
        s_refSetter.set(this, ref);
    }

    public void setBlob(Blob blob) throws IncorrectTypeException, ConversionFailed, ErrorException, SQLException, UnsupportedException
    {
        s_blobSetter.set(this, blob);
    }

    public void setClob(Clob clob) throws IncorrectTypeException, ConversionFailed, ErrorException, SQLException, UnsupportedException
    {
        s_clobSetter.set(this, clob);
    }

    /**
     * Arrays never reach the plugin; the call always fails with UnsupportedException.
     */
    public void setArray(IJDBCArray array) throws IncorrectTypeException, ConversionFailed, ErrorException, SQLException, UnsupportedException
    {
        throw new UnsupportedException("The Server-DSII-Plugin API does not currently support java.sql.Array.");
    }

    /**
     * The Calendar overloads pass it as the extra and leave the argument at 0.
     */
    public void setDate(Date date, Calendar calendar) throws IncorrectTypeException, ConversionFailed, ErrorException, SQLException
    {
        setAlwaysSupportedType(s_dateSetterWithCalendar, date, calendar, 0);
    }

    public void setTime(Time time, Calendar calendar) throws IncorrectTypeException, ConversionFailed, ErrorException, SQLException
    {
        setAlwaysSupportedType(s_timeSetterWithCalendar, time, calendar, 0);
    }

    public void setTimestamp(Timestamp timestamp, Calendar calendar) throws IncorrectTypeException, ConversionFailed, ErrorException, SQLException
    {
        setAlwaysSupportedType(s_timestampSetterWithCalendar, timestamp, calendar, 0);
    }

    /**
     * The type name goes in the extra slot and the index in the long argument.
     */
    public void setNull(int parameterIndex, String typeName) throws IncorrectTypeException, ConversionFailed, ErrorException, SQLException, UnsupportedException
    {
        s_nullSetterWithTypeName.set(this, null, typeName, parameterIndex);
    }

    public void setURL(URL url) throws IncorrectTypeException, ConversionFailed, ErrorException, SQLException, UnsupportedException
    {
        s_urlSetter.set(this, url);
    }

    public void setRowId(RowId id) throws IncorrectTypeException, ConversionFailed, ErrorException, SQLException, UnsupportedException
    {
        s_rowIDSetter.set(this, id);
    }

    public void setNString(String value) throws IncorrectTypeException, ConversionFailed, ErrorException, SQLException, UnsupportedException
    {
        s_nStringSetter.set(this, value);
    }

    public void setNCharacterStream(Reader value, long length) throws IncorrectTypeException, ConversionFailed, ErrorException, SQLException, UnsupportedException
    {
        s_nCharacterStreamSetterWithLength.set(this, value, length);
    }

    public void setNClob(NClob nclob) throws IncorrectTypeException, ConversionFailed, ErrorException, SQLException, UnsupportedException
    {
        s_nClobSetter.set(this, nclob);
    }

    public void setClob(Reader value, long length) throws IncorrectTypeException, ConversionFailed, ErrorException, SQLException, UnsupportedException
    {
        s_clobReaderSetterWithLength.set(this, value, length);
    }

    public void setBlob(InputStream blobStream, long length) throws IncorrectTypeException, ConversionFailed, ErrorException, SQLException, UnsupportedException
    {
        s_blobInputStreamSetterWithLength.set(this, blobStream, length);
    }

    public void setNClob(Reader reader, long length) throws IncorrectTypeException, ConversionFailed, ErrorException, SQLException, UnsupportedException
    {
        s_nClobReaderSetterWithLength.set(this, reader, length);
    }

    public void setSQLXML(SQLXML sqlxml) throws IncorrectTypeException, ConversionFailed, ErrorException, SQLException, UnsupportedException
    {
        s_sqlXmlSetter.set(this, sqlxml);
    }

    /**
     * Two ints are packed into one long because Setter has only one numeric slot.
     */
    public void setObject(Object value, int sqlType, int lengthOrScale) throws IncorrectTypeException, ConversionFailed, ErrorException, SQLException, UnsupportedException
    {
        // The mask stops a negative lengthOrScale from sign-extending over the type bits. For type
        // 3 and length -1 the packed value is 0x3FFFFFFFF, which splits back into 3 and -1;
        // without the mask it would be all ones and both halves would read -1.
        s_objectSetterWithSQLTypeAndLengthOrScale.set(this, value, ((long) sqlType << 32) | ((long) lengthOrScale & 0xFFFFFFFFL));
    }

    /**
     * The long length is passed through without narrowing.
     */
    public void setAsciiStream(InputStream stream, long length) throws IncorrectTypeException, ConversionFailed, ErrorException, SQLException, UnsupportedException
    {
        s_asciiStreamSetterWithLongLength.set(this, stream, length);
    }

    public void setBinaryStream(InputStream stream, long length) throws IncorrectTypeException, ConversionFailed, ErrorException, SQLException, UnsupportedException
    {
        s_binaryStreamSetterWithLongLength.set(this, stream, length);
    }

    public void setCharacterStream(Reader value, long length) throws IncorrectTypeException, ConversionFailed, ErrorException, SQLException, UnsupportedException
    {
        s_characterStreamSetterWithLongLength.set(this, value, length);
    }

    public void setAsciiStream(InputStream stream) throws IncorrectTypeException, ConversionFailed, ErrorException, SQLException, UnsupportedException
    {
        s_asciiStreamSetter.set(this, stream);
    }

    public void setBinaryStream(InputStream stream) throws IncorrectTypeException, ConversionFailed, ErrorException, SQLException, UnsupportedException
    {
        s_binaryStreamSetter.set(this, stream);
    }

    public void setCharacterStream(Reader value) throws IncorrectTypeException, ConversionFailed, ErrorException, SQLException, UnsupportedException
    {
        s_characterStreamSetter.set(this, value);
    }

    public void setNCharacterStream(Reader value) throws IncorrectTypeException, ConversionFailed, ErrorException, SQLException, UnsupportedException
    {
        s_nCharacterStreamSetter.set(this, value);
    }

    public void setClob(Reader value) throws IncorrectTypeException, ConversionFailed, ErrorException, SQLException, UnsupportedException
    {
        s_clobReaderSetter.set(this, value);
    }

    public void setBlob(InputStream blobStream) throws IncorrectTypeException, ConversionFailed, ErrorException, SQLException, UnsupportedException
    {
        s_blobInputStreamSetter.set(this, blobStream);
    }

    public void setNClob(Reader reader) throws IncorrectTypeException, ConversionFailed, ErrorException, SQLException, UnsupportedException
    {
        s_nClobReaderSetter.set(this, reader);
    }

    /**
     * The wrapper goes in the extra slot and the int length or scale in the long argument.
     */
    public void setObject(Object value, SqlTypeWrapper sqlTypeWrapper, int lengthOrScale) throws IncorrectTypeException, ConversionFailed, ErrorException, SQLException, UnsupportedException
    {
        s_objectSetterWithSQLTypeWrapperAndLengthOrScale.set(this, value, sqlTypeWrapper, lengthOrScale);
    }

    /**
     * No length or scale, so the argument stays 0 and s_objectSetterWithSQLTypeWrapper ignores it.
     */
    public void setObject(Object value, SqlTypeWrapper sqlTypeWrapper) throws IncorrectTypeException, ConversionFailed, ErrorException, SQLException, UnsupportedException
    {
        s_objectSetterWithSQLTypeWrapper.set(this, value, sqlTypeWrapper);
    }

    // The following are unused, so their implementations are just stubs.
    @Override
    public void set(Object value) throws IncorrectTypeException, ErrorException, ConversionFailed
    {
        // A call here fails with an unchecked exception and reaches neither the plugin sink nor
        // the columns.
        throw new RuntimeException("Should never be called!");
    }

    @Override
    public void setDefault() throws ErrorException
    {
        throw new RuntimeException("Should never be called in the context of the JDBC client");
    }

    @Override
    public void setReader(Reader reader) throws IncorrectTypeException, ConversionFailed, ErrorException
    {
        throw new RuntimeException("Should never be called!");
    }

    @Override
    public void setInputStream(InputStream inputStream) throws IncorrectTypeException, ConversionFailed, ErrorException
    {
        throw new RuntimeException("Should never be called!");
    }

    /**
     * Commits the value of the last set call as one row: every column receives either a null or
     * its holder's current value, so all columns stay the same length.
     */
    @Override
    public void addBatch()
    {
        // IsNull is the flag the plugin raised through Serializer.setNull during the last set
        // call; each set call clears it before reaching the plugin.
        if (m_serializer.IsNull)
        {
            // A null value marks every field null, not just some of them.
            for (SlickValueHolder holder : m_serializer.ValueHolders)
            {
                holder.setNullOnColumn();
            }
        }
        else
        {
            // Otherwise each holder appends whatever its Writeable field last received from the
            // plugin.
            for (SlickValueHolder holder : m_serializer.ValueHolders)
            {
                holder.setCurrentValueOnColumn();
            }
        }
    }

    /**
     * Discards all rows gathered so far and any pending stream; IsNull is left as is, since the
     * next set call clears it.
     */
    @Override
    public void clear()
    {
        // Without this a stream registered for an earlier value could still be reported by
        // getCurrentStream.
        m_serializer.Stream = null;
        for (SlickValueHolder holder : m_serializer.ValueHolders)
        {
            // Clears the column of every holder.
            holder.getColumn().clear();
        }
    }

    /**
     * Returns the partitioner the plugin registered during the last set call, or null when it
     * registered none or clear has run since.
     */
    @Override
    public com.brameto.googlebigquery.serverdsiiplugin.data.Serializer.StreamPartitioner getCurrentStream()
    {
        return m_serializer.Stream;
    }

    /**
     * Writes every column into the buffer one after another; the order is the order in which the
     * plugin added fields, because getValueHolders keeps the list order.
     */
    @Override
    public void serialize(ResizableByteBuffer buffer)
    {
        for (SlickValueHolder holder : m_serializer.ValueHolders)
        {
            // Each column compresses its own rows into the shared buffer.
            holder.getColumn().compress(buffer);
        }
    }

    /**
     * The plugin-facing Serializer: the plugin flags a null value or registers a stream here, and
     * PluginDataSink reads and resets those fields around each set call.
     */
    private static class Serializer implements com.brameto.googlebigquery.serverdsiiplugin.data.Serializer
    {
        /**
         * The logger the Builder received; PrimitiveSetter and Setter use it to record
         * IncorrectType failures.
         */
        final private ILogger Log;
        /**
         * A fixed array taken at build time; addColumn refuses new fields after build, so it
         * always matches the builder's list.
         */
        final private SlickValueHolder<?>[] ValueHolders;
        /**
         * Raised by setNull and read by addBatch; package access lets the outer class reset it
         * before each value.
         */
        boolean IsNull;
        /**
         * Set only through setStream, which rejects null; the outer class sets it back to null
         * before each value and in clear.
         */
        StreamPartitioner Stream;

        /**
         * Takes the value holders from the builder once, so later changes to the builder's list
         * would not be seen.
         */
        Serializer(Builder builder, ILogger log)
        {
            Log = log;
            ValueHolders = builder.getValueHolders();
        }

        @Override
        public void setNull()
        {
            // Stays set until the next set call on PluginDataSink clears it.
            IsNull = true;
        }

        @Override
        public void setStream(StreamPartitioner partitioner)
        {
            // A null partitioner would look the same as no stream to getCurrentStream, so it is
            // refused.
            if (null == partitioner)
            {
                // Throwing null makes the JVM throw a NullPointerException.
                throw null; //Parameter null not allowed.
            }
            Stream = partitioner;
        }

        @Override
        public int getDesiredStreamChunkSize()
        {
            // 64 * 1024 = 65536 is the stream chunk size reported to the plugin.
            return 64 * 1024;
        }
    }

    /**
     * Collects the plugin's field declarations as column value holders and produces the single
     * Serializer for them; after build() it accepts no more fields.
     */
    private static class Builder implements SerializerBuilder
    {
        /**
         * Passed on to every column container and to the Serializer.
         */
        private final ILogger m_log;
        /**
         * One holder per field, in the order the plugin added them; this order becomes the column
         * order in serialize.
         */
        private final ArrayList<SlickValueHolder<?>> m_valueHolders = new ArrayList<SlickValueHolder<?>>();
        /**
         * Null until build() succeeds; tryToCreate reads it to check that the plugin built a
         * Serializer.
         */
        private Serializer m_created;

        /**
         * Builds an empty builder; the plugin must add at least one field before build() succeeds.
         */
        public Builder(ILogger log)
        {
            m_log = log;
        }

        /**
         * The signed field types pass true to their column container; the unsigned types below
         * reuse the same container class with false.
         */
        @Override
        public WriteableInt8Field addInt8Field()
        {
            return addColumn(new Int8ColumnContainer(true, m_log), WriteableInt8Field.class);
        }

        @Override
        public WriteableInt16Field addInt16Field()
        {
            return addColumn(new Int16ColumnContainer(true, m_log), WriteableInt16Field.class);
        }

        @Override
        public WriteableInt32Field addInt32Field()
        {
            return addColumn(new Int32ColumnContainer(true, m_log), WriteableInt32Field.class);
        }

        @Override
        public WriteableInt64Field addInt64Field()
        {
            return addColumn(new Int64ColumnContainer(true, m_log), WriteableInt64Field.class);
        }

        /**
         * An unsigned field has the same width as its signed one and differs only in the false
         * flag passed to the container.
         */
        @Override
        public WriteableUInt8Field addUInt8Field()
        {
            return addColumn(new Int8ColumnContainer(false, m_log), WriteableUInt8Field.class);
        }

        @Override
        public WriteableUInt16Field addUInt16Field()
        {
            return addColumn(new Int16ColumnContainer(false, m_log), WriteableUInt16Field.class);
        }

        @Override
        public WriteableUInt32Field addUInt32Field()
        {
            return addColumn(new Int32ColumnContainer(false, m_log), WriteableUInt32Field.class);
        }

        @Override
        public WriteableUInt64Field addUInt64Field()
        {
            return addColumn(new Int64ColumnContainer(false, m_log), WriteableUInt64Field.class);
        }

        /**
         * Float and double containers take only the logger, with no flag.
         */
        @Override
        public WriteableFloatField addFloatField()
        {
            return addColumn(new FloatColumnContainer(m_log), WriteableFloatField.class);
        }

        @Override
        public WriteableDoubleField addDoubleField()
        {
            return addColumn(new DoubleColumnContainer(m_log), WriteableDoubleField.class);
        }

        @Override
        public WriteableBinaryField addBinaryField()
        {
            // Binary columns are created with Void as the element type parameter and class.
            return addColumn(new BinaryColumnContainer<Void>(m_log, Void.class), WriteableBinaryField.class);
        }

        /**
         * Can succeed only once and only after at least one field has been added; the result is
         * kept in m_created for tryToCreate.
         */
        @Override
        public Serializer build() throws PluginException
        {
            // A second build() would create a second Serializer over the same holders, so it is
            // refused.
            if (null != m_created)
            {
                throw new PluginException("build() already called!");
            }
            // A Serializer with no columns would have nothing to fill or serialize, so build()
            // fails instead.
            if (m_valueHolders.isEmpty())
            {
                throw new PluginException("no fields added!");
            }
            // The assignment and return happen together, so the Serializer the plugin gets is the
            // one tryToCreate wraps.
            return m_created = new Serializer(this, m_log);
        }

        /**
         * Returns a new array in insertion order; the Serializer keeps this copy.
         */
        public SlickValueHolder<?>[] getValueHolders()
        {
            // Sizing the array to the list lets toArray fill it directly.
            return m_valueHolders.toArray(new SlickValueHolder[m_valueHolders.size()]);
        }

        /**
         * Adds one column's value holder and returns it as the Writeable interface the plugin
         * asked for.
         */
        private <T> T addColumn(DefaultColumnContainer column, Class<T> wrapper)
        {
            // Fields added after build() would be missing from the Serializer's holder array, so
            // they are refused with an unchecked exception.
            if (null != m_created)
            {
                throw new IllegalStateException("build() already called!");
            }
            // The container builds its own value holder, which becomes the column's entry in the
            // list.
            m_valueHolders.add(column.createValueHolder());
            // Class.cast throws ClassCastException if the holder does not implement the requested
            // Writeable interface, so a mismatched container fails here instead of later.
            return wrapper.cast(m_valueHolders.get(m_valueHolders.size() - 1));
        }
    }
}
