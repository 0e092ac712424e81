package com.brameto.googlebigquery.client.protocol.slick;

import com.brameto.googlebigquery.client.protocol.ResizableByteBuffer;
import com.brameto.googlebigquery.support.exceptions.ErrorException;

import java.util.List;

/**
 * Slick formatters translate a list of input objects into an output object.
 * @param <T> Represents the input object being translated.
 * @param <R> Represents the output object being created.
 */
public interface ISlickFormatter<T, R> {

   /**
    * This method will compress the list of input objects into the byte buffer.
    * The input format will vary depending on the implementation of the
    * ISlickFormatter.
    * @param outputBuffer Where the compressed data will be stored.
    * @param inputObjs Input objects that represent the data being compressed.
    * @return R Output object that is created from this compression.
    * @throws ErrorException Thrown if there is a error while compressing.
    */
   R compressObjs (final ResizableByteBuffer outputBuffer,
                   final List<T> inputObjs) throws ErrorException;
}
