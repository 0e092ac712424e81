/*
 * Holds one ClientDataSource per result column or output parameter and drives them all as a single
 * row cursor. The constructors build each source from metadata, trying a server plugin first and
 * otherwise choosing a built-in source by SQL type. loadChunk lets every source decode its share
 * of one buffer in array order and adds the chunk's rows to the total. setCurrentRow and clear are
 * passed on to all sources, while this class keeps the row count and position itself. Parameter
 * slots that produce no output stay null, so each loop skips null entries.
 */
package com.brameto.googlebigquery.client.dataengine.sources;

import com.brameto.googlebigquery.client.core.SCDriver;
import com.brameto.googlebigquery.client.core.SCStatement;
import com.brameto.googlebigquery.client.dataengine.ConversionDiagnostics;
import com.brameto.googlebigquery.client.dataengine.SCColumn;
import com.brameto.googlebigquery.client.dataengine.SCParameterMetadata;
import com.brameto.googlebigquery.client.dataengine.SCQueryExecutor;
import com.brameto.googlebigquery.client.exceptions.SCMessageKey;
import com.brameto.googlebigquery.client.protocol.EncodingType;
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
import java.sql.Types;
import java.util.List;

/**
 * Base class used for ResultSources or ParameterSources
 */
public abstract class OutputDataGenerator implements Closeable, ISqlDataSourceVector
{
    /**
     * Non-final so that close can null it; checkIfClosed and getStatement both read this field.
     */
    private SCStatement statement;
    private final IWarningListener m_warningListener;
    /**
     * Indexed by column or parameter position, with null where a parameter produces no output.
     */
    private final ClientDataSource[] m_dataSources;
    /**
     * Total number of rows across all chunks loaded since the last clear.
     */
    private int m_numRows = 0;
    /**
     * -1 means the cursor is positioned before the first row.
     */
    private int m_currentRow = -1;
    /**
     * Number of non-null entries in m_dataSources. For parameters this can be smaller than the
     * array length.
     */
    private final int m_numSources;


    /**
     * Creates the underlying ClientDataSource objects to be used
     * @param statement
     * @param warningListener
     * @param metadataList List of metadata describing which columns are to be created.
     * @throws ErrorException 
     */
    protected OutputDataGenerator(
        final SCStatement statement,
        final IWarningListener warningListener,
        final List<SCColumn> metadataList) throws ErrorException {
        this.statement = statement;
        m_warningListener = warningListener;
        m_dataSources = new ClientDataSource[metadataList.size()];
        for (int i = 0; i < m_dataSources.length; ++i)
        {
            final SCColumn metadata = metadataList.get(i);
            // getDiagnostics is abstract and is called here from the superclass constructor,
            // before any subclass constructor body runs, so implementations cannot rely on fields
            // that their own constructor sets. The label is one-based: index 0 named id gives
            // Column 1 ("id").
            m_dataSources[i] = createDataSource(metadata, metadata.getTypeMetadata(),
                    metadata.getEncoding(), getDiagnostics(i),
                    String.format("Column %d (\"%s\")", i+1, metadata.getName()), statement.getConversionConfig());
        }
        
        
        m_numSources = metadataList.size();
    }
    
    /**
     * Creates the underlying ClientDataSource objects to be used
     * @param statement
     * @param metadataSupplier
     * @throws ErrorException 
     */
    protected OutputDataGenerator(
        final SCStatement statement,
        final SCQueryExecutor metadataSupplier) throws ErrorException {
        this.statement = statement;
        // Unlike the column constructor, this one takes the warning listener from the statement
        // itself.
        m_warningListener = this.statement.getWarningListener();
        final List<SCParameterMetadata> metadataList = metadataSupplier.getMetadataForParameters();
        m_dataSources = new ClientDataSource[metadataList.size()];
        int numUsedSources = 0;
        for (int i = 0; i < m_dataSources.length; ++i)
        {
            final SCParameterMetadata metadata = metadataList.get(i);
            // Only parameters that return a value get a source. Any other parameter type leaves a
            // null slot and is not counted.
            switch (metadata.getParameterType())
            {
                case INPUT_OUTPUT:
                case OUTPUT:
                case RETURN_VALUE:
                    m_dataSources[i] = createDataSource(metadata, metadata.getTypeMetadata(),
                            metadata.getEncoding(), getDiagnostics(i),
                            "Parameter " + (i+1), statement.getConversionConfig());
                    ++numUsedSources;
                    break;
                default:
                    // Do nothing: skip parameters that produce no output
                    break;
            }
        }
        // With four parameters of which two are OUTPUT, the array length is 4 but this count is 2.
        m_numSources = numUsedSources;
    }
    
    /**
     * @return the number of sources used by this object
     */
    protected final int getNumSources()
    {
        return m_numSources;
    }

    /**
     * Supplies the diagnostics for the source at the given index. It is called once for each
     * source that is created, during construction.
     */
    protected abstract IColumnDiagnostics getDiagnostics(int index);
    
    @Override
    public void close() {
        // Only the statement reference is dropped; the data sources are neither cleared nor
        // closed.
        statement = null;
    }

    @Override
    public ClientDataSource getSqlDataSource(int colIndex) throws ErrorException
    {
        // May return null for a parameter slot that has no source. An index outside the array
        // throws ArrayIndexOutOfBoundsException.
        return m_dataSources[colIndex];
    }
    
    public int getCurrentRow()
    {
        return m_currentRow;
    }

    public void setCurrentRow(int rowIndex) throws ErrorException
    {
        // Any negative index, such as -5, becomes -1, meaning before the first row. With 10 rows
        // loaded, an index of 10 or more throws IllegalArgumentException, so valid positions run
        // from -1 to 9.
        if (rowIndex < 0)
        {
            rowIndex = -1;
        }
        else if (rowIndex >= m_numRows)
        {
            throw new IllegalArgumentException();
        }

        for (ClientDataSource bqSource : m_dataSources)
        {
            if (bqSource == null)
            {
                continue;
            }
            bqSource.setCurrentRow(rowIndex);
        }
        // The cursor is recorded only after every source has moved.
        m_currentRow = rowIndex;
    }

    public int getNumRows()
    {
        return m_numRows;
    }

    public void clear() 
    {
        // Row count and cursor are reset too, so the next loadChunk starts counting from zero.
        m_numRows = 0;
        m_currentRow = -1;

        for (ClientDataSource bqSource : m_dataSources)
        {
            if (bqSource == null)
            {
                continue;
            }
            bqSource.clear();
        }
    }

    protected void loadChunk(
            int numRows, 
            ByteBuffer byteBuffer,
            LongDataSourceSource longDataSourceSource) throws ErrorException
    {
        // All sources read from the same buffer in turn, so the array order must match the order
        // in which the parts were encoded.
        for (ClientDataSource dataSource : m_dataSources)
        {
            if (dataSource == null) 
            {
                continue;
            }            
            // The supplier is asked once per non-null source, so long-data sources are handed out
            // in the same order as the data sources.
            dataSource.deserialize(numRows, byteBuffer, longDataSourceSource.getNextLongDataSource());
        }
        // Once every source has been served, the supplier must be exhausted; a leftover long-data
        // source means the chunk and the source list disagree.
        assert (longDataSourceSource.getNextLongDataSource() == null);

        // Rows accumulate across chunks: loading 100 rows and then 50 rows gives 150 until clear
        // is called.
        m_numRows += numRows;
    }

    /**
     * Yields one long-data source per non-null data source during loadChunk, and null once they
     * are all used.
     */
    protected static interface LongDataSourceSource 
    {
        ClientDataSource.ILongDataSource getNextLongDataSource();
    }    
    
    public final SCStatement getStatement()
    {
        return statement;
    }
    
    protected final IWarningListener getWarningListener()
    {
        return m_warningListener;
    }

    /**
     * For subclasses to call before any work that needs the statement.
     */
    protected final void checkIfClosed()
    {
        if (statement == null)
        {
            throw new IllegalStateException("Closed!");
        }
    }

    /**
     * 
     * @param metadata
     * @param metadataForJavaTypes 
     * @param userEncoding
     * @param diagnostics
     * @param columnNameOrIndex
     * @param conversionConfig
     * @return the data source for the given type
     * @throws ErrorException
     */
    private ClientDataSource createDataSource(
            final TypeMetadata metadata,
            final com.brameto.googlebigquery.dsi.dataengine.utilities.TypeMetadata metadataForJavaTypes,
            final EncodingType userEncoding,
            final IColumnDiagnostics diagnostics,
            final String columnNameOrIndex,
            final ConversionConfig conversionConfig) throws ErrorException
    {
        final ILogger log = statement.getLog();
        
        // A plugin source, when one is produced, takes precedence over every built-in type below.
        final ClientDataSource pluginSource = tryCreatePluginDataSource(metadata, diagnostics, log);
        if (pluginSource != null)
        {
            return pluginSource;
        }

        // Each built-in source gets its own diagnostics context labelled with its column or
        // parameter, so warnings name where a conversion went wrong.
        final ConversionDiagnostics conversionDiags = new ConversionDiagnostics(columnNameOrIndex,
            m_warningListener, log, false);
        switch (metadata.getSQLType())
        {
            case Types.BIGINT:
                // BIGINT, INTEGER, SMALLINT and TINYINT each pick a signed or an unsigned source
                // from the metadata's unsigned flag.
                return metadata.isUnsigned() ? new UnsignedBigIntSource(conversionDiags, diagnostics, conversionConfig) : new SignedBigIntSource(
                    conversionDiags, diagnostics, conversionConfig);
            case Types.DOUBLE:
            // DOUBLE and FLOAT both map to the double source, while REAL maps to the float source.
            case Types.FLOAT:
                return new DoubleSource(conversionDiags, diagnostics, conversionConfig);
            case Types.REAL:
                return new FloatSource(conversionDiags, diagnostics, conversionConfig);
            case Types.INTEGER:
                return metadata.isUnsigned() ? new UnsignedIntSource(conversionDiags, diagnostics, conversionConfig) : new SignedIntSource(
                    conversionDiags, diagnostics, conversionConfig);
            case Types.SMALLINT:
                return metadata.isUnsigned() ? new UnsignedSmallIntSource(conversionDiags, diagnostics, conversionConfig) : new SignedSmallIntSource(
                    conversionDiags, diagnostics, conversionConfig);
            case Types.TINYINT:
                return metadata.isUnsigned() ? new UnsignedTinyIntSource(conversionDiags, diagnostics, conversionConfig) : new SignedTinyIntSource(
                    conversionDiags, diagnostics, conversionConfig);
            case -7 /* java.sql.Types.BIT */:
            case Types.BOOLEAN:
                return new BitBooleanSource(conversionDiags, diagnostics, conversionConfig);
            case Types.DECIMAL:
            case Types.NUMERIC:
                return new DecimalSource(conversionDiags, diagnostics, conversionConfig);
            case Types.BINARY:
            case Types.VARBINARY:
            case Types.LONGVARBINARY:
                return new BinarySource(conversionDiags, diagnostics, conversionConfig);
            case Types.CHAR:
            case -10:
            case Types.VARCHAR:
            case Types.LONGVARCHAR:
            case -8:
            case Types.NVARCHAR:
                // Only the string source receives the user encoding.
                return new StringSource(userEncoding, conversionDiags, diagnostics, conversionConfig);
            case -11 /* GUID */:
                return new GuidSource(conversionDiags, diagnostics, conversionConfig);
            case Types.DATE:
                return new DateSource(conversionDiags, diagnostics, conversionConfig);
            case Types.TIME:
                // The time and timestamp sources also receive the Java type metadata.
                return new TimeSource(metadataForJavaTypes, conversionDiags, diagnostics, conversionConfig);
            case Types.TIMESTAMP:
                return new TimestampSource(metadataForJavaTypes, conversionDiags, diagnostics,
                        conversionConfig);

            default:
                // Any SQL type not handled above fails with INCORRECT_TYPE, naming the type from
                // the Java type metadata.
                throw SCDriver.s_SCExceptionBuilder.createGeneralException(SCMessageKey.INCORRECT_TYPE.name(),metadataForJavaTypes.getTypeName());
        }
    }

    private ClientDataSource tryCreatePluginDataSource(
        final TypeMetadata metadata,
        final IColumnDiagnostics diagnostics,
        final ILogger log) throws ErrorException
    {
        try
        {
            final Plugin plugin = statement.getParentConnection().getServerDSIIPlugin();
            // With no plugin on the connection this returns null, and the caller falls back to the
            // built-in sources.
            if (plugin == null)
            {
                return null;
            }
            else
            {
                // A null result here also makes the caller fall back to the built-in sources.
                return PluginDataSource.tryCreate(plugin, statement, m_warningListener, metadata, diagnostics);
            }
        }
        catch (PluginException pex)
        {
            // Plugin failures are rethrown as ErrorException, carrying the plugin's message and
            // cause.
            throw SCDriver.s_SCExceptionBuilder.createGeneralException(pex.getMessage(),pex.getCause());
        }
    }

}
