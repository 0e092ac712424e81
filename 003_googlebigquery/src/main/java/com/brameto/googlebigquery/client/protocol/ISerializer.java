package com.brameto.googlebigquery.client.protocol;

import com.brameto.googlebigquery.client.communication.Message;
import com.brameto.googlebigquery.client.communication.MessageHeader;
import com.brameto.googlebigquery.client.protocol.razorutils.AttributeRecord;
import com.brameto.googlebigquery.client.protocol.slick.IDeslicker;
import com.brameto.googlebigquery.client.protocol.slick.IEnslicker;
import com.brameto.googlebigquery.client.protocol.slick.ISlickFactory;
import com.brameto.googlebigquery.dsi.core.utilities.ConnSettingResponseMap;
import com.brameto.googlebigquery.dsi.core.utilities.ConnectionSetting;
import com.brameto.googlebigquery.dsi.core.utilities.Variant;
import com.brameto.googlebigquery.support.exceptions.ErrorException;

import java.nio.ByteBuffer;
import java.util.List;
import java.util.Map;

/**
 * Converts protocol values to and from buffer contents. Most methods work on a
 * ResizableByteBuffer, while deserializeAttrMap reads a whole Message.
 */
public interface ISerializer
{
  public abstract Map<RazorVariantKey, AttributeRecord> deserializeAttrMap(
		  Message response, ISlickFactory slickFactory) throws ErrorException;

  /**
   * The attribute-map and list writers take an OpCode along with the data, unlike the string-keyed
   * variants.
   */
  public abstract void serializeAttrMap(ResizableByteBuffer response, Razor.OpCode opCode,
			Map<RazorVariantKey, Variant> optionMap) throws ErrorException;

  /**
   * These are the string-keyed counterparts of the RazorVariantKey attribute maps, and they read
   * and write a buffer directly.
   */
  public abstract Map<String, Variant> deserializeStrAttrMap(final ResizableByteBuffer buff) throws ErrorException;
  public abstract void serializeStrAttrMap(final ResizableByteBuffer buff, final Map<String , Variant> attrMap) throws ErrorException;

  public abstract ByteBuffer deserializeDeslick(ResizableByteBuffer response);

  /**
   * Overloaded by source: this one takes a single IEnslicker, the later one takes an
   * ISlickSerializer that combines several enslicking steps.
   */
  public abstract void serializeEnslick(
      ResizableByteBuffer response,
      IEnslicker slickable
      );

  /**
   * The reading side is deserializeEmptySlickChunk, and ISlickDeserializer has its own
   * deserializeEmpty callback next to deserialize.
   */
  public abstract void serializeEmptySlickChunk(ResizableByteBuffer request);

  public abstract void deserializeEmptySlickChunk(
      ResizableByteBuffer response
      ) throws ErrorException;

  /**
   * The three deserializeDeslick overloads differ by argument. The first returns the raw slick
   * ByteBuffer; this one and the IDeslicker form pass the data to a callback and return an int.
   */
  public abstract int deserializeDeslick(
      ResizableByteBuffer response,
      ISlickDeserializer deslicker
      ) throws ErrorException;

  public abstract String deserializeString(
      ResizableByteBuffer response
      ) throws ErrorException;

  public abstract byte[] deserializeByteArray(
      ResizableByteBuffer response
      ) throws ErrorException;
  
  public abstract void serializeStringStringMap(
      ResizableByteBuffer response,
      Map<String, String> map
     );

  public abstract void serializeStrList(ResizableByteBuffer response,
      List<String> list);

  public abstract List<String> deserializeKeyList(final ResizableByteBuffer buff) throws ErrorException;

  public abstract void serializeString(
      ResizableByteBuffer response,
      String str
      );

  public abstract void serializeByteArray(
      ResizableByteBuffer response,
      byte[] byteArray
      );

  public abstract void serializeByteBuffer(
      ResizableByteBuffer response,
      ByteBuffer byteBuffer
      );
  
  public abstract ConnSettingResponseMap deserializeConnSettingResponseMap(
      ResizableByteBuffer response
      ) throws ErrorException;
  
  public abstract void serializeMessageHeader(ResizableByteBuffer response,  MessageHeader header );
  
  public abstract void deserializeMessageHeader(final ResizableByteBuffer buff, MessageHeader header ) throws ErrorException;
  
  public abstract ConnectionSetting deserializeConnSetting(final ResizableByteBuffer buff) throws ErrorException;
  
  public abstract int deserializeDeslick(
      ByteBuffer slick,
      IDeslicker deslicker
      ) throws ErrorException;
  
  public abstract Map<String, byte[]> deserializeStringByteArrMap(final ResizableByteBuffer buff) throws ErrorException;

  public abstract List<Variant> deserializeVariantList(final ResizableByteBuffer buff) throws ErrorException;
  
  public abstract void serializeVariantList(
		      final ResizableByteBuffer buff,
		      final List<Variant> input
		      ) throws ErrorException;
  
  public abstract void serializeEnslick(
      ResizableByteBuffer response,
      ISlickSerializer slickable);
  
  public abstract void serializeList(ResizableByteBuffer buff, Razor.OpCode opCode, List<RazorVariantKey> input) throws ErrorException;

  //---Enslicker/Deslicker related---

  /**
   * Supports the serialization of complex slick data via a combined model
   * consisting of simple enslicking methods. The class instances are used to
   * specify which kinds of slick chunks will be written to produce the data
   * slick buffer.
   */
  public static interface ISlickSerializer
  {
    /**
     * This updates a byte buffer by appending the Slick chunk represented by
     * the given enslicker.
     */
    public void serialize(final ResizableByteBuffer buff);

    /**
     * Returns the total number of rows to be serialized by the enslicker
     * instance.
     */
    public long getNumRows();

  }

  /**
   * Interface class for data transform that should happen in other layers, like
   * slick data with specific format, such as VarbinarySlick. Deserializer
   * should just call the function methods of given object to transform the
   * readed data.
   *
   */
  public static interface ISlickDeserializer
  {
    void deserialize(
        int numRows,
        ByteBuffer slick
    ) throws ErrorException;

    void deserializeEmpty() throws ErrorException;
  }

}
