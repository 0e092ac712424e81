package com.brameto.googlebigquery.googlebigquery.dataengine;

import com.google.api.client.util.Data;
import com.brameto.googlebigquery.dsi.dataengine.utilities.ColumnMetadata;
import com.brameto.googlebigquery.dsi.dataengine.utilities.DSITypeUtilities;
import com.brameto.googlebigquery.dsi.dataengine.utilities.DataWrapper;
import com.brameto.googlebigquery.googlebigquery.dataengine.metadata.BQColumnMetadata;
import com.brameto.googlebigquery.support.ILogger;
import com.brameto.googlebigquery.support.LogUtilities;
import com.brameto.googlebigquery.support.exceptions.ErrorException;

import java.sql.Types;
import java.util.List;

import org.apache.avro.LogicalType;
import org.apache.avro.Schema;
import org.apache.avro.generic.GenericRecord;

/**
 * This is the Data Handler for the High throughput API. It is responsible for
 * fetching and loading the row data of the resultSet object. It processes the
 * data and returns the appropriate data wrapper object.
 *
 */
public class BQHTDataHandler implements IBQDataHandler {
    /**
     * Source of Avro rows; it is stopped once it yields no more rows.
     */
    private final BQBufferManager m_bufferManager;
    private final ILogger m_logger;
    private final List<ColumnMetadata> m_columnMetadata;
    /**
     * Current row, replaced on each moveToNextRow; null before the first call and after the last.
     */
    private GenericRecord m_row;

    /**
     * High throughput instance of Data Handler object.
     *
     * @param bufManager
     * @param columnMetadata
     * @param logger
     */
    public BQHTDataHandler(BQBufferManager bufManager, List<ColumnMetadata> columnMetadata, ILogger logger) {
        LogUtilities.logFunctionEntrance(logger);
        m_bufferManager = bufManager;
        m_columnMetadata = columnMetadata;
        m_logger = logger;
    }

    @Override
    public boolean moveToNextRow() throws ErrorException {
        // A null row marks the end of the result. The buffer manager is then stopped so no further
        // rows are fetched, and false ends iteration.
        m_row = m_bufferManager.getNextRow();
        if (null == m_row) {
            m_bufferManager.stop();
            return false;
        }
        return true;
    }

    /**
     * This routine will take the row data of a result set column and avro type
     * data. Switching on the type of data and parsing accordingly it is then
     * set on the data wrapper object and sent to the driver layer.
     *
     * @param columnIndex
     * @param offset
     * @param maxLength
     * @param dataWrapper
     * @return
     * @throws ErrorException
     */
    @Override
    public boolean retrieveData(int columnIndex, long offset, long maxLength, DataWrapper dataWrapper)
            throws ErrorException {
        BQColumnMetadata columnMetadata = (BQColumnMetadata) m_columnMetadata.get(columnIndex);
        short type = columnMetadata.getTypeMetadata().getType();
        Object row = m_row.get(columnIndex);
        String typeName = columnMetadata.getTypeMetadata().getTypeName();
        // A RANGE column is keyed by its element type, e.g. "RANGE_DATE", because the range
        // formatter switches on that combined name.
        if (columnMetadata.getTypeMetadata().getTypeName().equals("RANGE"))
            typeName = columnMetadata.getTypeMetadata().getTypeName() + "_" + columnMetadata.getRangeElementType();
        LogicalType logicalType = null;
        // For arrays the element's logical type drives the formatting of every element, since the
        // array value itself carries none.
        if (columnMetadata.getTypeMetadata().getTypeName().contains("ARRAY"))
            logicalType = m_row.getSchema().getFields().get(columnIndex).schema().getElementType().getLogicalType();
        // A TIMESTAMP array with precision 12 exposed as VARCHAR gets a marker logical type named
        // PICOSECONDS. Each element is then formatted as timestamp text rather than by its Avro
        // type.
        if (columnMetadata.getBQType().equals("TIMESTAMP") && columnMetadata.getTypeMetadata().getType() == Types.VARCHAR
                && columnMetadata.getTypeMetadata().getPrecision() == 12
                && columnMetadata.getTypeMetadata().getTypeName().contains("ARRAY")) {
            logicalType = new LogicalType("PICOSECONDS");
        }
        if (null != row && !Data.isNull(row)) {
            // Repeated is checked before record, so an array of structs becomes one JSON array
            // string.
            if (columnMetadata.isRepeated()) {
                StringBuilder arrayBuilder = new StringBuilder();
                String arrayData = BQHTParser.avroToString(m_logger, row, Schema.Type.ARRAY, arrayBuilder, logicalType,
                        null, columnIndex, m_columnMetadata);
                return DSITypeUtilities.outputVarCharStringData(arrayData, dataWrapper, offset, maxLength);
            }

            else if (columnMetadata.isRecord()) {
                StringBuilder structData = new StringBuilder();
                String structValue = BQHTParser.avroToString(m_logger, row, Schema.Type.RECORD, structData, null, null,
                        columnIndex, m_columnMetadata);
                return DSITypeUtilities.outputVarCharStringData(structValue, dataWrapper, offset, maxLength);
            } else
                return BQHTParser.getDataHTAPI(type, typeName, offset, maxLength, dataWrapper, row,
                        m_row.getSchema().getFields().get(columnIndex), m_logger);
        } else {
            // Both null and the client library's null sentinel become SQL NULL, and false is
            // returned in that case.
            dataWrapper.setNull(type);
        }
        return false;
    }
}
