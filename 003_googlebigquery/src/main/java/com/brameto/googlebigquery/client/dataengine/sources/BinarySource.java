/*
 * Exposes a binary result column as a JDBC data source by handing row storage, positioning,
 * deserialization and value reads to a BinarySourceHelper over Object, while the inherited base
 * class handles conversion. Overflow and fractional-truncation callbacks are forwarded to the
 * shared ConversionDiagnostics, whose warning listener and log are also given to the base class
 * and the helper. Rows must be deserialized before values are read, because the helper learns
 * about long data only then.
 */
package com.brameto.googlebigquery.client.dataengine.sources;

import com.brameto.googlebigquery.client.dataengine.ConversionDiagnostics;
import com.brameto.googlebigquery.dsi.core.utilities.impl.future.BinaryJDBCDataSource;
import com.brameto.googlebigquery.dsi.core.utilities.impl.future.ConversionConfig;
import com.brameto.googlebigquery.dsi.exceptions.ConversionFailed;
import com.brameto.googlebigquery.support.exceptions.ErrorException;

import java.io.InputStream;
import java.nio.ByteBuffer;

public class BinarySource extends BinaryJDBCDataSource implements ClientDataSource {
    private final ConversionDiagnostics m_conversionDiags;
    private final BinarySourceHelper<Object> m_helper;

    public BinarySource(ConversionDiagnostics conversionDiags, IColumnDiagnostics diagnostics, ConversionConfig config) {
        super(conversionDiags.getWarningListener(), config);

        m_conversionDiags = conversionDiags;
        // The helper keeps its own column container and row cursor, so every row operation below
        // goes through it rather than through the base class.
        m_helper = new BinarySourceHelper<>(conversionDiags.getLog(),
                                            diagnostics, Object.class);
    }

    @Override
    public int getNumRows() {
        return m_helper.getNumRows();
    }

    @Override
    public int getCurrentRow() {
        return m_helper.getCurrentRow();
    }

    @Override
    public void setCurrentRow(int currentRow) {
        m_helper.setCurrentRow(currentRow);
    }

    @Override
    public void clear() {
        m_helper.clear();
    }

    @Override
    public void deserialize(int rowCount, ByteBuffer payload, ILongDataSource longDataSource) throws ErrorException {
        m_helper.deserialize(rowCount, payload, longDataSource);
    }

    @Override
    public byte[] get() throws ErrorException {
        // The helper receives this source's warning listener, so row diagnostics reach the same
        // listener the base class uses.
        return returnObject(m_helper.get(getWarningListener()));
    }

    @Override
    public InputStream getAsInputStream() throws ErrorException {
        return returnObject(m_helper.getAsInputStream(getWarningListener()));
    }

    @Override
    protected void onOverflow(Object source, String typeName) throws ConversionFailed {
        m_conversionDiags.onOverflow(source, typeName);
    }

    @Override
    protected void onFractionalTruncation(Object source, int typeId, String typeName) throws ConversionFailed {
        m_conversionDiags.onFractionalTruncation(source, typeId, typeName);
    }
}
