package com.brameto.googlebigquery.dsi.core.utilities.impl.future;

import com.brameto.googlebigquery.support.IWarningListener;
import com.brameto.googlebigquery.support.exceptions.ErrorException;

import java.io.Reader;
import java.io.StringReader;
import java.sql.SQLException;

/**
 * The source of a character value (CHAR, VARCHAR, LONGVARCHAR and their national forms): the subclass
 * reads it with {@link #get()} (and may stream it with {@link #getAsReader()}); the other getters parse
 * it.
 */
public abstract class StringJDBCDataSource extends JDBCDataSource
{
    /**
     * @param in_warningListener  Receives the warnings of the source.
     * @param in_conversionConfig The driver's conversion settings.
     */
    protected StringJDBCDataSource(IWarningListener in_warningListener, ConversionConfig in_conversionConfig)
    {
        // Every character kind reports VARCHAR here, whichever of CHAR, LONGVARCHAR or the
        // national forms it is.
        super(in_warningListener, VARCHAR);
    }

    /**
     * Reads the value of the current row and records whether it is NULL (see {@link #returnObject}).
     *
     * @return The value; null for NULL.
     */
    @Override
    public abstract String get() throws ErrorException;

    @Override
    protected String getValue() throws ErrorException
    {
        return returnObject(get());
    }

    /**
     * @return The characters of the value; null for NULL.
     */
    @Override
    public Reader getAsReader() throws ErrorException
    {
        // A NULL value gives a null reader, not an empty one.
        String value = get();
        return null == value ? null : new StringReader(value);
    }

    @Override
    public Reader getCharacterStream() throws ErrorException, SQLException
    {
        // Both stream getters share one path, so a subclass that overrides getAsReader changes
        // getCharacterStream too.
        return getAsReader();
    }
}
