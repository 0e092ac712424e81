package com.brameto.googlebigquery.sqlengine.executor.etree.value.scalar;

import com.brameto.googlebigquery.dsi.dataengine.interfaces.IColumn;
import com.brameto.googlebigquery.sqlengine.executor.datawrapper.ISqlDataWrapper;
import com.brameto.googlebigquery.sqlengine.executor.etree.ETDataRequest;
import com.brameto.googlebigquery.sqlengine.executor.etree.value.ETValueExpr;
import com.brameto.googlebigquery.support.exceptions.ErrorException;

import java.util.List;

/**
 * ExpressionTree class for CURTIMESTAMP function with precision argument
 */
public final class ETCurTimestamp1Fn extends ETCurTimestampFn
{
  /**
   * Constructs an expression tree node that represents the CURTIMESTAMP scalar function with precision as argument
   * @param returnType return type metadata of the CURTIMESTAMP function
   * @param args arguments of the function; the first one is the requested precision
   * @param argMeta metadata of the arguments
   * @param maxPrecision the maximum precision to which CURTIMESTAMP results will be rounded
   * @throws ErrorException propagated exception
   */
  public ETCurTimestamp1Fn(
      IColumn returnType,
      List<ETValueExpr> args,
      List<IColumn> argMeta, short maxPrecision) throws ErrorException
  {
    super(returnType, args, argMeta, maxPrecision);
    // The single argument is the requested precision.
    assert 1 == args.size();
  }

  @Override
  public String getLogString()
  {
    return "ETCurTimestamp1Fn";
  }

  @Override
  public boolean retrieveData(ETDataRequest dataRequest) throws ErrorException
  {
    assert isOpen();

    ISqlDataWrapper WrappedData = getArgumentData(0);
    // A NULL precision yields a NULL timestamp, not a timestamp at the default precision.
    if (WrappedData.isNull())
    {
      dataRequest.getData().setNull();
      return false;
    }
    else
    {
      return returnValue(dataRequest, getClampedPrecision(WrappedData.getInteger()));
    }
  }

  /**
   * Clamps the CURTIMESTAMP result precision value between zero and the maximum precision value supported,
   * which was specified when this object was constructed.
   * @param precision - the precision to be clamped.
   * @return clamped value
   */
  public short getClampedPrecision(long precision)
  {
    // Clamping is done on the long before the cast to short, so huge values cannot wrap around.
    // With a maximum of 6: -2 becomes 0, 4 stays 4, and 100000 becomes 6.
    return (short) Math.min(Math.max(precision, 0), getMaxFractionalSecondsPrecision());
  }

}
