package com.brameto.googlebigquery.sqlengine.executor.etree.value.scalar;

import com.brameto.googlebigquery.dsi.dataengine.interfaces.IColumn;
import com.brameto.googlebigquery.dsi.dataengine.utilities.TypeUtilities;
import com.brameto.googlebigquery.sqlengine.executor.datawrapper.ISqlDataWrapper;
import com.brameto.googlebigquery.sqlengine.executor.etree.ETDataRequest;
import com.brameto.googlebigquery.sqlengine.executor.etree.value.ETValueExpr;
import com.brameto.googlebigquery.support.exceptions.ErrorException;

import java.util.List;

/*
 * This class represents a scalar fn whose result is base**exponent, where the type of exponent is different:
 * for ETPowerWithDoubleExponentFn it's a double, and for ETPowerWithIntegerExponentFn it's an integer. The exponent type
 * is specified by the getExponentSqlType and getExponentFromArg methods, which must be overridden in derived
 * classes as appropriate.
 */

public abstract class ETAbstractPowerFn extends ETScalarFn
{
  /**
   * Both lists must hold exactly two entries, base then exponent. The base and the result must be
   * SQL_DOUBLE, and the exponent must match getExponentSqlType(). A mismatch throws
   * IllegalArgumentException before the node can be used.
   */
  public ETAbstractPowerFn(IColumn resultMeta
      , List<ETValueExpr> args, List<IColumn> argMeta) throws ErrorException
  {
    super(resultMeta, args, argMeta);

    if (args.size() != 2)
    {
      throw new IllegalArgumentException("args must be of size 2!");
    }
    if (argMeta.size() != 2)
    {
      throw new IllegalArgumentException("argMeta must be of size 2!");
    }
    // 8 is SQL_DOUBLE
    if (argMeta.get(0).getTypeMetadata().getType() != 8)
    {
      throw new IllegalArgumentException("first argument must be of type SQL_DOUBLE!");
    }
    // getExponentSqlType() runs here, inside the superclass constructor and before any subclass
    // constructor body. Overrides must therefore not depend on subclass fields.
    if (argMeta.get(1).getTypeMetadata().getType() != getExponentSqlType())
    {
      throw new IllegalArgumentException("result metadata must be of type " + TypeUtilities.sqlTypeToString(getExponentSqlType()) + "!");
    }

    if (resultMeta.getTypeMetadata().getType() != 8)
    {
      throw new IllegalArgumentException("result metadata must be of type SQL_DOUBLE!");
    }
  }

  @Override
  public String getLogString()
  {
    return "ETPowerFn";
  }

  /**
   * A NULL in either argument gives a NULL result. The method always returns false.
   */
  @Override
  public boolean retrieveData(ETDataRequest dataRequest) throws ErrorException
  {
    //check for null
    ISqlDataWrapper base = getArgumentData(0);
    if (base.isNull())
    {
      dataRequest.getData().setNull();
      return false;
    }

    // The exponent is read only after the base is known to be non-null. A NULL base means the
    // exponent argument is never fetched.
    ISqlDataWrapper exponent = getArgumentData(1);
    if (exponent.isNull())
    {
      dataRequest.getData().setNull();
      return false;
    }

    // Math.pow rules apply. For example, 2.0 and 3 give 8.0, and -8.0 with a non-integer exponent
    // such as 0.5 gives NaN rather than an error.
    double result = Math.pow(base.getDouble(), getExponentFromArg(exponent));
    dataRequest.getData().setDouble(result);
    return false;
  }

  //returns SQL_INTEGER or SQL_DOUBLE, depending on the specific Power fn
  protected abstract short getExponentSqlType();
  /**
   * Gives the exponent as a double for Math.pow. The argument's type has already been checked
   * against getExponentSqlType().
   */
  protected abstract double getExponentFromArg(ISqlDataWrapper exponent);

}
