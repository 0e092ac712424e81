package com.brameto.googlebigquery.client.dataengine.sources;

import com.brameto.googlebigquery.client.core.SCStatement;
import com.brameto.googlebigquery.client.dataengine.PluginWarningListener;
import com.brameto.googlebigquery.client.protocol.slick.column.BinaryColumnContainer;
import com.brameto.googlebigquery.client.protocol.slick.column.DoubleColumnContainer;
import com.brameto.googlebigquery.client.protocol.slick.column.FloatColumnContainer;
import com.brameto.googlebigquery.client.protocol.slick.column.IColumnContainer;
import com.brameto.googlebigquery.client.protocol.slick.column.Int16ColumnContainer;
import com.brameto.googlebigquery.client.protocol.slick.column.Int32ColumnContainer;
import com.brameto.googlebigquery.client.protocol.slick.column.Int64ColumnContainer;
import com.brameto.googlebigquery.client.protocol.slick.column.Int8ColumnContainer;
import com.brameto.googlebigquery.dsi.dataengine.interfaces.IArray;
import com.brameto.googlebigquery.dsi.dataengine.interfaces.future.IJDBCExecution;
import com.brameto.googlebigquery.dsi.exceptions.ConversionFailed;
import com.brameto.googlebigquery.dsi.exceptions.IncorrectTypeException;
import com.brameto.googlebigquery.dsi.exceptions.future.UnsupportedException;
import com.brameto.googlebigquery.serverdsiiplugin.Plugin;
import com.brameto.googlebigquery.serverdsiiplugin.data.DataSource;
import com.brameto.googlebigquery.serverdsiiplugin.data.DeserializerBuilder;
import com.brameto.googlebigquery.serverdsiiplugin.data.ReadableBinaryField;
import com.brameto.googlebigquery.serverdsiiplugin.data.ReadableDoubleField;
import com.brameto.googlebigquery.serverdsiiplugin.data.ReadableFloatField;
import com.brameto.googlebigquery.serverdsiiplugin.data.ReadableInt16Field;
import com.brameto.googlebigquery.serverdsiiplugin.data.ReadableInt32Field;
import com.brameto.googlebigquery.serverdsiiplugin.data.ReadableInt64Field;
import com.brameto.googlebigquery.serverdsiiplugin.data.ReadableInt8Field;
import com.brameto.googlebigquery.serverdsiiplugin.data.ReadableUInt16Field;
import com.brameto.googlebigquery.serverdsiiplugin.data.ReadableUInt32Field;
import com.brameto.googlebigquery.serverdsiiplugin.data.ReadableUInt64Field;
import com.brameto.googlebigquery.serverdsiiplugin.data.ReadableUInt8Field;
import com.brameto.googlebigquery.serverdsiiplugin.exceptions.IncorrectType;
import com.brameto.googlebigquery.serverdsiiplugin.exceptions.PluginException;
import com.brameto.googlebigquery.serverdsiiplugin.exceptions.Unsupported;
import com.brameto.googlebigquery.serverdsiiplugin.metadata.TypeMetadata;
import com.brameto.googlebigquery.support.ILogger;
import com.brameto.googlebigquery.support.IWarningListener;
import com.brameto.googlebigquery.support.exceptions.ErrorException;

import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.net.URL;
import java.nio.ByteBuffer;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Date;
import java.sql.NClob;
import java.sql.Ref;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLXML;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

/**
 * A Service Data Source that wraps the Server Driver Integration Interface (SDII)
 */
public class PluginDataSource implements ClientDataSource
{
  /**
   * Creates a new Service Data Source for the given Plugin Data Source.
   *
   * @param plugin The plugin that is backing the datasource.
   * @param statement The statement associated with this data source
   * @param providedWarningListener The listener where warnings should be logged. Null if no listener exists.
   * @param requestedMetadata The metadata requested for the result set
   * @return A new instance of the Plugin Data Source backed by Service Data Source.
   * @throws PluginException If the create operation fails.
   */
  public static PluginDataSource tryCreate(
      final Plugin plugin,
      final SCStatement statement,
      final IWarningListener providedWarningListener,
      final TypeMetadata requestedMetadata,
      final IColumnDiagnostics columnDiagnostics) throws PluginException
  {
    // The builder collects the plugin's add*Field calls and the deserializer produced by build().
    // It must exist before createDataSource() so the plugin can populate it.
    Builder builder = new Builder(statement);

    DataSource pluginDataSource =
      plugin.createDataSource(
        requestedMetadata,
        builder,
        new PluginWarningListener(providedWarningListener));

    // A null from the plugin means it supplies no data source for this request. The caller
    // receives null rather than an exception.
    if(pluginDataSource == null)
    {
      return null;
    }

    // The plugin must call build() on the builder during createDataSource(). That call is the only
    // thing that sets Created, and the deserializer it holds drives every row move and null check.
    assert(builder.Created != null);
    // We passed in the builder to the plugin during the create call, so it should
    // have been populated with the deserializer.
    return new PluginDataSource(providedWarningListener, pluginDataSource, builder.Created, columnDiagnostics);
  }


  /**
   * Constructs a Service Data Source.
   *
   * @param warningListener The listener where warnings should be logged. This instance might be null.
   * @param dataSource The data source used to retrieve the data.
   * @param deserializer The data source's deserializer, used to get changes from the Plugin columns to
   * Protocol columns.
   * @param columnDiagnostics The diagnostics dispatched for the column before each value is read.
   */
  private PluginDataSource(final IWarningListener warningListener,
      final DataSource dataSource,
      final Deserializer deserializer,
      final IColumnDiagnostics columnDiagnostics)
  {
    m_dataSource = dataSource;
    m_deserializer = deserializer;
    m_diagnostics = columnDiagnostics;
    m_warningListener = warningListener;
  }

  @Override
  public boolean wasNull()
  {
    // This is the null flag of the row chosen by the last setCurrentRow(). It starts as true
    // before any row is selected, and deserialize() and clear() leave it unchanged.
    return m_deserializer.IsNull;
  }

  @Override
  public String getString() throws ErrorException, IncorrectTypeException, ConversionFailed, SQLException
  {
    return s_stringGetter.get(this);
  }

  @Override
  public boolean getBoolean() throws ErrorException, IncorrectTypeException, ConversionFailed, SQLException
  {
    // s_booleanGetter encodes true as 1 and false as 0.
    return s_booleanGetter.get(this) != 0;
  }

  @Override
  public byte getByte() throws ErrorException, IncorrectTypeException, ConversionFailed, SQLException
  {
    // s_byteGetter sign-extends the plugin's byte into the long, so the cast returns the original
    // value. For example, byte -1 travels as long -1 and casts back to -1.
    return (byte)s_byteGetter.get(this);
  }

  @Override
  public short getShort() throws ErrorException, IncorrectTypeException, ConversionFailed, SQLException
  {
    return (short)s_shortGetter.get(this);
  }

  @Override
  public int getInt() throws ErrorException, IncorrectTypeException, ConversionFailed, SQLException
  {
    return (int)s_intGetter.get(this);
  }

  @Override
  public long getLong() throws ErrorException, IncorrectTypeException, ConversionFailed, SQLException
  {
    return s_longGetter.get(this);
  }

  @Override
  public float getFloat() throws ErrorException, IncorrectTypeException, ConversionFailed, SQLException
  {
    // s_floatGetter returns Float.floatToRawIntBits widened to a long, so the narrowing cast
    // recovers the exact 32 bits. For example, 1.0f travels as 0x3F800000 and converts back to
    // 1.0f. NaN payloads are kept because raw bits are used.
    return Float.intBitsToFloat((int)s_floatGetter.get(this));
  }

  @Override
  public double getDouble() throws ErrorException, IncorrectTypeException, ConversionFailed, SQLException
  {
    // s_doubleGetter returns Double.doubleToRawLongBits, so all 64 bits fit the long unchanged and
    // convert back exactly.
    return Double.longBitsToDouble(s_doubleGetter.get(this));
  }

  @Override
  public BigDecimal getBigDecimal(int scale) throws ErrorException, IncorrectTypeException, ConversionFailed, SQLException
  {
    return s_BigDecimalGetterWithScale.get(this, scale);
  }

  @Override
  public byte[] getBytes() throws ErrorException, IncorrectTypeException, ConversionFailed, SQLException
  {
    return s_bytesGetter.get(this);
  }

  @Override
  public Date getDate() throws ErrorException, IncorrectTypeException, ConversionFailed, SQLException
  {
    return s_dateGetter.get(this);
  }

  @Override
  public Time getTime() throws ErrorException, IncorrectTypeException, ConversionFailed, SQLException
  {
    return s_timeGetter.get(this);
  }

  @Override
  public Timestamp getTimestamp() throws ErrorException, IncorrectTypeException, ConversionFailed, SQLException
  {
    return s_timestampGetter.get(this);
  }

  @Override
  public InputStream getAsciiStream() throws ErrorException, IncorrectTypeException, ConversionFailed, SQLException, UnsupportedException
  {
    return s_asciiStreamGetter.getPossiblyUnsupported(this);
  }

  @Override
  public InputStream getUnicodeStream() throws ErrorException, IncorrectTypeException, ConversionFailed, SQLException, UnsupportedException
  {
    return s_unicodeStreamGetter.getPossiblyUnsupported(this);
  }

  @Override
  public InputStream getBinaryStream() throws ErrorException, IncorrectTypeException, ConversionFailed, SQLException, UnsupportedException
  {
    return s_binaryStreamGetter.getPossiblyUnsupported(this);
  }

  @Override
  public Object getObject() throws ErrorException, IncorrectTypeException, ConversionFailed, SQLException
  {
    return s_objectGetter.get(this);
  }

  @Override
  public Reader getCharacterStream() throws ErrorException, IncorrectTypeException, ConversionFailed, SQLException, UnsupportedException
  {
    return s_characterStreamGetter.getPossiblyUnsupported(this);
  }

  @Override
  public BigDecimal getBigDecimal() throws ErrorException, IncorrectTypeException, ConversionFailed, SQLException
  {
    return s_BigDecimalGetter.get(this);
  }

  @Override
  public Object getObject(Map<String, Class<?>> typeMap)
      throws ErrorException, IncorrectTypeException, ConversionFailed, SQLException, UnsupportedException
  {
    return s_objectGetterWithMap.getPossiblyUnsupported(this, typeMap);
  }

  @Override
  public Ref getRef() throws ErrorException, IncorrectTypeException, SQLException, ConversionFailed, UnsupportedException
  {
    return s_refGetter.getPossiblyUnsupported(this);
  }

  @Override
  public Blob getBlob() throws ErrorException, IncorrectTypeException, SQLException, ConversionFailed, UnsupportedException
  {
    return s_blobGetter.getPossiblyUnsupported(this);
  }

  @Override
  public Clob getClob() throws ErrorException, IncorrectTypeException, SQLException, ConversionFailed, UnsupportedException
  {
    return s_clobGetter.getPossiblyUnsupported(this);
  }

  @Override
  public IArray getArray() throws ErrorException, IncorrectTypeException, SQLException, ConversionFailed, UnsupportedException
  {
    // Diagnostics are still dispatched before the exception, so the roll-up message precedes the
    // failure even for this always-unsupported getter.
    dispatchDiagnostics();
    throw new UnsupportedException("The Server-DSII-Plugin API does not currently support java.sql.Array.");
  }

  @Override
  public Date getDate(Calendar calendar) throws ErrorException, IncorrectTypeException, ConversionFailed, SQLException
  {
    return s_dateGetterWithCal.get(this, calendar);
  }

  @Override
  public Time getTime(Calendar calendar) throws ErrorException, IncorrectTypeException, ConversionFailed, SQLException
  {
    return s_timeGetterWithCal.get(this, calendar);
  }

  @Override
  public Timestamp getTimestamp(Calendar calendar)
      throws ErrorException, IncorrectTypeException, ConversionFailed, SQLException
  {
    return s_timestampGetterWithCal.get(this, calendar);
  }

  @Override
  public URL getURL() throws ErrorException, IncorrectTypeException, SQLException, ConversionFailed, UnsupportedException
  {
    return s_urlGetter.getPossiblyUnsupported(this);
  }

  @Override
  public RowId getRowId() throws ErrorException, IncorrectTypeException, SQLException, ConversionFailed, UnsupportedException
  {
    return s_rowIdGetter.getPossiblyUnsupported(this);
  }

  @Override
  public NClob getNClob() throws ErrorException, IncorrectTypeException, SQLException, ConversionFailed, UnsupportedException
  {
    return s_nClobGetter.getPossiblyUnsupported(this);
  }

  @Override
  public SQLXML getSQLXML() throws ErrorException, IncorrectTypeException, SQLException, ConversionFailed, UnsupportedException
  {
    return s_sqlXmlGetter.getPossiblyUnsupported(this);
  }

  @Override
  public String getNString() throws ErrorException, IncorrectTypeException, SQLException, ConversionFailed, UnsupportedException
  {
    return s_nStringGetter.getPossiblyUnsupported(this);
  }

  @Override
  public Reader getNCharacterStream()
      throws ErrorException, IncorrectTypeException, SQLException, ConversionFailed, UnsupportedException
  {
    return s_nCharacterStreamGetter.getPossiblyUnsupported(this);
  }

  @Override
  public <T> T getObject(Class<T> type)
      throws ErrorException, IncorrectTypeException, SQLException, ConversionFailed, UnsupportedException
  {
    // type.cast checks the plugin's result against the requested class. A value of another class
    // raises ClassCastException, and null passes through unchanged.
    return type.cast(s_objectGetterWithClass.getPossiblyUnsupported(this, type)); 
  }

  @Override
  public Object get() throws ErrorException
  {
    // This class hands out values only through the typed JDBC getters. The generic accessors are
    // not part of its contract and fail on any call.
    throw new RuntimeException("Should never be called!");
  }

  @Override
  public Reader getAsReader() throws IncorrectTypeException, ConversionFailed, ErrorException
  {
    throw new RuntimeException("Should never be called!");
  }

  @Override
  public InputStream getAsInputStream() throws IncorrectTypeException, ConversionFailed, ErrorException
  {
    throw new RuntimeException("Should never be called!");
  }

  @Override
  public int getNumRows()
  {
    return m_numRows;
  }

  @Override
  public int getCurrentRow()
  {
    return m_deserializer.CurrentRow;
  }

  @Override
  public void setCurrentRow(int newCurrentRow)
  {
    // Only the upper bound is asserted, and only when assertions are enabled. A negative row is
    // passed straight to the containers' move().
    assert(newCurrentRow < m_numRows);

    Boolean currentIsNull = null;

    // Every container backing this logical column moves to the same row. A failed move means a
    // container holds fewer rows than m_numRows, which contradicts the last deserialize() call.
    for(IColumnContainer column : m_deserializer.Columns)
    {
      if(!column.move(newCurrentRow))
      {
        throw new RuntimeException("Failed to move to row " + newCurrentRow + " even though there's supposed to be " + m_numRows + " rows.");
      }

      // Columns is never empty, because build() rejects an empty list, so currentIsNull always
      // holds a value by the time it is unboxed below. The first container's null flag is taken as
      // the row's null-ness. Every other container of the same logical column must agree, or the
      // row is rejected as a protocol error.
      if(currentIsNull == null)
      {
        currentIsNull = column.isNull();
      }
      else if(currentIsNull != column.isNull())
      {
        throw new RuntimeException("Protocol error: Inconsistent null-ness of slick columns within a single logical SQL column.");
      }
    }

    // IsNull and CurrentRow are updated before onRowChanged runs. This lets the plugin's handler
    // read the new row through getCurrentRow(), isNull() and getStream().
    m_deserializer.IsNull = currentIsNull;
    m_deserializer.CurrentRow = newCurrentRow;

    try
    {
      m_deserializer.EventHandler.onRowChanged(newCurrentRow);
    }
    catch(PluginException e)
    {
      // setCurrentRow declares no checked exceptions, so a failure in the plugin's handler
      // surfaces unchecked.
      throw new RuntimeException(e);
    }
  }

  @Override
  public void clear()
  {
    for(IColumnContainer column : m_deserializer.Columns)
    {
      column.clear();
    }

    // CurrentRow -1 marks that no row is selected. A null LongDataSource makes getStream() return
    // null until the next deserialize().
    m_numRows = 0;
    m_deserializer.CurrentRow = -1;
    m_deserializer.LongDataSource = null;

    try
    {
      // The plugin is notified only after the containers and the row state have been reset.
      m_deserializer.EventHandler.onCleared();
    }
    catch(PluginException e)
    {
      throw new RuntimeException(e);
    }
  }

  @Override
  public void deserialize(int numRowsDecompressed, ByteBuffer buffer, ILongDataSource longDataSource) throws ErrorException
  {
    // longDataSource is dereferenced without a null check, so callers must always pass an
    // instance. Long data is refused when the plugin built its deserializer with canReturnStreams
    // set to false.
    if(!m_deserializer.m_canReturnStreams && longDataSource.hasAnyLongData())
    {
      throw new RuntimeException("Plugin indicated that long data was not expected for this column, but long data was sent by the server.");
    }

    for(IColumnContainer column : m_deserializer.Columns)
    {
      // Each container decompresses its rows in turn from the same buffer. The order of Columns,
      // which is the order in which the plugin called the add*Field methods, therefore decides
      // which part of the buffer each container reads.
      column.decompress(buffer, numRowsDecompressed);
    }

    // State is replaced only after every container has decompressed. CurrentRow returns to -1 so
    // that no row is selected until setCurrentRow() is called. The new long data source is in
    // place before the plugin's onRowsDeserialized handler runs.
    m_numRows = numRowsDecompressed;
    m_deserializer.CurrentRow = -1;
    m_deserializer.LongDataSource = longDataSource;

    try
    {
      m_deserializer.EventHandler.onRowsDeserialized(numRowsDecompressed);
    }
    catch(PluginException e)
    {
      throw new RuntimeException(e);
    }
  }
  
  /**
   * Asks the Plugin whether the output parameter registration is supported and maps its answer back to the
   * DataEngine's result type.
   */
  @Override
  public IJDBCExecution.RegistrationResult supportsRegistration(IJDBCExecution.OutputParameterRegistration registration)
      throws SQLException
  {
    final DataSource.RegistrationResult ret = 
        m_dataSource.checkOutputParameterRegistration(convertToPluginOutputRegistration(registration));

    // Each plugin result maps one-to-one onto the DataEngine result. Any value not listed fails
    // rather than being guessed.
    switch (ret)
    {
      case CONVERSION_TO_REGISTERED_TYPE_NOT_SUPPORTED:
        return IJDBCExecution.RegistrationResult.CONVERSION_TO_REGISTERED_TYPE_NOT_SUPPORTED;
      case REGISTERED_TYPE_NOT_SUPPORTED:
        return IJDBCExecution.RegistrationResult.REGISTERED_TYPE_NOT_SUPPORTED;
      case REGISTRATION_SUCEEDED:
        return IJDBCExecution.RegistrationResult.REGISTRATION_SUCEEDED;
      default:
        throw new RuntimeException("Unknown enum value returned from plugin: " + ret);
    }
  }

  private DataSource.OutputParameterRegistration convertToPluginOutputRegistration(
      final IJDBCExecution.OutputParameterRegistration dsiVersion)
  {
    // This is assigned only in the non-Integer branch. The Integer branch returns before using it.
    final Object sqlType;

    // An Integer SQL type is unboxed and passed to the int-based registration constructors. Any
    // other SQL type object is passed through as an Object.
    if(dsiVersion.getSqlType() instanceof Integer)
    {
      // When both scale and type name are set, scale takes precedence and the type name is
      // dropped.
      if(dsiVersion.getTypeName() == null && dsiVersion.getScale() == null)
      {
        return new DataSource.OutputParameterRegistration(((Integer)dsiVersion.getSqlType()).intValue());
      }
      else if(dsiVersion.getScale() != null)
      {
        return new DataSource.OutputParameterRegistration(((Integer)dsiVersion.getSqlType()).intValue(), (int)dsiVersion.getScale());
      }
      else
      {
        assert(dsiVersion.getTypeName() != null);
        return new DataSource.OutputParameterRegistration(((Integer)dsiVersion.getSqlType()).intValue(), dsiVersion.getTypeName());
      }
    }
    else
    {
      sqlType = dsiVersion.getSqlType();

      // The same precedence applies here: scale wins over type name, and with neither set only the
      // SQL type is registered.
      if(dsiVersion.getTypeName() == null && dsiVersion.getScale() == null)
      {
        return new DataSource.OutputParameterRegistration(sqlType);
      }
      else if(dsiVersion.getScale() != null)
      {
        return new DataSource.OutputParameterRegistration(sqlType, (int)dsiVersion.getScale());
      }
      else
      {
        assert(dsiVersion.getTypeName() != null);
        return new DataSource.OutputParameterRegistration(sqlType, dsiVersion.getTypeName());
      }
    }
  }

  /**
   * Dispatch diagnostics as it is important to see the roll up diagnostic message before the actual exception that
   * caused that. 
   */
  private void dispatchDiagnostics() throws ErrorException
  {
    // The current row is passed as is, so it is -1 when diagnostics are dispatched before any row
    // has been selected.
    m_diagnostics.dispatchDiagnostics(m_deserializer.CurrentRow, m_warningListener);
  }

  private final DataSource m_dataSource;
  private final Deserializer m_deserializer;
  private final IColumnDiagnostics m_diagnostics;
  /**
   * The warning listener to dispatch warnings from Data Source retrieval
   */
  private final IWarningListener m_warningListener;

  /**
   * Number of current rows.
   */
  private int m_numRows = 0;

  private static class Deserializer implements com.brameto.googlebigquery.serverdsiiplugin.data.Deserializer
  {
    /**
     * The fields below are public and are read and written directly by PluginDataSource as rows
     * are deserialized, moved and cleared.
     */
    public Deserializer(List<IColumnContainer> columns, boolean m_canReturnStreams, DeserializerBuilder.EventHandler eventHandler)
    {
      Columns = columns;
      this.EventHandler = eventHandler;
      this.m_canReturnStreams = m_canReturnStreams;
    }

    @Override
    public int getCurrentRow()
    {
      return CurrentRow;
    }

    @Override
    public boolean isNull()
    {
      return IsNull;
    }

    @Override
    public boolean canReturnStreams()
    {
      return m_canReturnStreams;
    }

    @Override
    public InputStream getStream() throws PluginException
    {
      // The method returns null when no long data source is loaded or when the current row has no
      // long data. With CurrentRow at -1, the row lookup is still performed with -1.
      if(LongDataSource != null && LongDataSource.hasLongData(CurrentRow))
      {
        try
        {
          return LongDataSource.getLongData(CurrentRow);
        }
        catch(ErrorException unexpected)
        {
          // ErrorException is wrapped because the plugin interface lets this method throw only
          // PluginException.
          throw new PluginException(unexpected);
        }
      }
      return null;
    }

    public final List<IColumnContainer> Columns;
    public final DeserializerBuilder.EventHandler EventHandler;
    public ILongDataSource LongDataSource = null;
    /**
     * A row index of -1 means that no row is selected. Null-ness starts as true until the first
     * setCurrentRow().
     */
    public int CurrentRow = -1;
    public boolean IsNull = true;
    private boolean m_canReturnStreams;
  }

  private static class Builder implements DeserializerBuilder
  {
    public Builder(SCStatement statement)
    {
      m_log = statement.getLog();
    }

    @Override
    public ReadableInt8Field addInt8Field()
    {
      // The true flag selects signed interpretation. The unsigned fields below reuse the same
      // container types with false.
      return storeAndReturn(new Int8ColumnContainer(true, this.getLog()));
    }

    @Override
    public ReadableInt16Field addInt16Field()
    {
      return storeAndReturn(new Int16ColumnContainer(true, this.getLog()));
    }

    @Override
    public ReadableInt32Field addInt32Field()
    {
      return storeAndReturn(new Int32ColumnContainer(true, this.getLog()));
    }

    @Override
    public ReadableInt64Field addInt64Field()
    {
      return storeAndReturn(new Int64ColumnContainer(true, this.getLog()));
    }

    @Override
    public ReadableUInt8Field addUInt8Field()
    {
      // Unsigned 8-bit values share Int8ColumnContainer and differ only by the false signed flag.
      // The same holds for the wider unsigned fields below.
      return storeAndReturn(new Int8ColumnContainer(false, this.getLog()));
    }

    @Override
    public ReadableUInt16Field addUInt16Field()
    {
      return storeAndReturn(new Int16ColumnContainer(false, this.getLog()));
    }

    @Override
    public ReadableUInt32Field addUInt32Field()
    {
      return storeAndReturn(new Int32ColumnContainer(false, this.getLog()));
    }

    @Override
    public ReadableUInt64Field addUInt64Field()
    {
      return storeAndReturn(new Int64ColumnContainer(false, this.getLog()));
    }

    @Override
    public ReadableFloatField addFloatField()
    {
      return storeAndReturn(new FloatColumnContainer(this.getLog()));
    }

    @Override
    public ReadableDoubleField addDoubleField()
    {
      return storeAndReturn(new DoubleColumnContainer(this.getLog()));
    }

    @Override
    public ReadableBinaryField addBinaryField()
    {
      return storeAndReturn(new BinaryColumnContainer<Object>(this.getLog(), Object.class));
    }

    @Override
    public Deserializer build(boolean canReturnStreams, EventHandler eventHandler) throws PluginException
    {
      // build() succeeds only once, so the deserializer handed to the plugin is never replaced.
      if(Created != null)
      {
        throw new PluginException("build() has already been successfully called on this instance!");
      }

      // setCurrentRow relies on at least one column to determine the row's null-ness.
      if(AddedColumns.isEmpty())
      {
        throw new PluginException("At least 1 column must be added before calling build()!");
      }

      // The deserializer receives the AddedColumns list itself, not a copy. Any add*Field call
      // made after build() would therefore also grow the deserializer's Columns. setCurrentRow,
      // clear and deserialize would then move, clear and decompress that container too.
      Created = new Deserializer(AddedColumns, canReturnStreams, eventHandler);
      return Created;
    }

    private ILogger getLog()
    {
      return m_log;
    }

    private <T extends IColumnContainer> T storeAndReturn(T column)
    {
      AddedColumns.add(column);
      return column;
    }

    private final ILogger m_log;
    private final List<IColumnContainer> AddedColumns = new ArrayList<IColumnContainer>();
    public Deserializer Created = null;
  }

  /**
   * Captures the logic to make calls into the Plugin for getter functions. This handles the boilerplate of making the
   * call, and converting the plugin's exceptions into service's exceptions. One instance of this is made per
   * primitive getter.
   *
   * This differs from Getter in that it only supports primitives.
   */
  private static abstract class PrimitiveGetter
  {
    /**
     * Gets the raw bits of the value in the current row.
     *
     * @param dataSource The data source to get the value from.
     * @return The raw bits of the value.
     * @throws ErrorException On failure to get the value.
     * @throws IncorrectTypeException The data type is incompatible with the requested getter.
     * @throws ConversionFailed The data type is compatible with the requested getter, but a failure occured while
     * converting between them.
     * @throws SQLException
     */
    public long get(final PluginDataSource dataSource)
      throws ErrorException, IncorrectTypeException, ConversionFailed, SQLException
    {
      // Diagnostics go out before the plugin call. The roll-up warning for the column is then
      // recorded ahead of any exception the call throws.
      dataSource.dispatchDiagnostics();
      try
      {
        return doGet(dataSource.m_dataSource);
      }
      catch(IncorrectType expected)
      {
        // The plugin's IncorrectType is mapped to the service exception without carrying it as a
        // cause.
        throw new IncorrectTypeException();
      }
      catch(com.brameto.googlebigquery.serverdsiiplugin.exceptions.ConversionFailed expected)
      {
        throw new ConversionFailed(expected);
      }
    }

    /**
     * Dispatches the call into the Plugin and gets the value.
     *
     * @param dataSource The data source to get the value from.
     * @return The value of the data, encoded into a long.
     * @throws IncorrectType The data type is incompatible with the requested getter.
     * @throws com.brameto.googlebigquery.serverdsiiplugin.exceptions.ConversionFailed The data type is compatible with the requested getter, but a failure
     * occured while converting between them.
     * @throws SQLException
     */
    protected abstract long doGet(final DataSource dataSource) throws IncorrectType,
        com.brameto.googlebigquery.serverdsiiplugin.exceptions.ConversionFailed,
        SQLException;
  }

  /**
   * Captures the logic to make calls into the Plugin for getter functions. This handles the boilerplate of making the
   * call, and converting the plugin's exceptions into service's exceptions. One instance of this is made per
   * object getter.
   *
   * This differs from PrimitiveGetter in that it supports objects.
   *
   * @param <T> The return type for this getter.
   */
  private static abstract class Getter<T, Y>
  {
    /**
     * Gets the value for this column. If the value is null, this method will return null.
     *
     * @param dataSource The data source to get the value from.
     * @return The value of this column.
     * @throws ErrorException On failure to get the value.
     * @throws IncorrectTypeException The data type is incompatible with the requested getter.
     * @throws ConversionFailed The data type is compatible with the requested getter, but a failure occured while
     * converting between them.
     * @throws SQLException
     */
    public T get(final PluginDataSource dataSource)
        throws ErrorException, IncorrectTypeException, ConversionFailed, SQLException
    {
      // The unused extras default to null for the object argument and 0 for the scale.
      return get(dataSource, null, 0);
    }

    /**
     * Gets the value for this column. If the value is null, this method will return null.
     *
     * @param dataSource The data source to get the value from.
     * @param extra An extra piece of data used as an argument in getObject().
     * @return The value of this column.
     * @throws ErrorException On failure to get the value.
     * @throws IncorrectTypeException The data type is incompatible with the requested getter.
     * @throws ConversionFailed The data type is compatible with the requested getter, but a failure occured while
     * converting between them.
     * @throws SQLException
     */
    public T get(final PluginDataSource dataSource, final Y extra)
        throws ErrorException, IncorrectTypeException, ConversionFailed, SQLException
    {
      return get(dataSource, extra, 0);
    }

    /**
     * Gets the value for this column. If the value is null, this method will return null.
     *
     * @param dataSource The data source to get the value from.
     * @param extra An extra piece of data used as an argument in getBigDecimal().
     * @return The value of this column.
     * @throws ErrorException On failure to get the value.
     * @throws IncorrectTypeException The data type is incompatible with the requested getter.
     * @throws ConversionFailed The data type is compatible with the requested getter, but a failure occured while
     * converting between them.
     * @throws SQLException
     */
    public T get(final PluginDataSource dataSource, final int extra)
        throws ErrorException, IncorrectTypeException, ConversionFailed, SQLException
    {
      // The scale is carried as extra2 and only s_BigDecimalGetterWithScale reads it.
      return get(dataSource, null, extra);
    }

    /**
     * Gets the value for this column. If the value is null, this method will return null.
     *
     * This is private because it takes both extra parameters, which are not semantically the same.
     *
     * @param dataSource The data source to get the value from.
     * @param extra1 An extra piece of data used as an argument in getObject().
     * @param extra2 An extra piece of data used as an argument in getBigDecimal().
     * @return The value of this column.
     * @throws ErrorException On failure to get the value.
     * @throws IncorrectTypeException The data type is incompatible with the requested getter.
     * @throws ConversionFailed The data type is compatible with the requested getter, but a failure occured while
     * converting between them.
     * @throws SQLException
     */
    private T get(final PluginDataSource dataSource, final Y extra1, final int extra2)
        throws ErrorException, IncorrectTypeException, ConversionFailed, SQLException
    {
      // Diagnostics are dispatched first, for the same ordering reason as in
      // PrimitiveGetter.get().
      dataSource.dispatchDiagnostics();
      try
      {
        return doGet(dataSource.m_dataSource, extra1, extra2);
      }
      catch(IncorrectType expected)
      {
        throw new IncorrectTypeException();
      }
      catch(com.brameto.googlebigquery.serverdsiiplugin.exceptions.ConversionFailed expected)
      {
        throw new ConversionFailed(expected);
      }
      catch(Unsupported expected)
      {
        // The get() overloads do not expect Unsupported from the plugin. A getter whose plugin
        // call can throw Unsupported must be invoked through getPossiblyUnsupported(), which maps
        // it to UnsupportedException instead of this runtime failure.
        throw new RuntimeException("Should never happen!", expected);
      }
    }

    /**
     * Gets the value for this column, permits the call to possibly be unsupported. If the value is null, this method
     * will return null.
     *
     * @param dataSource The data source to get the value from.
     * @return The value of this column.
     * @throws ErrorException On failure to get the value.
     * @throws IncorrectTypeException The data type is incompatible with the requested getter.
     * @throws ConversionFailed The data type is compatible with the requested getter, but a failure occured while
     * converting between them.
     * @throws SQLException
     * @throws UnsupportedException if the plugin does not support this getter.
     */
    public T getPossiblyUnsupported(final PluginDataSource dataSource)
        throws ErrorException, IncorrectTypeException, ConversionFailed, SQLException, UnsupportedException
    {
      return getPossiblyUnsupported(dataSource, null);
    }

    /**
     * Gets the value for this column, permits the call to possibly be unsupported. If the value is null, this method
     * will return null.
     *
     * @param dataSource The data source to get the value from.
     * @param extra An extra piece of data used as an argument in getObject().
     * @return The value of this column.
     * @throws ErrorException On failure to get the value.
     * @throws IncorrectTypeException The data type is incompatible with the requested getter.
     * @throws ConversionFailed The data type is compatible with the requested getter, but a failure occured while
     * converting between them.
     * @throws SQLException
     * @throws UnsupportedException if the plugin does not support this getter.
     */
    private T getPossiblyUnsupported(final PluginDataSource dataSource, final Y extra)
        throws ErrorException, IncorrectTypeException, ConversionFailed, SQLException, UnsupportedException
    {
      dataSource.dispatchDiagnostics();
      try
      {
        return doGet(dataSource.m_dataSource, extra, 0);
      }
      catch(IncorrectType unexpected)
      {
        throw new IncorrectTypeException();
      }
      catch(com.brameto.googlebigquery.serverdsiiplugin.exceptions.ConversionFailed unexpected)
      {
        throw new ConversionFailed(unexpected);
      }
      catch(Unsupported unsupported)
      {
        // Only this path turns the plugin's Unsupported into the service's UnsupportedException.
        throw new UnsupportedException(unsupported);
      }
    }

    /**
     * Dispatches the call into the Plugin and gets the value.
     *
     * @param dataSource The data source to get the value from.
     * @param extra An extra piece of data used as an argument in getObject().
     * @param extra2 An extra piece of data used as an argument in getBigDecimal().
     * @return The value of this column.
     * @throws IncorrectType The data type is incompatible with the requested getter.
     * @throws com.brameto.googlebigquery.serverdsiiplugin.exceptions.ConversionFailed The data type is compatible with the requested getter, but a failure
     * occured while converting between them.
     * @throws SQLException
     * @throws Unsupported if the plugin does not support the getter.
     */
    protected abstract T doGet(final DataSource dataSource, final Y extra, final int extra2) throws IncorrectType,
        com.brameto.googlebigquery.serverdsiiplugin.exceptions.ConversionFailed, SQLException, Unsupported;
  }

  /*
   * Primitive values are passed around as their raw bits in a long.
   */
  private static final PrimitiveGetter s_booleanGetter = new PrimitiveGetter()
  {
    @Override
    protected long doGet(final DataSource plugin) throws IncorrectType,
        com.brameto.googlebigquery.serverdsiiplugin.exceptions.ConversionFailed,
        SQLException
    {
      // 1 stands for true and 0 for false; getBoolean() treats any non-zero value as true.
      return plugin.getBoolean() ? 1 : 0;
    }
  };

  private static final PrimitiveGetter s_byteGetter = new PrimitiveGetter()
  {
    @Override
    protected long doGet(final DataSource plugin) throws IncorrectType,
        com.brameto.googlebigquery.serverdsiiplugin.exceptions.ConversionFailed,
        SQLException
    {
      return plugin.getByte();
    }
  };

  private static final PrimitiveGetter s_shortGetter = new PrimitiveGetter()
  {
    @Override
    protected long doGet(final DataSource plugin) throws IncorrectType,
        com.brameto.googlebigquery.serverdsiiplugin.exceptions.ConversionFailed,
        SQLException
    {
      return plugin.getShort();
    }
  };

  private static final PrimitiveGetter s_intGetter = new PrimitiveGetter()
  {
    @Override
    protected long doGet(final DataSource plugin) throws IncorrectType,
        com.brameto.googlebigquery.serverdsiiplugin.exceptions.ConversionFailed,
        SQLException
    {
      return plugin.getInt();
    }
  };

  private static final PrimitiveGetter s_longGetter = new PrimitiveGetter()
  {
    @Override
    protected long doGet(final DataSource plugin) throws IncorrectType,
        com.brameto.googlebigquery.serverdsiiplugin.exceptions.ConversionFailed,
        SQLException
    {
      return plugin.getLong();
    }
  };

  private static final PrimitiveGetter s_floatGetter = new PrimitiveGetter()
  {
    @Override
    protected long doGet(final DataSource plugin) throws IncorrectType,
        com.brameto.googlebigquery.serverdsiiplugin.exceptions.ConversionFailed,
        SQLException
    {
      // Raw bits are used rather than a numeric conversion so the value survives the trip through
      // a long unchanged.
      return Float.floatToRawIntBits(plugin.getFloat());
    }
  };

  private static final PrimitiveGetter s_doubleGetter = new PrimitiveGetter()
  {
    @Override
    protected long doGet(final DataSource plugin) throws IncorrectType,
        com.brameto.googlebigquery.serverdsiiplugin.exceptions.ConversionFailed,
        SQLException
    {
      // Raw bits keep NaN payloads intact, unlike doubleToLongBits.
      return Double.doubleToRawLongBits(plugin.getDouble());
    }
  };

  private static final Getter<String, Void> s_stringGetter = new Getter<String, Void>()
  {
    @Override
    protected String doGet(final DataSource plugin, final Void ignored1, final int ignored2) throws IncorrectType,
        com.brameto.googlebigquery.serverdsiiplugin.exceptions.ConversionFailed, SQLException
    {
      return plugin.getString();
    }
  };

  private static final Getter<String, Void> s_nStringGetter = new Getter<String, Void>()
  {
    @Override
    protected String doGet(final DataSource plugin, final Void ignored1, final int ignored2) throws IncorrectType,
        com.brameto.googlebigquery.serverdsiiplugin.exceptions.ConversionFailed, SQLException, Unsupported
    {
      return plugin.getNString();
    }
  };

  private static final Getter<BigDecimal, Void> s_BigDecimalGetter = new Getter<BigDecimal, Void>()
  {
    @Override
    protected BigDecimal doGet(final DataSource plugin, final Void ignored1, final int ignored2) throws IncorrectType,
        com.brameto.googlebigquery.serverdsiiplugin.exceptions.ConversionFailed, SQLException
    {
      return plugin.getBigDecimal();
    }
  };

  private static final Getter<BigDecimal, Void> s_BigDecimalGetterWithScale = new Getter<BigDecimal, Void>()
  {
    @Override
    protected BigDecimal doGet(final DataSource plugin, final Void ignored1, final int scale) throws IncorrectType,
        com.brameto.googlebigquery.serverdsiiplugin.exceptions.ConversionFailed, SQLException
    {
      // The scale reaches this call through the int overload of Getter.get().
      return plugin.getBigDecimal(scale);
    }
  };

  private static final Getter<byte[], Void> s_bytesGetter = new Getter<byte[], Void>()
  {
    @Override
    protected byte[] doGet(final DataSource plugin, final Void ignored1, final int ignored2) throws IncorrectType,
        com.brameto.googlebigquery.serverdsiiplugin.exceptions.ConversionFailed, SQLException
    {
      return plugin.getBytes();
    }
  };

  private static final Getter<Date, Void> s_dateGetter = new Getter<Date, Void>()
  {
    @Override
    protected Date doGet(final DataSource plugin, final Void ignored1, final int ignored2) throws IncorrectType,
        com.brameto.googlebigquery.serverdsiiplugin.exceptions.ConversionFailed, SQLException
    {
      return plugin.getDate();
    }
  };

  private static final Getter<Time, Void> s_timeGetter = new Getter<Time, Void>()
  {
    @Override
    protected Time doGet(final DataSource plugin, final Void ignored1, final int ignored2) throws IncorrectType,
        com.brameto.googlebigquery.serverdsiiplugin.exceptions.ConversionFailed, SQLException
    {
      return plugin.getTime();
    }
  };

  private static final Getter<Timestamp, Void> s_timestampGetter = new Getter<Timestamp, Void>()
  {
    @Override
    protected Timestamp doGet(final DataSource plugin, final Void ignored1, final int ignored2) throws IncorrectType,
        com.brameto.googlebigquery.serverdsiiplugin.exceptions.ConversionFailed, SQLException
    {
      return plugin.getTimestamp();
    }
  };

  private static final Getter<InputStream, Void> s_asciiStreamGetter = new Getter<InputStream, Void>()
  {
    @Override
    protected InputStream doGet(final DataSource plugin, final Void ignored1, final int ignored2) throws IncorrectType,
        com.brameto.googlebigquery.serverdsiiplugin.exceptions.ConversionFailed, SQLException, Unsupported
    {
      return plugin.getAsciiStream();
    }
  };

  private static final Getter<InputStream, Void> s_unicodeStreamGetter = new Getter<InputStream, Void>()
  {
    @Override
    protected InputStream doGet(final DataSource plugin, final Void ignored1, final int ignored2) throws IncorrectType,
        com.brameto.googlebigquery.serverdsiiplugin.exceptions.ConversionFailed, SQLException, Unsupported
    {
      return plugin.getUnicodeStream();
    }
  };

  private static final Getter<InputStream, Void> s_binaryStreamGetter = new Getter<InputStream, Void>()
  {
    @Override
    protected InputStream doGet(final DataSource plugin, final Void ignored1, final int ignored2) throws IncorrectType,
        com.brameto.googlebigquery.serverdsiiplugin.exceptions.ConversionFailed, SQLException, Unsupported
    {
      return plugin.getBinaryStream();
    }
  };

  private static final Getter<Object, Void> s_objectGetter = new Getter<Object, Void>()
  {
    @Override
    protected Object doGet(final DataSource plugin, final Void ignored1, final int ignored2) throws IncorrectType,
        com.brameto.googlebigquery.serverdsiiplugin.exceptions.ConversionFailed, SQLException
    {
      return plugin.getObject();
    }
  };

  private static final Getter<Object, Map<String, Class<?>>> s_objectGetterWithMap = new Getter<Object, Map<String, Class<?>>>()
  {
    @Override
    protected Object doGet(final DataSource plugin, final Map<String, Class<?>> extra, final int ignored2)
        throws IncorrectType, com.brameto.googlebigquery.serverdsiiplugin.exceptions.ConversionFailed, SQLException, Unsupported
    {
      return plugin.getObject(extra);
    }
  };

  /**
   * The result is declared with a wildcard and returned as Object. getObject(Class) casts it to
   * the requested type.
   */
  private static final Getter<?, Class<?>> s_objectGetterWithClass = new Getter<Object, Class<?>>()
  {
    @Override
    protected Object doGet(final DataSource plugin, final Class<?> extra, final int ignored2)
        throws IncorrectType, com.brameto.googlebigquery.serverdsiiplugin.exceptions.ConversionFailed, SQLException, Unsupported
    {
      return plugin.getObject(extra);
    }
  };

  private static final Getter<Reader, Void> s_characterStreamGetter = new Getter<Reader, Void>()
  {
    @Override
    protected Reader doGet(final DataSource plugin, final Void ignored1, final int ignored2) throws IncorrectType,
        com.brameto.googlebigquery.serverdsiiplugin.exceptions.ConversionFailed, SQLException, Unsupported
    {
      return plugin.getCharacterStream();
    }
  };

  private static final Getter<Reader, Void> s_nCharacterStreamGetter = new Getter<Reader, Void>()
  {
    @Override
    protected Reader doGet(final DataSource plugin, final Void ignored1, final int ignored2) throws IncorrectType,
        com.brameto.googlebigquery.serverdsiiplugin.exceptions.ConversionFailed, SQLException, Unsupported
    {
      return plugin.getNCharacterStream();
    }
  };

  private static final Getter<Ref, Void> s_refGetter = new Getter<Ref, Void>()
  {
    @Override
    protected Ref doGet(final DataSource plugin, final Void ignored1, final int ignored2) throws IncorrectType,
        com.brameto.googlebigquery.serverdsiiplugin.exceptions.ConversionFailed, SQLException, Unsupported
    {
      return plugin.getRef();
    }
  };

  private static final Getter<Blob, Void> s_blobGetter = new Getter<Blob, Void>()
  {
    @Override
    protected Blob doGet(final DataSource plugin, final Void ignored1, final int ignored2) throws IncorrectType,
        com.brameto.googlebigquery.serverdsiiplugin.exceptions.ConversionFailed, SQLException, Unsupported
    {
      return plugin.getBlob();
    }
  };

  private static final Getter<Clob, Void> s_clobGetter = new Getter<Clob, Void>()
  {
    @Override
    protected Clob doGet(final DataSource plugin, final Void ignored1, final int ignored2) throws IncorrectType,
        com.brameto.googlebigquery.serverdsiiplugin.exceptions.ConversionFailed, SQLException, Unsupported
    {
      return plugin.getClob();
    }
  };

  private static final Getter<NClob, Void> s_nClobGetter = new Getter<NClob, Void>()
  {
    @Override
    protected NClob doGet(final DataSource plugin, final Void ignored1, final int ignored2) throws IncorrectType,
        com.brameto.googlebigquery.serverdsiiplugin.exceptions.ConversionFailed, SQLException, Unsupported
    {
      return plugin.getNClob();
    }
  };

  private static final Getter<Date, Calendar>s_dateGetterWithCal = new Getter<Date, Calendar>()
  {
    @Override
    protected Date doGet(final DataSource plugin, final Calendar extra, final int ignored2) throws IncorrectType,
        com.brameto.googlebigquery.serverdsiiplugin.exceptions.ConversionFailed, SQLException
    {
      return plugin.getDate(extra);
    }
  };

  private static final Getter<Time, Calendar>s_timeGetterWithCal = new Getter<Time, Calendar>()
  {
    @Override
    protected Time doGet(final DataSource plugin, final Calendar extra, final int ignored2) throws IncorrectType,
        com.brameto.googlebigquery.serverdsiiplugin.exceptions.ConversionFailed, SQLException
    {
      return plugin.getTime(extra);
    }
  };

  private static final Getter<Timestamp, Calendar>s_timestampGetterWithCal = new Getter<Timestamp, Calendar>()
  {
    @Override
    protected Timestamp doGet(final DataSource plugin, final Calendar extra, final int ignored2) throws IncorrectType,
        com.brameto.googlebigquery.serverdsiiplugin.exceptions.ConversionFailed, SQLException
    {
      return plugin.getTimestamp(extra);
    }
  };

  private static final Getter<URL, Void> s_urlGetter = new Getter<URL, Void>()
  {
    @Override
    protected URL doGet(final DataSource plugin, final Void ignored1, final int ignored2) throws IncorrectType,
        com.brameto.googlebigquery.serverdsiiplugin.exceptions.ConversionFailed, SQLException, Unsupported
    {
      return plugin.getURL();
    }
  };

  private static final Getter<RowId, Void> s_rowIdGetter = new Getter<RowId, Void>()
  {
    @Override
    protected RowId doGet(final DataSource plugin, final Void ignored1, final int ignored2) throws IncorrectType,
        com.brameto.googlebigquery.serverdsiiplugin.exceptions.ConversionFailed, SQLException, Unsupported
    {
      return plugin.getRowId();
    }
  };

  private static final Getter<SQLXML, Void> s_sqlXmlGetter = new Getter<SQLXML, Void>()
  {
    @Override
    protected SQLXML doGet(final DataSource plugin, final Void ignored1, final int ignored2) throws IncorrectType,
        com.brameto.googlebigquery.serverdsiiplugin.exceptions.ConversionFailed, SQLException, Unsupported
    {
      return plugin.getSQLXML();
    }
  };
}
