package com.brameto.googlebigquery.sqlengine.executor.etree.value.scalar;

import com.brameto.googlebigquery.dsi.dataengine.interfaces.IColumn;
import com.brameto.googlebigquery.sqlengine.executor.datawrapper.ISqlDataWrapper;
import com.brameto.googlebigquery.sqlengine.executor.etree.ETDataRequest;
import com.brameto.googlebigquery.sqlengine.executor.etree.value.ETValueExpr;
import com.brameto.googlebigquery.support.exceptions.ErrorException;

import java.util.List;

/**
 * ExpressionTree class for CURRENTTIME function with precision argument
 */
public final class ETCurrentTime1Fn extends ETCurTimeFn
{
  /**
   * Constructs an expression tree node that represents the CURRENTTIME scalar function.
   * @param column - metadata (i.e., column type) of the return value.
   * @param argumentList - list of arguments of the function.
   * @param argumentMetadata - metadata (i.e., column type) of the arguments.
   * @param maxPrecision - the maximum precision to which CURRENTTIME results will be rounded.
   * The parser should perform all necessary checks and adjustments of the constraints of this parameter.
   * @throws ErrorException propagated exception
   */
  public ETCurrentTime1Fn(
      IColumn column,
      List<ETValueExpr> argumentList,
      List<IColumn> argumentMetadata, short maxPrecision) throws ErrorException
  {
    super(column, argumentList, argumentMetadata, maxPrecision);
    // The single argument is the requested precision.
    assert 1 == argumentList.size() && 1 == argumentMetadata.size();
  }

  @Override
  public String getLogString()
  {
    return "ETCurrentTime1Fn";
  }

  @Override
  public boolean retrieveData(ETDataRequest dataRequest) throws ErrorException
  {
    assert isOpen();

    ISqlDataWrapper WrappedData = getArgumentData(0);
    // A NULL precision yields a NULL time, not the time at the maximum precision.
    if (WrappedData.isNull())
    {
      dataRequest.getData().setNull();
      return false;
    }
    else
    {
      // The clamped precision is then applied by ETCurTimeFn.returnValue, which only truncates
      // values below 3.
      return returnValue(dataRequest, getClampedPrecision(WrappedData.getInteger()));
    }
  }

  /**
   * Clamps the CURRENTTIME result precision value between zero and the maximum precision value supported,
   * which was specified when this object was constructed.
   * @param precision - precision to be clamped.
   * @return clamped value
   */
  public short getClampedPrecision(long precision)
  {
    // Clamping happens in long arithmetic before the cast, so out-of-range input cannot overflow
    // the short. With a maximum of 7: -1 becomes 0, 5 stays 5, and 40000 becomes 7.
    return (short) Math.min(Math.max(precision, 0), getMaxFractionalSecondsPrecision());
  }
}
