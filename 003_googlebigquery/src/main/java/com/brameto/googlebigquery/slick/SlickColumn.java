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

/**
 * Interface for the Slick compression algorithm in Java.
 */
public interface SlickColumn {


	/**
	 * Return the current SEN version
	 * 
	 * @return The current SEN version
	 */
	public String GetSENVersion();

	/**
	 * Slick compression method for integer data.
	 * 
	 * @param enc the array to write the data to
	 * @param off Write-at offset in enc
	 * @param vals the data that is to be compressed
	 * @param sorted whether the input list is sorted in increasing order 
	 * @param len the number of elements to compress (maximum length is vals.length)
	 * @return the final write position in enc after writing data 
	 */
	public int compress(byte[] enc, int off, long[] vals, boolean sorted, int len, BitSet nullBits);
	/**
	 * Same contract as the long overload, for narrower integer element types.
	 */
	public int compress(byte[] enc, int off, int[] vals, boolean sorted, int len, BitSet nullBits);
	public int compress(byte[] enc, int off, short[] vals, boolean sorted, int len, BitSet nullBits);
	public int compress(byte[] enc, int off, byte[] vals, boolean sorted, int len, BitSet nullBits);

	/**
	 * Slick compression method for floating point data.
	 * 
	 * @param enc the array to write the data to
	 * @param vals the data that is to be compressed
	 * @param len the number of elements to compress (must be in vals[0..len]);
	 * @return the final write position in enc after writing data
	 */
	public int compress(byte[] enc, int off, float[] vals, int len, BitSet nullBits);

	/**
	 * Slick compression method for double data.
	 * 
	 * @param enc the array to write the data to
	 * @param vals the data that is to be compressed
	 * @param len the number of elements to compress (must be in vals[0..len]);
	 * @return the final write position in enc after writing data
	 */
	public int compress(byte[] enc, int off, double[] vals, int len, BitSet nullBits);

	/**
	 * Compression method for byte[][] values.
	 * 
	 * @param enc the array to write the data to
	 * @param offset the position in enc to start writing from
	 * @param vals the data that is to be compressed
	 * @param len the number of elements to compress (maximum is vals.length)
	 * @return the final write position in enc after writing data
	 */
	public int compress(byte[] enc, int offset, byte[][] vals, int len, BitSet nullBits);

	/**
	 * Slick decompression method for integer data.
	 * 
	 * @param dec the array to read the data from
	 * @param off the position in dec to start reading from
	 * @param vals the output vector
	 * @param sorted whether the output is sorted
	 * @param nullBits null mask
	 * @return dec's final read position after decompressing data
	 */
	public int decompress(byte[] dec, int off, long[] vals, boolean sorted, int len, BitSet nullBits);
	public int decompress(byte[] dec, int off, int[] vals, boolean sorted, int len, BitSet nullBits);
	public int decompress(byte[] dec, int off, short[] vals, boolean sorted, int len, BitSet nullBits);
	public int decompress(byte[] dec, int off, byte[] vals, boolean sorted, int len, BitSet nullBits);

	/**
	 * Slick decompression method for float data.
	 * 
	 * @param dec the array to read the data from
	 * @param off index in dec to start decompression
	 * @param vals the output vector
	 * @return dec's final read position after decompressing data
	 */
	public int decompress(byte[] dec, int off, float[] vals, int len, BitSet nullBits);

	/**
	 * Slick decompression method for double data.
	 * 
	 * @param dec the array to read the data from
	 * @param off index in dec to start decompression
	 * @param vals the output vector
	 * @return dec's final read position after decompressing data
	 */
	public int decompress(byte[] dec, int off, double[] vals, int len, BitSet nullBits);

	/**
	 * Slick decompression method for byte[][] (ETC) data.
	 * 
	 * @param dec the array to read the data from
	 * @param off index in dec to start decompression
	 * @param desiredObjtype the object type desired by the caller
	 * @param input the vector to fill
	 * @return dec's final read position after decompressing data
	 */
	public <T> int decompress(byte[] dec, int off, int len, Class<T> desiredObjtype, DecompressedETCColumn<T> input, BitSet nullBits);

	/**
	 * Output for ETC decompression.
	 */
	final class DecompressedETCColumn<T> {

		/**
		 * Bytes shared by every non-null row and emitted before each row's own bytes; remaining()
		 * gives the prefix length.
		 */
		ByteBuffer	Prefix;
		/**
		 * Row bytes; StartOffsets are measured from Data's position.
		 */
		ByteBuffer	Data;

		/**
		 * points to start of object, length of object. if the start offset is negative, then object is null
		 */
		int []   StartOffsets, Lengths;
		/**
		 * contains previously-created objects, and the deduplication map
		 * (if null, do not perform deduplication)
		 */
		T[]   MappedValues;
		/**
		 * Maps a row to its slot in MappedValues; a negative entry marks a null row.
		 */
		int []   DeduplicationMap;

		int      NumRows;

		public interface Factory<S> {
			S build();
		}

		/**
		 * Offsets, lengths and deduplication arrays are left as they are.
		 */
		public void clear() {
			Prefix   = null;
			Data     = null;
			NumRows  = 0;
		}

		/**
		 * @param rowNum the row to get.
		 * @param tracer the stream the row's bytes are written to before building.
		 * @param factory the factory to use for producing the T.
		 * @return the value of the row
		 */
		public T getOrCreate(int rowNum, OutputStream tracer, Factory<T> factory) throws IOException {
			assert rowNum >= 0 && rowNum < NumRows;

			int delegateIndex;
			if (DeduplicationMap != null) {
				// With deduplication, nullness comes from the map rather than StartOffsets.
				delegateIndex = DeduplicationMap[rowNum];
				if (delegateIndex < 0) return null;
			}
			else {
				// Without deduplication, a start offset of -1 marks a null row here.
				if (StartOffsets[rowNum] == -1) return null;
				delegateIndex = rowNum;
			}

			return getOrCreateNonNull(rowNum, delegateIndex, tracer, factory);
		}

		/**
		 * @param delegateIndex the index of the deduplicated value for this row
		 * @return the value of the row
		 */
		private T getOrCreateNonNull(int rowNum, int delegateIndex, OutputStream tracer, Factory<T> factory) throws IOException {
			// Rows sharing a slot reuse the first object built, so the factory is not called and
			// the tracer gets nothing.
			if (DeduplicationMap != null && MappedValues[delegateIndex] != null) {
				return MappedValues[delegateIndex];
			}

			// Writes the row's own bytes, prefix first, to tracer before build is called.
			pushToStream(rowNum, tracer);

			T result = factory.build();
			assert result != null;

			// Objects are cached only with deduplication; otherwise each call builds a new one.
			if (DeduplicationMap != null)
				MappedValues[delegateIndex] = result;

			return result;
		}

		/**
		 * @param rowNum the row to get.
		 * @return the bytes of the row, or null if the row is null
		 */
		public byte[] getByteArray(int rowNum) {
			assert rowNum >= 0 && rowNum < NumRows;

			int dataOffset = StartOffsets[rowNum];
			// negative offset means object is null
			if (dataOffset < 0) return null;

			int length = Lengths[rowNum];
			assert length >= 0;

			int prefixLength = Prefix.remaining();

			// Example: a 3-byte prefix and a 5-byte row give an 8-byte array.
			byte[] result = new byte[prefixLength + length];

			if (prefixLength > 0) {
				bulkCopy(Prefix, 0, result, 0, prefixLength);
			}

			bulkCopy(Data, dataOffset, result, prefixLength, length);

			return result;
		}


		public InputStream getStream(int rowNum) {
			assert rowNum >= 0 && rowNum < NumRows;

			int dataOffset = StartOffsets[rowNum];
			// negative offset means object is null
			if (dataOffset < 0) return null;

			int length = Lengths[rowNum];
			assert length >= 0;

			// ByteArrayInputStream reads the backing array in place, so nothing is copied.
			InputStream dataStream = wrapByteBuffer(Data, dataOffset, length);

			int prefixLength = Prefix.remaining();
			if (prefixLength > 0) {
				return new SequenceInputStream(wrapByteBuffer(Prefix, 0, prefixLength), dataStream);
			}

			return dataStream;
		}


		/**
		 * @return false if the row is null
		 */
		public boolean pushToStream(int rowNum, OutputStream stream) throws IOException {
			assert rowNum >= 0 && rowNum < NumRows;

			int dataOffset = StartOffsets[rowNum];
			// negative offset means object is null
			if (dataOffset < 0) return false;

			int length = Lengths[rowNum];
			assert length >= 0;

			int prefixLength = Prefix.remaining();
			if (prefixLength > 0) {
				pushToStream(Prefix, 0, prefixLength, stream);
			}

			pushToStream(Data, dataOffset, length, stream);

			return true;
		}


		private InputStream wrapByteBuffer(ByteBuffer ByteBuffer, int off, int len) {

			// Needs array-backed buffers, since array() throws for read-only or non-array buffers;
			// the buffer's position is left unchanged.
			return new ByteArrayInputStream(
					ByteBuffer.array(), ByteBuffer.position() + ByteBuffer.arrayOffset() + off, len);
		}


		private void pushToStream(ByteBuffer ByteBuffer, int off, int len, OutputStream stream) throws IOException {

			// Offset is measured from the buffer's position, as in wrapByteBuffer.
			stream.write(ByteBuffer.array(), ByteBuffer.position() + ByteBuffer.arrayOffset() + off, len);
		}

		private void bulkCopy(ByteBuffer src, int srcOffset, byte[] dst, int dstOffset, int length)
		{
			System.arraycopy(src.array(), src.position() + src.arrayOffset() + srcOffset, dst, dstOffset, length);
		}
	}

	/**
	 * The list of ColumnType-identifiers that this package can compress.
	 */
	public enum ColumnType {
		/**
		 * The second argument is the value width in bytes.
		 */
		I08(1,1),
		I16(2,2),
		I32(3,4),
		I64(4,8),
		DBL(5,8),
		U08(6,1),
		U16(7,2),
		U32(8,4),
		U64(9,8),
		FLT(10,4),
		/** values of different lengths are stored as ETC */
		ETC(0,-1);

		/**
		 * Ids must stay unique, since getTypeById looks types up by id.
		 */
		private final byte m_typeId;
		private final byte m_typeWidth;

		/**
		 * Enum constants exist before this static field is set, so values() is complete here.
		 */
		private final static Map<Byte, ColumnType> s_idToType = createIdToTypeMap();

		private static Map<Byte, ColumnType> createIdToTypeMap() {
			HashMap<Byte, ColumnType> result = new HashMap<>();

			for (ColumnType type : values()) {
				result.put(Byte.valueOf(type.getTypeId()), type);
			}

			return result;
		}

		/**
		 * ETC has width -1; Presize asserts it never receives ETC.
		 */
		ColumnType(int typeId, int typeWidth) {
			m_typeId = (byte)typeId;
			m_typeWidth = (byte)typeWidth;
		}

		byte getTypeId() {
			return m_typeId;
		}

		byte getTypeWidth() {
			return m_typeWidth;
		}

		public static ColumnType getTypeById(byte typeId) {

			// The byte is boxed to Byte to match the key type; unknown ids give null.
			return s_idToType.get(typeId);
		}

		public static String GetSENVersion() {
			return SENVersion.VER_PRODUCTVERSION_STR;
		}
	}
}
