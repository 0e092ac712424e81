/*
 * Declares a column codec contract: compress overloads take integer, float, double or byte-string
 * vectors plus a null BitSet and write into a byte array at an offset, and decompress overloads
 * read such data back into typed arrays. Strings decode into DecompressedETCColumn, which keeps a
 * shared Prefix buffer, a Data buffer with per-row start offsets and lengths, and optionally a
 * deduplication map with cached built values. Its accessors rebuild a row as prefix bytes followed
 * by that row's data bytes, returned as an array, a stream or a write. ColumnType pairs each type
 * with a one-byte id and a width, and maps ids back to types.
 */
package com.brameto.googlebigquery.slick;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.SequenceInputStream;
import java.nio.ByteBuffer;
import java.util.BitSet;
import java.util.HashMap;
import java.util.Map;

public interface SlickColumn
{
    String GetSENVersion();

    // Integer.
    int compress ( byte[] dst, int dstOffset, byte[] source , boolean isSigned, int numValues, BitSet nulls );
    int compress ( byte[] dst, int dstOffset, short[] source, boolean isSigned, int numValues, BitSet nulls );
    int compress ( byte[] dst, int dstOffset, int[] source  , boolean isSigned, int numValues, BitSet nulls );
    int compress ( byte[] dst, int dstOffset, long[] source , boolean isSigned, int numValues, BitSet nulls );
    // Float.
    int compress ( byte[] dst, int dstOffset, float[] source, int numValues, BitSet nulls );
    // Double.
    int compress ( byte[] dst, int dstOffset, double[] source, int numValues, BitSet nulls );
    // Strings.
    int compress ( byte[] dst, int dstOffset, byte[][] source, int numValues, BitSet nulls );

    // Integer.
    int decompress ( byte[] source, int srcOffset, byte[] dst , boolean isSigned, int numValues, BitSet nulls );
    int decompress ( byte[] source, int srcOffset, short[] dst, boolean isSigned, int numValues, BitSet nulls );
    int decompress ( byte[] source, int srcOffset, int[] dst  , boolean isSigned, int numValues, BitSet nulls );
    int decompress ( byte[] source, int srcOffset, long[] dst , boolean isSigned, int numValues, BitSet nulls );
    // Floating point.
    int decompress ( byte[] source, int srcOffset, float[] dst, int numValues, BitSet nulls );
    int decompress ( byte[] source, int srcOffset, double[] dst, int numValues, BitSet nulls );

    // Strings.
    <T> int decompress ( byte[] source, int srcOffset, int numValues, Class<T> theClass, DecompressedETCColumn<T> ret, BitSet nulls);

    public static final class DecompressedETCColumn<T>
    {
        ByteBuffer Prefix;
        ByteBuffer Data;
        /**
         * Offsets are added to Data's position and arrayOffset when read; a negative entry makes
         * getByteArray, getStream and pushToStream treat the row as null.
         */
        int[] StartOffsets; // From Data!
        int[] Lengths;
        T[] MappedValues;
        /**
         * When set, maps each row to a MappedValues slot; a negative slot marks a null row, and
         * getOrCreate then uses this map instead of StartOffsets for its null check.
         */
        int[] DeduplicationMap;
        int NumRows;

        /**
         * Resets only the buffers and row count; StartOffsets, Lengths, DeduplicationMap and
         * MappedValues keep their contents.
         */
        public void clear()
        {
            Prefix = null;
            Data = null;
            NumRows = 0;
        }

        public T getOrCreate(int n, OutputStream reusableStream, Factory<T> factory) throws IOException
        {
            // The bounds check runs only when assertions are enabled.
            assert(n >= 0 && n < NumRows);
            int valueIndex;

            if (DeduplicationMap != null)
            {
                valueIndex = DeduplicationMap[n];
                if (valueIndex < 0)
                {
                    return null;
                }
            }
            else
            {
                if (StartOffsets[n] == -1)
                {
                    return null;
                }
                valueIndex = n;
            }

            return getOrCreateNonNull(n, valueIndex, reusableStream, factory);
        }

        /**
         * With deduplication, the first row mapped to a slot builds and caches the value, and
         * later rows sharing that slot return the cached object without touching the stream.
         */
        private T getOrCreateNonNull(int rowIndex, int valueIndex, OutputStream reusableStream,  Factory<T> factory) throws IOException
        {
            if (DeduplicationMap != null)
            {
                if (MappedValues[valueIndex] != null)
                {
                    return MappedValues[valueIndex];
                }
            }

            // The row's bytes reach reusableStream before factory.build() runs; build takes no
            // arguments.
            pushToStream(rowIndex, reusableStream);
            T value = factory.build();
            assert(value != null);
            if (DeduplicationMap != null)
            {
                MappedValues[valueIndex] = value;
            }
            return value;
        }

        public byte[] getByteArray(int n)
        {
            assert(n >= 0 && n < NumRows);
            final int stringStart = StartOffsets[n];
            if (stringStart < 0)
            {
                return null;
            }
            assert(Lengths[n] >= 0);

            // Prefix is read from its position for remaining() bytes; for example, prefix "ab" and
            // row data "cd" give the 4-byte array "abcd".
            final int prefixSize = Prefix.remaining();
            byte[] result = new byte[prefixSize + Lengths[n]];
            if (prefixSize > 0)
            {
                bulkCopy(Prefix, 0, result, 0, prefixSize);
            }
            bulkCopy(Data, stringStart, result, prefixSize, Lengths[n]);

            return result;
        }

        public InputStream getStream(int n)
        {
            assert(n >= 0 && n < NumRows);
            final int stringStart = StartOffsets[n];
            if (stringStart < 0)
            {
                return null;
            }
            assert(Lengths[n] >= 0);

            InputStream valueStream = wrapByteBuffer(Data, stringStart, Lengths[n]);
            final int prefixSize = Prefix.remaining();
            if (prefixSize > 0)
            {
                // Yields the prefix bytes and then the value bytes; both streams read the backing
                // arrays directly.
                return new SequenceInputStream(wrapByteBuffer(Prefix, 0, prefixSize), valueStream);
            }
            else
            {
                return valueStream;
            }
        }

        /**
         * Returns false for a null row without writing anything, otherwise writes prefix then row
         * bytes and returns true.
         */
        public boolean pushToStream(int n, OutputStream outputStream) throws IOException
        {
            assert(n >= 0 && n < NumRows);
            final int stringStart = StartOffsets[n];
            if (stringStart < 0)
            {
                return false;
            }
            assert(Lengths[n] >= 0);
            final int prefixSize = Prefix.remaining();
            if (prefixSize > 0)
            {
                pushToStream(Prefix, 0, prefixSize, outputStream);
            }
            pushToStream(Data, stringStart, Lengths[n], outputStream);
            return true;
        }

        private InputStream wrapByteBuffer(ByteBuffer buffer, int offset, int length)
        {
            // Converts a buffer-relative offset to a backing-array index; for example, offset 3,
            // position 4 and arrayOffset 10 give index 17. array() throws for buffers without an
            // accessible backing array.
            return new ByteArrayInputStream(buffer.array(), offset + buffer.position() + buffer.arrayOffset(), length);
        }

        private void pushToStream(ByteBuffer buffer, int offset, int length, OutputStream outputStream) throws IOException
        {
            outputStream.write(buffer.array(), offset + buffer.position() + buffer.arrayOffset(), length);
        }

        private void bulkCopy(ByteBuffer source, int offset, byte[] dst, int dstPosition, int length)
        {
            System.arraycopy(source.array(), offset + source.position() + source.arrayOffset(), dst, dstPosition, length);
        }

        public static interface Factory<T>
        {
            T build();
        }
    }

    /**
     * ETC has id 0x0 and width -1, which marks variable-width values; Presize in SlickUtil asserts
     * it never receives ETC.
     */
    public static enum ColumnType
    {
        I08 (0x1, 1),
        I16 (0x2, 2),
        I32 (0x3, 4),
        I64 (0x4, 8),
        DBL (0x5, 8),
        U08 (0x6, 1),
        U16 (0x7, 2),
        U32 (0x8, 4),
        U64 (0x9, 8),
        FLT (0xA, 4),
        ETC (0x0, -1);

        private final byte m_typeId;
        private final byte m_typeWidth;

        /**
         * Enum constants are built before this static initializer runs, so values() already holds
         * all eleven types.
         */
        private final static Map<Byte, ColumnType> s_idToType = createIdToTypeMap();

        private static Map<Byte, ColumnType> createIdToTypeMap()
        {
            Map<Byte, ColumnType> idToType = new HashMap<Byte, ColumnType>();

            for (ColumnType type : ColumnType.values())
            {
                idToType.put(type.getTypeId(), type);
            }
            return idToType;
        }

        private ColumnType(int typeId, int typeWidth)
        {
            m_typeId = (byte)typeId;
            m_typeWidth = (byte)typeWidth;
        }

        byte getTypeId()
        {
            return m_typeId;
        }

        byte getTypeWidth()
        {
            return m_typeWidth;
        }

        /**
         * Returns null for an id with no matching type; the byte is boxed to Byte for the lookup.
         */
        public static ColumnType getTypeById(byte id)
        {
            return s_idToType.get(id);
        }

        public static String GetSENVersion(){return SENVersion.VER_PRODUCTVERSION_STR;}
    }
}
