/*
 * Declares the client side of a request/response protocol. Each write method appends one request
 * of a given kind to a caller-supplied ResizableByteBuffer, in most cases addressed to a
 * server-side object by a long handle. Each parse method decodes a received Message into Java
 * values such as column lists, attribute maps, row chunks or diagnostic records. Some writes and
 * parses meet through shared types: parseNeedResponse yields the RequestedPushedParam that
 * writeDataV2Message takes. Nested types carry these values, supply parameter data for EXEC and
 * PARAMS requests, and set the policy for handling diagnostics.
 */
package com.brameto.googlebigquery.client.protocol;

import com.brameto.googlebigquery.client.communication.Message;
import com.brameto.googlebigquery.client.dataengine.Execution;
import com.brameto.googlebigquery.client.dataengine.SCColumn;
import com.brameto.googlebigquery.client.dataengine.SCParameterMetadata;
import com.brameto.googlebigquery.client.protocol.razorutils.AttributeRecord;
import com.brameto.googlebigquery.client.protocol.slick.IEnslicker;
import com.brameto.googlebigquery.dsi.core.utilities.ConnSettingResponseMap;
import com.brameto.googlebigquery.dsi.core.utilities.Variant;
import com.brameto.googlebigquery.dsi.dataengine.interfaces.future.IBatchResult;
import com.brameto.googlebigquery.dsi.dataengine.interfaces.future.IOutputConsumer;
import com.brameto.googlebigquery.dsi.dataengine.utilities.MetadataSourceID;
import com.brameto.googlebigquery.support.IWarningListener;
import com.brameto.googlebigquery.support.Pair;
import com.brameto.googlebigquery.support.exceptions.ErrorException;

import java.nio.ByteBuffer;
import java.util.List;
import java.util.Map;

/**
 * Members declared in an interface are implicitly public, methods are implicitly abstract and
 * nested classes implicitly static. The explicit modifiers therefore add nothing, and leaving them
 * out, as parseExecResponse and parseNegotiatedResponse do, changes nothing either.
 */
public interface IClientProtocol {

  public abstract void writeValsMessage(
      ResizableByteBuffer request,
      long handle,
      IEnslicker enslicker
      );

  public abstract void writeTruncMessage(
      ResizableByteBuffer request,
      long handle
      );
  
  public abstract void writeTransMessage(
      ResizableByteBuffer request,
      Razor.TransactionType transactionType
      );
  
  /**
   * Takes the same arguments as writeCancelMessage: a session transport key, an auth token, the
   * list of handles to act on, and a remote key and token.
   */
  public abstract void writeStopMessage(
      ResizableByteBuffer request,
      byte[] sessionTranspKey,
      byte[] authToken,
      List<Long> handles,
      byte[] remoteKey,
      byte[] remoteToken
      ) throws ErrorException;
  
  public abstract void writeSetMessage(
      ResizableByteBuffer request,
      long handle,
      Map<RazorVariantKey, Variant> optionMap
      ) throws ErrorException;
  
  public abstract void writePrepMessage(
      ResizableByteBuffer request,
      long handle,
      Map<String, String> optionMap
      );
  
  public abstract void writePreSetMessage(
      ResizableByteBuffer request,
      Map<String, Variant> optionMap
      ) throws ErrorException;

  
  public abstract void writePreGetMessage(
      ResizableByteBuffer request,
      List<String> optionList
      );
  
  public abstract void writePrepV2Message(
      ResizableByteBuffer request,
      long handle,
      String statement,
      boolean nativeSQL
      );
  
  public abstract void writeNativeSQLMessage(
      ResizableByteBuffer request,
      String statement
      );
  
  public abstract void writeNextMessage(
      ResizableByteBuffer request,
      long handle
      );
  
  /**
   * The parameter set and parameter number pick out one parameter value, and chunkLocation with
   * chunkSize name a chunk of that value.
   */
  public abstract void writeNeedMessage(
      ResizableByteBuffer request,
      long handle,
      long parameterSet,
      int parameterNumber,
      long chunkLocation,
      long chunkSize
      );
  
  public abstract void writeLoginMessage(
      ResizableByteBuffer request,
      Map<String, String> credentials
      );
  
  public abstract void writeGetMessage(
      ResizableByteBuffer request,
      long handle,
      List<RazorVariantKey> attributes
      ) throws ErrorException;
  
  public abstract void writeFreeMessage(
      ResizableByteBuffer request,
      long handle
      );
  
  public abstract void writeFetchMessage(
      ResizableByteBuffer request,
      long handle
      );
  
  /**
   * The op code is passed in rather than fixed by the method, and it comes before the buffer,
   * unlike the argument order of the other write methods. paramDataSource writes the parameter
   * data into the request through its serialize method.
   */
  public abstract void writeExecMessage(
      final Razor.OpCode opCode,
      ResizableByteBuffer  request, 
      long  handle,
      long  count,
      InputParamDataSource  paramDataSource
  ) throws ErrorException;
  
  public abstract void writeDescArgsMessage(
      ResizableByteBuffer request,
      long handle
      );
  
  /**
   * pushedParam gives the parameter set and parameter the data belongs to, in the same form
   * parseNeedResponse returns. dataSize is passed separately from slickBuffer.
   */
  public abstract void writeDataV2Message(
      ResizableByteBuffer request,
      long handle,
      RequestedPushedParam pushedParam,
      long dataSize,
      ByteBuffer slickBuffer
      );
  
  /**
   * Addresses the data by a start offset and a parameter number only, with no parameter set,
   * unlike writeDataV2Message.
   */
  public abstract void writeDataMessage(
      ResizableByteBuffer request,
      long handle, 
      long dataStart,
      int parameterNumber,
      ByteBuffer slickBuffer
      );
  
  public abstract void writeCloneMessage(
      ResizableByteBuffer request,
      byte[] sessionTranspKey,
      byte[] keyQuery
      );
  
  public abstract void writeCatMessage(
      ResizableByteBuffer request,
      long handle,
      MetadataSourceID id,
      List<Variant> args,
      String quotedCatalogName,
      String quotedSchemaName,
      boolean pattern
      ) throws ErrorException;
  
  public abstract void writeCancelMessage(
      ResizableByteBuffer request,
      byte[] sessionTransportKey,
      byte[] authToken,
      List<Long> handles,
      byte[] remoteKey,
      byte[] remoteToken
      ) throws ErrorException;
  
  public abstract void writeCancelExecuteMessage(
      ResizableByteBuffer request,
      long handle
      );
  
  public abstract void writeBrowseMessage(
      ResizableByteBuffer request,
      Map<String, String> optionMap
      );
  
  public abstract void writeBatchExecMessage(
      ResizableByteBuffer request,
      long handle,
      List<String> batchValue
      ) throws ErrorException;
  
  public abstract void writeArgsMessage(
      ResizableByteBuffer request,
      long handle,
      List<SCParameterMetadata> descriptors
      ) throws ErrorException;
  
  public abstract Map<String, byte[]> parseLoginResponse(Message message) throws ErrorException;
  
  /**
   * Of the two overloads, one takes a flag for diagnostic manager use and the other takes a
   * DiagnosticHandler that decides, record by record, whether to post, throw, log or ignore. Both
   * report a boolean result to the caller.
   */
  public abstract boolean handleDefaultMessages(
      Message response,
      IWarningListener warningListener,
      boolean useDiagnosticManager
      ) throws ErrorException;

  public abstract boolean handleDefaultMessages(
      Message response,
      IWarningListener warningListener,
      DiagnosticHandler diagnosticHandler
      ) throws ErrorException;

  public abstract ConnSettingResponseMap parseBrowseResponse(Message message) throws ErrorException;

  public abstract byte[] parseCloneResponse(Message response) throws ErrorException;
  
  public abstract Map<RazorVariantKey , AttributeRecord> parseGetResponse(Message response) throws ErrorException;
  
  /**
   * One overload routes each record through the listener and the handler; the other returns the
   * DiagRecord list for the caller to deal with.
   */
  public abstract void parseInfoResponse(Message message, IWarningListener warningListener, DiagnosticHandler diagnosticHandler) throws ErrorException;
 
  public abstract List<DiagRecord> parseInfoResponse(Message message) throws ErrorException;

  public abstract RequestedPushedParam parseNeedResponse(Message response);
  
  public abstract Razor.TransactionState parseTransResponse(Message message);
  
  public abstract Map<RazorVariantKey, AttributeRecord> parseSetResponse(Message message) throws ErrorException;
  
  public abstract Map<String, Variant> parsePreGetResponse(Message message) throws ErrorException;
  
  public abstract Map<String, Variant> parsePreSetResponse(Message message) throws ErrorException;
  
  /**
   * The returned RowsResponseData keeps diagnostics, data slick chunk and flags slick chunk apart,
   * and its IsLastChunk marker tells the caller whether this chunk ends the set.
   */
  public abstract RowsResponseData parseRowsResponse(final Message response, long maxRows) throws ErrorException;
  
  public abstract Pair<Boolean, Boolean> parseRowCacheResponse(final Message response) throws ErrorException;

  public abstract Pair<Long, Integer> parseResultSetResponse(Message message) throws ErrorException;
 
  public abstract List<Pair<Long,Integer>> parseRowCountsResponse(Message message) throws ErrorException;
  
  public abstract Pair<Boolean, Long> parseResultResponse(final Message response);
    
  public abstract IBatchResult parseBatchResultResponse(Message message) throws ErrorException;

  public abstract List<SCParameterMetadata> parseArgsResponse(Message message) throws ErrorException;
    
  public abstract List<SCColumn> parseColsResponse(Message response) throws ErrorException;
  
  public abstract String parseNativeSQLResponse(Message message) throws ErrorException;
 
  public abstract PrepareResult parsePrepResponse(Message message);
  
  public abstract PrepareResult parsePrepV2Response(Message message) throws ErrorException;

  abstract int parseExecResponse(Message message, Execution execution, IOutputConsumer outputConsumer) throws ErrorException;

  public abstract boolean parseExecV3Response(Message message) throws ErrorException;
  
  public abstract int parseParamsResponse(Message message, Execution execution, IOutputConsumer outputConsumer) throws ErrorException;

  public abstract boolean parseDataResponse(Message message) throws ErrorException;

  public enum PARAM_STATE {
    NONE, INPUT, OUTPUT, INPUT_OUTPUT
  }

  //used to hold the negotiated DSII version and configuration
  static class NegotiatedDSIIVersion{
    public final String DSIIVersion;
    public final String DSIIConfig;
    
    /**
     * The fields are public, final and set only here, without checks, so either one may be null if
     * the caller passes null.
     */
    public NegotiatedDSIIVersion(String version , String config) {
      DSIIVersion = version;
      DSIIConfig = config;
    }
  }
 
  /**
   * Takes the candidate versions list alongside the response message and returns the version and
   * configuration strings bundled in one NegotiatedDSIIVersion.
   */
  abstract NegotiatedDSIIVersion parseNegotiatedResponse(Message message , List<String> versions) throws ErrorException;
  
  public abstract void writeKerberosMessage(
      ResizableByteBuffer request,
      byte[] data);
  
  public abstract void writeParamsMessage(ResizableByteBuffer request, long handle,  InputParamDataSource dataSource) throws ErrorException;
  
  public abstract void writeNegVerMessage(ResizableByteBuffer request, List<String> configList) throws ErrorException;
  
  public abstract byte[] parseKerbResponse(Message message) throws ErrorException;

  /**
   * Names one requested parameter by a parameter set number and a parameter number, both counted
   * from 1. The class is final and its fields are immutable, so an instance can be handed from a
   * parse call to a write call unchanged.
   */
  final static class RequestedPushedParam {
    private final long m_parameterSet;
    private final int m_parameter;

    public RequestedPushedParam(long parameterSet, int parameter) {
      // Rejects zero or negative values: (0, 1) or (1, 0) throws IllegalArgumentException with no
      // message, while (1, 1) is the smallest accepted position.
      if (parameterSet < 1 || parameter < 1) {
        throw new IllegalArgumentException();
      }

      m_parameterSet = parameterSet;
      m_parameter = parameter;
    }

    public long getParameterSet() {
      return m_parameterSet;
    }

    public int getParameter() {
      return m_parameter;
    }
  }

  /**
   * This is used to represent the parts of a rows response needed to construct
   * a Razor row set.
   */
  class RowsResponseData {

    /**
     * The constructor stores the given list and buffers as they are, so they stay shared with
     * whoever built them.
     */
    public final List<RowsDiagRecord> Diagnostics;
    public final ByteBuffer DataSlickChunk;
    public final ByteBuffer FlagsSlickChunk;
    public final boolean IsLastChunk;

    /**
     * Being a nested class of an interface, this is implicitly public and static, so it can be
     * built without any outer instance.
     */
    public RowsResponseData(List<RowsDiagRecord> diag, ByteBuffer dataChunk,
        ByteBuffer flagsChunk, boolean isLast) {
      Diagnostics = diag;
      DataSlickChunk = dataChunk;
      FlagsSlickChunk = flagsChunk;
      IsLastChunk = isLast;
    }
  }
  
  /**
   * Interface to input param data source, which should supply PARAMS message
   * data.
   */
  public static interface InputParamDataSource {
    /**
    * Serialize the parameter data info, such as slick data buffers and long val 
    * in other parameters, into provided buffer.
    */
    void serialize(ResizableByteBuffer buffer) throws ErrorException;

    /**
    * Return a boolean value to indicate if there are pushed param data that need to be sent to server side in PARAMS message.
    */
    boolean hasPushedParams();
  }
  
  /**
   * This can be used to specify how to handle warnings and errors in
   * a response that indicates them. The default implementation posts or
   * throws errors as errors, and posts everything else as a warning.
   */
  class DiagnosticHandler {
    /**
     * The default handle method returns only the first two actions; LOG and IGNORE are reachable
     * only through an override.
     */
    public enum Action {
      POST_OR_THROW_AS_ERROR,
      POST_AS_WARNING,
      LOG,
      IGNORE
    }

    /**
     * Override this to determine how an error should be handled.
     */
    public Action handle(DiagRecord diagRecord) {
      // Reads m_isError directly, so a null record throws NullPointerException. A record with
      // m_isError true gives POST_OR_THROW_AS_ERROR, and one with m_isError false is posted as a
      // warning.
      Action returnValue = null;

      if (diagRecord.m_isError) {
        returnValue = Action.POST_OR_THROW_AS_ERROR;
      } else {
        returnValue = Action.POST_AS_WARNING;
      }

      return returnValue;
    }
  }
}
