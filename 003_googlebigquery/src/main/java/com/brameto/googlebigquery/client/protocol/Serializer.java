package com.brameto.googlebigquery.client.protocol;

import com.brameto.googlebigquery.client.communication.Message;
import com.brameto.googlebigquery.client.communication.MessageHeader;
import com.brameto.googlebigquery.client.core.SCDriver;
import com.brameto.googlebigquery.client.exceptions.SCMessageKey;
import com.brameto.googlebigquery.client.protocol.razorutils.AttributeRecord;
import com.brameto.googlebigquery.client.protocol.slick.AttributeDiagRecordSlicker;
import com.brameto.googlebigquery.client.protocol.slick.AttributeRecordSlicker;
import com.brameto.googlebigquery.client.protocol.slick.IDeslicker;
import com.brameto.googlebigquery.client.protocol.slick.IEnslicker;
import com.brameto.googlebigquery.client.protocol.slick.ISlickFactory;
import com.brameto.googlebigquery.client.protocol.slick.SlickUtils;
import com.brameto.googlebigquery.dsi.core.utilities.ConnSettingResponseMap;
import com.brameto.googlebigquery.dsi.core.utilities.ConnectionSetting;
import com.brameto.googlebigquery.dsi.core.utilities.Variant;
import com.brameto.googlebigquery.dsi.exceptions.IncorrectTypeException;
import com.brameto.googlebigquery.dsi.exceptions.NumericOverflowException;
import com.brameto.googlebigquery.support.ILogger;
import com.brameto.googlebigquery.support.LogUtilities;
import com.brameto.googlebigquery.support.exceptions.ErrorException;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads and writes the Razor wire format: varint-prefixed strings and byte arrays, maps whose
 * count is doubled on the wire, attribute maps and key lists in layouts chosen by op code, and
 * length-prefixed slick chunks. Each writer's field order must match its reader.
 */
public class Serializer implements ISerializer {

	// ------------------
	// Member Variables
	// ------------------

	/**
	 * The protocol tools to use for communication.
	 */
	private final ProtocolTools m_tools;

	/**
	 * The logger to use.
	 */
	private final ILogger m_logger;

	// ------------------
	// Methods
	// ------------------

	/**
	 * Constructor.
	 * 
	 * @param tools
	 *            The protocol tools to use for communication.
	 * @param logger
	 *            The logger to use.
	 */
	public Serializer(final ProtocolTools tools, final ILogger logger) {
		m_tools = tools;
		m_logger = logger;
	}

	/*
	 * Deserialize Methods.
	 */

	@Override
	public Map<String, Variant> deserializeStrAttrMap(final ResizableByteBuffer buffer) throws ErrorException {
		assert (null != buffer);
		final int count = deserializeKeyCount(buffer);
		// If a key repeats, the later value replaces the earlier one.
		final Map<String, Variant> map = new HashMap<String, Variant>(count);
		for (int i = 0; i < count; ++i) {
			final String key = deserializeString(buffer);
			final Variant value = deserializeAttribute(buffer);
			map.put(key, value);
		}
		return map;
	}

	@Override
	public Map<RazorVariantKey, AttributeRecord> deserializeAttrMap(final Message message, final ISlickFactory factory)
			throws ErrorException {
		// SET and GET share one layout per version; any other op code carries no attribute map and
		// is rejected.
		switch (message.m_opCode) {
		case SET:
		case GET:
			return deserializeAttrMapV1(message);
		case SET_V2:
		case GET_V2:
			return deserializeAttrMapV2(message);
		case SET_V3:
		case GET_V3:
			return deserializeAttrMapV3(message);
		case GET_V4:
			return deserializeAttrMapV4(message, factory);
		default:
			// There is no valid role for this op code!
			throw message.m_opCode.getInvalidRequestOpCodeException();
		}
	}

	@Override
	public ConnSettingResponseMap deserializeConnSettingResponseMap(final ResizableByteBuffer buffer)
			throws ErrorException {
		assert (null != buffer);
		final int count = deserializeKeyCount(buffer);
		final ConnSettingResponseMap map = new ConnSettingResponseMap();
		for (int i = 0; i < count; ++i) {
			final String key = deserializeString(buffer);
			final ConnectionSetting value = deserializeConnSetting(buffer);
			map.setProperty(key, value);
		}
		return map;
	}

	@Override
	public ConnectionSetting deserializeConnSetting(final ResizableByteBuffer buffer) throws ErrorException {
		assert (null != buffer);
		// The leading VarUInt32 is read and discarded, but it must still be consumed to reach the
		// label.
		buffer.getVarUInt32();
		final String label = deserializeString(buffer);
		final short settingType = buffer.getVarUInt8();
		final ConnectionSetting connSetting = new ConnectionSetting(settingType);
		connSetting.setLabel(label);
		// The cast holds because deserializeVariantList always builds an ArrayList.
		connSetting.setValues((ArrayList<Variant>) deserializeVariantList(buffer));
		return connSetting;
	}

	@Override
	public int deserializeDeslick(final ResizableByteBuffer buffer, final ISlickDeserializer deserializer)
			throws ErrorException {
		final ByteBuffer deslickBuffer = deserializeDeslick(buffer);
		int size = deslickBuffer.remaining();
		int deslickBufferSize = 4 + size; // deslick buffer size is the
											// deslickBuffer size + 4 bytes for
											// the uint32 that represents this.
		if (null != deserializer && deslickBuffer.hasRemaining()) {
			// The first varint in a non-empty chunk is the row count, and the deserializer gets
			// the slice positioned just after it.
			long numRowsUnsignedVal = ResizableByteBuffer.getVarUInt32(deslickBuffer);
			// The row count is unsigned 32-bit. Anything above Integer.MAX_VALUE would turn
			// negative in the int cast below, so it is rejected with INVALID_SLICK_DATA first.
			if (0 > numRowsUnsignedVal || numRowsUnsignedVal > Integer.MAX_VALUE) {
				throw SCDriver.s_SCExceptionBuilder.createGeneralException(SCMessageKey.INVALID_SLICK_DATA.name(),
						new String[] { "Invalid number of rows: " + numRowsUnsignedVal });
			}
			int numRows = (int) numRowsUnsignedVal;
			deserializer.deserialize(numRows, deslickBuffer);
		} else if (null != deserializer) {
			// Handle the case when the slick chunk is empty
			deserializer.deserializeEmpty();
		}
		// The outer buffer has already been moved past the chunk, so a null deserializer still
		// skips it. The returned size includes the 4-byte prefix.
		return deslickBufferSize;
	}

	@Override
	public ByteBuffer deserializeDeslick(final ResizableByteBuffer buffer) {
		final int size = (int) buffer.getUInt32();
		// The slice shares content with the message buffer and starts at its current position, and
		// no bytes are copied. The limit keeps readers of the slice from running into the next
		// field.
		final ByteBuffer ret = buffer.getBuffer().slice();
		ret.limit(size);
		// Increment position in ResizableByteBuffer
		// In case anyone calls this again, it needs to be deserialized
		// starting at next position
		buffer.position(buffer.position() + size);
		return ret;
	}

	@Override
	public int deserializeDeslick(final ByteBuffer buffer, final IDeslicker deslicker) throws ErrorException {
		final int numBytes = (int) ResizableByteBuffer.getUInt32(buffer);
		// Unlike the ResizableByteBuffer overload, the returned count excludes the 4-byte length
		// prefix.
		final int ret = numBytes;
		if ((null == deslicker) || (0 == numBytes)) {
			// We're ignoring the bytes, so get them out of the buffer
			// Need to increase the position or the next call to
			// deserializeDeslick would start at the beginning of the buffer
			buffer.position(buffer.position() + numBytes);
			if (null != deslicker) {
				deslicker.clear();
			}
		} else {
			// The position is not advanced here; load receives the buffer at the start of the
			// chunk data.
			deslicker.load(buffer);
		}
		return ret;
	}

	@Override
	public void deserializeEmptySlickChunk(final ResizableByteBuffer buffer) throws ErrorException {
		// Only the 4-byte length is consumed. A non-zero length throws INTERNAL_ERROR with the
		// chunk's bytes still unread.
		final int slickChunkSize = (int) buffer.getUInt32();
		if (0 != slickChunkSize) {
			logAndThrow("Serialized slick chunk was non-empty!");
		}
	}

	@Override
	public List<String> deserializeKeyList(final ResizableByteBuffer buffer) throws ErrorException {
		assert (null != buffer);
		final int size = deserializeSize(buffer);
		final List<String> list = new ArrayList<String>(size);
		for (int i = 0; i < size; ++i) {
			list.add(deserializeString(buffer));
		}
		return list;
	}

	@Override
	public Map<String, byte[]> deserializeStringByteArrMap(final ResizableByteBuffer buffer) throws ErrorException {
		assert (null != buffer);
		final int count = deserializeKeyCount(buffer);
		final Map<String, byte[]> map = new HashMap<String, byte[]>(count);
		for (int i = 0; i < count; ++i) {
			final String key = deserializeString(buffer);
			final byte[] value = deserializeByteArray(buffer);
			map.put(key, value);
		}
		return map;
	}

	@Override
	public void deserializeMessageHeader(final ResizableByteBuffer buffer, final MessageHeader header)
			throws ErrorException {
		assert (null != buffer);
		final long requestId = buffer.getUInt32();
		final int opCode = buffer.getSInt32();
		final long byteCount = buffer.getUInt32();
		header.setByteCount(byteCount).setOpCode(Razor.OpCode.getCodeByValue(opCode)).setRequestId(requestId);
	}

	@Override
	public List<Variant> deserializeVariantList(final ResizableByteBuffer buffer) throws ErrorException {
		assert (null != buffer);
		final int size = deserializeSize(buffer);
		final List<Variant> list = new ArrayList<Variant>(size);
		for (long i = 0; i < size; ++i) {
			list.add(deserializeVariant(buffer));
		}
		return list;
	}

	@Override
	public String deserializeString(final ResizableByteBuffer buffer) throws ErrorException {
		assert (null != buffer);
		final byte[] byteArr = deserializeByteArray(buffer);
		// The charset must match the one serializeString encodes with, or strings will not
		// round-trip.
		return new String(byteArr, EncodingType.getDefaultEncodingType().getCharset());
	}

	@Override
	public byte[] deserializeByteArray(final ResizableByteBuffer buffer) throws ErrorException {
		assert (null != buffer);
		final int size = deserializeSize(buffer);
		final byte[] ret = new byte[size];
		buffer.get(ret);
		return ret;
	}

	/*
	 * Serialize Methods.
	 */

	@Override
	public void serializeStrAttrMap(final ResizableByteBuffer buffer, final Map<String, Variant> map)
			throws ErrorException {
		// Serialize the count of keys.
		final int count = map.size();
		// Maps send twice the entry count because deserializeKeyCount halves it, so 3 entries go
		// out as 6.
		buffer.putVarUInt64(count * 2);

		// Serialize each string/Variant pair.
		for (final Map.Entry<String, Variant> entry : map.entrySet()) {
			// Serialize the key.
			serializeString(buffer, entry.getKey());

			// Serialize the attribute.
			serializeAttribute(buffer, entry.getValue());
		}
	}

	@Override
	public void serializeAttrMap(final ResizableByteBuffer buffer, final Razor.OpCode opCode,
			final Map<RazorVariantKey, Variant> map) throws ErrorException {
		switch (opCode) {
		case SET:
			serializeAttrMapV1(buffer, map);
			break;
		case SET_V2:
			serializeAttrMapV2(buffer, map);
			break;
		case SET_V3:
			serializeAttrMapV3(buffer, map);
			break;
		default:
			throw opCode.getInvalidRequestOpCodeException();
		}
	}

	@Override
	public void serializeEmptySlickChunk(final ResizableByteBuffer buffer) {
		// An empty chunk is just a zero length with no header or rows. The reading side then finds
		// nothing remaining and calls deserializeEmpty.
		buffer.putUInt32(0);
	}

	@Override
	public void serializeEnslick(final ResizableByteBuffer buffer, final IEnslicker enslicker) {
		if (0 == enslicker.getNumRows()) {
			serializeEmptySlickChunk(buffer);
		} else {
			// Remember where the buffer position is, we'll need to come back
			// here to set the slick chunk size.
			final int startPos = buffer.position();

			// serialize a slick blob size of 0, set the correct value later.
			buffer.putUInt32(0);

			// Remember where the slick data starts.
			final int dataStartPos = buffer.position();

			enslicker.extract(buffer);

			// Write the slick chunk size at the remembered position.
			final int size_t = buffer.position() - dataStartPos;
			// The chunk size is patched in with an absolute putInt, so the position stays at the
			// end of the data. The size counts only the bytes after the 4-byte prefix. If extract
			// writes 120 bytes, the prefix holds 120 and the position ends 124 bytes past
			// startPos. deserializeDeslick reads exactly that many bytes after the prefix.
			buffer.getBuffer().putInt(startPos, size_t);
		}
	}

	@Override
	public void serializeEnslick(ResizableByteBuffer buffer, ISlickSerializer slickSerializer) {
		if (0 == slickSerializer.getNumRows()) {
			serializeEmptySlickChunk(buffer);
		} else {
			// Remember where the buffer position is, we'll need to come back
			// here to set the slick chunk size.
			final int startPos = buffer.position();

			// serialize a slick blob size of 0, set the correct value later.
			buffer.putUInt32(0);

			// Remember where the slick data starts.
			final int dataStartPos = buffer.position();

			// The header is written after dataStartPos, so it is counted in the chunk size.
			SlickUtils.writeEnslickHeader(slickSerializer.getNumRows(), buffer);
			slickSerializer.serialize(buffer);

			// Write the slick chunk size at the remembered position.
			final int size_t = buffer.position() - dataStartPos;
			// As above, the size covers the enslick header and the serialized rows, but not the
			// 4-byte prefix itself.
			buffer.getBuffer().putInt(startPos, size_t);

		}
	}

	@Override
	public void serializeStrList(final ResizableByteBuffer buffer, final List<String> list) {
		final int listSize = list.size();
		// Lists send their plain element count, not the doubled count used for maps.
		buffer.putVarUInt64(listSize);
		for (final String s : list) {
			serializeString(buffer, s);
		}
	}

	@Override
	public void serializeList(final ResizableByteBuffer buffer, final Razor.OpCode opCode,
			final List<RazorVariantKey> list) throws ErrorException {
		switch (opCode) {
		case GET:
			serializeListV1(buffer, list);
			break;
		case GET_V2:
			serializeListV2(buffer, list);
			break;
		case GET_V3:
		// GET_V4 requests use the V3 key layout. Only the response differs: it is read from slick
		// chunks in deserializeAttrMapV4.
		case GET_V4:
			serializeListV3(buffer, list);
			break;
		default:
			throw opCode.getInvalidRequestOpCodeException();
		}
	}

	@Override
	public void serializeStringStringMap(final ResizableByteBuffer buffer, final Map<String, String> map) {
		assert (null != buffer);
		assert (null != map);

		// Serialize the size of the hashmap.
		buffer.putVarUInt64(map.size() * 2);
		// Serialize the key-value pairs.
		for (final Map.Entry<String, String> entry : map.entrySet()) {
			serializeString(buffer, entry.getKey());
			serializeString(buffer, entry.getValue());
		}
	}

	@Override
	public void serializeMessageHeader(final ResizableByteBuffer buffer, final MessageHeader header) {
		// The field order must mirror deserializeMessageHeader: request id as unsigned 32 bits, op
		// code as signed 32 bits, then byte count.
		assert (null != buffer);
		assert (null != header);

		// Serialize requestId
		buffer.putUInt32(header.getRequestId());

		// Serialize opcode
		buffer.putSInt32(header.getOpCode().getIntValue());

		// Serialize byteCount
		buffer.putUInt32(header.getByteCount());
	}

	@Override
	public void serializeVariantList(final ResizableByteBuffer buffer, final List<Variant> list) throws ErrorException {
		assert (null != buffer);
		assert (null != list);

		// Serialize the list size.
		buffer.putVarUInt64(list.size());

		// Serialize each variant.
		for (final Variant variant : list) {
			serializeVariant(buffer, variant);
		}
	}

	@Override
	public void serializeString(final ResizableByteBuffer buffer, final String str) {
		assert (null != buffer);
		assert (null != str);

		serializeByteArray(buffer, str.getBytes(EncodingType.getDefaultEncodingType().getCharset()));
	}

	@Override
	public void serializeByteArray(final ResizableByteBuffer buffer, final byte[] byteArr) {
		assert (null != buffer);
		assert (null != byteArr);

		// Serialize the size.
		buffer.putVarUInt64(byteArr.length);

		// Serialize the contents of the array.
		buffer.put(byteArr);
	}

	@Override
	public void serializeByteBuffer(final ResizableByteBuffer buffer, final ByteBuffer byteBufArr) {
		assert (null != buffer);
		assert (null != byteBufArr);

		// Serialize the size.
		buffer.putVarUInt64(byteBufArr.remaining());

		// Serialize the remaining contents of the buffer.
		buffer.put(byteBufArr);
	}

	/*
	 * Private Methods.
	 */

	private AttributeRecord deserializeAttribute(final ResizableByteBuffer buffer, final RazorVariantKey key)
			throws ErrorException {
		return new AttributeRecord(key, deserializeAttribute(buffer));
	}

	private Variant deserializeAttribute(final ResizableByteBuffer buffer) throws ErrorException {
		try {
			return SlickUtils.deserializeAttribute(buffer);
		} catch (final IncorrectTypeException e) {
			logAndThrow(e);
		} catch (final NumericOverflowException e) {
			logAndThrow(e);
		}
		// logAndThrow always throws, but the compiler cannot see that, so this throw lets the
		// method end without a return value.
		throw new RuntimeException(); // This will never be reached
	}

	private Map<RazorVariantKey, AttributeRecord> deserializeAttrMapV1(final Message message) throws ErrorException {
		final int size = deserializeKeyCount(message.getBuffer());
		final Map<RazorVariantKey, AttributeRecord> map = new HashMap<RazorVariantKey, AttributeRecord>(size);
		for (int i = 0; i < size; ++i) {
			final int key = validateAndCastKeyFromBuffer(message.getBuffer());
			// V1 carries no custom flag, so it is derived locally: a key counts as custom only
			// when it is neither a known nor a JDBC connection property.
			final boolean isCustom = (!m_tools.isKnownConnProp(key) && !m_tools.isJDBCConnProp(key));
			final RazorVariantKey razorVariantKey = new RazorVariantKey(key, isCustom);
			map.put(razorVariantKey, deserializeAttribute(message.getBuffer(), razorVariantKey));
		}
		return map;
	}

	private Map<RazorVariantKey, AttributeRecord> deserializeAttrMapV2(final Message message) throws ErrorException {
		final int size = deserializeKeyCount(message.getBuffer());
		final Map<RazorVariantKey, AttributeRecord> map = new HashMap<RazorVariantKey, AttributeRecord>(size);
		for (int i = 0; i < size; ++i) {
			final int key = validateAndCastKeyFromBuffer(message.getBuffer());
			final boolean isCustom = message.getBuffer().getVarBoolean();
			final RazorVariantKey razorVariantKey = new RazorVariantKey(key, isCustom);
			map.put(razorVariantKey, deserializeAttribute(message.getBuffer(), razorVariantKey));
		}
		return map;
	}

	private Map<RazorVariantKey, AttributeRecord> deserializeAttrMapV3(final Message message) throws ErrorException {
		final int size = deserializeKeyCount(message.getBuffer());
		final Map<RazorVariantKey, AttributeRecord> map = new HashMap<RazorVariantKey, AttributeRecord>(size);
		for (int i = 0; i < size; ++i) {
			final int key = validateAndCastKeyFromBuffer(message.getBuffer());
			final boolean isCustom = message.getBuffer().getVarBoolean();
			// The flag order is custom, then known, mirroring serializeAttrMapV3 and
			// serializeListV3.
			final boolean isKnown = message.getBuffer().getVarBoolean();
			final RazorVariantKey razorVariantKey = new RazorVariantKey(key, isCustom, isKnown);
			map.put(razorVariantKey, deserializeAttribute(message.getBuffer(), razorVariantKey));
		}
		return map;
	}

	private Map<RazorVariantKey, AttributeRecord> deserializeAttrMapV4(final Message message, final ISlickFactory factory)
			throws ErrorException {
		final AttributeRecordSlicker attrSlicker = new AttributeRecordSlicker(this, factory, Razor.OpCode.GET_V4);
		final List<AttributeRecord> list = attrSlicker.deslickMessage(message);

		// A null list from the slicker means the attribute chunk could not be read, and it is
		// reported as ATTRIBUTEMAP_DESLICK_FAIL.
		if (null == list) {
			throw SCDriver.s_SCExceptionBuilder
					.createGeneralException(SCMessageKey.ATTRIBUTEMAP_DESLICK_FAIL.name());
		}

		final Map<RazorVariantKey, AttributeRecord> map = new HashMap<RazorVariantKey, AttributeRecord>(list.size());
		for (AttributeRecord attributeRecord : list) {
			// Each key is expected only once.
			assert (null == map.get(attributeRecord.getKey()));
			map.put(attributeRecord.getKey(), attributeRecord);
		}

		AttributeDiagRecordSlicker diagSlicker = new AttributeDiagRecordSlicker(this, factory, Razor.OpCode.GET_V4);
		Map<?, ? extends Collection> diagMap = diagSlicker.deslickMessage(message);
		// Diagnostics are attached by key to the records built above, so every key in diagMap must
		// already be present in map.
		for (Map.Entry<?, ? extends Collection> mapEntry : diagMap.entrySet()) {
			AttributeRecord attribRec = map.get(mapEntry.getKey());
			attribRec.addDiagRecords(mapEntry.getValue());
		}
		return map;
	}

	// ------------------
	// Helpers
	// ------------------
	/**
	 * Deserializes a key count off the buffer and returns it. The value on the
	 * wire counts keys and values together, so it is halved.
	 * 
	 * @param buffer
	 *            The buffer to get the size from.
	 * 
	 * @return The number of keys as an integer.
	 * 
	 * @throws ErrorException
	 */
	private int deserializeKeyCount(final ResizableByteBuffer buffer) throws ErrorException {
		assert (null != buffer);
		// The wire count covers keys and values together and is halved on return. A count of 6
		// yields 3 keys, and an odd count such as 7 also yields 3. A count larger than the
		// remaining bytes is rejected as a protocol error before any map is sized from it.
		long size = buffer.getVarUInt64();
		// Every key and every value takes at least one byte of the buffer.
		if (size < 0 || size > (long) Integer.MAX_VALUE * 2 || size > buffer.getBuffer().remaining()) {
			logAndThrow("Size is not supported: " + size, SCMessageKey.COMM_PROTOCOL_ERR.name());
		}
		// Our key count off the wire is the number of keys + values, so divide
		// by 2 to get the actual number of keys.
		return (int) (size / 2);
	}

	/**
	 * Deserializes a size off the buffer and returns it.
	 * 
	 * @param buffer
	 *            The buffer to get the size from.
	 * 
	 * @return The size as an integer.
	 * 
	 * @throws ErrorException
	 */
	private int deserializeSize(final ResizableByteBuffer buffer) throws ErrorException {
		assert (null != buffer);
		// Bounding the size by the remaining bytes means a corrupt length cannot size an array or
		// list beyond what is left in the message. Such a length throws COMM_PROTOCOL_ERR.
		long size = buffer.getVarUInt64();
		// Every element takes at least one byte of the buffer.
		if (size < 0 || size > Integer.MAX_VALUE || size > buffer.getBuffer().remaining()) {
			logAndThrow("Size is not supported: " + size, SCMessageKey.COMM_PROTOCOL_ERR.name());
		}
		return (int) size;
	}

	/**
	 * Deserializes a Variant off the buffer and returns it.
	 * 
	 * @param buffer
	 *            The buffer to get the Variant from.
	 * 
	 * @return A Variant from the buffer.
	 * 
	 * @throws ErrorException
	 */
	private Variant deserializeVariant(final ResizableByteBuffer buffer) throws ErrorException {
		Variant variant = null;

		final int type = buffer.getVarSInt32();

		try {

			boolean isNull = buffer.getBoolean();
			if (isNull) {
				// Null TINYINT (9) values are returned as null CHAR (2) values.
				if (9 == type) {
					variant = new Variant(Variant.TYPE_UINT16, null);
				} else {
					variant = new Variant(type, null);
				}
			} else {
				switch (type) {
				case 0: // ASCII
				case 1: // UTF8
					// ASCII and UTF8 both become WSTRING, since strings are decoded with one
					// charset whatever the type.
					variant = new Variant(Variant.TYPE_WSTRING, deserializeString(buffer));
					break;

				case 2: // CHAR, sent as UINT16
					final int charCode = buffer.getVarUInt16();
					assert (charCode <= 65535);
					variant = new Variant(Variant.TYPE_UINT16, (char) charCode);
					break;

				case 3: // UINT4
					variant = new Variant(Variant.TYPE_UINT32, buffer.getVarUInt32());
					break;

				case 4: // UINT8
					// UINT8 arrives as 64 bits in a long. longToUInt64 is the counterpart of the
					// uInt64ToLong call used when serializing.
					variant = new Variant(Variant.TYPE_UINT64, NumberUtils.longToUInt64(buffer.getVarUInt64()));
					break;

				case 5: // INT2
					variant = new Variant(Variant.TYPE_INT16, buffer.getVarSInt16());
					break;

				case 6: // INT4
					variant = new Variant(Variant.TYPE_INT32, buffer.getVarSInt32());
					break;

				case 7: // INT8
					variant = new Variant(Variant.TYPE_INT64, buffer.getVarSInt64());
					break;

				case 9: // TINYINT bit values are returned as CHAR '1' or '0'

					final boolean bitValue = buffer.getVarBoolean();
					final int value;
					if (bitValue) {
						// These are char codes 49 for '1' and 48 for '0'.
						value = '1'; // true
					} else {
						value = '0'; // false
					}

					variant = new Variant(Variant.TYPE_UINT16, (char) value);
					break;

				default:
					logAndThrow("The Variant type is not correct.");
					break;
				}
			}
		} catch (final Exception e) {
			logAndThrow(e);
		}
		// Every path either assigns variant or throws, so the result is never null. A null value
		// is returned as a Variant holding null.
		return variant;
	}

	// ------------------
	// Logging helpers
	// ------------------
	/**
	 * Log an error and throw it.
	 * 
	 * @param e
	 *            The error to log and throw.
	 * 
	 * @throws ErrorException
	 *             Will always throw.
	 */
	private void logAndThrow(final Exception e) throws ErrorException {
		LogUtilities.logError(e.getMessage(), m_logger);
		// The original exception becomes the cause of the INTERNAL_ERROR; only its message is
		// logged.
		throw SCDriver.s_SCExceptionBuilder.createGeneralException(SCMessageKey.INTERNAL_ERROR.name(), e);
	}

	/**
	 * Log an error message and throw an internal error.
	 * 
	 * @param message
	 *            The error message.
	 * 
	 * @throws ErrorException
	 *             Will always throw.
	 */

	private void logAndThrow(final String message) throws ErrorException {
		logAndThrow(message, SCMessageKey.INTERNAL_ERROR.name());
	}

	/**
	 * Log an error message and throw an error for the given key.
	 * 
	 * @param logMessage
	 *            The message to log.
	 * @param errorKey
	 *            The message key of the error to throw.
	 * @param parameters
	 *            The parameters of the error message.
	 * 
	 * @throws ErrorException
	 *             Will always throw.
	 */
	private void logAndThrow(final String logMessage, String errorKey, final String... parameters)
			throws ErrorException {
		// The parameters fill in the message for errorKey; the log gets logMessage alone.
		LogUtilities.logError(logMessage, m_logger);
		throw SCDriver.s_SCExceptionBuilder.createGeneralException(errorKey, parameters);
	}

	private void serializeAttribute(final ResizableByteBuffer buffer, final Variant value) throws ErrorException {
		try {
			switch (value.getType()) {
			case Variant.TYPE_UINT16: // CHAR
				// Each attribute is preceded by a one-character type tag sent as a VarUInt32.
				// Lowercase tags mark the signed INT2, INT4 and INT8 types; uppercase tags mark
				// CHAR, UINT4, UINT8 and strings.
				buffer.putVarUInt32('S');
				buffer.putVarUInt16(value.getInt());
				break;
			case Variant.TYPE_WSTRING: // ASCII
				buffer.putVarUInt32('W');
				serializeString(buffer, value.getString());
				break;
			case Variant.TYPE_UINT32: // UINT4
				buffer.putVarUInt32('I');
				buffer.putVarUInt32(value.getLong());
				break;
			case Variant.TYPE_UINT64: // UINT8
				buffer.putVarUInt32('N');
				// BigInteger.longValue keeps the low 64 bits, so values at or above 2^63 go out as
				// negative longs with the same bit pattern. For example, 2^64 - 1 is written as
				// the bits of -1.
				buffer.putVarUInt64(value.getBigInteger().longValue());
				break;
			case Variant.TYPE_INT16: // INT2
				buffer.putVarUInt32('s');
				buffer.putVarSInt16(value.getShort());
				break;
			case Variant.TYPE_INT32: // INT4
				buffer.putVarUInt32('i');
				buffer.putVarSInt32(value.getInt());
				break;
			case Variant.TYPE_INT64: // INT8
				buffer.putVarUInt32('n');
				buffer.putVarSInt64(value.getLong());
				break;
			default:
				logAndThrow(
						String.format("The Variant type (%d) is not correct.", Integer.valueOf(value.getType())));
				break;

			}
		} catch (final NumericOverflowException e) {
			logAndThrow(e);
		} catch (final IncorrectTypeException e) {
			logAndThrow(e);
		}
	}

	private void serializeAttrMapV1(final ResizableByteBuffer buffer, final Map<RazorVariantKey, Variant> map)
			throws ErrorException {
		// Serialize the count of keys.
		final int count = map.size();
		buffer.putVarUInt64(count * 2);

		// Serialize each key/Variant pair.
		for (final Map.Entry<RazorVariantKey, Variant> entry : map.entrySet()) {
			// Serialize the key.
			buffer.putVarSInt32(entry.getKey().m_key);

			// Serialize the attribute.
			serializeAttribute(buffer, entry.getValue());
		}
	}

	private void serializeAttrMapV2(final ResizableByteBuffer buffer, final Map<RazorVariantKey, Variant> map)
			throws ErrorException {
		// Serialize the count of keys.
		final int count = map.size();
		buffer.putVarUInt64(count * 2);

		// Serialize each key/Variant pair.
		for (final Map.Entry<RazorVariantKey, Variant> entry : map.entrySet()) {
			// Serialize the key.
			buffer.putVarSInt32(entry.getKey().m_key);
			buffer.putVarBoolean(entry.getKey().m_isCustom);

			// Serialize the attribute.
			serializeAttribute(buffer, entry.getValue());
		}
	}

	private void serializeAttrMapV3(final ResizableByteBuffer buffer, final Map<RazorVariantKey, Variant> map)
			throws ErrorException {
		// Serialize the count of keys.
		final int count = map.size();
		buffer.putVarUInt64(count * 2);

		// Serialize each key/Variant pair.
		for (final Map.Entry<RazorVariantKey, Variant> entry : map.entrySet()) {
			// Serialize the key.
			buffer.putVarSInt32(entry.getKey().m_key);
			// The two flags must stay in this order, since the V3 reader takes custom first, then
			// known.
			buffer.putVarBoolean(entry.getKey().m_isCustom);
			buffer.putVarBoolean(entry.getKey().m_isKnown);

			// Serialize the attribute.
			serializeAttribute(buffer, entry.getValue());
		}
	}

	private void serializeListV1(final ResizableByteBuffer buffer, final List<RazorVariantKey> list) {
		buffer.putVarUInt64(list.size());
		for (final RazorVariantKey k : list) {
			buffer.putVarSInt32(k.m_key);
		}
	}

	private void serializeListV2(final ResizableByteBuffer buffer, final List<RazorVariantKey> list) {
		buffer.putVarUInt64(list.size());
		for (final RazorVariantKey k : list) {
			buffer.putVarSInt32(k.m_key);
			buffer.putVarBoolean(k.m_isCustom);
		}
	}

	private void serializeListV3(final ResizableByteBuffer buffer, final List<RazorVariantKey> list) {
		buffer.putVarUInt64(list.size());
		for (final RazorVariantKey k : list) {
			buffer.putVarSInt32(k.m_key);
			buffer.putVarBoolean(k.m_isCustom);
			buffer.putVarBoolean(k.m_isKnown);
		}
	}

	private void serializeVariant(final ResizableByteBuffer buffer, final Variant variant) throws ErrorException {
		// Serialize the variant type
		final int type = variant.getType();
		buffer.putVarSInt32(type);

		// Serialize the wasNull Flag
		final boolean flag = variant.getString() == null;
		buffer.putVarBoolean(flag);

		// Serialize value if wasNull is false
		if (!flag) {
			try {
				switch (type) {
				case 0: // ASCII strings sent as string
					serializeString(buffer, variant.getString());
					break;

				case 2: // CHAR values are sent as VarUInt16
					buffer.putVarUInt16(variant.getInt());
					break;

				case 3: // UINT4
					buffer.putVarUInt32(variant.getLong());
					break;

				case 4: // UINT8
					buffer.putVarUInt64(NumberUtils.uInt64ToLong(variant.getBigInteger()));
					break;

				case 5: // INT2
					buffer.putVarSInt16(variant.getShort());
					break;

				case 6: // INT4
					buffer.putVarSInt32(variant.getInt());
					break;

				case 7: // INT8
					buffer.putVarSInt64(variant.getLong());
					break;

				default:
					logAndThrow("The Variant type is not correct.");
					break;
				}
			} catch (final NumericOverflowException e) {
				logAndThrow(e);
			} catch (final IncorrectTypeException e) {
				logAndThrow(e);
			}
		}
	}

	private int validateAndCastKeyFromBuffer(ResizableByteBuffer buffer) throws ErrorException {
		// Keys are read as signed 64 bits and range-checked, so an out-of-range key throws
		// COMM_PROTOCOL_ERR instead of wrapping in the int cast.
		long unvalidatedKey = buffer.getVarSInt64();
		if (unvalidatedKey > Integer.MAX_VALUE || unvalidatedKey < Integer.MIN_VALUE) {
			logAndThrow("Size is not supported: " + unvalidatedKey, SCMessageKey.COMM_PROTOCOL_ERR.name());
		}
		return (int) unvalidatedKey;
	}
}
