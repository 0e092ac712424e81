package com.brameto.googlebigquery.client.protocol.slick;

import com.brameto.googlebigquery.client.core.SCDriver;
import com.brameto.googlebigquery.client.dataengine.SCColumn;
import com.brameto.googlebigquery.client.exceptions.SCMessageKey;
import com.brameto.googlebigquery.client.protocol.NumberUtils;
import com.brameto.googlebigquery.client.protocol.ResizableByteBuffer;
import com.brameto.googlebigquery.client.protocol.slick.column.IColumnContainer;
import com.brameto.googlebigquery.dsi.dataengine.utilities.DataWrapper;
import com.brameto.googlebigquery.dsi.dataengine.utilities.TypeMetadata;
import com.brameto.googlebigquery.dsi.exceptions.IncorrectTypeException;
import com.brameto.googlebigquery.support.ILogger;
import com.brameto.googlebigquery.support.LogUtilities;
import com.brameto.googlebigquery.support.exceptions.ErrorException;

import java.math.BigDecimal;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.UUID;

/**
 * Enslickers compress the given rows into the respective {@link IColumnContainer}.
 */
public class EnslickerV1 implements IEnslicker {

	   // multiplier for converting milliseconds to nanoseconds
	   private static final int MILL_TO_NANO = 1000000;

   /**
    * These two lists are parallel: the containers at index i hold the parts of column i. A column
    * uses one container for scalar, character and binary types, three for DATE, four for TIME,
    * seven for TIMESTAMP, five for GUID and eighteen for DECIMAL or NUMERIC.
    */
   private final List<SCColumn> m_columnMetadata;
   private final List<List<IColumnContainer>> m_columnContainers;
   /**
    * Rows enslicked since the last extract.
    */
   private int m_numRows;

   private final ILogger m_logger;
   
   /**
    * Creates an enslicker.
    * @param enslickColumns the columns used by the compressor
    * @param enslickColumnContainers the containers used by the compressor
    * @param logger the logger used for tracing
    */
   public EnslickerV1(final List<SCColumn> enslickColumns,
		   final List<List<IColumnContainer>> enslickColumnContainers,
		   final ILogger logger) {
      // Both lists are kept as given, not copied, and must line up by index.
      assert null != enslickColumns;
      assert null != enslickColumnContainers;
      assert(enslickColumns.size() == enslickColumnContainers.size());

      m_logger = logger;
      
      m_columnMetadata = enslickColumns;
      m_columnContainers = enslickColumnContainers;
   }

   @Override
   public void enslickRow(List<DataWrapper> dataWrappers)
	      throws ErrorException {
	      // The wrapper list may be longer than the column list; extra wrappers are ignored.
	      assert(m_columnMetadata.size() <= dataWrappers.size());

	      for (int i = 0; i < m_columnMetadata.size(); ++i) {
	         DataWrapper dataWrapper = dataWrappers.get(i);
	         SCColumn metadataCol = m_columnMetadata.get(i);
	         TypeMetadata typeMetadata = metadataCol.getTypeMetadata();

	         List<IColumnContainer> containers = m_columnContainers.get(i);

	         // A null puts a null into every container of the column, so each of them still gets
	         // one entry for this row.
	         if (dataWrapper.isNull() || typeMetadata.getType() == Types.NULL) {
	            for (IColumnContainer container : containers) {
	               container.putNull();
	            }
	         } else {
	            assert typeMetadata.getType() == dataWrapper.getType();

	            try {
	               switch (typeMetadata.getType()) {
	                  case Types.BIGINT:
	                     putInt64(typeMetadata, containers, dataWrapper);
	                     break;
	                  case Types.BINARY:
	                  case Types.LONGVARBINARY:
	                  case Types.VARBINARY: {
	                     putBinary(containers, (byte[]) dataWrapper.getObject());;
	                     break;
	                  }
	                  case Types.BIT:
	                  case Types.BOOLEAN:
	                     putBoolean(typeMetadata, containers, dataWrapper);
	                     break;
	                  case Types.DECIMAL:
	                  case Types.NUMERIC:
	                     putBigDecimal(typeMetadata, containers, dataWrapper);
	                     break;
	                  case Types.DATE:
	                     putDate(typeMetadata, containers, dataWrapper);
	                     break;
	                  case Types.TIME:
	                     putTime(typeMetadata, containers, dataWrapper);
	                     break;
	                  // Character types are sent as bytes in the column's encoding
	                  case Types.VARCHAR:
	                  case Types.CHAR:
	                  case Types.LONGVARCHAR:
	                  // wide character types
	                  case -10:
	                  case -9:
	                  case -8:
	                     // Text is converted with the column's own charset; a null string reaches
	                     // putBinary as null.
	                     String str = (String) dataWrapper.getObject();
	                     putBinary(containers,
	                               str == null ? null : str.getBytes(metadataCol.getEncoding().getCharset()));
	                     break;
	                  case Types.TIMESTAMP:
	                     putTimestamp(typeMetadata, containers, dataWrapper);
	                     break;
	                  case Types.TINYINT:
	                     putInt8(typeMetadata, containers, dataWrapper);
	                     break;
	                  case Types.SMALLINT:
	                     putInt16(typeMetadata, containers, dataWrapper);
	                     break;
	                  case Types.INTEGER:
	                     putInt32(typeMetadata, containers, dataWrapper);
	                     break;
	                  case Types.DOUBLE:
	                  case Types.FLOAT:
	                     putDouble(typeMetadata, containers, dataWrapper);
	                     break;
	                  case Types.REAL:
	                     putFloat(typeMetadata, containers, dataWrapper);
	                     break;
	                  // GUID
	                  case -11:
	                     putGuid(typeMetadata, containers, dataWrapper);
	                     break;
	                  default:
	                     // Any JDBC type without a case is rejected as an internal error.
	                     throw SCDriver.s_SCExceptionBuilder.createGeneralException(SCMessageKey.INTERNAL_ERROR.name());
	               }
	            } catch (IncorrectTypeException ex) {
	               throw SCDriver.s_SCExceptionBuilder.createGeneralException(SCMessageKey.INTERNAL_ERROR.name(),
	                                                                          ex);
	            }
	         }
	      }

	      // Rows are only counted when there are columns
	      if (!m_columnMetadata.isEmpty()) {
	         ++m_numRows;
	      }
   }
	   
	   @Override
	   public void extract(ResizableByteBuffer outBuffer) {
	      LogUtilities.logTrace("compressing: number of rows: " + m_numRows +
	                            ", number of cols: " + m_columnContainers.size() +
	                            ", out_writeBuffer: " + outBuffer.getBuffer().array().length,
	                            m_logger);

	      // The row count goes first, then every container of every column in column order; the
	      // reader must consume them in this same order.
	      outBuffer.putVarUInt32(m_numRows);

	      for (List<IColumnContainer> containerList : m_columnContainers) {
	         for (IColumnContainer container : containerList) {
	            container.compress(outBuffer);
	         }
	      }

	      // Reset so the next batch's count starts at zero.
	      m_numRows = 0;
	   }

   @Override
   public int getNumRows() {
      return m_numRows;
   }

   /**
    * Encodes a boolean into the one container. The boolean can be any of the
    * following types:
    * {@link Types#BIT},
    * {@link Types#BOOLEAN}
    * @param containers the containers to encode the value in
    * @param bool the value to be encoded.
    */
   private void putBoolean(TypeMetadata metadata, List<IColumnContainer> containers, DataWrapper bool)
      throws IncorrectTypeException {
      assert metadata.getType() == bool.getType();
      assert 1 == containers.size();

      containers.get(0).putBoolean((Boolean) bool.getObject());
   }
   
   /**
    * Encodes a double or float number into one container as a double.
    * @param containers the containers to write the double into.
    * @param real the double to write.
    */
   private void putDouble(TypeMetadata metadata, List<IColumnContainer> containers, DataWrapper real)
      throws IncorrectTypeException {
      assert metadata.getType() == real.getType();
      assert 1 == containers.size();

      containers.get(0).putDouble((Double) real.getObject());
   }

   /**
    * Encodes a real number into one container.
    * This Function writes a float into the container.
    * @param containers the containers into which the float should be written.
    * @param real the real to be written.
    */
   private void putFloat(TypeMetadata metadata, List<IColumnContainer> containers, DataWrapper real)
      throws IncorrectTypeException {
      assert metadata.getType() == real.getType();
      assert 1 == containers.size();

      containers.get(0).putFloat(real.getReal());
   }

   /**
    * Encodes an 8-bit integer into one container. An 8-bit integer can be a
    * tinyint type in the SQL table.
    * {@link java.sql.Types#TINYINT}
    *
    * This function choose to write a unsigned or signed number depending on
    * the setting in {@link TypeMetadata#isSigned()}.
    * @param containers container into which the integer should be written.
    * @param int8 the tinyint to be written.
    */
   private void putInt8(TypeMetadata metadata, List<IColumnContainer> containers, DataWrapper int8) throws IncorrectTypeException {
      assert metadata.getType() == int8.getType();
      assert 1 == containers.size();

      IColumnContainer container = containers.get(0);
      if (metadata.isSigned()) {
         container.putSInt8((byte) int8.getTinyInt().intValue());
      } else {
         container.putUInt8(int8.getTinyInt());
      }
   }


   /**
    * Encodes an 16-bit integer into one container inputing a short.
    * An 16-bit integer can be a
    * smallint type in the SQL table.
    * {@link java.sql.Types#SMALLINT}
    *
    * This function choose to write a unsigned or signed number depending on
    * the setting in {@link TypeMetadata#isSigned()}.
    * @param containers container into which the integer should be written.
    * @param int16 the smallint to be written.
    */
   private void putInt16(TypeMetadata metadata, List<IColumnContainer> containers, DataWrapper int16)
      throws IncorrectTypeException {
      assert metadata.getType() == int16.getType();
      assert 1 == containers.size();

      IColumnContainer container = containers.get(0);

      if (metadata.isSigned()) {
         container.putSInt16((short) int16.getSmallInt().intValue());
      } else {
         container.putUInt16(int16.getSmallInt());
      }
   }

   /**
    * Encodes a 32-bit integer into one container.
    * This method supports 32-bit integers that can also be unsigned.
    * This supports the int types in the SQL table.
    * {@link java.sql.Types#INTEGER}
    * To determine unsigned vs signed, it uses the value from {@link
    * TypeMetadata#isSigned()}.
    * @param containers container into which the 32 bit integer should be written.
    * @param int32 the number to be written.
    */
   private void putInt32(TypeMetadata metadata, List<IColumnContainer> containers, DataWrapper int32)
      throws IncorrectTypeException {
      assert metadata.getType() == int32.getType();
      assert 1 == containers.size();

      IColumnContainer container = containers.get(0);
      if (metadata.isSigned()) {
         container.putSInt32((int) int32.getInteger().longValue());
      } else {
         container.putUInt32(int32.getInteger());
      }
   }

   /**
    * Encodes a 64-bit integer into one container.
    * This method supports 64-bit integers that can also be unsigned.
    * This supports the int types in the SQL table.
    * {@link java.sql.Types#BIGINT}
    * To determine unsigned vs signed, it uses the value from {@link
    * TypeMetadata#isSigned()}.
    * @param containers container into which the 64 bit integer should be written.
    * @param int64 the number to be written.
    */
   private void putInt64(TypeMetadata metadata, List<IColumnContainer> containers, DataWrapper int64)
      throws IncorrectTypeException {
      assert metadata.getType() == int64.getType();
      assert 1 == containers.size();

      IColumnContainer container = containers.get(0);
      if (metadata.isSigned()) {
         container.putSInt64(int64.getBigIntAsLong());
      } else {
         container.putUInt64(int64.getBigInt());
      }
   }

   /**
    * Encodes an SQL DATE into three containers.
    * {@link java.sql.Types#DATE}
    *
    * The method splits an SQL {@link java.util.Calendar} object into the
    * following componets: year, month, day and writes these three int values
    * into the three supplied containers. <br>
    * The first container will have the year (s16). <br>
    * The second container will have the month (u16). <br>
    * The third container will have the day (u16).
    * @param containers the containers into which the date should be writen.
    * @param sqlDate the SQL DATE to be written.
    */
   private void putDate(TypeMetadata metadata, List<IColumnContainer> containers, DataWrapper sqlDate)
      throws IncorrectTypeException {
      assert metadata.getType() == sqlDate.getType();

      // Calendar.getInstance uses the JVM's default time zone, so the fields are local wall-clock
      // values.
      Calendar calendar = Calendar.getInstance();
      calendar.setTime(sqlDate.getDate());

      putDateHelper(containers, calendar);
   }

   /**
    * This helper method is used to encode the {@link java.sql.Date} and date
    * section of {@link java.sql.Timestamp}.
    * @param containers the containers into which the date should be writen.
    * @param calendar  the calendar object.
    */
   private void putDateHelper(List<IColumnContainer> containers,
                                Calendar calendar) {
      assert 3 == containers.size();

      IColumnContainer yearContainer = containers.get(0);
      IColumnContainer monthContainer = containers.get(1);
      IColumnContainer dayContainer = containers.get(2);

      int yearInt = calendar.get(Calendar.YEAR);
      // The year is sent as a signed 16-bit value, which holds the asserted range.
      assert(yearInt >= -9999 && yearInt <= 9999);

      yearContainer.putSInt16((short) yearInt);
      // Calendar months start at 0, so January is sent as 1.
      monthContainer.putUInt16(calendar.get(Calendar.MONTH) + 1);
      dayContainer.putUInt16(calendar.get(Calendar.DAY_OF_MONTH));
   }

   /**
    * Encodes an SQL TIME into four containers.
    * {@link java.sql.Types#TIME}
    *
    * The method splits an SQL {@link java.util.Calendar} object into the
    * following componets: hour, minute, second, nanaseconds and writes these
    * four values into the four supplied containers. <br>
    * The first container will have the hour (u16). <br>
    * The second container will have the minute (u16). <br>
    * The third container will have the second (u16). <br>
    * The fourth container will have the nanoseconds (u32).
    * @param containers the containers into which the time should be writen.
    * @param sqlTime the SQL TIME to be written.
    */
   private void putTime(TypeMetadata metadata, List<IColumnContainer> containers, DataWrapper sqlTime)
      throws IncorrectTypeException {
      assert metadata.getType() == sqlTime.getType();
      assert 4 == containers.size();

      IColumnContainer hourContainer = containers.get(0);
      IColumnContainer minuteContainer = containers.get(1);
      IColumnContainer secondContainer = containers.get(2);
      IColumnContainer nanoSecondContainer = containers.get(3);

      Calendar cal = Calendar.getInstance();
      cal.setTime(sqlTime.getTime());

      hourContainer.putUInt16(cal.get(Calendar.HOUR_OF_DAY));
      minuteContainer.putUInt16(cal.get(Calendar.MINUTE));
      secondContainer.putUInt16(cal.get(Calendar.SECOND));
      // Only millisecond precision is carried here: 123 ms becomes 123,000,000 ns. The largest
      // value, 999,000,000, fits in an int.
      nanoSecondContainer.putUInt32(cal.get(Calendar.MILLISECOND) * MILL_TO_NANO);
   }

   /**
    * Encodes an SQL TIMESTAMP into seven containers.
    * The splits an SQL {@link java.sql.Timestamp} into
    * seven seperate values.
    * The first three containers are used by the date component.
    * The last four are used by the time component.
    * @param containers the containers into which the date should be writen.
    * @param sqlTimed the SQL TIMESTAMP to be written.
    */
   private void putTimestamp(TypeMetadata metadata, List<IColumnContainer> containers, DataWrapper sqlTimed)
      throws IncorrectTypeException {
      assert metadata.getType() == sqlTimed.getType();
      assert 7 == containers.size();

      Timestamp value = sqlTimed.getTimestamp();
      Calendar calendar = Calendar.getInstance();
      calendar.setTime(value);

      // Containers 0 to 2 take year, month and day; 3 to 6 take hour, minute, second and
      // nanoseconds.
      putDateHelper(containers.subList(0, 3), calendar);

      IColumnContainer hourContainer = containers.get(3);
      IColumnContainer minuteContainer = containers.get(4);
      IColumnContainer secondContainer = containers.get(5);
      IColumnContainer nanoSecondContainer = containers.get(6);

      hourContainer.putUInt16(calendar.get(Calendar.HOUR_OF_DAY));
      minuteContainer.putUInt16(calendar.get(Calendar.MINUTE));
      secondContainer.putUInt16(calendar.get(Calendar.SECOND));
      // Unlike putTime, nanoseconds come from the Timestamp itself, so sub-millisecond precision
      // is kept.
      nanoSecondContainer.putUInt32(value.getNanos());
   }

   /**
    * Write a GUID object into five column containers.
    * @param containers The containers to write to.
    * @param sqlGuid The UUIDObject to be written
    */
   private void putGuid(TypeMetadata metadata, List<IColumnContainer> containers,
                        DataWrapper sqlGuid) throws IncorrectTypeException {

      assert metadata.getType() == sqlGuid.getType();
      assert 5 == containers.size();

      IColumnContainer col0 = containers.get(0);
      IColumnContainer col1 = containers.get(1);
      IColumnContainer col2 = containers.get(2);
      IColumnContainer col3 = containers.get(3);
      IColumnContainer col4 = containers.get(4);

      // Example: for 00112233-4455-6677-8899-aabbccddeeff the containers get 0x00112233, 0x4455,
      // 0x6677, the bytes 88 99 aa bb cc dd ee ff, and true.
      UUID uuid = sqlGuid.getGuid();

      // first 32bits
      col0.putUInt32(NumberUtils.intToUInt32((int)(uuid.getMostSignificantBits() >>> 32)));

      // center 16bits
      col1.putUInt16(NumberUtils.shortToUInt16((short)(uuid.getMostSignificantBits() >>> 16)));

      // last 16bits
      col2.putUInt16(NumberUtils.shortToUInt16((short)uuid.getMostSignificantBits()));

      // least significant 64 bits as 8 big-endian bytes
      ByteBuffer bb = ByteBuffer.allocate(8).order(ByteOrder.BIG_ENDIAN);
      bb.putLong(uuid.getLeastSignificantBits());
      col3.putBinary(bb.array());

      // flag is always set
      col4.putBoolean(true);
   }

   /**
    * Encodes a binary array into the one container.
    * @param containers the container to encode the value in
    * @param vec the value to be encoded.
    */
   private void putBinary(List<IColumnContainer> containers, byte[] vec)
   	throws IncorrectTypeException {
      assert(1 == containers.size());

      containers.get(0).putBinary(vec);
   }

   /**
    * Encodes an SQL DECIMAL into a given number of containers.
    * {@link Types#DECIMAL}
    *
    * This function simply converts the value of the big decimal into an
    * unscaled integer and then abstracts the problem of writing
    * one or more int32's to the containers. Values needing more words than
    * fit in the containers are flagged as overflow.
    * @param containers the container into which the big decimal value should
    * be encoded.
    * @param value the value which should be encoded.
    */
   private void putBigDecimal(TypeMetadata metadata, List<IColumnContainer> containers, DataWrapper value)
      throws IncorrectTypeException {
      assert metadata.getType() == value.getType();
      assert(18 == containers.size());

      // Layout of the 18 containers: 0 to 13 hold 32-bit words of the unscaled magnitude, least
      // significant in container 0; 14 the word count; 15 the sign; 16 the overflow flag; 17 the
      // negated scale. Example: 12.34 has scale 2 and unscaled value 1234, sent as 1234 in
      // container 0, zeros in 1 to 13, count 1, sign 1, overflow 0, scale -2.
      BigDecimal bigDecimal = (BigDecimal) value.getObject();

      // Calculate needed vars: integer scale (power of 10 to multiply the
      // BigDecimal by to make the result an integer value); integer signum
      // (sign needed for the returned value); the unscaled integer value.

      int scale = bigDecimal.scale();

      // Make the unscaled value positive - BigInteger byte array will have sign at
      // most significant bit, making it easier to perform 0 or 1 pad later
      BigDecimal unscaled = bigDecimal.movePointRight(scale);
      // The magnitude is sent unsigned and the sign separately, so -5.0 goes as magnitude 50 with
      // sign -1.
      int signum = unscaled.signum();
      if (signum < 0) {
         unscaled = unscaled.negate();
      }

      // number of bytes in a 32-bit word
      final int bytesPerWord = 4;

      // Get byte array
      byte[] bigIntByteArr = unscaled.toBigIntegerExact().toByteArray();
      // toByteArray returns at least one byte, even for zero, so at least one word is needed. A
      // positive value whose top bit is set gets a leading zero byte: 2^31 gives the five bytes 00
      // 80 00 00 00.
      int word32sNeeded = (bigIntByteArr.length + bytesPerWord - 1)
         / bytesPerWord;

      // Pads the length to a multiple of four: 5 bytes need 3, 4 bytes need 0.
      int bytesToPad =
         (bytesPerWord -
         bigIntByteArr.length % bytesPerWord) %
         bytesPerWord;

      assert word32sNeeded > 0;

      // Sign extend
      byte fill = (byte) (bigIntByteArr[0] >> 8);
      // The magnitude is non-negative, so bigIntByteArr[0] >> 8 is 0 and the padding is always
      // zero bytes.
      byte[] dst = new byte[bytesToPad];
      Arrays.fill(dst, fill);

      // ByteBuffer BIG_ENDIAN means the MSB is originally on the left
      ByteBuffer tempBuf = ByteBuffer.allocate(bytesToPad + bigIntByteArr.length).order(ByteOrder.BIG_ENDIAN);
      tempBuf.put(dst);
      tempBuf.put(bigIntByteArr);
      tempBuf.flip();

      // Right align
      if (word32sNeeded > 1 &&
          bytesToPad == (bytesPerWord - 1) &&
          bigIntByteArr[0] == 0) {
         // remove extra 0 buffer - we know the extra byte buffer is all 0's and thus it is not part
         // of the exact value
         tempBuf.getInt();
         // For 2^31 the padded buffer is 00 00 00 00 80 00 00 00; its first word is all zero and
         // is skipped, taking the count from 2 to 1.
         word32sNeeded--;
      }

      // number of containers holding the 32-bit words of the unscaled value
      final int maxUnsignedInt = 14;

      // Assign the words to containers, most significant word first. Unused
      // words are written as 0.
      for (int c = maxUnsignedInt - 1; c >= 0; --c) {
         // Words are read most significant first, so container word32sNeeded - 1 gets the top word
         // and container 0 the lowest. When more than 14 words are needed, only the 14 most
         // significant are written and the remaining bytes are left unread.
         IColumnContainer curCol = containers.get(c);
         if (c < word32sNeeded) {
            curCol.putUInt32(NumberUtils.intToUInt32(tempBuf.getInt()));
         } else {
            curCol.putUInt32(0);
         }
      }

      // Write the sign to the container; a zero value is sent with sign 1
      containers.get(15/*SIGN*/).putSInt8((byte)((signum == 0) ? 1 : signum));

      // Send the overflow value
      containers.get(16/*OVERFLOW*/).putSInt8((byte)((word32sNeeded > maxUnsignedInt) ? 1 : 0));

      // Write how many words were needed to write the exact value
      containers.get(14/*NEEDED*/).putUInt16(word32sNeeded);

      // Write the scale, or the power of 10 that the BigDecimal was multiplied
      // by to make it a whole number
      containers.get(17/*SCALE*/).putSInt32(-1 * scale);
   }
}
