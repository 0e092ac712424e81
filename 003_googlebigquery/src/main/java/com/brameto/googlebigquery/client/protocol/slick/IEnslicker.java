package com.brameto.googlebigquery.client.protocol.slick;

import com.brameto.googlebigquery.client.protocol.ResizableByteBuffer;
import com.brameto.googlebigquery.dsi.dataengine.utilities.DataWrapper;
import com.brameto.googlebigquery.support.exceptions.ErrorException;

import java.util.List;

/**
 * IEnslicker represents the way of enslicking an object like a result-set row.
 */
public interface IEnslicker {

   /**
    * Interprets the list of Objects as an enslicked row. Valid argument types
    * depend on the implementation of the enslicker.
    * @param dataWrappers List of wrappers where the objects are wrapped.
    * @throws ErrorException
    */
   void enslickRow(List<DataWrapper> dataWrappers) throws ErrorException;

   /**
    * Extracts the current data stored in the enslicker as a binary.
    * @param outBytes Buffer that receives the bytes from the containers.
    */
   void extract(ResizableByteBuffer outBytes);

   /** Returns the number of rows in this slicker. */
   int getNumRows();
}
