/*
 * Turns an analyzed scalar-function node into the execution-tree value expression that evaluates
 * it, choosing by the node's function id in one static switch. Most ids build a dedicated node
 * class and hand it the analyzed node's output column, the argument expressions and their column
 * metadata, so each node sees the argument list and its types side by side. Several id pairs share
 * one class, and the current time and timestamp ids also receive a maximum precision read from the
 * shared metadata factory singleton. NULL, PI and RAND0 become constants while the tree is built,
 * POWER picks its class from the exponent's SQL type, and any id not listed fails with a
 * feature-not-implemented error.
 */
package com.brameto.googlebigquery.sqlengine.executor.materializer;

import com.brameto.googlebigquery.dsi.dataengine.interfaces.IColumn;
import com.brameto.googlebigquery.dsi.dataengine.utilities.TypeUtilities;
import com.brameto.googlebigquery.sqlengine.aeprocessor.aebuilder.value.AEScalarFnMetadataFactory;
import com.brameto.googlebigquery.sqlengine.aeprocessor.aetree.value.AEScalarFn;
import com.brameto.googlebigquery.sqlengine.exceptions.SQLEngineExceptionFactory;
import com.brameto.googlebigquery.sqlengine.executor.datawrapper.SqlCharDataWrapper;
import com.brameto.googlebigquery.sqlengine.executor.datawrapper.SqlDoubleDataWrapper;
import com.brameto.googlebigquery.sqlengine.executor.etree.value.ETConstant;
import com.brameto.googlebigquery.sqlengine.executor.etree.value.ETValueExpr;
import com.brameto.googlebigquery.sqlengine.executor.etree.value.scalar.ETACosFn;
import com.brameto.googlebigquery.sqlengine.executor.etree.value.scalar.ETASinFn;
import com.brameto.googlebigquery.sqlengine.executor.etree.value.scalar.ETATan2Fn;
import com.brameto.googlebigquery.sqlengine.executor.etree.value.scalar.ETATanFn;
import com.brameto.googlebigquery.sqlengine.executor.etree.value.scalar.ETAbsFn;
import com.brameto.googlebigquery.sqlengine.executor.etree.value.scalar.ETAsciiFn;
import com.brameto.googlebigquery.sqlengine.executor.etree.value.scalar.ETCeilingFn;
import com.brameto.googlebigquery.sqlengine.executor.etree.value.scalar.ETCharFn;
import com.brameto.googlebigquery.sqlengine.executor.etree.value.scalar.ETConcatFn;
import com.brameto.googlebigquery.sqlengine.executor.etree.value.scalar.ETCosFn;
import com.brameto.googlebigquery.sqlengine.executor.etree.value.scalar.ETCotFn;
import com.brameto.googlebigquery.sqlengine.executor.etree.value.scalar.ETCurDateFn;
import com.brameto.googlebigquery.sqlengine.executor.etree.value.scalar.ETCurTimeFn;
import com.brameto.googlebigquery.sqlengine.executor.etree.value.scalar.ETCurTimestamp1Fn;
import com.brameto.googlebigquery.sqlengine.executor.etree.value.scalar.ETCurTimestampFn;
import com.brameto.googlebigquery.sqlengine.executor.etree.value.scalar.ETCurrentTime1Fn;
import com.brameto.googlebigquery.sqlengine.executor.etree.value.scalar.ETDatabaseFn;
import com.brameto.googlebigquery.sqlengine.executor.etree.value.scalar.ETDayNameFn;
import com.brameto.googlebigquery.sqlengine.executor.etree.value.scalar.ETDayOfMonthFn;
import com.brameto.googlebigquery.sqlengine.executor.etree.value.scalar.ETDayOfWeekFn;
import com.brameto.googlebigquery.sqlengine.executor.etree.value.scalar.ETDayOfYearFn;
import com.brameto.googlebigquery.sqlengine.executor.etree.value.scalar.ETDegreesFn;
import com.brameto.googlebigquery.sqlengine.executor.etree.value.scalar.ETExpFn;
import com.brameto.googlebigquery.sqlengine.executor.etree.value.scalar.ETExtractFn;
import com.brameto.googlebigquery.sqlengine.executor.etree.value.scalar.ETFloorFn;
import com.brameto.googlebigquery.sqlengine.executor.etree.value.scalar.ETHourFn;
import com.brameto.googlebigquery.sqlengine.executor.etree.value.scalar.ETIfNullFn;
import com.brameto.googlebigquery.sqlengine.executor.etree.value.scalar.ETInsertFn;
import com.brameto.googlebigquery.sqlengine.executor.etree.value.scalar.ETLTrim;
import com.brameto.googlebigquery.sqlengine.executor.etree.value.scalar.ETLeftFn;
import com.brameto.googlebigquery.sqlengine.executor.etree.value.scalar.ETLengthFn;
import com.brameto.googlebigquery.sqlengine.executor.etree.value.scalar.ETLocateFn;
import com.brameto.googlebigquery.sqlengine.executor.etree.value.scalar.ETLog10Fn;
import com.brameto.googlebigquery.sqlengine.executor.etree.value.scalar.ETLogFn;
import com.brameto.googlebigquery.sqlengine.executor.etree.value.scalar.ETLowerFn;
import com.brameto.googlebigquery.sqlengine.executor.etree.value.scalar.ETMinuteFn;
import com.brameto.googlebigquery.sqlengine.executor.etree.value.scalar.ETModFn;
import com.brameto.googlebigquery.sqlengine.executor.etree.value.scalar.ETMonthFn;
import com.brameto.googlebigquery.sqlengine.executor.etree.value.scalar.ETMonthNameFn;
import com.brameto.googlebigquery.sqlengine.executor.etree.value.scalar.ETPowerWithDoubleExponentFn;
import com.brameto.googlebigquery.sqlengine.executor.etree.value.scalar.ETPowerWithIntegerExponentFn;
import com.brameto.googlebigquery.sqlengine.executor.etree.value.scalar.ETQuarterFn;
import com.brameto.googlebigquery.sqlengine.executor.etree.value.scalar.ETRTrim;
import com.brameto.googlebigquery.sqlengine.executor.etree.value.scalar.ETRadiansFn;
import com.brameto.googlebigquery.sqlengine.executor.etree.value.scalar.ETRandFn;
import com.brameto.googlebigquery.sqlengine.executor.etree.value.scalar.ETRepeatFn;
import com.brameto.googlebigquery.sqlengine.executor.etree.value.scalar.ETReplaceFn;
import com.brameto.googlebigquery.sqlengine.executor.etree.value.scalar.ETRightFn;
import com.brameto.googlebigquery.sqlengine.executor.etree.value.scalar.ETRoundFn;
import com.brameto.googlebigquery.sqlengine.executor.etree.value.scalar.ETSecondFn;
import com.brameto.googlebigquery.sqlengine.executor.etree.value.scalar.ETSignFn;
import com.brameto.googlebigquery.sqlengine.executor.etree.value.scalar.ETSinFn;
import com.brameto.googlebigquery.sqlengine.executor.etree.value.scalar.ETSoundexFn;
import com.brameto.googlebigquery.sqlengine.executor.etree.value.scalar.ETSpaceFn;
import com.brameto.googlebigquery.sqlengine.executor.etree.value.scalar.ETSqrtFn;
import com.brameto.googlebigquery.sqlengine.executor.etree.value.scalar.ETSubstringFn;
import com.brameto.googlebigquery.sqlengine.executor.etree.value.scalar.ETTanFn;
import com.brameto.googlebigquery.sqlengine.executor.etree.value.scalar.ETTimestampAddFn;
import com.brameto.googlebigquery.sqlengine.executor.etree.value.scalar.ETTimestampDiffFn;
import com.brameto.googlebigquery.sqlengine.executor.etree.value.scalar.ETTruncateFn;
import com.brameto.googlebigquery.sqlengine.executor.etree.value.scalar.ETUCaseFn;
import com.brameto.googlebigquery.sqlengine.executor.etree.value.scalar.ETUserFn;
import com.brameto.googlebigquery.sqlengine.executor.etree.value.scalar.ETWeekFn;
import com.brameto.googlebigquery.sqlengine.executor.etree.value.scalar.ETWeekIsoFn;
import com.brameto.googlebigquery.sqlengine.executor.etree.value.scalar.ETYearFn;
import com.brameto.googlebigquery.support.exceptions.ErrorException;

import java.sql.Types;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadLocalRandom;

/** A Factory to create new scalar function nodes for the execution tree */
public class ETScalarFnFactory {
  /**
   * Factory method to construct the appropriate ETScalarFn for the specified parameters.
   *
   * @param aeScalarFn The AEScalarFn node to construct the ETScalarFn from.
   * @param parameterColumns The parameter columns of the scalar function.
   * @param params The ETValueExpr parameters to the scalar function.
   * @return The new ETScalarFn.
   */
  public static ETValueExpr makeNewScalarFn(
      AEScalarFn aeScalarFn,
      List<IColumn> parameterColumns,
      ArrayList<ETValueExpr> params,
      MaterializerContext context)
      throws ErrorException {
    // Position i in params and position i in parameterColumns must describe the same argument,
    // because every constructor below receives both lists; this check only runs when the JVM has
    // assertions enabled, so mismatched lists otherwise reach the constructors unchecked.
    assert (params.size() == parameterColumns.size());

    // Every branch either returns a new node or throws, so no case falls through into the next
    // id's construction; grouped case labels are the only sharing between ids.
    switch (aeScalarFn.getScalarFnId()) {
      case ABS:
        // The usual shape: the analyzed node's output column is passed first, followed by the
        // argument expressions and their column metadata in matching order.
        return new ETAbsFn(aeScalarFn.getColumn(), params, parameterColumns);
      case ACOS:
        return new ETACosFn(aeScalarFn.getColumn(), params, parameterColumns);
      case ASCII:
        return new ETAsciiFn(aeScalarFn.getColumn(), params, parameterColumns);
      case ASIN:
        return new ETASinFn(aeScalarFn.getColumn(), params, parameterColumns);
      case ATAN:
        return new ETATanFn(aeScalarFn.getColumn(), params, parameterColumns);
      case ATAN2:
        return new ETATan2Fn(aeScalarFn.getColumn(), params, parameterColumns);
      case CEILING:
        return new ETCeilingFn(aeScalarFn.getColumn(), params, parameterColumns);
      case CHAR:
        return new ETCharFn(aeScalarFn.getColumn(), params, parameterColumns);
      case CONCAT:
        return new ETConcatFn(aeScalarFn.getColumn(), params, parameterColumns);
      case COS:
        return new ETCosFn(aeScalarFn.getColumn(), params, parameterColumns);
      case COT:
        return new ETCotFn(aeScalarFn.getColumn(), params, parameterColumns);
      // Both ids build the same node class with the same arguments, so the two spellings behave
      // identically at execution.
      case CURDATE:
      case CURRENT_DATE:
        return new ETCurDateFn(aeScalarFn.getColumn(), params, parameterColumns);
      case CURTIME:
      case CURRENT_TIME:
        // The precision passed here is looked up from the coercion properties of the
        // AEScalarFnMetadataFactory singleton each time this case is materialized, so changing
        // that property changes the precision of later-built nodes, not already-built ones.
        return new ETCurTimeFn(
            aeScalarFn.getColumn(),
            params,
            parameterColumns,
            AEScalarFnMetadataFactory.getInstance()
                .getCoercionProperties()
                .getMaxTimePrecision());
      // This id has its own node class but takes the same maximum time precision as CURTIME and
      // CURRENT_TIME.
      case CURRENT_TIME1:
        return new ETCurrentTime1Fn(
            aeScalarFn.getColumn(),
            params,
            parameterColumns,
            AEScalarFnMetadataFactory.getInstance()
                .getCoercionProperties()
                .getMaxTimePrecision());
      // Timestamp ids read the maximum timestamp precision, not the time precision used by the
      // CURTIME cases above.
      case CURRENT_TIMESTAMP:
      case NOW:
        return new ETCurTimestampFn(
            aeScalarFn.getColumn(),
            params,
            parameterColumns,
            AEScalarFnMetadataFactory.getInstance()
                .getCoercionProperties()
                .getMaxTimestampPrecision());
      // Uses its own node class, with the same timestamp precision source as CURRENT_TIMESTAMP and
      // NOW.
      case CURRENT_TIMESTAMP1:
        return new ETCurTimestamp1Fn(
            aeScalarFn.getColumn(),
            params,
            parameterColumns,
            AEScalarFnMetadataFactory.getInstance()
                .getCoercionProperties()
                .getMaxTimestampPrecision());
      // Like the other cases, this constructor still receives the params and parameterColumns
      // lists, which may be empty for a function called without arguments.
      case DATABASE:
        return new ETDatabaseFn(
            aeScalarFn.getColumn(), params, parameterColumns);
      case DAYNAME:
        return new ETDayNameFn(aeScalarFn.getColumn(), params, parameterColumns);
      case DAYOFMONTH:
        return new ETDayOfMonthFn(aeScalarFn.getColumn(), params, parameterColumns);
      case DAYOFWEEK:
        return new ETDayOfWeekFn(aeScalarFn.getColumn(), params, parameterColumns);
      case DAYOFYEAR:
        return new ETDayOfYearFn(aeScalarFn.getColumn(), params, parameterColumns);
      case DEGREES:
        return new ETDegreesFn(aeScalarFn.getColumn(), params, parameterColumns);
      case EXP:
        return new ETExpFn(aeScalarFn.getColumn(), params, parameterColumns);
      case FLOOR:
        return new ETFloorFn(aeScalarFn.getColumn(), params, parameterColumns);
      case HOUR:
        return new ETHourFn(aeScalarFn.getColumn(), params, parameterColumns);
      case IFNULL:
        return new ETIfNullFn(aeScalarFn.getColumn(), params, parameterColumns);
      case INSERT:
        return new ETInsertFn(aeScalarFn.getColumn(), params, parameterColumns);
      // LCASE and LOWER share one node class, so any change to lowercasing affects both names.
      case LCASE:
      case LOWER:
        return new ETLowerFn(aeScalarFn.getColumn(), params, parameterColumns);
      case LEFT:
        return new ETLeftFn(aeScalarFn.getColumn(), params, parameterColumns);
      case LENGTH:
        return new ETLengthFn(aeScalarFn.getColumn(), params, parameterColumns);
      case LOG:
        return new ETLogFn(aeScalarFn.getColumn(), params, parameterColumns);
      case LOG10:
        return new ETLog10Fn(aeScalarFn.getColumn(), params, parameterColumns);
      // Both ids build the same class and pass the whole params list, so any difference between
      // the two forms has to be handled inside that class from the number of arguments it
      // receives.
      case LOCATE2:
      case LOCATE3:
        return new ETLocateFn(aeScalarFn.getColumn(), params, parameterColumns);
      case LTRIM:
        return new ETLTrim(aeScalarFn.getColumn(), params, parameterColumns);
      case MINUTE:
        return new ETMinuteFn(aeScalarFn.getColumn(), params, parameterColumns);
      case MOD:
        return new ETModFn(aeScalarFn.getColumn(), params, parameterColumns);
      case MONTH:
        return new ETMonthFn(aeScalarFn.getColumn(), params, parameterColumns);
      case MONTHNAME:
        return new ETMonthNameFn(aeScalarFn.getColumn(), params, parameterColumns);
      // No per-row function node is built; the result is a constant expression that always yields
      // SQL NULL.
      case NULL:
        {
          // A one-character char wrapper gives the constant a char type; the capacity barely
          // matters because the value is immediately marked null.
          SqlCharDataWrapper nullWrapper = new SqlCharDataWrapper(1);
          // Without this call the constant would carry whatever default content the wrapper starts
          // with instead of NULL.
          nullWrapper.setNull();
          return new ETConstant(nullWrapper);
        }
      case PI:
        {
          // PI needs no arguments, so its value is fixed once here and the resulting constant
          // returns Math.PI on every evaluation.
          SqlDoubleDataWrapper piWrapper = new SqlDoubleDataWrapper(8);
          piWrapper.setDouble(Math.PI);
          return new ETConstant(piWrapper);
        }
      case POWER:
        {
          // The exponent is the second argument, so this reads parameterColumns index 1 and needs
          // at least two entries. Example: for POWER(2, 3) with the exponent column typed INTEGER
          // the integer-exponent class is built; with DOUBLE the double-exponent class; with any
          // other type, say DECIMAL, the default branch throws.
          short exponentType = parameterColumns.get(1).getTypeMetadata().getType();
          switch (exponentType) {
            case Types.INTEGER:
              return new ETPowerWithIntegerExponentFn(
                  aeScalarFn.getColumn(), params, parameterColumns);
            case Types.DOUBLE:
              return new ETPowerWithDoubleExponentFn(
                  aeScalarFn.getColumn(), params, parameterColumns);
            default:
              // This is an unchecked RuntimeException, not an ErrorException, so it is not covered
              // by the method's throws clause and passes straight through callers that only catch
              // ErrorException.
              throw new RuntimeException(
                  "Unexpected type for 'exponent' parameter of POWER scalar function: "
                      + TypeUtilities.sqlTypeToString(exponentType));
          }
        }
      case QUARTER:
        return new ETQuarterFn(aeScalarFn.getColumn(), params, parameterColumns);
      case RADIANS:
        return new ETRadiansFn(aeScalarFn.getColumn(), params, parameterColumns);
      // RAND without arguments is drawn once, when the tree is built, from ThreadLocalRandom in
      // the range [0, 1); the resulting constant returns that same number for every row, unlike
      // RAND1 below, which is a function node.
      case RAND0:
        {
          SqlDoubleDataWrapper randomWrapper = new SqlDoubleDataWrapper(8);
          randomWrapper.setDouble(ThreadLocalRandom.current().nextDouble());
          return new ETConstant(randomWrapper);
        }
      // The argument-taking form gets a real node class with its params, so its value is produced
      // at evaluation time rather than fixed here.
      case RAND1:
        return new ETRandFn(aeScalarFn.getColumn(), params, parameterColumns);
      case REPEAT:
        return new ETRepeatFn(aeScalarFn.getColumn(), params, parameterColumns);
      case REPLACE:
        return new ETReplaceFn(aeScalarFn.getColumn(), params, parameterColumns);
      case RIGHT:
        return new ETRightFn(aeScalarFn.getColumn(), params, parameterColumns);
      case ROUND:
        return new ETRoundFn(aeScalarFn.getColumn(), params, parameterColumns);
      case RTRIM:
        return new ETRTrim(aeScalarFn.getColumn(), params, parameterColumns);
      case SECOND:
        return new ETSecondFn(aeScalarFn.getColumn(), params, parameterColumns);
      case SIGN:
        return new ETSignFn(aeScalarFn.getColumn(), params, parameterColumns);
      case SIN:
        return new ETSinFn(aeScalarFn.getColumn(), params, parameterColumns);
      case SOUNDEX:
        return new ETSoundexFn(aeScalarFn.getColumn(), params, parameterColumns);
      case SPACE:
        return new ETSpaceFn(aeScalarFn.getColumn(), params, parameterColumns);
      case SQRT:
        return new ETSqrtFn(aeScalarFn.getColumn(), params, parameterColumns);
      // As with LOCATE, both ids share one class and the argument count in params is what
      // separates the two forms.
      case SUBSTRING2:
      case SUBSTRING3:
        return new ETSubstringFn(aeScalarFn.getColumn(), params, parameterColumns);
      case TAN:
        return new ETTanFn(aeScalarFn.getColumn(), params, parameterColumns);
      case TIMESTAMPADD:
        return new ETTimestampAddFn(aeScalarFn.getColumn(), params, parameterColumns);
      case TIMESTAMPDIFF:
        return new ETTimestampDiffFn(aeScalarFn.getColumn(), params, parameterColumns);
      case TRUNCATE:
        return new ETTruncateFn(aeScalarFn.getColumn(), params, parameterColumns);
      // UCASE and UPPER share one node class, mirroring the LCASE and LOWER pairing above.
      case UCASE:
      case UPPER:
        return new ETUCaseFn(aeScalarFn.getColumn(), params, parameterColumns);
      case USER:
        return new ETUserFn(aeScalarFn.getColumn(), params, parameterColumns);
      case WEEK:
        return new ETWeekFn(aeScalarFn.getColumn(), params, parameterColumns);
      // WEEK and WEEK_ISO are separate node classes, so week numbering for one can be changed
      // without affecting the other.
      case WEEK_ISO:
        return new ETWeekIsoFn(aeScalarFn.getColumn(), params, parameterColumns);
      case YEAR:
        return new ETYearFn(aeScalarFn.getColumn(), params, parameterColumns);
      // EXTRACT sits after YEAR rather than in alphabetical order; case order in a switch has no
      // effect on which branch is taken.
      case EXTRACT:
        return new ETExtractFn(aeScalarFn.getColumn(), params, parameterColumns);
      // Any function id without a case above lands here, so a newly added id that has no branch
      // will fail only when a query using it is materialized.
      default:
        throw SQLEngineExceptionFactory.featureNotImplementedException(
            "scalar function not supported");
    }
  }
}
