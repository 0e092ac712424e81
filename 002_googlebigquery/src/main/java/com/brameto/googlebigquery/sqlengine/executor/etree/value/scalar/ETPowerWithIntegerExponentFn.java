package com.brameto.googlebigquery.sqlengine.executor.etree.value.scalar;

import com.brameto.googlebigquery.dsi.dataengine.interfaces.IColumn;
import com.brameto.googlebigquery.sqlengine.executor.datawrapper.ISqlDataWrapper;
import com.brameto.googlebigquery.sqlengine.executor.etree.value.ETValueExpr;
import com.brameto.googlebigquery.support.exceptions.ErrorException;

import java.util.List;

// class representing the POWER fn in which the exponent is a long

public final class ETPowerWithIntegerExponentFn extends ETAbstractPowerFn
{
  public ETPowerWithIntegerExponentFn(IColumn resultMeta
      , List<ETValueExpr> args, List<IColumn> argMeta) throws ErrorException
  {
    super(resultMeta, args, argMeta);
  }

  @Override
  protected short getExponentSqlType()
  {
    // SQL_INTEGER
    return 4;
  }

  @Override
  protected double getExponentFromArg(ISqlDataWrapper exponent)
  {
    try
    {
      // The integer value is widened to double before being passed to Math.pow.
      return exponent.getInteger();
    }
    catch (ErrorException e)
    {
      throw new RuntimeException(e);  // can't happen because we've already checked the type metadata
    }
  }
}
