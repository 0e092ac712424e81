package com.brameto.googlebigquery.serverdsiiplugin;

import com.brameto.googlebigquery.serverdsiiplugin.data.DataSink;
import com.brameto.googlebigquery.serverdsiiplugin.data.DataSource;
import com.brameto.googlebigquery.serverdsiiplugin.data.DeserializerBuilder;
import com.brameto.googlebigquery.serverdsiiplugin.data.SerializerBuilder;
import com.brameto.googlebigquery.serverdsiiplugin.exceptions.PluginException;
import com.brameto.googlebigquery.serverdsiiplugin.metadata.TypeMetadata;

import java.io.Closeable;

/**
 * A plugin which can provide Sources and Sinks with which to process data.
 */
public interface Plugin extends Closeable {
  /**
   * Returns a string which represents the "version" of the plugin.
   *
   * @return A version number represented as a string.
   */
  String getVersion();

  /**
   * Returns a source object which (once processing and deserialization is
   * initiated) will begin reading data and returning it to a waiting serializer.
   * A new source must be returned for every invocation of this function.
   *
   * @param typeMetadata A metadata object representing the expected data format.
   * @param objectBuilder An object which can deserialize data from the serializer
   *                      into the data source.
   * @param warningListener A listener that can be used to send warnings to the
   *                        DSII.
   * @return The newly created source object. The Source must be prepared to
   * accept a call to Source.close() any time after this function is called.
   */
  DataSource createDataSource(TypeMetadata typeMetadata,
                              DeserializerBuilder objectBuilder,
                              WarningListener warningListener)
    throws PluginException;

  /**
   * Returns a sink object which (once processing and serialization is
   * initiated) will begin reading data from a waiting deserializer and writing
   * it to the sink.  A new sink must be returned for every invocation of this
   * function.
   *
   * @param typeMetadata A metadata object representing the expected data format.
   * @param objectBuilder An object which can serialize data from the sink
   *                      into the deserializer.
   * @param warningListener A listener that can be used to send warnings to the
   *                        DSII.
   * @return The newly created sink object. The Sink must be prepared to accept a
   * call to Sink.close() any time after this function is called.
   */
  DataSink createDataSink(TypeMetadata typeMetadata,
                          SerializerBuilder objectBuilder,
                          WarningListener warningListener)
    throws PluginException;

  /**
   * Closes the plugin without throwing a checked exception.
   */
  @Override
  void close();
}
