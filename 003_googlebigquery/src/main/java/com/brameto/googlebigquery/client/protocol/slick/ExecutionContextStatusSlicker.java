package com.brameto.googlebigquery.client.protocol.slick;

import com.brameto.googlebigquery.client.communication.Message;
import com.brameto.googlebigquery.client.core.SCDriver;
import com.brameto.googlebigquery.client.dataengine.SCColumn;
import com.brameto.googlebigquery.client.exceptions.SCMessageKey;
import com.brameto.googlebigquery.client.protocol.ISerializer;
import com.brameto.googlebigquery.dsi.dataengine.utilities.DataWrapper;
import com.brameto.googlebigquery.dsi.dataengine.utilities.ExecutionContextStatus;
import com.brameto.googlebigquery.dsi.dataengine.utilities.TypeMetadata;
import com.brameto.googlebigquery.dsi.exceptions.IncorrectTypeException;
import com.brameto.googlebigquery.support.exceptions.ErrorException;

import java.sql.Types;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * This class represents the slicker of ExecutionContextStatus. The status of
 * each param set is deslicked and mapped to an ExecutionContextStatus.
 */
public class ExecutionContextStatusSlicker implements ISlickParser<ExecutionContextStatus> {
   private static final int CONTEXT_STATUS = 0;
   private static final List<SCColumn> STATUS_COLS;
   /**
    * Instance initializer; it runs after the static block below, so STATUS_COLS is already set.
    * Each instance has its own single wrapper.
    */
   private final List<DataWrapper> DATA_WRAPPERS =
         SlickUtils.createDataWrappers(STATUS_COLS.size());

   private final ISerializer m_serializer;
   private final IDeslicker m_deslicker;

   static {
      try {
         STATUS_COLS = Collections.unmodifiableList(
            SlickUtils.createSCColumns(Collections.singletonList(
               TypeMetadata.createTypeMetadata(Types.INTEGER, true))));
      } catch (ErrorException ex) {
         // An ErrorException should not be thrown here since all types used
         // to construct the columns should be supported by Simba.
         throw new RuntimeException(ex);
      }
   }

   /**
    * Constructs a status context slicker.
    * @param serializer the serialization method used for this slicker
    * @param factory the factory used to generate containers to hold the data.
    * @throws ErrorException
    */
   public ExecutionContextStatusSlicker(ISerializer serializer, ISlickFactory factory) throws ErrorException {

      m_serializer = serializer;
      m_deslicker = factory.createDeslicker(STATUS_COLS);
   }

   /**
    * Rows are returned in the order received, one status per param set.
    */
   @Override
   public List<ExecutionContextStatus> deslickMessage(Message message) throws ErrorException {
      m_serializer.deserializeDeslick(message.getBuffer().getBuffer(),
                                      m_deslicker);

      List<ExecutionContextStatus> returnList = new ArrayList<ExecutionContextStatus>(m_deslicker.getNumRows());

      try {
         // Fetched once: deslickRow refills this same wrapper object for every row.
         DataWrapper currentStatusWrapper = DATA_WRAPPERS.get(CONTEXT_STATUS);

         while (m_deslicker.move()) {
            m_deslicker.deslickRow(DATA_WRAPPERS);

            Integer statusVal = currentStatusWrapper.getInteger();
            // A null status cannot be mapped to any status, so it is treated as a communication
            // error.
            if (null == statusVal) {
               throw SCDriver.s_SCExceptionBuilder.createGeneralException(
                  SCMessageKey.COMMUNICATION_ERROR.name());
            } else if (statusVal > Integer.MAX_VALUE) {
               throw SCDriver.s_SCExceptionBuilder.createGeneralException(
                  SCMessageKey.COMMUNICATION_ERROR.name());
            } else {
               returnList.add(getExecContextStatusFromParamSetStatus(statusVal.intValue()));
            }
         }

         return returnList;
      } catch (IncorrectTypeException ex) {
         // An IncorrectTypeException should never be thrown. When
         // deslickRow() is called it assigns the deslicked value to the
         // data wrapper. When get*() is called on the data wrapper, the
         // wrapper should have already been assigned a value so there
         // should be no type mismatches.
         throw SCDriver.s_SCExceptionBuilder.createGeneralException(SCMessageKey.INTERNAL_ERROR.name(), ex);
      }
   }

   // Maps the param set status code received from the server to an ExecutionContextStatus.
   private ExecutionContextStatus getExecContextStatusFromParamSetStatus(int paramSetStatus) throws ErrorException {
      // Codes 0, 1 and 3 all count as success; 2 means the set was not executed and 4 an error.
      // Any other code is rejected as a communication error, so the result list never holds an
      // unmapped status.
      switch (paramSetStatus) {
         case 0:
         case 1:
         case 3:
            return ExecutionContextStatus.SUCCESS;
         case 2:
            return ExecutionContextStatus.NOT_EXECUTED;
         case 4:
            return ExecutionContextStatus.ERROR;
         default:
            throw SCDriver.s_SCExceptionBuilder.createGeneralException(
               SCMessageKey.COMMUNICATION_ERROR.name());
      }
   }

}
