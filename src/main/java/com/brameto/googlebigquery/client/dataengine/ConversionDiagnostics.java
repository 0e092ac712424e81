package com.brameto.googlebigquery.client.dataengine;

import com.brameto.googlebigquery.client.exceptions.SCMessageKey;
import com.brameto.googlebigquery.dsi.exceptions.ConversionFailed;
import com.brameto.googlebigquery.support.ILogger;
import com.brameto.googlebigquery.support.IWarningListener;
import com.brameto.googlebigquery.support.Warning;
import com.brameto.googlebigquery.support.WarningCode;
import com.brameto.googlebigquery.support.exceptions.DiagState;

/**
 * What the data sources (result columns, output parameters) and data sinks (input parameters) of the client do
 * when a value converted from or to the type of their column loses something, reported with the description
 * of the column or parameter:
 * <ul>
 * <li>a value that does not fit the target type is an error (SCMessageKey.NUMERIC_OVERFLOW, SQLSTATE 22003);</li>
 * <li>fractional digits dropped while reading a value are a warning (SCMessageKey.FRAC_TRUNC, 01S07), the value
 * without them is read;</li>
 * <li>fractional digits dropped from the value given for an input parameter are an error
 * (SCMessageKey.FRAC_TRUNC), as the server would store a value other than the one given.</li>
 * </ul>
 */
public class ConversionDiagnostics
{
    /**
     * The component of the client's messages (that of SCDriver.s_SCExceptionBuilder).
     */
    private static final int SC_COMPONENT_ID = 65536;

    /**
     * The column or parameter, as the messages name it (e.g. "Column 1 (\"NAME\")", "Parameter 2").
     */
    private final String m_columnDescription;

    /**
     * Receives the warnings.
     */
    private final IWarningListener m_warningListener;

    /**
     * The log of the statement, for the column containers of the source or sink.
     */
    private final ILogger m_log;

    /**
     * Whether the values are those given for an input parameter.
     */
    private final boolean m_isInputParam;

    /**
     * Constructor.
     *
     * @param in_columnDescription The column or parameter, as the messages name it.
     * @param in_warningListener   Receives the warnings.
     * @param in_log               The log of the statement.
     * @param in_isInputParam      Whether the values are those given for an input parameter.
     */
    public ConversionDiagnostics(
        String in_columnDescription,
        IWarningListener in_warningListener,
        ILogger in_log,
        boolean in_isInputParam)
    {
        m_columnDescription = in_columnDescription;
        m_warningListener = in_warningListener;
        m_log = in_log;
        m_isInputParam = in_isInputParam;
    }

    /**
     * @return The log of the statement.
     */
    public ILogger getLog()
    {
        return m_log;
    }

    /**
     * @return The listener that receives the warnings.
     */
    public IWarningListener getWarningListener()
    {
        return m_warningListener;
    }

    /**
     * A value does not fit the target type: that is an error.
     *
     * @param in_value      The value.
     * @param in_targetType The name of the target type.
     * @throws ConversionFailed Always.
     */
    public void onOverflow(Object in_value, String in_targetType) throws ConversionFailed
    {
        // String.valueOf turns a null value into "null" for the message instead of failing.
        String value = String.valueOf(in_value);
        // The message parameters are, in order: the column, the value and the target type.
        throw new ConversionFailed(value, DiagState.DIAG_NUM_VAL_OUT_OF_RANGE, SC_COMPONENT_ID,
            SCMessageKey.NUMERIC_OVERFLOW.name(), new String[] { m_columnDescription, value, in_targetType });
    }

    /**
     * Fractional digits of a value were dropped: a warning for a value read, an error for the value of an
     * input parameter.
     *
     * @param in_value      The value.
     * @param in_scale      The number of fractional digits kept.
     * @param in_targetType The name of the target type.
     * @throws ConversionFailed If the value is that of an input parameter.
     */
    public void onFractionalTruncation(Object in_value, int in_scale, String in_targetType) throws ConversionFailed
    {
        String value = String.valueOf(in_value);
        // The same parameters (column, value, scale, type) serve both the error and the warning,
        // so the two messages name the same things.
        String[] params = new String[] { m_columnDescription, value, String.valueOf(in_scale), in_targetType };
        // For an input parameter, truncation is an error, because the server would store a value
        // other than the one given.
        if (m_isInputParam)
        {
            throw new ConversionFailed(value, DiagState.DIAG_GENERAL_ERROR, SC_COMPONENT_ID,
                SCMessageKey.FRAC_TRUNC.name(), params);
        }
        // This is reached only for values being read; it returns normally, so the conversion goes
        // on with the truncated value.
        m_warningListener.postWarning(
            new Warning(WarningCode.FRACTIONAL_TRUNCATION, SC_COMPONENT_ID, SCMessageKey.FRAC_TRUNC.name(), params));
    }
}
