/*
 * Builds one ClientDataSource per result column, or per output-type parameter, and keeps them in
 * step while row chunks are loaded and the cursor moves. Each source is chosen by SQL type, unless
 * the connection's server plugin supplies one. Subclasses supply per-ordinal column diagnostics
 * and call loadChunk for each received buffer. loadChunk has every non-null source deserialize
 * from that buffer, then adds the chunk's rows to the running count. setCurrentRow and clear fan
 * out to every non-null source so all columns agree on the row, and close drops the statement so
 * checkIfClosed fails afterwards.
 */
package com.brameto.googlebigquery.client.dataengine.sources;

import com.brameto.googlebigquery.client.core.SCDriver;
import com.brameto.googlebigquery.client.core.SCStatement;
import com.brameto.googlebigquery.client.dataengine.ConversionDiagnostics;
import com.brameto.googlebigquery.client.dataengine.SCColumn;
import com.brameto.googlebigquery.client.dataengine.SCParameterMetadata;
import com.brameto.googlebigquery.client.dataengine.SCQueryExecutor;
import com.brameto.googlebigquery.client.exceptions.SCMessageKey;
import com.brameto.googlebigquery.dsi.core.utilities.impl.future.ConversionConfig;
import com.brameto.googlebigquery.dsi.dataengine.interfaces.future.ISqlDataSourceVector;
import com.brameto.googlebigquery.serverdsiiplugin.Plugin;
import com.brameto.googlebigquery.serverdsiiplugin.exceptions.PluginException;
import com.brameto.googlebigquery.serverdsiiplugin.metadata.TypeMetadata;
import com.brameto.googlebigquery.support.ILogger;
import com.brameto.googlebigquery.support.IWarningListener;
import com.brameto.googlebigquery.support.exceptions.ErrorException;

import java.io.Closeable;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.sql.Types;
import java.util.List;

public abstract class OutputDataGenerator implements Closeable, ISqlDataSourceVector
{
    /**
     * Hands out long-data sources one per call. loadChunk calls it once per non-null source in
     * array order, and expects null once they are all used.
     */
    protected interface LongDataSourceSource
    {
        ClientDataSource.ILongDataSource getNextLongDataSource();
    }

    /** SCStatement to provide access to the conversion settings and type system. */
    private SCStatement m_statement;

    private final IWarningListener m_warningListener;
    /**
     * Indexed by column or parameter ordinal; in the parameter constructor, slots for parameters
     * that are not output-type stay null, so every loop here skips null entries.
     */
    private final ClientDataSource[] m_dataSources;

    /**
     * Grows with each loadChunk and returns to 0 only in clear; -1 in m_currentRow means
     * positioned before the first row.
     */
    private int m_numRows = 0;
    private int m_currentRow = -1;

    /**
     * Counts only the non-null entries, so it can be smaller than m_dataSources.length.
     */
    private final int m_numSources;

    protected OutputDataGenerator(final SCStatement in_statement,
                                  final IWarningListener in_warningListener,
                                  final List<SCColumn> in_columns) throws ErrorException
    {
        m_statement = in_statement;
        m_warningListener = in_warningListener;

        m_dataSources = new ClientDataSource[in_columns.size()];

        for (int i = 0; i < m_dataSources.length; i++)
        {
            final SCColumn cColumn = in_columns.get(i);
            // getDiagnostics runs inside this constructor, before any subclass constructor body;
            // the label for index 0 named "id" is Column 1 ("id").
            m_dataSources[i] = createDataSource(cColumn,
                                                cColumn.getTypeMetadata(),
                                                cColumn.getEncoding().getCharset(),
                                                getDiagnostics(i),
                                                String.format("Column %d (\"%s\")", i + 1, cColumn.getName()),
                                                in_statement.getConversionConfig());
        }

        m_numSources = in_columns.size();
    }

    protected OutputDataGenerator(final SCStatement in_statement,
                                  final SCQueryExecutor in_executor) throws ErrorException
    {
        m_statement = in_statement;
        m_warningListener = m_statement.getWarningListener();

        final List<SCParameterMetadata> params = in_executor.getMetadataForParameters();
        m_dataSources = new ClientDataSource[params.size()];

        int numSources = 0;

        for (int i = 0; i < m_dataSources.length; i++)
        {
            final SCParameterMetadata curParam = params.get(i);

            // Only these three kinds get a source; for parameters IN, OUT, INOUT the slots become
            // [null, source, source] and numSources ends at 2.
            switch (curParam.getParameterType())
            {
                case INPUT_OUTPUT:
                case OUTPUT:
                case RETURN_VALUE:
                {
                    m_dataSources[i] = createDataSource(curParam,
                                                        curParam.getTypeMetadata(),
                                                        curParam.getEncoding().getCharset(),
                                                        getDiagnostics(i),
                                                        "Parameter " + (i + 1),
                                                        in_statement.getConversionConfig());
                    ++numSources;
                    break;
                }
            }
        }

        m_numSources = numSources;
    }

    protected final int getNumSources()
    {
        return m_numSources;
    }

    /**
     * Called from both constructors, once per ordinal that gets a source, so implementations
     * cannot rely on subclass fields being assigned yet.
     */
    protected abstract IColumnDiagnostics getDiagnostics(int in_ordinal);

    @Override
    public void close()
    {
        // After this, getStatement returns null and checkIfClosed throws; createDataSource
        // dereferences the statement, so sources can only be built before close.
        m_statement = null;
    }

    @Override
    public ClientDataSource getSqlDataSource(final int in_idx) throws ErrorException
    {
        // Returns null for the slot of a parameter that is not output-type; an index outside the
        // array throws ArrayIndexOutOfBoundsException.
        return m_dataSources[in_idx];
    }

    public int getCurrentRow()
    {
        return m_currentRow;
    }

    public void setCurrentRow(int inout_row) throws ErrorException
    {
        // Any negative row maps to -1 (before first row); with 5 rows loaded, 4 is accepted, 5
        // throws, and -3 becomes -1, while with no rows every non-negative value throws.
        if (inout_row < 0)
        {
            inout_row = -1;
        }

        else if (inout_row >= m_numRows)
        {
            throw new IllegalArgumentException();
        }

        for (final ClientDataSource cColumn : m_dataSources)
        {
            if (cColumn != null)
            {
                cColumn.setCurrentRow(inout_row);
            }
        }

        // Set only after every source has moved, so if a source throws, the previous row is kept
        // here.
        m_currentRow = inout_row;
    }

    public int getNumRows()
    {
        return m_numRows;
    }

    public void clear()
    {
        // Resets the count and cursor before clearing the sources, so a later loadChunk starts
        // counting from zero.
        m_numRows = 0;
        m_currentRow = -1;

        for (final ClientDataSource cColumn : m_dataSources)
        {
            if (cColumn != null)
            {
                cColumn.clear();
            }
        }
    }

    protected void loadChunk(final int in_numRows,
                             final ByteBuffer in_data,
                             final LongDataSourceSource in_longDataSourceSource) throws ErrorException
    {
        // Each non-null source receives the same buffer in array order and takes the next
        // long-data source, so the provider's sequence has to match that order.
        for (final ClientDataSource cColumn : m_dataSources)
        {
            if (cColumn != null)
            {
                cColumn.deserialize(in_numRows, in_data, in_longDataSourceSource.getNextLongDataSource());
            }
        }

        // Runs only with assertions enabled, and then it calls the provider one extra time, which
        // must return null once every source has taken its long-data source.
        assert in_longDataSourceSource.getNextLongDataSource() == null;
        // Rows accumulate: a 50-row chunk followed by a 100-row chunk gives 150, and the current
        // row is left where it was.
        m_numRows += in_numRows;
    }

    public final SCStatement getStatement()
    {
        return m_statement;
    }

    protected final IWarningListener getWarningListener()
    {
        return m_warningListener;
    }

    protected final void checkIfClosed()
    {
        if (m_statement == null)
        {
            throw new IllegalStateException("Closed!");
        }
    }

    /**
     * The plugin-side type metadata drives the plugin lookup and the switch; the DSI metadata is
     * only passed to TIME and TIMESTAMP sources and used for the error's type name.
     */
    private ClientDataSource createDataSource(final TypeMetadata in_typeMetadata,
                                              final com.brameto.googlebigquery.dsi.dataengine.utilities.TypeMetadata in_dsiTypeMetadata,
                                              final Charset in_charset,
                                              final IColumnDiagnostics in_diagnostics,
                                              final String in_columnName,
                                              final ConversionConfig in_conversionConfig) throws ErrorException
    {
        // Needs m_statement, so this only works while the statement is still set, as it is during
        // construction.
        final ILogger cLog = m_statement.getLog();

        // A plugin source, when one is returned, takes precedence over every built-in type mapping
        // below.
        final ClientDataSource pSource = tryCreatePluginDataSource(in_typeMetadata, in_diagnostics, cLog);
        if (pSource != null)
        {
            return pSource;
        }

        // Built only when no plugin source was produced; the label becomes the column or parameter
        // name in conversion warnings.
        final ConversionDiagnostics cDiagnostics = new ConversionDiagnostics(in_columnName,
                                                                             m_warningListener,
                                                                             cLog,
                                                                             false);

        switch (in_typeMetadata.getSQLType())
        {
            case Types.BIT:
            case Types.BOOLEAN:
                return new BitBooleanSource(cDiagnostics, in_diagnostics, in_conversionConfig);

            // For each integer width the unsigned flag picks the unsigned variant, e.g. unsigned
            // TINYINT gives UnsignedTinyIntSource.
            case Types.TINYINT:
                if (in_typeMetadata.isUnsigned())
                {
                    return new UnsignedTinyIntSource(cDiagnostics, in_diagnostics, in_conversionConfig);
                }

                return new SignedTinyIntSource(cDiagnostics, in_diagnostics, in_conversionConfig);

            case Types.SMALLINT:
                if (in_typeMetadata.isUnsigned())
                {
                    return new UnsignedSmallIntSource(cDiagnostics, in_diagnostics, in_conversionConfig);
                }

                return new SignedSmallIntSource(cDiagnostics, in_diagnostics, in_conversionConfig);

            case Types.INTEGER:
                if (in_typeMetadata.isUnsigned())
                {
                    return new UnsignedIntSource(cDiagnostics, in_diagnostics, in_conversionConfig);
                }

                return new SignedIntSource(cDiagnostics, in_diagnostics, in_conversionConfig);

            case Types.BIGINT:
                if (in_typeMetadata.isUnsigned())
                {
                    return new UnsignedBigIntSource(cDiagnostics, in_diagnostics, in_conversionConfig);
                }

                return new SignedBigIntSource(cDiagnostics, in_diagnostics, in_conversionConfig);

            case Types.REAL:
                return new FloatSource(cDiagnostics, in_diagnostics, in_conversionConfig);

            // DOUBLE and FLOAT both map to DoubleSource, while REAL alone maps to FloatSource.
            case Types.DOUBLE:
            case Types.FLOAT:
                return new DoubleSource(cDiagnostics, in_diagnostics, in_conversionConfig);

            case Types.NUMERIC:
            case Types.DECIMAL:
                return new DecimalSource(cDiagnostics, in_diagnostics, in_conversionConfig);

            case -11: // SQL_GUID
                return new GuidSource(cDiagnostics, in_diagnostics, in_conversionConfig);

            case Types.CHAR:
            case Types.VARCHAR:
            case Types.LONGVARCHAR:
            case -8: // SQL_WCHAR
            case -9: // SQL_WVARCHAR
            case -10: // SQL_WLONGVARCHAR
                // Only string sources receive the column charset, which is later used to decode
                // their bytes; other types ignore it.
                return new StringSource(in_charset, cDiagnostics, in_diagnostics, in_conversionConfig);

            case Types.BINARY:
            case Types.VARBINARY:
            case Types.LONGVARBINARY:
                return new BinarySource(cDiagnostics, in_diagnostics, in_conversionConfig);

            case Types.DATE:
                return new DateSource(cDiagnostics, in_diagnostics, in_conversionConfig);
            case Types.TIME:
                return new TimeSource(in_dsiTypeMetadata, cDiagnostics, in_diagnostics, in_conversionConfig);

            case Types.TIMESTAMP:
                return new TimestampSource(in_dsiTypeMetadata, cDiagnostics, in_diagnostics, in_conversionConfig);

            default:
                // Any SQL type not matched above ends here and reports the DSI type name.
                throw SCDriver.s_SCExceptionBuilder.createGeneralException(SCMessageKey.INCORRECT_TYPE.name(), in_dsiTypeMetadata.getTypeName());
        }
    }

    /**
     * Tries to create a plugin data source for the specified type through the
     * connection's server DSII plugin. Will return null if there is no plugin in
     * use, or the plugin does not handle the specified type.
     *
     * @param _diagnostics
     *        The column diagnostics for the resulting data source.
     *
     * @return
     *         A newly instantiated plugin data source, or null if no plugin data
     *         source could be created.
     */
    private ClientDataSource tryCreatePluginDataSource(final TypeMetadata _metadata,
                                                             final IColumnDiagnostics _diagnostics,
                                                             final ILogger _log) throws ErrorException
    {
        try
        {
            // No plugin on the connection means null, so createDataSource falls back to the type
            // switch.
            final Plugin plugin = m_statement.getParentConnection().getServerDSIIPlugin();
            if (plugin == null)
            {
                return null;
            }

            return PluginDataSource.tryCreate(plugin, m_statement, m_warningListener, _metadata, _diagnostics);
        }

        catch (final PluginException ex)
        {
            // Turns the plugin failure into the driver's general exception, keeping its message
            // and cause.
            throw SCDriver.s_SCExceptionBuilder.createGeneralException(ex.getMessage(),
                                                                                ex.getCause());
        }
    }
}
