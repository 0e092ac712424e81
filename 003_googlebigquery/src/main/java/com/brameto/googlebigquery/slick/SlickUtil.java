package com.brameto.googlebigquery.slick;

import java.util.BitSet;

public class SlickUtil {

	private static final int MAX_VARINT_SIZE = 5;

	private static final int TYPESIG = 1;
	private static final int FLAGS = 1;
	private static final int NUM_VEC_SIZE = 5; 
	private static final int COL_MIN_WIDTH = 5;
	private static final int COL_BITWIDTH = 1;
	private static final int PREFIX_LEN = MAX_VARINT_SIZE;


	public static String GetSENVersion() {
		return SENVersion.VER_PRODUCTVERSION_STR;
	}

	public SlickUtil() {	}

	/**
	 * Every type gets the same implementation; typeNum is not consulted.
	 */
	public static final SlickColumn createSlickColumn(SlickColumn.ColumnType typeNum) {
		return new SlickColumnImpl();
	}

	public static final int Presize (SlickColumn.ColumnType typeNum, int rows, BitSet nullBits)
	{
		assert(typeNum != SlickColumn.ColumnType.ETC);

		// 2 header bytes, a vector sized for the non-null rows, full width for every row including
		// nulls, and a null bitmap.
		return  2 +
				  estimateNumVecSize(Integer.MAX_VALUE, rows - nullBits.cardinality()) + // 1 vector
				  (rows * typeNum.getTypeWidth()) + // fixed-width values
				  bytesNeeded(rows); // one bit per row
	}

	public static final int Presize (byte[][] arrays, int rows, BitSet nullBits)
	{
		int sizeofptr = 2;
		int sum = 0;
		int maxvalue = 0;
		int srows = rows - nullBits.cardinality();
		
		// total and maximum length of the non-null values
		for (int i = 0; i < rows; i++) {
			if (!nullBits.get(i)) {
				final int sz = arrays[i].length;
				sum += sz;
				if (maxvalue < sz) {
					maxvalue = sz;
				}
			}
		}

		return sizeofptr + sum + (estimateNumVecSize(srows, srows) + PREFIX_LEN + maxvalue
				+ estimateNumVecSize(maxvalue, srows) + bytesNeeded(rows));
	}
	
	private static final int estimateNumVecSize(int maxValue, int rows) {
		return MAX_VARINT_SIZE + 6 + bytesNeeded(bitSize(maxValue) * rows);
	}

	/** Number of bits needed to represent this value. */
	public static int bitSize(int x) {
		return 32 - Integer.numberOfLeadingZeros(x);
	}
	public static int bytesNeeded(int x) {
		return (int) Math.ceil( (x+7) / 8 );
		}

	public static int PutVarUnsignedInt(byte[] enc, int offset, int val)
	{
		int width;
		// Bytes 0x00 and 0x01 stand for themselves; a longer encoding starts with a byte of at
		// least 2, so decoding stays unambiguous.
		if (((val == 0)|| (val == 1))) {
			enc[offset++] = (byte) val;
			return offset;
		}
		
		// 7 payload bits per byte; the lowest bit of the last byte marks the end
		width = ((32 - Integer.numberOfLeadingZeros(val) + 6) / 7);
		offset += width - 1;
		int lastIdx = offset;
		for (int i = width - 1; i >= 0; i--, val >>>= 7){
			enc[offset--] = (byte) ((val & 0x7f) << 1);//least sig trailer bit will be 0
		}
		enc[lastIdx] += 1;//only lowest trailer bit becomes 1
		return lastIdx + 1;
	}

	/**
	 * Returns the offset after the value, then the value.
	 */
	public static final Pair<Integer, Integer> GetVarUnsignedInt(byte[] enc, int offset)
	{
		long ret = enc[offset++] & 0xff;

		if ((ret == 0) || (ret == 1)) {
			return new Pair<Integer, Integer>(offset, (int)ret);
		}
		// Shifting by 7 puts the next byte's top payload bit on the previous zero trailer bit, so
		// payload stays contiguous.
		while ((ret & 1) ==0) // trailer bit 0 means more bytes follow
			ret = (ret << 7) | (enc[offset++] & 0xff);

		ret = ret >>> 1; // remove the trailer bit

		return new Pair<Integer, Integer>(offset, (int)ret);
	}
	
	public static class Pair<K, V> {
		K m_first;
		V m_second;
		
		public Pair(K first, V second) {
			m_first = first;
			m_second = second;
		}
		
		public K getFirst() { return m_first; }
		
		public V getSecond() { return m_second; }
	}
}
