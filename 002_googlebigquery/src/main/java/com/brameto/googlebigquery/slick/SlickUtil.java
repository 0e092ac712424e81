package com.brameto.googlebigquery.slick;

import com.brameto.googlebigquery.slick.SlickColumn.ColumnType;

import java.util.BitSet;

public class SlickUtil
{
    public static String GetSENVersion(){return SENVersion.VER_PRODUCTVERSION_STR;}

    private final static int MAX_VARINT_SIZE = 5;
    private final static int TYPESIG = 1;
    private final static int FLAGS = 1;
    private final static int NUM_VEC_SIZE = MAX_VARINT_SIZE;
    private final static int COL_MIN_WIDTH = 5;
    private final static int COL_BITWIDTH = 1;
    private final static int PREFIX_LEN = 5;

    /**
     * type is not used, so every type gets the same implementation.
     */
    public static final SlickColumn createSlickColumn(ColumnType type)
    {
        return new SlickColumnImpl();
    }

    /**
     * Slick uses an estimate to help avoid re-allocating dst_arr.
     */
    public final static int Presize( ColumnType  type,        int  vector_len,         BitSet nulls)
    {
        assert type != ColumnType.ETC;
        int val_width = type.getTypeWidth();
        int max_size = TYPESIG + FLAGS;
        int non_nulls = vector_len - nulls.cardinality();
        max_size += estimateNumVecSize(Integer.MAX_VALUE, non_nulls);
        max_size += vector_len * val_width;
        max_size += bytesNeeded(vector_len);
        return max_size;
    }

    /**
     * Presize string and byte arrays.
     */
    public final static int Presize( byte[][] values, int vector_len, BitSet nulls )
    {
        int max_size = TYPESIG + FLAGS;
        int non_nulls = vector_len - nulls.cardinality();
        int max_len = 0;
        int val_width = 0;

        // compute size of non-Null values
        // compute max value length as well
        for ( int i = 0; i < vector_len; ++i )
        {
            // Values of null rows are never read, so they may be null.
            if ( nulls.get( i ) ) continue;
            val_width += values[ i ].length;
            if ( max_len < values[ i ].length )
            {
                max_len = values[ i ].length;
            }
        }

        // make soft est. of # of bytes for the vector size,
        // or # of old-style ETC lengths
        max_size += estimateNumVecSize( non_nulls, non_nulls );

        // this is for number of values per block
        max_size += NUM_VEC_SIZE;

        // based on max value length for one ETC block's values

        max_size += max_len;

        // based on est. # of bytes for vector size of max length
        max_size += estimateNumVecSize( max_len, non_nulls );

        // add # of bytes for nulls
        max_size += bytesNeeded( vector_len );
        return max_size + val_width;
    }

    private final static int estimateNumVecSize(int max_num, int num_val )
    {
        int ent_bit_size = bitSize(max_num);
        return (1 + NUM_VEC_SIZE + MAX_VARINT_SIZE + bytesNeeded(num_val * ent_bit_size));
    }

    /**
     * Bits needed for maxNum: 5 gives 3, 0 gives 0, and a negative value gives 32.
     */
    public static int bitSize(int maxNum)
    {
        return 32 - Integer.numberOfLeadingZeros(maxNum);
    }

    /**
     * Takes a bit count. The integer division already rounds up, so Math.ceil changes nothing: 9
     * bits give 2 bytes, and 0 bits give 0.
     */
    public static int bytesNeeded(int bits)
    {
        return (int)Math.ceil((bits+7)/8);
    }

    /**
     * Dynamic-size unsigned int encoding: 7 LS-bits encoded per byte,
     * the last byte has 1 in its right-most bit, the others 0
     *
     * @return  updated dst_arr_offset
     */
    public static int PutVarUnsignedInt(byte dst_arr[], int dst_arr_offset, int value)
    {
        // 0 and 1 are stored raw. Any other value's first byte is at least 2, so the decoder can
        // tell the cases apart.
        if ( value == 0 || value == 1 )
        {
            dst_arr[ dst_arr_offset++ ] = (byte)value;
        }
        else
        {
            int num_bits_needed = 32 - Integer.numberOfLeadingZeros(value);
            int num_bytes_needed = (num_bits_needed + 6) / 7;

            dst_arr_offset += ( num_bytes_needed - 1);
            int final_offset = dst_arr_offset;

            // Groups are written most significant first: 300 becomes bytes 4 and 89, and the last
            // byte carries the end bit. Negative values take 5 bytes.
            for (;  dst_arr_offset >= final_offset - num_bytes_needed + 1; dst_arr_offset--)
            {
                dst_arr[ dst_arr_offset ] = (byte)( ( value & 0x7F ) << 1 );
                value = value >>> 7;
            }

            ++dst_arr[ final_offset ];
            dst_arr_offset = final_offset + 1;
        }

        return dst_arr_offset;
    }

    /**
     * Dynamic size unsigned int decoding: 7 LS-bits decoded per byte,
     * the last byte has 1 in its right-most bit, the others 0
     *
     * @return         pair of the offset after the value and the decoded value
     */
    public static final Pair<Integer, Integer> GetVarUnsignedInt(byte[] src_arr, int src_arr_offset)
    {
        // Shifts in bytes until one has its low bit set, then drops that bit: bytes 4 and 89 give
        // (4 << 7 | 89) >>> 1 = 300. The long keeps all 35 bits of a 5-byte value.
        long ret_value =  0xFFL & src_arr[src_arr_offset++];

        if (ret_value == 0 || ret_value == 1)
        {
            return new Pair<Integer, Integer>(src_arr_offset, (int) ret_value);
        }

        while ((ret_value & 0x1L) == 0)
        {
            ret_value = ret_value << 7 | ( (0xFFL & src_arr[src_arr_offset++]) );
        }

        return new Pair<Integer, Integer>(src_arr_offset, (int) (ret_value >>> 1L));
    }

    /**
     * Plain holder. GetVarUnsignedInt returns the next offset as first and the value as second.
     */
    static public class Pair<K, V>
    {
        K m_first;
        V m_second;

        public Pair(K first, V second)
        {
            m_first = first;
            m_second = second;
        }

        public K getFirst()
        {
            return m_first;
        }

        public V getSecond()
        {
            return m_second;
        }
    }
}
