package com.brameto.googlebigquery.client.protocol.slick;

import com.brameto.googlebigquery.client.communication.Message;
import com.brameto.googlebigquery.client.core.SCDriver;
import com.brameto.googlebigquery.client.dataengine.SCColumn;
import com.brameto.googlebigquery.client.exceptions.SCMessageKey;
import com.brameto.googlebigquery.client.protocol.DiagRecord;
import com.brameto.googlebigquery.client.protocol.ISerializer;
import com.brameto.googlebigquery.client.protocol.Razor;
import com.brameto.googlebigquery.client.protocol.RowsDiagRecord;
import com.brameto.googlebigquery.dsi.dataengine.utilities.DataWrapper;
import com.brameto.googlebigquery.dsi.dataengine.utilities.TypeMetadata;
import com.brameto.googlebigquery.dsi.exceptions.IncorrectTypeException;
import com.brameto.googlebigquery.support.exceptions.ErrorException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * This class is responsible for deslicking RowsDiagRecord objects from a rows (or rowsV2)
 * message.
 */
public class RowsDiagRecordSlicker implements ISlickParser<RowsDiagRecord>
{
    // Used in both cases.
    private static final int SLICK_ROW = 0;
    /**
     * Indexes 0 to 7 are shared by both layouts. ROWS reads only these, and ROWS_V2 adds
     * DIAG_STATE at 8.
     */
    private static final int SLICK_COL = 1;
    private static final int DIAG_ROW = 2;
    private static final int DIAG_COL = 3;
    private static final int DIAG_SEVERITY = 4;
    private static final int DIAG_ERROR = 5;
    private static final int DIAG_SQLSTATE = 6;
    private static final int DIAG_MESSAGE = 7;
    // V2 only.
    private static final int DIAG_STATE = 8;

    //
    // Column metadata for the two cases.
    // ROW_DIAG_COLS_V2 contains more cols than regular ROW_DIAG_COLS.
    // These lists are effectively immutable.
    //
    private static final List<SCColumn> ROW_DIAG_COLS;
    private static List<SCColumn> ROW_DIAG_COLS_V2;
    static
    {
        try
        {
            // This order defines both layouts and must match the index constants above.
            final List<TypeMetadata> md_v2 = Arrays.asList(
                TypeMetadata.createTypeMetadata(4, false),                   // SLICK_ROW (INTEGER)
                TypeMetadata.createTypeMetadata(5, false),                   // SLICK_COL (SMALLINT)
                TypeMetadata.createTypeMetadata(-5, true),                   // DIAG_ROW (BIGINT)
                TypeMetadata.createTypeMetadata(4, true),                    // DIAG_COL (INTEGER)
                TypeMetadata.createTypeMetadata(4, true),                    // DIAG_SEVERITY (INTEGER)
                TypeMetadata.createTypeMetadata(4, true),                    // DIAG_ERROR (INTEGER)
                TypeMetadata.createTypeMetadata(12),                         // DIAG_SQLSTATE (VARCHAR)
                TypeMetadata.createTypeMetadata(12),                         // DIAG_MESSAGE (VARCHAR)
                TypeMetadata.createTypeMetadata(4, true));                   // DIAG_STATE (INTEGER)

            ROW_DIAG_COLS_V2 = Collections.unmodifiableList(SlickUtils.createSCColumns(md_v2));
            // Sans the last column.
            ROW_DIAG_COLS = ROW_DIAG_COLS_V2.subList(0, ROW_DIAG_COLS_V2.size() - 1);
        }
        catch (final ErrorException ee)
        {
            // A failure here stops the class from initializing, so every later use of it fails.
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
     * The type of the message we expect to deslick.
     */
    private final Razor.OpCode m_msgType;

    /**
     * The offset to use when computing a row index based on the row in the chunk.
     */
    private final long m_initialRowOffset;

    /**
     * Slick constructor.
     *
     * @param serializer The serializer to use for incoming messages.
     * @param factory The slick factory to help create deslickers and data wrappers.
     * @param msgType Which flavor of message we should expect.  OpCodes ROWS and ROWS_V2
     * are acceptable.
     * @param rowOffsetForFirstRowOfChunk Row index offset to add to each record's slick row.
     * @throws ErrorException If the message type is neither ROWS nor ROWS_V2.
     */
    public RowsDiagRecordSlicker(
        final ISerializer serializer,
        final ISlickFactory factory,
        final Razor.OpCode msgType,
        final long rowOffsetForFirstRowOfChunk) throws ErrorException
    {
        // The offset is added to every slick row, so it must not be negative.
        assert(rowOffsetForFirstRowOfChunk >= 0);

        m_serializer = serializer;
        m_initialRowOffset = rowOffsetForFirstRowOfChunk;

        IDeslicker deslicker = null;
        List<DataWrapper> dws = null;

        m_msgType = msgType;
        // The layout chosen here must match the branch in deslickMessage. A ROWS deslicker has
        // only eight wrappers, so reading DIAG_STATE from it would go out of range.
        if (Razor.OpCode.ROWS == m_msgType)
        {
            deslicker = factory.createDeslicker(ROW_DIAG_COLS);
            dws = SlickUtils.createDataWrappers(ROW_DIAG_COLS.size());
        }
        else if (Razor.OpCode.ROWS_V2 == m_msgType)
        {
            deslicker = factory.createDeslicker(ROW_DIAG_COLS_V2);
            dws = SlickUtils.createDataWrappers(ROW_DIAG_COLS_V2.size());
        }
        else
        {
            throw SCDriver.s_SCExceptionBuilder.createGeneralException(
                SCMessageKey.COMM_PROTOCOL_ERR.name(),
                "Expecting msg ROWS or ROWS_V2. Getting msg: " + m_msgType.toString());
        }

        m_deslicker = deslicker;
        m_dataWrappers = dws;
    }

    /**
     * Deslick all diagnostic records from a message.
     *
     * The row of each record is its slick row plus the offset passed into the constructor.
     *
     * @param message The rows message to deslick.
     * @return A list of all diagnostic records in this message.
     * @throws ErrorException Deslicking failures, can happen from protocol corruption.
     */
    @Override
    public List<RowsDiagRecord> deslickMessage(final Message message) throws ErrorException
    {
        m_serializer.deserializeDeslick(
            message.getBuffer().getBuffer(),
            m_deslicker);

        // Capacity is presized to the row count of the deslicked message.
        final List<RowsDiagRecord> ret = new ArrayList<RowsDiagRecord>(m_deslicker.getNumRows());

        try
        {
            while (m_deslicker.move())
            {
                final DiagRecord record;
                m_deslicker.deslickRow(m_dataWrappers);
                // Only ROWS_V2 carries DIAG_STATE, so ROWS records are built without it.
                if (Razor.OpCode.ROWS == m_msgType)
                {
                    record = SlickUtils.getDiagRecord(
                        m_dataWrappers.get(DIAG_ROW).getBigIntAsLong(),
                        m_dataWrappers.get(DIAG_COL).getInteger(),
                        m_dataWrappers.get(DIAG_SEVERITY).getInteger(),
                        m_dataWrappers.get(DIAG_ERROR).getInteger(),
                        m_dataWrappers.get(DIAG_SQLSTATE).getVarChar(),
                        m_dataWrappers.get(DIAG_MESSAGE).getVarChar()
                        );
                }
                else
                {
                    record = SlickUtils.getDiagRecord(
                        m_dataWrappers.get(DIAG_ROW).getBigIntAsLong(),
                        m_dataWrappers.get(DIAG_COL).getInteger(),
                        m_dataWrappers.get(DIAG_SEVERITY).getInteger(),
                        m_dataWrappers.get(DIAG_ERROR).getInteger(),
                        m_dataWrappers.get(DIAG_SQLSTATE).getVarChar(),
                        m_dataWrappers.get(DIAG_MESSAGE).getVarChar(),
                        m_dataWrappers.get(DIAG_STATE).getInteger());
                }

                // A null slick column gives -1, which marks a row-level record.
                // ResultSetDataSource sorts -1 ahead of every real column.
                int col = -1;
                final DataWrapper dw = m_dataWrappers.get(SLICK_COL);
                if (!dw.isNull())
                {
                    col = dw.getSmallInt();
                }

                // The sum is computed as a long. For example, slick row 5 with offset 1000 gives
                // row 1005.
                ret.add(new RowsDiagRecord(
                    (long)m_dataWrappers.get(SLICK_ROW).getInteger() + m_initialRowOffset,
                    col,
                    record));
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
