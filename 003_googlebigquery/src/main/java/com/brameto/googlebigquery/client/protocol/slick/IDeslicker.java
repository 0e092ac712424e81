package com.brameto.googlebigquery.client.protocol.slick;

import com.brameto.googlebigquery.dsi.dataengine.utilities.DataWrapper;
import com.brameto.googlebigquery.support.exceptions.ErrorException;

import java.nio.ByteBuffer;
import java.util.List;

/**
 * Deslickers interpret the rows of a received message.
 */
public interface IDeslicker {

   /**
    * Move to the next row in the buffer.
    * @return Whether another row is present or not.
    */
   boolean move();

   /**
    * De-slick a row, using the data wrappers given to store the data.
    * @param dataWrappers DataWrappers to be used to store the deslicked values.
    * @throws ErrorException Possible thrown from reading.
    */
   void deslickRow(List<DataWrapper> dataWrappers) throws ErrorException;

   /**
    * Gets the current row that the deslicker is on.
    * @return Current row deslicker is positioned at.
    */
   int getCurrentRow();

   /**
    * Gets the number of rows read from the message.
    * @return Number of rows deslicks.
    */
   int getNumRows();

   /**
    * Loads the message read from the buffer.
    * @param buffer Buffer to get message data from.
    * @throws ErrorException Possible thrown from reading.
    */
   void load(ByteBuffer buffer) throws ErrorException;

   /**
    * Clears the deslicker of all message information.
    */
   void clear();
}
