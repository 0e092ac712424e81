package com.brameto.googlebigquery.client.dataengine;

import com.brameto.googlebigquery.client.communication.ResponseQueue;
import com.brameto.googlebigquery.client.dataengine.sources.ClientDataSource;
import com.brameto.googlebigquery.client.protocol.ResizableByteBuffer;
import com.brameto.googlebigquery.dsi.dataengine.interfaces.future.IOutputConsumer;
import com.brameto.googlebigquery.dsi.dataengine.interfaces.future.ISqlDataSink;
import com.brameto.googlebigquery.support.exceptions.ErrorException;

/**
 * Execution for statements with no parameters. Every call that takes a parameter index throws.
 */
public class ParameterlessExecution
extends Execution
{
  public ParameterlessExecution(SCQueryExecutor queryExecutor)
  {
    super(queryExecutor);
  }

  @Override
  public ClientDataSource getSqlDataSource(
      int parameterIndex) throws ErrorException
  {
    // This execution has no parameters, so every index is out of range.
    throw new ArrayIndexOutOfBoundsException(parameterIndex);
  }

  @Override
  public void clearParameters() throws ErrorException
  {
    // No parameters here. Move along.
  }

  @Override
  public ISqlDataSink getSqlDataSink(int parameterIndex) throws ErrorException
  {
    // This execution has no parameters, so every index is out of range.
    throw new ArrayIndexOutOfBoundsException(parameterIndex);
  }

  /**
   * The chunk must still be read so that the input is positioned past it.
   */
  @Override
  public void provideOutputParameterData(
      ResizableByteBuffer input) throws ErrorException
  {
    // No output parameters; consume the empty chunk.
    getParentStatement().getProtocolTools().getSerializer()
      .deserializeEmptySlickChunk(input);
  }

  @Override
  protected SCResults doExecute(IOutputConsumer consumer)
  throws ErrorException
  {
    return doExecute(getExecResponses(), consumer);
  }

  /**
   * Returns a set of outstanding responses for this execution.
   *
   * @return a set of outstanding responses for this execution.
   * @throws ErrorException if the requests cannot be sent.
   */
  protected ResponseQueue getExecResponses() throws ErrorException
  {
    // Sends a new exec request on every call. Each batch row is covered by the single empty input
    // source.
    return sendExecRequest(getBatchCount(), new EmptyInputParameterSource());
  }
}
