/*
 * Turns a GET_V4 reply into a list of AttributeRecord values, one per row. Each record pairs a key
 * built from the row's wrappers with the raw bytes of the row's data column. The constructor
 * checks the opcode and prepares a deslicker for the four-column layout. deslickMessage
 * deserializes the buffer, walks the rows through the shared wrappers and returns a new list on
 * each call.
 */
package com.brameto.googlebigquery.client.protocol.slick;

import com.brameto.googlebigquery.client.communication.Message;
import com.brameto.googlebigquery.client.core.SCDriver;
import com.brameto.googlebigquery.client.dataengine.SCColumn;
import com.brameto.googlebigquery.client.exceptions.SCMessageKey;
import com.brameto.googlebigquery.client.protocol.ISerializer;
import com.brameto.googlebigquery.client.protocol.Razor.OpCode;
import com.brameto.googlebigquery.client.protocol.ResizableByteBuffer;
import com.brameto.googlebigquery.client.protocol.razorutils.AttributeRecord;
import com.brameto.googlebigquery.dsi.dataengine.utilities.DataWrapper;
import com.brameto.googlebigquery.dsi.dataengine.utilities.TypeMetadata;
import com.brameto.googlebigquery.dsi.exceptions.IncorrectTypeException;
import com.brameto.googlebigquery.dsi.exceptions.NumericOverflowException;
import com.brameto.googlebigquery.support.exceptions.ErrorException;

import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class AttributeRecordSlicker implements ISlickParser<AttributeRecord>
{
    // column indices for attribute records
    private static final int ATTR_COLS_NAME = 0;
    private static final int ATTR_COLS_ISCUSTOM = 1;
    private static final int ATTR_COLS_ISKNOWN = 2;
    private static final int ATTR_COLS_DATA = 3;

    // column metadata for attribute records
    private static final List<SCColumn> ATTR_COLS;

    static {
        try {
            // Types follow the index constants: a BIGINT name, two INTEGER flags and a VARBINARY
            // payload. The first three types match the first three columns of
            // AttributeDiagRecordSlicker.
            ATTR_COLS = Collections.unmodifiableList(SlickUtils.createSCColumns(Arrays.asList(
                TypeMetadata.createTypeMetadata(                Types.BIGINT, true),    //ATTR_COLS_NAME
                TypeMetadata.createTypeMetadata(                Types.INTEGER, true),   //ATTR_COLS_ISCUSTOM
                TypeMetadata.createTypeMetadata(                Types.INTEGER, true),   //ATTR_COLS_ISKNOWN
                TypeMetadata.createTypeMetadata(                Types.VARBINARY))));    //ATTR_COLS_DATA
        } catch (ErrorException ee) {
            // The failure is rethrown unchecked, so a layout error surfaces as an error
            // initializing the class.
            throw new RuntimeException(ee);
        }
    }

    private final List<DataWrapper> m_dataWrappers;
    private final IDeslicker m_deslicker;
    private final ISerializer m_serializer;

    public AttributeRecordSlicker(ISerializer serializer, ISlickFactory slickFactory, OpCode msgType) throws ErrorException {
        // Rejects any opcode other than GET_V4 before the deslicker is created, so no instance
        // exists for other message types.
        if (msgType.getIntValue() != OpCode.GET_V4.getIntValue()) {
            throw SCDriver.s_SCExceptionBuilder.createGeneralException(SCMessageKey.COMM_PROTOCOL_ERR.name(),
                                                              "Expecting msg GET_V4. Getting msg: " + msgType.toString());
        }
        m_serializer = serializer;
        m_deslicker = slickFactory.createDeslicker(ATTR_COLS);
        m_dataWrappers = SlickUtils.createDataWrappers(ATTR_COLS.size());
    }

    @Override
    public List<AttributeRecord> deslickMessage(Message msg) throws ErrorException {
        // Checked only when assertions are enabled; otherwise the message's own opcode is not
        // examined here.
        assert msg.m_opCode.getIntValue() == OpCode.GET_V4.getIntValue();

        ResizableByteBuffer infoBuf = msg.getBuffer();
        m_serializer.deserializeDeslick(infoBuf.getBuffer(), m_deslicker);

        // The list is presized to the deserialized row count; a reply with zero rows returns an
        // empty list.
        int rowCount = m_deslicker.getNumRows();
        List<AttributeRecord> attributeRecords = new ArrayList<>(rowCount);

        try {
            while(m_deslicker.move()) {
                m_deslicker.deslickRow(m_dataWrappers);
                // The key and the payload are taken from the wrappers before the next move
                // overwrites them.
                attributeRecords.add(
                    SlickUtils.buildAttributeRecord(SlickUtils.buildAttributeKeyFromDataWrappers(m_dataWrappers),
                                                    m_dataWrappers.get(ATTR_COLS_DATA).getVarBinary()));
            }

            return attributeRecords;
        } catch (IncorrectTypeException e) {
            // Type and overflow failures while reading a row are both reported as the same
            // internal error, and no partial list is returned.
            throw SCDriver.s_SCExceptionBuilder.createGeneralException(SCMessageKey.INTERNAL_ERROR.name());
        } catch (NumericOverflowException e) {
            throw SCDriver.s_SCExceptionBuilder.createGeneralException(SCMessageKey.INTERNAL_ERROR.name());
        }
    }

}
