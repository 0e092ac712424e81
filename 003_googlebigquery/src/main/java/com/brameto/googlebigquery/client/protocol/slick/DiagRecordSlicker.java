package com.brameto.googlebigquery.client.protocol.slick;

import com.brameto.googlebigquery.client.communication.Message;
import com.brameto.googlebigquery.client.core.SCDriver;
import com.brameto.googlebigquery.client.dataengine.SCColumn;
import com.brameto.googlebigquery.client.exceptions.SCMessageKey;
import com.brameto.googlebigquery.client.protocol.DiagRecord;
import com.brameto.googlebigquery.client.protocol.ISerializer;
import com.brameto.googlebigquery.client.protocol.Razor;
import com.brameto.googlebigquery.dsi.dataengine.utilities.DataWrapper;
import com.brameto.googlebigquery.dsi.dataengine.utilities.TypeMetadata;
import com.brameto.googlebigquery.dsi.exceptions.IncorrectTypeException;
import com.brameto.googlebigquery.support.exceptions.ErrorException;

import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Slicks diagnostic records into a list of diag records from a message.
 */
public class DiagRecordSlicker implements ISlickParser<DiagRecord> {

	// Ordering of columns
	   private static final int DIAG_ROW = 0;
	   /**
	    * These indexes address both the wrapper list and the column lists, so they must follow the
	    * order of DIAG_COLS_V2. The V1 layout uses only indexes 0 to 5.
	    */
	   private static final int DIAG_COL = 1;
	   private static final int DIAG_SEVERITY = 2;
	   private static final int DIAG_ERROR = 3;
	   private static final int DIAG_SQLSTATE = 4;
	   private static final int DIAG_MESSAGE = 5;
	   private static final int DIAG_STATE = 6;

   // columns for diag struct V1
   private static final List<SCColumn> DIAG_COLS;

	   // columns for diag struct V2
	   private static final List<SCColumn> DIAG_COLS_V2;

	   static {
	      try {
	         // The order of these types must match the DIAG_* indexes above: row, column,
	         // severity, error, SQL state, message, then state. Reordering them changes how every
	         // received record is read.
	         DIAG_COLS_V2 = Collections.unmodifiableList(
	            SlickUtils.createSCColumns(Arrays.asList(
	               TypeMetadata.createTypeMetadata(Types.BIGINT, true),
	               TypeMetadata.createTypeMetadata(Types.INTEGER, true),
	               TypeMetadata.createTypeMetadata(Types.INTEGER, true),
	               TypeMetadata.createTypeMetadata(Types.INTEGER, true),
	               TypeMetadata.createTypeMetadata(Types.VARCHAR),
	               TypeMetadata.createTypeMetadata(Types.VARCHAR),
	               TypeMetadata.createTypeMetadata(Types.INTEGER, true))));

	         // V1 is V2 without the trailing state column
	         DIAG_COLS =
	            DIAG_COLS_V2.subList(0, DIAG_COLS_V2.size() - 1);
	      } catch (ErrorException ex) {
	         // An ErrorException should not be thrown here since all types used
	         // to construct the columns should be supported by Simba.
	         throw new RuntimeException(ex);
	      }
	   }

   // Deslicks using the chosen serializer/deslicker format
   private final ISerializer m_serializer;
   private final IDeslicker m_deslicker;

   // Data wrappers for the deslicked diag columns
   private final List<DataWrapper> m_dataWrappers;

   // The message type. This is used to decide how to deslick the message
   // (ie V1 or V2 diag struct).
   private final Razor.OpCode m_msgType;

	   /**
	    * Constructor for this DiagRecordSlicker.
	    * @param serializer Serializer to use.
	    * @param factory The slick factory used to create enslickers and deslickers
	    * @param msgType The diagnostics struct type (info or info_v2)
	    * @throws ErrorException
	    */
	   public DiagRecordSlicker (final ISerializer serializer, final ISlickFactory factory,
	                             final Razor.OpCode msgType) throws ErrorException {
	      m_msgType = msgType;
	      m_serializer = serializer;

	      final List<SCColumn> diagCols;
	      // Only INFO and INFO_V2 are accepted, so m_msgType holds one of those two for the life
	      // of the object.
	      switch (msgType) {
	         case INFO:
	            diagCols = DIAG_COLS;
	            break;
	         case INFO_V2:
	            diagCols = DIAG_COLS_V2;
	            break;
	         default:
	            throw SCDriver.s_SCExceptionBuilder.createGeneralException(
	               SCMessageKey.COMM_PROTOCOL_ERR.name(),
	               "Expecting msg INFO or INFO_V2. " +
	               "Getting msg: " + msgType.toString());
	      }

	      // The deslicker and wrappers are sized to the chosen layout: six wrappers for INFO,
	      // seven for INFO_V2.
	      m_deslicker = factory.createDeslicker(diagCols);
	      m_dataWrappers = SlickUtils.createDataWrappers(diagCols.size());
	   }

   /**
    * Each call loads the message into the instance's single deslicker and reuses the same
    * wrappers, so one instance must not deslick two messages at once.
    */
   @Override
   public List<DiagRecord> deslickMessage(Message message) throws ErrorException {
      // Deserialize message to deslicker buffers
      m_serializer.deserializeDeslick(message.getBuffer().getBuffer(),
                                      m_deslicker);

      // Get diagnostics records from message
      List<DiagRecord> returnList = new ArrayList<DiagRecord>(m_deslicker.getNumRows());

	      try {
	         while (m_deslicker.move()) {
	            // deslickRow overwrites the shared wrappers, so each row's values are read into a
	            // DiagRecord before the next move().
	            m_deslicker.deslickRow(m_dataWrappers);

	            switch (m_msgType) {
	               case INFO: {
	                  DiagRecord diagRecord = SlickUtils.getDiagRecord(
	                     m_dataWrappers.get(DIAG_ROW).getBigIntAsLong().longValue(),
	                     m_dataWrappers.get(DIAG_COL).getInteger().intValue(),
	                     m_dataWrappers.get(DIAG_SEVERITY).getInteger().intValue(),
	                     m_dataWrappers.get(DIAG_ERROR).getInteger().intValue(),
	                     m_dataWrappers.get(DIAG_SQLSTATE).getVarChar(),
	                     m_dataWrappers.get(DIAG_MESSAGE).getVarChar());

	                  returnList.add(diagRecord);
	                  break;
	               }
	               // Only the V2 layout has a seventh column, so DIAG_STATE is read here and
	               // nowhere else.
	               case INFO_V2: {
	                  DiagRecord diagRecord = SlickUtils.getDiagRecord(
	                     m_dataWrappers.get(DIAG_ROW).getBigIntAsLong().longValue(),
	                     m_dataWrappers.get(DIAG_COL).getInteger().intValue(),
	                     m_dataWrappers.get(DIAG_SEVERITY).getInteger().intValue(),
	                     m_dataWrappers.get(DIAG_ERROR).getInteger().intValue(),
	                     m_dataWrappers.get(DIAG_SQLSTATE).getVarChar(),
	                     m_dataWrappers.get(DIAG_MESSAGE).getVarChar(),
	                     m_dataWrappers.get(DIAG_STATE).getInteger().intValue());

	                  returnList.add(diagRecord);
	                  break;
	               }
	               // The constructor rejects every other op code, so this is reached only if that
	               // check and this switch fall out of step.
	               default: {
	                  throw SCDriver.s_SCExceptionBuilder.createGeneralException(
	                     SCMessageKey.INTERNAL_ERROR.name());
	               }
	            }
	         }

	         return returnList;
	      } catch (IncorrectTypeException ex) {
	         // An IncorrectTypeException should never be thrown. When
	         // deslickRow() is called it assigns the deslicked value to the
	         // data wrapper. When get*() is called on the data wrapper, the
	         // wrapper should have already been assigned a value so there
	         // should be no type mismatches.
	         throw SCDriver.s_SCExceptionBuilder.createGeneralException(SCMessageKey.INTERNAL_ERROR.name(),
	                                                                    ex);
	      }
	   }

}
