package com.brameto.googlebigquery.sqlengine.executor.etree.value.scalar;

import com.brameto.googlebigquery.dsi.dataengine.interfaces.IColumn;
import com.brameto.googlebigquery.sqlengine.executor.etree.ETDataRequest;
import com.brameto.googlebigquery.sqlengine.executor.etree.value.ETValueExpr;
import com.brameto.googlebigquery.support.conv.ConverterConstants;
import com.brameto.googlebigquery.support.exceptions.ErrorException;

import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.List;

/**
 * Expression tree class for CURTIMESTAMP function without any precision argument
 */
public class ETCurTimestampFn extends ETScalarFn
{
  /**
   * FRACTIONAL_MOD must be indexable by every precision from 0 to 9.
   */
  static
  {
    assert ConverterConstants.FRACTIONAL_MOD.length > ETCurTimestampFn.NANOSECOND_PRECISION;
  }

  /**
   * This is also the largest precision used. A value of 9 means the full nanoseconds are kept.
   */
  private static final short NANOSECOND_PRECISION = 9;
  private LocalDateTime m_value;
  private final short m_maxPrecision;
  /**
   * Construct an expression tree node that represents the CURTIMESTAMP scalar function without using
   * the precision argument
   * @param resultMeta - metadata (i.e., column type) of the return value
   * @param args - list of arguments of the function
   * @param argMeta - metadata (i.e., column type) of the arguments of the function
   * @param maxPrecision - maximum precision of the parameter will be rounded to
   * @throws ErrorException propagated exception
   */
  public ETCurTimestampFn(IColumn resultMeta, List<ETValueExpr> args,
                          List<IColumn> argMeta, short maxPrecision) throws ErrorException
  {
    super(resultMeta, args, argMeta);
    // 93 is SQL_TIMESTAMP
    if (resultMeta.getTypeMetadata().getType() != 93)
    {
      throw new IllegalArgumentException("resultMeta must be of TIMESTAMP type!");
    }

    if (maxPrecision < 0)
    {
      throw new IllegalArgumentException("maxPrecision cannot be negative!");
    }
    // The precision is capped at 9. For example, 15 becomes 9, and the maximum is never negative
    // because of the check above.
    m_maxPrecision = (short) Math.min(maxPrecision, NANOSECOND_PRECISION);
  }

  @Override
  public void open() throws ErrorException
  {
    super.open();
    // The value is read from the system default zone once per open. All rows produced before close
    // share this one timestamp.
    m_value = LocalDateTime.now();
  }

  @Override
  public void close(boolean owned)
  {
    // After close, retrieveData must not be called until open runs again.
    m_value = null;
    super.close(owned);
  }

  @Override
  public String getLogString()
  {
    return "ETCurTimestampFn";
  }

  @Override
  public boolean retrieveData(ETDataRequest dataRequest) throws ErrorException
  {
    assert isOpen();
    // Without an argument, the construction-time maximum precision is always used.
    return returnValue(dataRequest, m_maxPrecision);
  }

  /**
   * Gets the precision to which CURTIMESTAMP results can be rounded
   * @return precision
   */
  protected final short getMaxFractionalSecondsPrecision()
  {
    return m_maxPrecision;
  }

  /**
   * The precision must be between 0 and 9. Callers guarantee this through m_maxPrecision or
   * getClampedPrecision.
   */
  protected final boolean returnValue(ETDataRequest dataRequest, short precision) throws ErrorException
  {
    assert precision >= 0;
    dataRequest.getData().setTimestamp(
        Timestamp.valueOf(precision < NANOSECOND_PRECISION ? m_value.withNano(truncateToPrecision(m_value.getNano(), precision)) : m_value));
    return false;
  }

  private int truncateToPrecision(int nanoSecond, short precision)
  {
    if (precision < NANOSECOND_PRECISION)
    {
      // Truncates and never rounds up. The seconds field is never carried over.
      nanoSecond -= nanoSecond % ConverterConstants.FRACTIONAL_MOD[precision];
    }
    return nanoSecond;
  }

}
