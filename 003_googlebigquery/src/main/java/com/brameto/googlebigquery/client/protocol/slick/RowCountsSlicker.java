package com.brameto.googlebigquery.client.protocol.slick;

import com.brameto.googlebigquery.client.communication.Message;
import com.brameto.googlebigquery.client.core.SCDriver;
import com.brameto.googlebigquery.client.dataengine.SCColumn;
import com.brameto.googlebigquery.client.exceptions.SCMessageKey;
import com.brameto.googlebigquery.client.protocol.ISerializer;
import com.brameto.googlebigquery.dsi.dataengine.utilities.DataWrapper;
import com.brameto.googlebigquery.dsi.dataengine.utilities.TypeMetadata;
import com.brameto.googlebigquery.dsi.exceptions.IncorrectTypeException;
import com.brameto.googlebigquery.support.Pair;
import com.brameto.googlebigquery.support.conv.ConverterConstants;
import com.brameto.googlebigquery.support.exceptions.ErrorException;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Implementation of ISlickParser for handling a row counts response.
 */
public class RowCountsSlicker implements ISlickParser<Pair<Long, Integer>>
{
    // Positions by index from start of column data.
    private static final int ROWCOUNT     = 0;
    /**
     * These indexes must match the order of the column types listed below.
     */
    private static final int PARAMSET     = 1;
    private static final int COMMAND_CODE = 2;
    private static final int COMMAND_DESC = 3;

    //
    // Column metadata we're using for the slick query.
    // This is effectively immutable.
    //
    private static final List<SCColumn> ROWCOUNTS_COLS;
    static
    {
        try
        {
            // The list order fixes the column layout read by ROWCOUNT, PARAMSET, COMMAND_CODE and
            // COMMAND_DESC.
            final List<TypeMetadata> md = Arrays.asList(
                TypeMetadata.createTypeMetadata(-5, false),     // BIGINT
                TypeMetadata.createTypeMetadata(-5, false),     // BIGINT
                TypeMetadata.createTypeMetadata(5, true),       // SMALLINT
                TypeMetadata.createTypeMetadata(12));           // VARCHAR

            // The list is static and shared by every instance, so it is wrapped as unmodifiable.
            ROWCOUNTS_COLS = Collections.unmodifiableList(SlickUtils.createSCColumns(md));
        }
        catch (final ErrorException ee)
        {
            // This should never happen.
            throw new RuntimeException(ee);
        }
    }

    /**
     * The data wrappers actually doing the work.
     */
    private final List<DataWrapper> m_dataWrappers;

    /**
     * The serializer to use on incoming messages.
     */
    private final ISerializer m_serializer;

    /**
     * The deslicker to use on incoming messages.
     */
    private final IDeslicker m_deslicker;

    /**
     * Slick constructor.
     *
     * @param serializer The serializer to use for incoming messages.
     * @param factory The slick factory to help create data wrappers.
     * @throws ErrorException If the deslicker cannot be created.
     */
    public RowCountsSlicker(
        final ISerializer serializer,
        final ISlickFactory factory) throws ErrorException
    {
        m_serializer = serializer;
        m_deslicker = factory.createDeslicker(ROWCOUNTS_COLS);
        // One wrapper per column. These wrappers are reused for every row, and each deslickRow
        // overwrites them.
        m_dataWrappers = SlickUtils.createDataWrappers(ROWCOUNTS_COLS.size());
    }

    @Override
    public List<Pair<Long, Integer>> deslickMessage(final Message message) throws ErrorException
    {
        m_serializer.deserializeDeslick(
            message.getBuffer().getBuffer(),
            m_deslicker);

        final List<Pair<Long, Integer>> ret = new ArrayList<Pair<Long, Integer>>(
            m_deslicker.getNumRows());

        try
        {
            while (m_deslicker.move())
            {
                m_deslicker.deslickRow(m_dataWrappers);

                //
                // Decode the row count
                //
                Long countToAdd = null;
                DataWrapper countWrapper = m_dataWrappers.get(ROWCOUNT);
                // A null count yields a pair whose count is null.
                if (!countWrapper.isNull())
                {
                    try
                    {
                        final BigInteger bigIntVal = countWrapper.getBigInt();
                        // A negative count is a communication error. A count above
                        // SIGNED_BIGINT_MAX becomes a null count rather than an error.
                        if (bigIntVal.signum() < 0)
                        {
                            // No negative values allowed.
                            throw SCDriver.s_SCExceptionBuilder.createGeneralException(
                                SCMessageKey.COMMUNICATION_ERROR.name());
                        }
                        else if (bigIntVal.compareTo(ConverterConstants.SIGNED_BIGINT_MAX)
                            == 1)
                        {
                            // capped at 2^63
                            throw new ArithmeticException();
                        }

                        // The range check above keeps longValue exact.
                        countToAdd = bigIntVal.longValue();
                    }
                    catch (final ArithmeticException ae)
                    {
                        // Too big to store.
                        countToAdd = null;
                    }
                }

                //
                // Decode the param set index
                //
                Integer paramSetToAdd = null;
                DataWrapper paramSetWrapper = m_dataWrappers.get(PARAMSET);
                // A null param set is a communication error. A zero, or a value too large for an
                // int, yields null instead.
                if (paramSetWrapper.isNull())
                {
                    // The param set shouldn't ever be null.
                    throw SCDriver.s_SCExceptionBuilder.createGeneralException(
                        SCMessageKey.COMMUNICATION_ERROR.name());
                }
                else
                {
                    try
                    {
                        final BigInteger bigIntVal = paramSetWrapper.getBigInt();
                        // The general exception is not an ArithmeticException, so it escapes the
                        // catch below.
                        if (bigIntVal.signum() < 0)
                        {
                            // No negative values allowed.
                            throw SCDriver.s_SCExceptionBuilder.createGeneralException(
                                SCMessageKey.COMMUNICATION_ERROR.name());
                        }
                        else if (0 == bigIntVal.signum())
                        {
                            // A param set of zero is reported as null, the same as an overflowing
                            // one.
                            paramSetToAdd = null;
                        }
                        else if (bigIntVal.compareTo(ConverterConstants.SIGNED_INT_MAX)
                            == 1)
                        {
                            // capped at 2^31
                            throw new ArithmeticException();
                        }
                        else
                        {
                            // Values from 1 to SIGNED_INT_MAX are kept as they are.
                            paramSetToAdd = bigIntVal.intValue();
                        }
                    }
                    catch (final ArithmeticException ae)
                    {
                        // Too big to store.
                        paramSetToAdd = null;
                    }
                }

                // The command code and description are not used, only checked for null.
                if (m_dataWrappers.get(COMMAND_CODE).isNull() ||
                    m_dataWrappers.get(COMMAND_DESC).isNull())
                {
                    // These should be non-null.
                    throw SCDriver.s_SCExceptionBuilder.createGeneralException(
                        SCMessageKey.COMMUNICATION_ERROR.name());
                }

                // Pairs follow the message's row order, and either side may be null.
                ret.add(new Pair<Long, Integer>(countToAdd, paramSetToAdd));
            }
        }
        catch (final IncorrectTypeException ite)
        {
            // The deslicker is doing something wrong if this gets thrown.
            throw SCDriver.s_SCExceptionBuilder.createGeneralException(
                SCMessageKey.INTERNAL_ERROR.name(), ite);
        }

        return ret;
    }
}
