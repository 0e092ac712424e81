package com.brameto.googlebigquery.sqlengine.executor.etree.value.scalar;

import com.brameto.googlebigquery.dsi.core.utilities.future.NonTrivialJDBCConversions;
import com.brameto.googlebigquery.dsi.dataengine.interfaces.IColumn;
import com.brameto.googlebigquery.sqlengine.executor.etree.ETDataRequest;
import com.brameto.googlebigquery.sqlengine.executor.etree.value.ETValueExpr;
import com.brameto.googlebigquery.support.conv.ConverterConstants;
import com.brameto.googlebigquery.support.exceptions.ErrorException;

import java.time.LocalTime;
import java.util.List;

/**
 * Expression tree class for the CURTIME scalar function.
 */
public class ETCurTimeFn extends ETScalarFn
{
    /**
     * Every precision from 0 to 9 is used as an index into FRACTIONAL_MOD, so the array must be
     * longer than 9. NANOSECOND_PRECISION is a compile-time constant, which is why it can be read
     * here before its declaration.
     */
    static
    {
        assert ConverterConstants.FRACTIONAL_MOD.length > ETCurTimeFn.NANOSECOND_PRECISION;
    }

    private static final short NANOSECOND_PRECISION = 9;
    /**
     * Precisions below this value are truncated here. At this value or above, the nanoseconds are
     * passed on unchanged.
     */
    private static final short MAX_JAVA_SQL_TIME_PRECISION = 3;
    private LocalTime m_value;
    private final short m_maxPrecision;

    /**
     * Construct an expression tree node that represents the CURTIME scalar function.
     * @param resultMeta - metadata (i.e., column type) of the return value.
     * @param args - list of arguments of the function.
     * @param argMeta - metadata (i.e., column type) of the arguments.
     * @param maxPrecision - the maximum precision to which CURTIME() results will be rounded.
     * The parser should perform all necessary checks and adjustments of the constraints of this parameter.
     * @throws ErrorException propagated exception
     */
    public ETCurTimeFn(
        IColumn resultMeta,
        List<ETValueExpr> args,
        List<IColumn> argMeta,
        short maxPrecision) throws ErrorException
    {
        super(resultMeta, args, argMeta);
        // 92 is SQL_TIME
        if (resultMeta.getTypeMetadata().getType() != 92)
        {
            throw new IllegalArgumentException("resultMeta must be of TIME type!");
        }

        if (maxPrecision < 0)
        {
            throw new IllegalArgumentException("maxPrecision cannot be negative!");
        }
        // The precision is capped at nanoseconds. For example, 12 becomes 9, while 0 is kept as 0.
        m_maxPrecision = (short) Math.min(maxPrecision, NANOSECOND_PRECISION);
    }
    @Override
    public void open() throws ErrorException
    {
        super.open();
        // The time is captured once per open, so every row read during one open sees the same
        // value. Reopening takes a new reading.
        m_value = LocalTime.now();
    }

    @Override
    public void close(boolean owned)
    {
        // m_value is null after close, so retrieveData is only valid between open and close.
        m_value = null;
        super.close(owned);
    }

    @Override
    public String getLogString()
    {
        return "ETCurTimeFn";
    }

    @Override
    public boolean retrieveData(ETDataRequest dataRequest) throws ErrorException
    {
        assert isOpen();

        return returnValue(dataRequest, m_maxPrecision);
    }

    /**
     * Gets the precision to which CURTIME results can be rounded.
     * @return precision
     */
    protected final short getMaxFractionalSecondsPrecision()
    {
        return m_maxPrecision;
    }

    /**
     * Subclasses pass a precision that is already clamped, and it must be non-negative.
     */
    protected final boolean returnValue(ETDataRequest dataRequest, short precision) throws ErrorException
    {
        assert precision >= 0;
        // Only precisions 0 to 2 cut the nanoseconds. From 3 upward the captured LocalTime goes to
        // the conversion untouched.
        dataRequest.getData().setTime(NonTrivialJDBCConversions.localTimeToSqlTime(precision < MAX_JAVA_SQL_TIME_PRECISION
            ? m_value.withNano(truncateToPrecision(m_value.getNano(), precision)) : m_value, null));
        return false;
    }

    /**
     * Drops the remainder modulo FRACTIONAL_MOD[precision]. This truncates rather than rounds. A
     * precision of 9 leaves the value unchanged.
     */
    private int truncateToPrecision(int nanosecond, short precision)
    {
        if (precision < NANOSECOND_PRECISION)
        {
            nanosecond -= nanosecond % ConverterConstants.FRACTIONAL_MOD[precision];
        }
        return nanosecond;
    }

}
