package com.brameto.googlebigquery.dsi.dataengine.interfaces.future;

import com.brameto.googlebigquery.support.exceptions.ErrorException;

import java.io.InputStream;
import java.io.Reader;

/**
 * Receives the value of one input parameter of an execution, for the parameter set being bound.
 */
public interface ISqlDataSink
{
    /**
     * Sets the value, converted to the type of the parameter.
     *
     * @param in_value The value; null for NULL.
     * @throws ErrorException If the value cannot be converted to the type of the parameter.
     */
    void set(Object in_value) throws ErrorException;

    /**
     * Sets the parameter to its default value.
     *
     * @throws ErrorException If the parameter has no default value the sink can give.
     */
    void setDefault() throws ErrorException;

    /**
     * Sets the value to the characters read from the reader.
     *
     * @param in_reader The reader; null for NULL.
     * @throws ErrorException If character data cannot be converted to the type of the parameter.
     */
    void setReader(Reader in_reader) throws ErrorException;

    /**
     * Sets the value to the bytes read from the stream.
     *
     * @param in_stream The stream; null for NULL.
     * @throws ErrorException If binary data cannot be converted to the type of the parameter.
     */
    void setInputStream(InputStream in_stream) throws ErrorException;
}
