package com.brameto.googlebigquery.dsi.core.utilities.impl.future;

import com.brameto.googlebigquery.dsi.exceptions.ConversionFailed;
import com.brameto.googlebigquery.support.IWarningListener;
import com.brameto.googlebigquery.support.exceptions.ErrorException;

import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The sink of a GUID parameter: takes UUIDs and their text (8-4-4-4-12 hexadecimal digits, in braces or
 * not), and hands the UUID to {@link #doSet(UUID)}.
 */
public abstract class GuidJDBCDataSink extends JDBCDataSink
{
    private static final String TYPE_NAME = "GUID";

    /** The text of a GUID, in braces or not. */
    private static final Pattern GUID_PATTERN = Pattern.compile(
        "\\{?([0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12})\\}?");

    /**
     * @param in_warningListener  The listener of the statement (the conversion diagnostics go through
     *                            onOverflow and onFractionalTruncation).
     * @param in_conversionConfig The conversion settings of the driver (none changes this conversion).
     */
    protected GuidJDBCDataSink(IWarningListener in_warningListener, ConversionConfig in_conversionConfig)
    {
        super(TYPE_NAME);
    }

    /**
     * Receives the converted value.
     *
     * @param in_value The value; null for NULL.
     * @throws ErrorException If the value cannot be kept.
     */
    protected abstract void doSet(UUID in_value) throws ErrorException;

    @Override
    protected void setNullValue() throws ErrorException
    {
        doSet(null);
    }

    @Override
    protected void setGuidValue(UUID in_value) throws ErrorException
    {
        doSet(in_value);
    }

    @Override
    protected void setCharacterValue(String in_value) throws ErrorException
    {
        // Blanks around the text are ignored, and the braces around the digits are optional.
        Matcher matcher = GUID_PATTERN.matcher(in_value.trim());
        if (!matcher.matches())
        {
            // The pattern fixes the digit counts, so text such as "1-2-3-4-5" fails here.
            throw new ConversionFailed(in_value, TYPE_NAME);
        }
        // Only the digits inside the braces reach UUID.fromString, and the case of the hexadecimal
        // digits does not matter.
        doSet(UUID.fromString(matcher.group(1)));
    }
}
