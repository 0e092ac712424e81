/*
 * Serves Storage API rows to column reads one at a time. moveToNextRow() takes the next Avro
 * record from the buffer manager and keeps it as the current row. retrieveData() then reads a
 * column from that record by the column metadata's name. Array and record columns are rendered as
 * strings through BQHTParser and written as varchar within the offset and size limits, while other
 * types go through BQHTParser.getDataHTAPI. retrieveData() needs a successful moveToNextRow()
 * first, since the current row starts out null.
 */
package com.brameto.googlebigquery.googlebigquery.dataengine;

import com.google.api.client.util.Data;
import com.brameto.googlebigquery.dsi.dataengine.utilities.ColumnMetadata;
import com.brameto.googlebigquery.dsi.dataengine.utilities.DSITypeUtilities;
import com.brameto.googlebigquery.dsi.dataengine.utilities.DataWrapper;
import com.brameto.googlebigquery.googlebigquery.dataengine.metadata.BQColumnMetadata;
import com.brameto.googlebigquery.support.ILogger;
import com.brameto.googlebigquery.support.LogUtilities;
import com.brameto.googlebigquery.support.exceptions.ErrorException;

import java.util.List;

import org.apache.avro.Schema;
import org.apache.avro.generic.GenericRecord;

public class BQHTDataHandler implements IBQDataHandler {
  private final ILogger m_logger;
    
    private final BQBufferManager m_bufferManager;
    private final List<ColumnMetadata> m_columnMetadata;
    
    private GenericRecord m_row;

    public BQHTDataHandler(
        final BQBufferManager bufferManager,
        final List<ColumnMetadata> columnMetadata,
        final ILogger logger) {
        LogUtilities.logFunctionEntrance(logger);
        
        m_bufferManager = bufferManager;
        m_columnMetadata = columnMetadata;
        
        m_logger = logger;
    }
    
    @Override
    public boolean moveToNextRow() throws ErrorException {
      // A null row means end of data, and stop() clears the manager's flags so it reports no
      // further rows.
      m_row = m_bufferManager.getNextRow();
      if (null == m_row){
        m_bufferManager.stop();
        return false;
      } else {
        return true;
      }
    }
    
    @Override
    public boolean retrieveData(final int columnId, final long offset, final long maxSize, final DataWrapper data) throws ErrorException {
        // columnId indexes the metadata list, and the column's name, not its position, is used to
        // read the Avro record.
        final BQColumnMetadata columnMetadata = (BQColumnMetadata)m_columnMetadata.get(columnId);
        final short dataType = columnMetadata.getTypeMetadata().getType();
        final Object rowObject = m_row.get(columnMetadata.getName());
        // Both a Java null and the client library's Data null sentinel count as SQL NULL; false is
        // returned, meaning nothing more to get for this column.
        if (rowObject == null || Data.isNull(rowObject)) {
          data.setNull(dataType);
          return false;
        }

        boolean moreToGet = false;
        // For repeated columns, the Avro logical type of the array's element schema is passed to
        // the parser.
        if (columnMetadata.isRepeated()) {
            final StringBuilder sb = new StringBuilder();
            final String arrayString = BQHTParser.avroToString(m_logger,
                rowObject,
                Schema.Type.ARRAY,
                sb,
                m_row.getSchema().getField(columnMetadata.getName()).schema().getElementType().getLogicalType(), null, columnId, m_columnMetadata);
            // The result of outputVarCharStringData is returned to the caller as the more-to-get
            // signal for chunked reads.
            moreToGet = DSITypeUtilities.outputVarCharStringData(arrayString, data, offset, maxSize);

        } else if(columnMetadata.isRecord()) {
            final StringBuilder sb = new StringBuilder();
            final String recordString = BQHTParser.avroToString(m_logger,
                rowObject,
                Schema.Type.RECORD,
                sb,
                null, null, columnId, m_columnMetadata);
            moreToGet = DSITypeUtilities.outputVarCharStringData(recordString, data, offset, maxSize);
        } else {
            // Scalar columns pass the Avro field schema along, so conversion can use the record's
            // own field type next to the column's SQL type.
            moreToGet = BQHTParser.getDataHTAPI(dataType, columnMetadata.getTypeMetadata(), offset, maxSize, data, rowObject, m_row.getSchema().getField(columnMetadata.getName()), m_logger);
        }
        
        return moreToGet;
    }
}
