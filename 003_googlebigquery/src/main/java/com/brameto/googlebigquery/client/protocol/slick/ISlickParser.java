package com.brameto.googlebigquery.client.protocol.slick;

import com.brameto.googlebigquery.client.communication.Message;
import com.brameto.googlebigquery.support.exceptions.ErrorException;

import java.util.List;

/**
 * Slickers interpret a message and produces a list of objects.
 * @param <T> The type of objects that will be produces during deslicking.
 */
public interface ISlickParser <T> {

   /**
    * This method takes in the message and deslicks it.
    * @param message The message to be deslick.
    * @return The list of objects that have been deslick.
    * @throws ErrorException Thrown due to incorrect message deserialization.
    */
   List<T> deslickMessage (final Message message) throws ErrorException;
}
