package com.brameto.googlebigquery.client.protocol;

import com.brameto.googlebigquery.client.core.SCDriver;
import com.brameto.googlebigquery.client.exceptions.SCMessageKey;
import com.brameto.googlebigquery.support.exceptions.ErrorException;

import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * A class for abstracting {@code ByteBuffer} with automatically resizing.
 */
public class ResizableByteBuffer {
  /** The default initial size of this buffer. */
  private final static int DEFAULT_INIT_SIZE = 128;

  /** The underlying buffer. */
  private ByteBuffer m_buffer;

  /**
   * Initializes a new instance of the {@code ResizableByteBuffer} class.
   */
  public ResizableByteBuffer() {
    this(DEFAULT_INIT_SIZE);
  }

  /**
   * Initializes a new instance of the {@code ResizableByteBuffer} class with buffer capacity.
   * 
   * @param p_capacity
   *          The buffer capacity.
   */
  public ResizableByteBuffer(int p_capacity) {
    // ByteBuffer.allocate returns a big-endian heap buffer filled with zeros. The next line
    // switches it to little-endian, so every multi-byte get and put uses that order. A negative
    // capacity throws IllegalArgumentException.
    m_buffer = ByteBuffer.allocate(p_capacity);
    m_buffer.order(ByteOrder.LITTLE_ENDIAN);
  }

  /**
   * Initializes a new instance of the {@code ResizableByteBuffer} class with bytes.
   * 
   * @param p_bytes
   *          The bytes.
   */
  public ResizableByteBuffer(byte[] p_bytes) {
    // wrap shares p_bytes instead of copying it, so writes appear in the caller's array until a
    // growing put moves the data to a new buffer. Position starts at 0 and limit at
    // p_bytes.length.
    m_buffer = ByteBuffer.wrap(p_bytes);
    m_buffer.order(ByteOrder.LITTLE_ENDIAN);
  }

  /**
   * Initializes a new instance of the {@code ResizableByteBuffer} class with {@code ByteBuffer}.
   * 
   * @param p_buffer
   *          The underlying {@code ByteBuffer}.
   * @throws ErrorException
   *           If the self-check fails.
   */
  public ResizableByteBuffer(ByteBuffer p_buffer) throws ErrorException {
    // Check if the buffer has an array. Most operations like get, put ...etc.
    // require the buffer to have a backing array. If it is a direct buffer
    // an exception is thrown.
    if (!p_buffer.hasArray()) {
      // hasArray is also false for read-only heap buffers, so those are rejected here too.
      throw SCDriver.s_SCExceptionBuilder.createGeneralException(
          SCMessageKey.INTERNAL_ERROR.name());
    }

    // The buffer is taken as it is: its position, limit and byte order are kept, while the other
    // constructors force little-endian. A later growth in allow() always produces a little-endian
    // buffer.
    m_buffer = p_buffer;
  }

  /**
   * Allows for the reading or writing of a given number of positions from the current position.
   * Automatically resizes the buffer if don't have the space or can shrink the window.
   * 
   * @param p_size
   *          The size to allow for.
   */
  public void allow(int p_size) {
    // This is checked only when assertions are enabled. Otherwise a negative size goes straight
    // into the arithmetic below.
    assert p_size >= 0;

    // Calculate the position we want to be at.
    int move_to = p_size + m_buffer.position();

    // Make sure our buffer window is large enough. The limit is allowed to be
    // smaller then the capacity, hence the condition.
    if (m_buffer.capacity() > m_buffer.limit()) {
      // When the limit is below capacity it becomes exactly position + p_size, capped at capacity.
      // This can also lower the limit: limit 100, position 10 and p_size 4 give limit 14. A limit
      // already at capacity is left alone.
      m_buffer.limit(Math.min(move_to, m_buffer.capacity()));
    }

    // Make sure we haven't moved out of bounds.
    if (m_buffer.remaining() < p_size) {
      // Create a 1.5x larger buffer.
      int lNewLen = m_buffer.capacity() * 3 / 2 + 1;

      // Growing by 1.5x may still be too small for a large request. Capacity 128, position 120 and
      // p_size 500 give 193, so move_to, 620, is used instead.
      if (lNewLen < move_to) {
        lNewLen = move_to;
      }

      ByteBuffer lNewBuf = ByteBuffer.allocate(lNewLen);
      lNewBuf.order(ByteOrder.LITTLE_ENDIAN);

      // Copy over content and limit.
      m_buffer.flip();
      // After the copy, the new buffer's position equals the old position and its limit is the new
      // capacity, so writing continues where it stopped.
      lNewBuf.put(m_buffer);
      // Replacing the buffer discards any mark. ByteBuffer references handed out earlier by
      // getBuffer() no longer see new writes.
      m_buffer = lNewBuf;
    }
  }

  /**
   * Flips the underlying buffer.
   * 
   * @return The flipped buffer.
   */
  public final ResizableByteBuffer flip() {
    // Sets the limit to the position and the position to 0, so the bytes written so far can be
    // read back.
    m_buffer.flip();

    return this;
  }

  /**
   * Gets the underlying buffer.
   * 
   * @return The underlying buffer.
   */
  public ByteBuffer getBuffer() {
    // The returned object is replaced whenever a put grows the buffer. Fetch it again after
    // writing rather than holding on to it.
    return m_buffer;
  }

  /**
   * Gets a {@code byte} value from the underlying buffer.
   * 
   * @return {@code byte} value.
   */
  public byte getByte() {
    return m_buffer.get();
  }

  /**
   * Gets a {@code double} value from the underlying buffer.
   * 
   * @return {@code double} value.
   */
  public double getDouble() {
    return m_buffer.getDouble();
  }

  /**
   * Gets a {@code float} value from the underlying buffer.
   * 
   * @return {@code float} value.
   */
  public float getFloat() {
    return m_buffer.getFloat();
  }

  /**
   * Gets a {@code boolean} value from the underlying buffer.
   * 
   * @return {@code boolean} value.
   */
  public boolean getBoolean() {
    // Any nonzero byte reads as true, not just 1.
    return m_buffer.get() != 0;
  }

  /**
   * Gets a {@code SInt8} value from the underlying buffer.
   * 
   * @return {@code SInt8} value.
   */
  public byte getSInt8() {
    return m_buffer.get();
  }

  /**
   * Gets a {@code UInt8} value from the underlying buffer.
   * 
   * @return {@code UInt8} value.
   */
  public short getUInt8() {
    return NumberUtils.byteToUInt8(m_buffer.get());
  }

  /**
   * Gets a {@code SInt16} value from the underlying buffer.
   * 
   * @return {@code SInt16} value.
   */
  public short getSInt16() {
    return m_buffer.getShort();
  }

  /**
   * Gets a {@code UInt16} value from the underlying buffer.
   * 
   * @return {@code UInt16} value.
   */
  public int getUInt16() {
    return NumberUtils.shortToUInt16(m_buffer.getShort());
  }

  /**
   * Gets a {@code SInt32} value from the underlying buffer.
   * 
   * @return {@code SInt32} value.
   */
  public int getSInt32() {
    return m_buffer.getInt();
  }

  /**
   * Gets a {@code UInt32} value from the underlying buffer.
   * 
   * @return {@code UInt32} value.
   */
  public long getUInt32() {
    return getUInt32(m_buffer);
  }

  /**
   * Gets a {@code UInt32} value from a {@code ByteBuffer}.
   * 
   * @param p_buffer
   *          A {@code ByteBuffer} contains the UInt32.
   * @return {@code UInt32} value.
   */
  public static long getUInt32(ByteBuffer p_buffer) {
    // Reads in p_buffer's own byte order. This method does not force little-endian.
    return NumberUtils.intToUInt32(p_buffer.getInt());
  }

  /**
   * Gets a {@code SInt64} value from the underlying buffer.
   * 
   * @return {@code SInt64} value.
   */
  public long getSInt64() {
    return m_buffer.getLong();
  }

  /**
   * Gets a {@code UInt64} value from the underlying buffer.
   * 
   * @return {@code UInt64} value.
   */
  public BigInteger getUInt64AsBigInteger() {
    return NumberUtils.longToUInt64(m_buffer.getLong());
  }

  /**
   * Gets a {@code UInt64} value from the underlying buffer.
   * <p>
   * This method may corrupt the UInt64 value, user {@link #getUInt64AsBigInteger} instead.
   * 
   * @see #getUInt64AsBigInteger
   * @return {@code UInt64} value.
   */
  public long getUInt64() {
    // Values above Long.MAX_VALUE come back negative in two's complement; for example, 2^64 - 1
    // reads as -1.
    return m_buffer.getLong();
  }

  /**
   * Gets a variable length {@code boolean} value.
   * 
   * @return The variable length {@code boolean} value.
   */
  public boolean getVarBoolean() {
    int lVal = RazorVarint.GetVarInt(m_buffer);

    // The assert fires only with assertions enabled. Otherwise any nonzero value is returned as
    // true.
    if (lVal != 0 && lVal != 1) {
      assert false : "Invalid boolean value.";
    }

    return lVal != 0;
  }

  /**
   * Gets a variable length {@code SInt8} value.
   * 
   * @return The variable length {@code SInt8} value.
   */
  public byte getVarSInt8() {
    // The narrowing cast keeps the low 8 bits, so a decoded value outside -128..127 wraps without
    // error.
    return (byte) RazorVarint.GetVarInt(m_buffer);
  }

  /**
   * Gets a variable length {@code UInt8} value.
   * 
   * @return The variable length {@code UInt8} value.
   */
  public short getVarUInt8() {
    // The cast keeps the low 16 bits, so decoded values above 32767 turn negative.
    return (short) RazorVarint.GetVarUnsInt(m_buffer);
  }

  /**
   * Gets a variable length {@code SInt16} value.
   * 
   * @return The variable length {@code SInt16} value.
   */
  public short getVarSInt16() {
    return (short) RazorVarint.GetVarInt(m_buffer);
  }

  /**
   * Gets a variable length {@code UInt16} value.
   * 
   * @return The variable length {@code UInt16} value.
   */
  public int getVarUInt16() {
    return RazorVarint.GetVarUnsInt(m_buffer);
  }

  /**
   * Gets a variable length {@code SInt32} value.
   * 
   * @return The variable length {@code SInt32} value.
   */
  public int getVarSInt32() {
    return RazorVarint.GetVarInt(m_buffer);
  }

  /**
   * Gets a variable length {@code UInt32} value.
   * 
   * @return The variable length {@code UInt32} value.
   */
  public long getVarUInt32() {
    return getVarUInt32(m_buffer);
  }

  /**
   * Gets a variable length {@code UInt32} value from a {@code ByteBuffer}.
   * 
   * @param p_buffer
   *          A {@code ByteBuffer} contains the UInt32.
   * @return The variable length {@code UInt32} value.
   */
  public static long getVarUInt32(ByteBuffer p_buffer) {
    return NumberUtils.intToUInt32(RazorVarint.GetVarUnsInt(p_buffer));
  }

  /**
   * Gets a variable length {@code SInt64} value.
   * 
   * @return The variable length {@code SInt64} value.
   */
  public long getVarSInt64() {
    return RazorVarint.GetVarLong(m_buffer);
  }

  /**
   * Gets a variable length {@code UInt64} value.
   * 
   * @return The variable length {@code UInt64} value.
   */
  public long getVarUInt64() {
    return RazorVarint.GetVarUnsLong(m_buffer);
  }

  /**
   * Reads bytes from the buffer.
   * 
   * @param p_bytes
   *          The buffer to read the bytes to.
   */
  public void get(byte[] p_bytes) {
    m_buffer.get(p_bytes);
  }

  /**
   * Gets the index of the next byte to be read from or written to.
   * 
   * @return The index of the next byte to be read from or written to.
   */
  public int position() {
    return m_buffer.position();
  }

  /**
   * Sets the index of the next byte to be read from or written to.
   * 
   * @param p_position
   *          The index of the next byte to be read from or written to.
   */
  public void position(int p_position) {
    // ByteBuffer throws if p_position is beyond the limit, and it discards a mark that lies past
    // the new position.
    m_buffer.position(p_position);
  }

  /**
   * Gets the index of the next byte not to be read from or written to.
   * 
   * @return The index of the next byte not to be read from or written to.
   */
  public int limit() {
    return m_buffer.limit();
  }

  /**
   * Sets the index of the next byte not to be read from or written to.
   * 
   * @param p_limit
   *          The index of the next byte not to be read from or written to.
   */
  public void limit(int p_limit) {
    // If the position is past the new limit, ByteBuffer moves it back to the limit.
    m_buffer.limit(p_limit);
  }

  /**
   * Returns the number of bytes between the current position and the limit.
   * 
   * @return The number of bytes between the current position and the limit.
   */
  public int remaining() {
    return m_buffer.remaining();
  }

  /**
   * Writes a {@code double} value into the underlying buffer.
   * 
   * @param p_val
   *          The {@code double} value to write to the buffer.
   * @return This buffer.
   */
  public ResizableByteBuffer putDouble(double p_val) {
    // Space must be reserved first because ByteBuffer.putDouble throws BufferOverflowException
    // instead of growing. Every put below follows the same allow-then-write order.
    allow(8);

    m_buffer.putDouble(p_val);

    return this;
  }

  /**
   * Writes a {@code float} value into the underlying buffer.
   * 
   * @param p_val
   *          The {@code float} value to write to the buffer.
   * @return This buffer.
   */
  public ResizableByteBuffer putFloat(float p_val) {
    allow(4);

    m_buffer.putFloat(p_val);

    return this;
  }

  /**
   * Writes a {@code boolean} value into the underlying buffer.
   * 
   * @param p_val
   *          The {@code boolean} value to write to the buffer.
   * @return This buffer.
   */
  public ResizableByteBuffer putBoolean(boolean p_val) {
    allow(1);

    m_buffer.put((byte) (p_val ? 1 : 0));

    return this;
  }

  /**
   * Writes a {@code byte} value into the underlying buffer.
   * 
   * @param p_val
   *          The {@code byte} value to write to the buffer.
   * @return This buffer.
   */
  public ResizableByteBuffer putByte(byte p_val) {
    allow(1);

    m_buffer.put(p_val);

    return this;
  }

  /**
   * Writes a {@code SInt8} value into the underlying buffer.
   * 
   * @param p_val
   *          The {@code SInt8} value to write to the buffer.
   * @return This buffer.
   */
  public ResizableByteBuffer putSInt8(byte p_val) {
    allow(1);

    m_buffer.put(p_val);

    return this;
  }

  /**
   * Writes a {@code UInt8} value into the underlying buffer.
   * 
   * @param p_val
   *          The {@code UInt8} value to write to the buffer.
   * @return This buffer.
   */
  public ResizableByteBuffer putUInt8(short p_val) {
    allow(1);

    m_buffer.put(NumberUtils.uInt8ToByte(p_val));

    return this;
  }

  /**
   * Writes a {@code SInt16} value into the underlying buffer.
   * 
   * @param p_val
   *          The {@code SInt16} value to write to the buffer.
   * @return This buffer.
   */
  public ResizableByteBuffer putSInt16(short p_val) {
    allow(2);

    m_buffer.putShort(p_val);

    return this;
  }

  /**
   * Writes a {@code UInt16} value into the underlying buffer.
   * 
   * @param p_val
   *          The {@code UInt16} value to write to the buffer.
   * @return This buffer.
   */
  public ResizableByteBuffer putUInt16(int p_val) {
    allow(2);

    m_buffer.putShort(NumberUtils.uInt16ToShort(p_val));

    return this;
  }

  /**
   * Writes a {@code SInt32} value into the underlying buffer.
   * 
   * @param p_val
   *          The {@code SInt32} value to write to the buffer.
   * @return This buffer.
   */
  public ResizableByteBuffer putSInt32(int p_val) {
    allow(4);

    m_buffer.putInt(p_val);

    return this;
  }

  /**
   * Writes a {@code UInt32} value into the underlying buffer.
   * 
   * @param p_val
   *          The {@code UInt32} value to write to the buffer.
   * @return This buffer.
   */
  public ResizableByteBuffer putUInt32(long p_val) {
    allow(4);

    m_buffer.putInt(NumberUtils.uInt32ToInt(p_val));

    return this;
  }

  /**
   * Writes a {@code SInt64} value into the underlying buffer.
   * 
   * @param p_val
   *          The {@code SInt64} value to write to the buffer.
   * @return This buffer.
   */
  public ResizableByteBuffer putSInt64(long p_val) {
    allow(8);

    m_buffer.putLong(p_val);

    return this;
  }

  /**
   * Writes a {@code UInt64} value into the underlying buffer.
   * 
   * @param p_val
   *          The {@code UInt64} value to write to the buffer.
   * @return This buffer.
   */
  public ResizableByteBuffer putUInt64FromBigInteger(BigInteger p_val) {
    allow(8);

    m_buffer.putLong(NumberUtils.uInt64ToLong(p_val));

    return this;
  }

  /**
   * Writes a {@code UInt64} value into the underlying buffer.
   * 
   * @param p_val
   *          The {@code UInt64} value to write to the buffer.
   * @return This buffer.
   */
  public ResizableByteBuffer putUInt64(long p_val) {
    allow(8);

    m_buffer.putLong(p_val);

    return this;
  }

  /**
   * Writes variable length {@code boolean} value into the underlying buffer.
   * 
   * @param p_val
   *          The variable length {@code boolean} value to write to the buffer.
   * @return This buffer.
   */
  public ResizableByteBuffer putVarBoolean(boolean p_val) {
    // RazorVarint writes straight into m_buffer, so each varint reserve must cover its longest
    // output. The sizes 2, 3, 5 and 10 are 8, 16, 32 and 64 bits at 7 bits per byte, rounded up.
    allow(2);

    RazorVarint.PutVarInt(m_buffer, p_val ? 1 : 0);

    return this;
  }

  /**
   * Writes variable length {@code SInt8} value into the underlying buffer.
   * 
   * @param p_val
   *          The variable length {@code SInt8} value to write to the buffer.
   * @return This buffer.
   */
  public ResizableByteBuffer putVarSInt8(byte p_val) {
    allow(2);

    RazorVarint.PutVarInt(m_buffer, p_val);

    return this;
  }

  /**
   * Writes variable length {@code UInt8} value into the underlying buffer.
   * 
   * @param p_val
   *          The variable length {@code UInt8} value to write to the buffer.
   * @return This buffer.
   */
  public ResizableByteBuffer putVarUInt8(short p_val) {
    allow(2);

    RazorVarint.PutVarUns(m_buffer, p_val);

    return this;
  }

  /**
   * Writes variable length {@code SInt16} value into the underlying buffer.
   * 
   * @param p_val
   *          The variable length {@code SInt16} value to write to the buffer.
   * @return This buffer.
   */
  public ResizableByteBuffer putVarSInt16(short p_val) {
    allow(3);

    RazorVarint.PutVarInt(m_buffer, p_val);

    return this;
  }

  /**
   * Writes a {@code UInt16} value into the underlying buffer.
   * 
   * @param p_val
   *          The {@code UInt16} value to write to the buffer.
   * @return This buffer.
   */
  public ResizableByteBuffer putVarUInt16(int p_val) {
    allow(3);

    RazorVarint.PutVarUns(m_buffer, p_val);

    return this;
  }

  /**
   * Writes a {@code SInt32} value into the underlying buffer.
   * 
   * @param p_val
   *          The {@code SInt32} value to write to the buffer.
   * @return This buffer.
   */
  public ResizableByteBuffer putVarSInt32(int p_val) {
    allow(5);

    RazorVarint.PutVarInt(m_buffer, p_val);

    return this;
  }

  /**
   * Writes a {@code UInt32} value into the underlying buffer.
   * 
   * @param p_val
   *          The {@code UInt32} value to write to the buffer.
   * @return This buffer.
   */
  public ResizableByteBuffer putVarUInt32(long p_val) {
    allow(5);

    RazorVarint.PutVarUns(m_buffer, p_val);

    return this;
  }

  /**
   * Writes a {@code SInt64} value into the underlying buffer.
   * 
   * @param p_val
   *          The {@code SInt64} value to write to the buffer.
   * @return This buffer.
   */
  public ResizableByteBuffer putVarSInt64(long p_val) {
    // When the limit is below capacity, allow() sets it to exactly position + 10. An encoding
    // longer than that would overflow.
    allow(10);

    RazorVarint.PutVarLong(m_buffer, p_val);

    return this;
  }

  /**
   * Writes a {@code UInt64} value into the underlying buffer.
   * 
   * @param p_val
   *          The {@code UInt64} value to write to the buffer.
   * @return This buffer.
   */
  public ResizableByteBuffer putVarUInt64(long p_val) {
    allow(10);

    RazorVarint.PutVarUns(m_buffer, p_val);

    return this;
  }

  /**
   * Writes bytes into the buffer.
   * 
   * @param p_bytes
   *          The bytes to write to the buffer.
   * @return This buffer.
   */
  public ResizableByteBuffer put(byte[] p_bytes) {
    allow(p_bytes.length);

    m_buffer.put(p_bytes);

    return this;
  }

  /**
   * Writes {@code ByteBuffer} into the buffer.
   * 
   * @param p_buffer
   *          The {@code ByteBuffer} to write to the buffer.
   * @return This buffer.
   */
  public ResizableByteBuffer put(ByteBuffer p_buffer) {
    // remaining() is read before the copy. The put then advances p_buffer's position to its limit.
    allow(p_buffer.remaining());

    m_buffer.put(p_buffer);

    return this;
  }

  /**
   * Clear the buffer to prepare it to receive new bytes.
   */
  public void clear() {
    // Resets the position to 0 and the limit to capacity without zeroing any bytes, and discards
    // the mark.
    m_buffer.clear();
  }

  /**
   * Tells whether or not there are any elements between the current position and the limit.
   * 
   * @return {@code true} if, and only if, there is at least one element remaining in this buffer
   */
  public boolean hasRemaining() {
    return m_buffer.hasRemaining();
  }

  /**
   * Marks the current position of the underlying buffer.
   */
  public void mark() {
    // The mark is held by the current ByteBuffer. After a put that grows the buffer, reset()
    // throws InvalidMarkException.
    m_buffer.mark();
  }

  /**
   * Resets the position of the underlying buffer.
   */
  public void reset() {
    m_buffer.reset();
  }
}
