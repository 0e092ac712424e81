/*
 * Reads diagnostic rows from a GET_V4 reply and groups them by attribute key. The constructor
 * rejects any other opcode and builds a deslicker for the fixed eight-column layout.
 * deslickMessage deserializes the message buffer and turns each row into a RazorVariantKey and a
 * DiagRecord through SlickUtils. It appends each record to the list for its key. The map lives on
 * the instance, so records from every call build up in it.
 */
package com.brameto.googlebigquery.client.protocol.slick;

import com.brameto.googlebigquery.client.communication.Message;
import com.brameto.googlebigquery.client.core.SCDriver;
import com.brameto.googlebigquery.client.dataengine.SCColumn;
import com.brameto.googlebigquery.client.exceptions.SCMessageKey;
import com.brameto.googlebigquery.client.protocol.DiagRecord;
import com.brameto.googlebigquery.client.protocol.ISerializer;
import com.brameto.googlebigquery.client.protocol.Razor.OpCode;
import com.brameto.googlebigquery.client.protocol.RazorVariantKey;
import com.brameto.googlebigquery.client.protocol.ResizableByteBuffer;
import com.brameto.googlebigquery.dsi.dataengine.utilities.DataWrapper;
import com.brameto.googlebigquery.dsi.dataengine.utilities.TypeMetadata;
import com.brameto.googlebigquery.dsi.exceptions.IncorrectTypeException;
import com.brameto.googlebigquery.support.exceptions.ErrorException;

import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AttributeDiagRecordSlicker
{
    private static final int ATTR_DIAG_NAME = 0;
    private static final int ATTR_DIAG_ISCUSTOM = 1;
    private static final int ATTR_DIAG_ISKNOWN = 2;
    private static final int ATTR_DIAG_SEVERITY = 3;
    private static final int ATTR_DIAG_ERROR = 4;
    private static final int ATTR_DIAG_SQLSTATE = 5;
    private static final int ATTR_DIAG_MESSAGE = 6;
    private static final int ATTR_DIAG_STATE = 7;

    /**
     * Column types follow the order of the ATTR_DIAG_ index constants. The first three columns
     * have the same types as the first three in AttributeRecordSlicker, and both classes build
     * their keys with the same SlickUtils call.
     */
    private static final List<SCColumn> ATTR_COLS_DIAG;
    static {
        try {
            ATTR_COLS_DIAG = Collections.unmodifiableList(SlickUtils.createSCColumns(Arrays.asList(
                    TypeMetadata.createTypeMetadata(Types.BIGINT, true),    // ATTR_DIAG_NAME
                    TypeMetadata.createTypeMetadata(Types.INTEGER, true),   // ATTR_DIAG_ISCUSTOM
                    TypeMetadata.createTypeMetadata(Types.INTEGER, true),   // ATTR_DIAG_ISKNOWN
                    TypeMetadata.createTypeMetadata(Types.INTEGER, true),   // ATTR_DIAG_SEVERITY
                    TypeMetadata.createTypeMetadata(Types.INTEGER, true),   // ATTR_DIAG_ERROR
                    TypeMetadata.createTypeMetadata(Types.VARCHAR),         // ATTR_DIAG_SQLSTATE
                    TypeMetadata.createTypeMetadata(Types.VARCHAR),         // ATTR_DIAG_MESSAGE
                    TypeMetadata.createTypeMetadata(Types.INTEGER, true)))); // ATTR_DIAG_STATE
        } catch (ErrorException ee) {
            // The failure is rethrown unchecked, so a layout error surfaces as an error
            // initializing the class.
            throw new RuntimeException(ee);
        }
    }

    private final List<DataWrapper> m_dataWrappers;
    private final IDeslicker m_deslicker;
    /**
     * Created once per instance and never cleared, so a second deslickMessage call appends to the
     * same lists and returns the same map object.
     */
    private final Map<RazorVariantKey, List<DiagRecord>> m_recordMap = new HashMap<>();
    private final ISerializer m_serializer;
    private final OpCode m_msgType;

    public AttributeDiagRecordSlicker(ISerializer serializer, ISlickFactory slickFactory, OpCode msgType) throws ErrorException {
        m_msgType = msgType;
        m_serializer = serializer;
        // Opcodes are compared by their int values; anything other than GET_V4 is a protocol
        // error, raised before any deslicker is created.
        if (m_msgType.getIntValue() != OpCode.GET_V4.getIntValue()) {
            throw SCDriver.s_SCExceptionBuilder.createGeneralException(SCMessageKey.COMM_PROTOCOL_ERR.name(),
                                                              "Expecting msg GET_V4. Getting msg: " + m_msgType.toString());
        }

        m_deslicker = slickFactory.createDeslicker(ATTR_COLS_DIAG);
        m_dataWrappers = SlickUtils.createDataWrappers(ATTR_COLS_DIAG.size());
    }


    public Map<RazorVariantKey, List<DiagRecord>> deslickMessage(Message msg) throws ErrorException {
        ResizableByteBuffer diagBuf = msg.getBuffer();
        m_serializer.deserializeDeslick(diagBuf.getBuffer(), m_deslicker);

        if (OpCode.GET_V4 != m_msgType) {
            throw SCDriver.s_SCExceptionBuilder.createGeneralException(SCMessageKey.COMM_PROTOCOL_ERR.name(),
                                                              "Expecting msg GET_V4. Getting msg: " + m_msgType.toString());
        }
        try {
            // Rows are grouped by key in row order. Keys A, A, B give A mapped to two records and
            // B to one. The HashMap keeps no order between keys.
            while(m_deslicker.move()) {
                m_deslicker.deslickRow(m_dataWrappers);
                RazorVariantKey key = SlickUtils.buildAttributeKeyFromDataWrappers(m_dataWrappers);
                if (!m_recordMap.containsKey(key))
                    m_recordMap.put(key, new ArrayList<DiagRecord>());
                // Columns 3 to 7 (severity, error, SQL state, message and state) go into the
                // record. Columns 0 to 2 are not passed here and reach the result only through the
                // key built above.
                DiagRecord rec = SlickUtils.buildAttributeDiagRecord(m_dataWrappers.get(ATTR_DIAG_SEVERITY).getInteger(),
                                                                     m_dataWrappers.get(ATTR_DIAG_ERROR).getInteger(),
                                                                     m_dataWrappers.get(ATTR_DIAG_SQLSTATE).getVarChar(),
                                                                     m_dataWrappers.get(ATTR_DIAG_MESSAGE).getVarChar(),
                                                                     m_dataWrappers.get(ATTR_DIAG_STATE).getInteger());
                m_recordMap.get(key).add(rec);
            }
        } catch (IncorrectTypeException e) {
            // A wrapper read of the wrong type becomes an internal error carrying the original
            // exception; rows grouped before the failure stay in the instance map.
            throw SCDriver.s_SCExceptionBuilder.createGeneralException(SCMessageKey.INTERNAL_ERROR.name(), e);
        }

        return m_recordMap;
    }

}
