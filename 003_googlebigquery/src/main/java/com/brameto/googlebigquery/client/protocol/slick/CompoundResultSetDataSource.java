package com.brameto.googlebigquery.client.protocol.slick;

import com.brameto.googlebigquery.client.communication.Message;
import com.brameto.googlebigquery.client.core.SCStatement;
import com.brameto.googlebigquery.client.dataengine.IResultDataSource;
import com.brameto.googlebigquery.client.dataengine.SCColumn;
import com.brameto.googlebigquery.dsi.dataengine.interfaces.IArray;
import com.brameto.googlebigquery.dsi.dataengine.interfaces.future.IJDBCDataSource;
import com.brameto.googlebigquery.dsi.exceptions.ConversionFailed;
import com.brameto.googlebigquery.dsi.exceptions.IncorrectTypeException;
import com.brameto.googlebigquery.dsi.exceptions.future.UnsupportedException;
import com.brameto.googlebigquery.support.exceptions.ErrorException;

import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.net.URL;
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
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

/**
 * A IResultDataSource implementation backed by a series of child IResultDataSources, one per chunk.
 */
public class CompoundResultSetDataSource implements IResultDataSource
{
    // The statement associated to this object, corresponds to all chunks
    private final SCStatement m_statement;

    // The column information associated to the object, corresponds to all chunks
    private final List<SCColumn> m_columns;

    // For each data source j in m_dataSources, the number of rows before that data source (Thus the index of
    // the first row of data). These are in ascending order.
    private final int[] m_chunkFirstRows;

    // The child IJDBCDataSources that will supply this IResultDataSource with data.
    // One row per chunk, one column per column.
    private final IJDBCDataSource[][] m_columnDataSources;

    //The child IResultDataSources that encapsulate each child IJDBCDataSource
    private final IResultDataSource[] m_dataSources;

    // The chunk containing the current row set with this, or -1 if no current row.
    private int m_currChunk = -1;

    // The current row set with this, or -1 if no current row.
    private int m_currRow = -1;

    /**
     * Interface for creating a child IResultDataSource from a message chunk.
     */
    public interface ChildSourceFactory
    {
        /**
         * Create a new IResultDataSource from data in the given message.
         *
         * @param message The message from which to create the data source.
         * @return The newly created IResultDataSource.
         */
        public IResultDataSource create(Message message) throws ErrorException;
    }

    /**
     * Constructor for compound data sources.
     *
     * @param messages The response chunks from which to create the IResultDataSource. One message for each chunk,
     *                 in the order the chunks were received.
     * @param factory  A factory that will create the child data sources for each chunk.
     */
    public CompoundResultSetDataSource(List<Message> messages, ChildSourceFactory factory) throws ErrorException
    {
        // This should be called with at least one message chunk.
        assert (!messages.isEmpty());

        // This is declared outside the try so the finally block can close whichever child source
        // was created last, including on a failure part-way through.
        IResultDataSource firstDataSource = null;
        try
        {
            // Create a data source for the first message, even if it won't otherwise be used, so that we can query it
            // for columns, and so forth.
            firstDataSource = factory.create(messages.get(0));
            // This stops the loop from creating the first chunk's source a second time, since it
            // was already created for the column query.
            boolean firstChunk = true;

            // Statement and columns are taken from the first chunk only. Every later chunk must
            // have the same column count, or the per-column loop reads past or short of its
            // columns.
            m_statement = firstDataSource.getStatement();
            m_columns = firstDataSource.getSelectColumns();
            // This count fixes the width of every row in m_columnDataSources, and getChildSource()
            // indexes into that width.
            int numColumns = m_columns.size();

            // Create temporary containers that are guaranteed to be large enough.
            List<IResultDataSource> tempDataSources = new ArrayList<>();
            List<IJDBCDataSource[]> tempColumnDataSources = new ArrayList<>();
            // This one list is reused for every chunk. toArray copies it into a new array each
            // time, so clearing it afterwards does not touch earlier chunks.
            List<IJDBCDataSource> tempColumnsSources = new ArrayList<>(numColumns);

            // For each message chunk, create a data source and get the column data sources from it.
            for (Message message : messages)
            {
                // This empties the previous chunk's column sources so each array holds exactly
                // numColumns entries.
                tempColumnsSources.clear();
                if (!firstChunk)
                {
                    // Recreate the data source.
                    firstDataSource.close();
                    firstDataSource = null;
                    firstDataSource = factory.create(message);
                }
                else
                {
                    // Already created above.
                    firstChunk = false;
                }

                // Add all the column data sources for this chunk.
                for (int i = 0; i < numColumns; i++)
                {
                    // Column sources are fetched once per chunk here and cached. DataSource later
                    // just indexes them with the current chunk and its column.
                    tempColumnsSources.add(firstDataSource.getSqlDataSource(i));
                }

                // Add this chunk to the temporary chunk containers.
                tempColumnDataSources.add(tempColumnsSources.toArray(new IJDBCDataSource[numColumns]));
                // Chunk order in tempDataSources is message order, and m_chunkFirstRows depends on
                // that order.
                tempDataSources.add(firstDataSource);
            }

            // Move the created data from the temporary containers to the final containers.
            m_dataSources = tempDataSources.toArray(new IResultDataSource[tempDataSources.size()]);
            // Both arrays have one entry per message. Index j in m_dataSources,
            // m_columnDataSources and m_chunkFirstRows always refers to the same chunk.
            m_columnDataSources = tempColumnDataSources.toArray(new IJDBCDataSource[tempDataSources.size()][]);

            // Compute the starting row of each chunk.
            m_chunkFirstRows = new int[tempDataSources.size()];
            // Each entry is the running row total of all earlier chunks. Chunks of 100, 100 and
            // 200 rows give [0, 100, 200]. The sums are int, so the total row count must stay
            // within Integer.MAX_VALUE.
            if (!tempDataSources.isEmpty())
            {
                m_chunkFirstRows[0] = 0;
                for (int i = 1; i < m_chunkFirstRows.length; i++)
                {
                    // Each chunk's row count is read from its own child source, in chunk order.
                    m_chunkFirstRows[i] = m_chunkFirstRows[i - 1] + m_dataSources[i - 1].getNumRows();
                }
            }
        }
        finally
        {
            // Make sure we close the last created data source.
            if (firstDataSource != null)
            {
                // This runs on success and on exception alike, and closes only the source held in
                // firstDataSource at that point.
                firstDataSource.close();
            }
        }
    }

    /**
     * Closes the IResultDataSource and disposes of any cached resources.
     */
    @Override
    public void close()
    {
        // Every chunk's child source is closed. The proxies from getSqlDataSource() index into
        // these and must not be read afterwards.
        for (IResultDataSource source : m_dataSources)
        {
            source.close();
        }
    }

    /**
     * Retrieves a IJDBCDataSource for the selected item at the given index.
     *
     * @param columnIndex Index of the column within the select items.
     * @return An IJDBCDataSource for access to data within an associated column.
     */
    @Override
    public IJDBCDataSource getSqlDataSource(int columnIndex) throws ErrorException
    {
        assert (columnIndex >= 0 && columnIndex < m_columns.size());
        // Each call returns a new proxy. The proxy reads m_currChunk at every access, so it
        // follows later setCurrentRow() calls without being recreated.
        return new DataSource(columnIndex);
    }

    /**
     * Returns the current row location, or -1 if not currently positioned on a row.
     *
     * @return The current row location, or -1 if not currently positioned on a row.
     */
    @Override
    public int getCurrentRow()
    {
        return m_currRow;
    }

    /**
     * Sets the current row set associated with this IResultDataSource.
     * The current row set can be updated, in order to iterate through items in the result set.
     *
     * @param rowNumber The row number within the result set to set the cursor, or -1 to be positioned
     *                  before the first row.
     */
    @Override
    public void setCurrentRow(int rowNumber) throws ErrorException
    {
        // Any negative number resets to "no current row". Until a non-negative row is set, the
        // proxies index chunk -1 and throw ArrayIndexOutOfBoundsException.
        if (rowNumber < 0)
        {
            m_currChunk = -1;
            m_currRow = -1;
        }
        else if (m_currChunk < 0 || rowNumber < m_chunkFirstRows[m_currChunk] ||
                (m_currChunk != m_chunkFirstRows.length - 1 && rowNumber >= m_chunkFirstRows[m_currChunk + 1]))
        {
            // Find the chunk containing this row.
            int newChunk = Arrays.binarySearch(m_chunkFirstRows, rowNumber);
            // An exact match means rowNumber is the first row of that chunk, and the index is used
            // directly. Otherwise, continuing the example below: -(-3) - 2 = 1, which is chunk 1,
            // holding rows 100 to 199.
            if (newChunk < 0)
            {
                // Return position below insertion point -2, this is the lower row of the chunk.
                // For example,
                // The chunks contain row numbers:
                // 0 <= row < 100, 100 <= row < 200, 200 <= row < 400.
                // The start rows will be stored in m_chunkFirstRows as
                // [0, 100, 200].
                // searching for any value in our example, if it is not 100, or 200, will return a result
                // of -(insertion point) - 1.
                // (e.g. searching for 125 would return the insertion point between 100 and 200 (index 2)
                // returning -2 - 1 = -3
                newChunk = -newChunk - 2;
            }
            // The lowest start row is 0 and rowNumber is non-negative, so the search can never
            // land before chunk 0.
            assert (newChunk >= 0 && newChunk < m_chunkFirstRows.length);

            // Set the row on the child data source.
            m_dataSources[newChunk].setCurrentRow(rowNumber - m_chunkFirstRows[newChunk]);
            // Chunk and row are stored only after the child accepts its local row. If the child
            // throws, the previous position is left unchanged.
            m_currChunk = newChunk;
            m_currRow = rowNumber;
        }
        else
        {
            // We're already in the right chunk, just move the row on that chunk.
            m_dataSources[m_currChunk].setCurrentRow(rowNumber - m_chunkFirstRows[m_currChunk]);
            // Rows past the end of the last chunk take this path too. There is no upper bound for
            // the last chunk, so the child receives the out-of-range local row.
            m_currRow = rowNumber;
        }
    }

    /**
     * Returns the number of rows in the result set.
     *
     * @return The number of rows in the result set.
     */
    @Override
    public int getNumRows()
    {
        // The total number of rows is the total number of rows in the last chunk plus the number of rows before the
        // last chunk.
        int lastChunkIndex = m_chunkFirstRows.length - 1;
        // This needs at least one chunk. With chunk start rows [0, 100, 200] and 200 rows in the
        // last chunk, the total is 400.
        return m_chunkFirstRows[lastChunkIndex] + m_dataSources[lastChunkIndex].getNumRows();

    }

    @Override
    public void clear()
    {
        // All rows stay in the child chunk sources for the life of this object, and there is no
        // supported way to drop them.
        throw new RuntimeException("Should never be called.");
    }

    @Override
    public SCStatement getStatement()
    {
        return m_statement;
    }

    @Override
    public List<SCColumn> getSelectColumns()
    {
        return m_columns;
    }

    @Override
    public void loadChunk(Message message, long startIndex) throws ErrorException
    {
        // Chunks cannot be added after construction, because m_chunkFirstRows and the source
        // arrays have fixed sizes.
        throw new RuntimeException("Should never be called; All chunks should be loaded in constructor.");
    }

    /**
     * A IJDBCDataSource implementation that simply proxies all calls onto the correct child IJDBCDataSource
     * for the current chunk and column, set via setCurrentRow().
     */
    private class DataSource implements IJDBCDataSource
    {
        // The column index associated to the IJDBCDataSource, used in conjunction with the current row to
        // get the appropriate child data source.
        private final int m_columnIndex;

        /**
         * Creates a new DataSource for the given column index.
         *
         * @param columnIndex The column index for the associated IJDBCDataSource.
         */
        public DataSource(int columnIndex)
        {
            // The upper bound is not checked here. getSqlDataSource() asserts it before
            // constructing the proxy.
            assert (columnIndex >= 0);
            m_columnIndex = columnIndex;
        }

        /**
         * Checks for a null value at the current row for this column.
         *
         * @return true if the value is null; false otherwise.
         */
        public boolean wasNull() throws ErrorException, SQLException
        {
            // This asks the child of the current chunk, so it must be called after a getter
            // without moving the row in between. Otherwise it reports on a different chunk's last
            // read.
            return getChildSource().wasNull();
        }

        /**
         * Returns the String value at the current row for this column.
         *
         * @return A Java String representation of the current row being pointed to for this column.
         * @throws ErrorException if the data types are invalid or incompatible.
         */
        public String getString() throws ErrorException, IncorrectTypeException, ConversionFailed, SQLException
        {
            return getChildSource().getString();
        }

        /**
         * Returns the boolean value at the current row for this column.
         *
         * @return The boolean value held at the current row for this column.
         * @throws ErrorException if the data types are invalid or incompatible, or if the value read is NULL.
         */
        public boolean getBoolean() throws ErrorException, IncorrectTypeException, ConversionFailed, SQLException
        {
            return getChildSource().getBoolean();
        }

        /**
         * Returns the byte value at the current row for this column.
         *
         * @return The byte value held at the current row for this column. Truncation will occur.
         * @throws ErrorException if the data types are invalid or incompatible, or if the value read is NULL.
         */
        public byte getByte() throws ErrorException, IncorrectTypeException, ConversionFailed, SQLException
        {
            return getChildSource().getByte();
        }

        /**
         * Returns the short value at the current row for this column.
         *
         * @return The short value held at the current row for this column. Truncation will occur.
         * @throws ErrorException if the data types are invalid or incompatible, or if the value read is NULL.
         */
        public short getShort() throws ErrorException, IncorrectTypeException, ConversionFailed, SQLException
        {
            return getChildSource().getShort();
        }

        /**
         * Returns the int value at the current row for this column.
         *
         * @return The int value held at the current row for this column. Truncation will occur.
         * @throws ErrorException if the data types are invalid or incompatible, or if the value read is NULL.
         */
        public int getInt() throws ErrorException, IncorrectTypeException, ConversionFailed, SQLException
        {
            return getChildSource().getInt();
        }

        /**
         * Returns the long value at the current row for this column.
         *
         * @return The long value held at the current row for this column. Truncation will occur.
         * @throws ErrorException if the data types are invalid or incompatible, or if the value read is NULL.
         */
        public long getLong() throws ErrorException, IncorrectTypeException, ConversionFailed, SQLException
        {
            return getChildSource().getLong();
        }

        /**
         * Returns the float value at the current row for this column.
         *
         * @return The float value held at the current row for this column. Truncation will occur.
         * @throws ErrorException if the data types are invalid or incompatible, or if the value read is NULL.
         */
        public float getFloat() throws ErrorException, IncorrectTypeException, ConversionFailed, SQLException
        {
            return getChildSource().getFloat();
        }

        /**
         * Returns the double value at the current row for this column.
         *
         * @return The double value held at the current row for this column. Truncation will occur.
         * @throws ErrorException if the data types are invalid or incompatible, or if the value read is NULL.
         */
        public double getDouble() throws ErrorException, IncorrectTypeException, ConversionFailed, SQLException
        {
            return getChildSource().getDouble();
        }

        /**
         * Returns the BigDecimal at the current row for this column.
         *
         * @param scale The number of digits to the right of the decimal point.
         * @return The BigDecimal value held at the current row for this column. Truncation will occur.
         */
        public BigDecimal getBigDecimal(int scale) throws
                ErrorException, IncorrectTypeException, ConversionFailed, SQLException
        {
            return getChildSource().getBigDecimal(scale);
        }

        /**
         * Returns the byte array at the current row for this column.
         *
         * @return The byte array held at the current row for this column.
         */
        public byte[] getBytes() throws ErrorException, IncorrectTypeException, ConversionFailed, SQLException
        {
            return getChildSource().getBytes();
        }

        /**
         * Returns a Java Date representation of the current value at the set row for this column.
         *
         * @return A Java date equal to the current value for this column.
         * @throws ErrorException if the data type is incompatible with java Dates,
         *                        or if the value read is NULL.
         */
        public Date getDate() throws ErrorException, IncorrectTypeException, ConversionFailed, SQLException
        {
            return getChildSource().getDate();
        }

        /**
         * Returns a Java Time representation of the current value at the set row for this column.
         *
         * @return A Java time equal to the current value for this column.
         * @throws ErrorException if the data type is incompatible with java Times,
         *                        or if the value read is NULL.
         */
        public Time getTime() throws ErrorException, IncorrectTypeException, ConversionFailed, SQLException
        {
            return getChildSource().getTime();
        }

        /**
         * Returns a Java timestamp representation of the current value at the set row for this column.
         *
         * @return A Java Timestamp equal to the current value for this column.
         * @throws ErrorException if the data type is incompatible with java timestamps,
         *                        or if the value read is NULL.
         */
        public Timestamp getTimestamp() throws ErrorException, IncorrectTypeException, ConversionFailed, SQLException
        {
            return getChildSource().getTimestamp();
        }

        /**
         * Returns a Java stream of ascii bytes from the query results.
         *
         * @return A ascii stream corresponding to each byte of the column, or NULL.
         * @throws ErrorException if the data type is incompatible.
         */
        public InputStream getAsciiStream() throws
                ErrorException, IncorrectTypeException, ConversionFailed, SQLException, UnsupportedException
        {
            return getChildSource().getAsciiStream();
        }

        /**
         * Returns a Java stream containing 2-byte Unicode characters.
         *
         * @return A Unicode stream corresponding to each byte of the column, or NULL.
         * @throws ErrorException If there is an error reading from the data source.
         */
        public InputStream getUnicodeStream() throws
                ErrorException, IncorrectTypeException, ConversionFailed, SQLException, UnsupportedException
        {
            return getChildSource().getUnicodeStream();
        }

        /**
         * Returns a Java stream of uninterpreted bytes.
         *
         * @return A binary stream, containing each byte of the column, or NULL.
         * @throws ErrorException If there is an error reading from the data source.
         */
        public InputStream getBinaryStream() throws
                ErrorException, IncorrectTypeException, ConversionFailed, SQLException, UnsupportedException
        {
            return getChildSource().getBinaryStream();
        }

        /**
         * Returns a Java Object representation of the current value at the set row for this column.
         *
         * @return A Java Object equal to the current value for this column.
         * @throws ErrorException if the data type is incompatible with java Objects.,
         *                        or if the value read is NULL.
         */
        public Object getObject() throws ErrorException, IncorrectTypeException, ConversionFailed, SQLException
        {
            return getChildSource().getObject();
        }

        /**
         * Returns a Java character stream
         *
         * @return A Reader representation of the data at the current row and column.
         * @throws ErrorException If there is an error reading from the data source.
         */
        public Reader getCharacterStream() throws
                ErrorException, IncorrectTypeException, ConversionFailed, SQLException, UnsupportedException
        {
            return getChildSource().getCharacterStream();
        }

        /**
         * Returns the BigDecimal at the current row for this column.
         *
         * @return The BigDecimal value held at the current row for this column.
         */
        public BigDecimal getBigDecimal() throws ErrorException, IncorrectTypeException, ConversionFailed, SQLException
        {
            return getChildSource().getBigDecimal();
        }

        /**
         * Returns a Java Object representation of the current value at the set row for this column.
         *
         * @param map The type map.
         * @return A Java Object equal to the current value for this column.
         * @throws ErrorException If there is an error getting the appropriate data from the result set.
         */
        public Object getObject(Map<String, Class<?>> map) throws
                ErrorException, IncorrectTypeException, ConversionFailed, SQLException, UnsupportedException
        {
            return getChildSource().getObject(map);
        }

        /**
         * Returns a referenced SQLRef object at the current row for this column.
         *
         * @return The SQLRef object at the current row for this column.
         * @throws ErrorException      If the data type cannot be represented as a SQLRef value, or if the value is NULL.
         * @throws SQLException        If the data cannot be represented as a SQLRef value, or if the value is NULL.
         * @throws UnsupportedException If this method is not supported.
         */
        public Ref getRef() throws
                ErrorException, IncorrectTypeException, SQLException, ConversionFailed, UnsupportedException
        {
            return getChildSource().getRef();
        }

        /**
         * Returns a SQLBlob object at the current row for this column.
         *
         * @return The SQLBlob object at the current row for this column.
         * @throws ErrorException      If the data type cannot be represented as a Blob value, or if the value is NULL.
         * @throws SQLException        If the data cannot be represented as a Blob value, or if the value is NULL.
         * @throws UnsupportedException If this method is not supported.
         */
        public Blob getBlob() throws
                ErrorException, IncorrectTypeException, SQLException, ConversionFailed, UnsupportedException
        {
            return getChildSource().getBlob();
        }

        /**
         * Returns a SQLClob object at the current row for this column.
         *
         * @return The SQLClob object at the current row for this column.
         * @throws ErrorException If the data type cannot be represented as a Clob value, or if the value is NULL.
         * @throws SQLException        If the data cannot be represented as a Clob value, or if the value is NULL.
         * @throws UnsupportedException If this method is not supported.
         */
        public Clob getClob() throws
                ErrorException, IncorrectTypeException, SQLException, ConversionFailed, UnsupportedException
        {
            return getChildSource().getClob();
        }

        /**
         * Returns a SQLArray object at the current row for this column.
         *
         * @return The SQLArray object at the current row for this column.
         * @throws ErrorException If the data type cannot be represented as a SQLArray value, or if the value is NULL.
         * @throws SQLException        If the data cannot be represented as a SQLArray value, or if the value is NULL.
         * @throws UnsupportedException If this method is not supported.
         */
        public IArray getArray() throws
                ErrorException, IncorrectTypeException, SQLException, ConversionFailed, UnsupportedException
        {
            return getChildSource().getArray();
        }

        /**
         * Returns a Java Date representation of the current value at the set row for this column.
         *
         * @param calendar A Java Calendar object to construct the date with.
         * @return A Java date equal to the current value for this column.
         * @throws ErrorException If there is an error getting the appropriate data from the result set.
         */
        public Date getDate(Calendar calendar) throws ErrorException, IncorrectTypeException, ConversionFailed, SQLException
        {
            return getChildSource().getDate(calendar);
        }

        /**
         * Returns a Java Time representation of the current value at the set row for this column.
         *
         * @param calendar A Java Calendar object to construct the time with.
         * @return A Java time equal to the current value for this column.
         * @throws ErrorException If there is an error getting the appropriate data from the result set.
         */
        public Time getTime(Calendar calendar) throws ErrorException, IncorrectTypeException, ConversionFailed, SQLException
        {
            return getChildSource().getTime(calendar);
        }

        /**
         * Returns a Java timestamp representation of the current value at the set row for this column.
         *
         * @param calendar A Java Calendar object to construct the timestamp with.
         * @return A Java Timestamp equal to the current value for this column.
         * @throws ErrorException If there is an error getting the appropriate data from the result set.
         */
        public Timestamp getTimestamp(Calendar calendar) throws
                ErrorException, IncorrectTypeException, ConversionFailed, SQLException
        {
            return getChildSource().getTimestamp(calendar);
        }

        /**
         * Returns a SQLURL object representing the URL  at the current row for this column.
         *
         * @return The SQLURL object at the current row for this column.
         * @throws ErrorException      If the data type cannot be represented as a SQLURL value, or if the value is NULL.
         * @throws SQLException        If the data cannot be represented as a SQLURL value, or if the value is NULL.
         * @throws UnsupportedException If this method is not supported.
         */
        public URL getURL() throws
                ErrorException, IncorrectTypeException, SQLException, ConversionFailed, UnsupportedException
        {
            return getChildSource().getURL();
        }

        /**
         * Return a RowId object at the current row for this column.
         *
         * @return The RowId object at the current row for this column.
         * @throws ErrorException      If the data type cannot be represented as a RowID value, or if the value is NULL.
         * @throws SQLException        If the data cannot be represented as a RowId value, or if the value is NULL.
         * @throws UnsupportedException If this method is not supported.
         */
        public RowId getRowId() throws
                ErrorException, IncorrectTypeException, SQLException, ConversionFailed, UnsupportedException
        {
            return getChildSource().getRowId();
        }

        /**
         * Return a NClob object at the current row for this column.
         *
         * @return The NClob object at the current row for this column.
         * @throws ErrorException      If the data type cannot be represented as a NClob value, or if the value is NULL.
         * @throws SQLException        If the data cannot be represented as a NClob value, or if the value is NULL.
         * @throws UnsupportedException If this method is not supported.
         */
        public NClob getNClob() throws
                ErrorException, IncorrectTypeException, SQLException, ConversionFailed, UnsupportedException
        {
            return getChildSource().getNClob();
        }

        /**
         * Return a SQLXML object at the current row for this column.
         *
         * @return The SQLXML object at the current row for this column.
         * @throws ErrorException      If the data type cannot be represented as a SQLXML value, or if the value is NULL.
         * @throws SQLException        If the data cannot be represented as a SQLXML value, or if the value is NULL.
         * @throws UnsupportedException If this method is not supported.
         */
        public SQLXML getSQLXML() throws
                ErrorException, IncorrectTypeException, SQLException, ConversionFailed, UnsupportedException
        {
            return getChildSource().getSQLXML();
        }

        /**
         * Return a String object at the current row for this column.
         *
         * @return The String object at the current row for this column.
         * @throws ErrorException      If the data type cannot be represented as a String value, or if the value is NULL.
         * @throws SQLException        If the data cannot be represented as a String value, or if the value is NULL.
         * @throws UnsupportedException If this method is not supported.
         */
        public String getNString() throws
                ErrorException, IncorrectTypeException, SQLException, ConversionFailed, UnsupportedException
        {
            return getChildSource().getNString();
        }

        /**
         * Return a Reader object at the current row for this column.
         *
         * @return The Reader object at the current row for this column.
         * @throws ErrorException      If the data type cannot be represented as a Reader value, or if the value is NULL.
         * @throws SQLException        If the data cannot be represented as a Reader value, or if the value is NULL.
         * @throws UnsupportedException If this method is not supported.
         */
        public Reader getNCharacterStream() throws
                ErrorException, IncorrectTypeException, SQLException, ConversionFailed, UnsupportedException
        {
            return getChildSource().getNCharacterStream();
        }

        /**
         * Return an Object of the the value at the current row in the specified type.
         *
         * @param type The type of Object to be converted to.
         * @return The Object at the current row, converted to the requested Object.
         * @throws ErrorException      If the data type cannot be represented as the requested Object, or if the value is NULL.
         * @throws SQLException        If the data cannot be represented as the requested Object, or if the value is NULL.
         * @throws UnsupportedException If this method is not supported.
         */
        public <T> T getObject(Class<T> type) throws
                ErrorException, IncorrectTypeException, SQLException, ConversionFailed, UnsupportedException
        {
            return getChildSource().getObject(type);
        }

        /**
         * Returns the current field as a Java Object.
         *
         * @return Java representation of field data.
         * @throws ErrorException If there is an error getting the appropriate data from the result set.
         */
        public Object get() throws ErrorException
        {
            return getChildSource().get();
        }

        /**
         * Returns the current field as a Java Reader.
         *
         * @return Java Reader supplying the field data.
         */
        public Reader getAsReader() throws IncorrectTypeException, ConversionFailed, ErrorException
        {
            return getChildSource().getAsReader();
        }

        /**
         * Returns the current field as a Java InputStream that supplies the data as a stream of bytes.
         *
         * @return InputStream associated with the field data.
         */
        public InputStream getAsInputStream() throws IncorrectTypeException, ConversionFailed, ErrorException
        {
            return getChildSource().getAsInputStream();
        }

        // A convenience method to get the child data source.
        private IJDBCDataSource getChildSource()
        {
            // This is resolved on every call from the outer object's current chunk. The chunk is
            // -1 before any row is set, or after a negative row, and that throws
            // ArrayIndexOutOfBoundsException.
            return m_columnDataSources[m_currChunk][m_columnIndex];
        }
    }

}
