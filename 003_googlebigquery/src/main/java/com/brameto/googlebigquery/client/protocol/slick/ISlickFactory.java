package com.brameto.googlebigquery.client.protocol.slick;

import com.brameto.googlebigquery.client.dataengine.SCColumn;
import com.brameto.googlebigquery.support.exceptions.ErrorException;

import java.util.List;

/**
 * Slick factories will create {@link IEnslicker}'s and {@link IDeslicker}'s for
 * serializers.
 */
public interface ISlickFactory {

   /**
    * Creates an IDeslicker for the associated columns and this serializer.
    * @param columns Columns to be deslick.
    * @return An IDeslicker for serializing messages.
    * @throws ErrorException If the deslicker cannot be created.
    */
   IDeslicker createDeslicker(List<SCColumn> columns) throws ErrorException;

   /**
    * Creates an IEnslicker for the associated columns and the this serializer.
    * @param columns Columns to be enslick.
    * @return An IEnslicker for serializing messages.
    * @throws ErrorException If the enslicker cannot be created.
    */
   IEnslicker createEnslicker(List<SCColumn> columns) throws ErrorException;
}
