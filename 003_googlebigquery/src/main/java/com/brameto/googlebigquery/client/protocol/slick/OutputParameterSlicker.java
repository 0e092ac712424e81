/*
 * Reads the output parameter values a statement gets back from the server and exposes them through
 * the OutputDataGenerator base as a single current row. The create factory builds an instance only
 * when some parameter yields output. provideOutputParameterData then hands the buffer to the
 * protocol serializer's deslick call, whose callback loads the chunk, checks that it holds exactly
 * one row and selects that row. Diagnostics are a shared no-op for every column.
 */
package com.brameto.googlebigquery.client.protocol.slick;

import com.brameto.googlebigquery.client.core.SCDriver;
import com.brameto.googlebigquery.client.core.SCStatement;
import com.brameto.googlebigquery.client.dataengine.SCParameterMetadata;
import com.brameto.googlebigquery.client.dataengine.SCQueryExecutor;
import com.brameto.googlebigquery.client.dataengine.sources.ClientDataSource;
import com.brameto.googlebigquery.client.dataengine.sources.EmptyLongDataSource;
import com.brameto.googlebigquery.client.dataengine.sources.IColumnDiagnostics;
import com.brameto.googlebigquery.client.dataengine.sources.OutputDataGenerator;
import com.brameto.googlebigquery.client.exceptions.SCMessageKey;
import com.brameto.googlebigquery.client.protocol.ISerializer;
import com.brameto.googlebigquery.client.protocol.ResizableByteBuffer;
import com.brameto.googlebigquery.support.IWarningListener;
import com.brameto.googlebigquery.support.exceptions.ErrorException;

import java.nio.ByteBuffer;
import java.util.List;

public class OutputParameterSlicker extends OutputDataGenerator
{
    /**
     * Returns null when no parameter is OUTPUT, INPUT_OUTPUT or RETURN_VALUE, so callers must
     * check for null before providing data.
     */
    public static OutputParameterSlicker create(final SCStatement statement,
                                                final SCQueryExecutor commRShim) throws ErrorException
    {
        if (hasOutputParameters(commRShim.getMetadataForParameters()))
        {
            return new OutputParameterSlicker(statement, commRShim);
        }
        else
        {
            return null;
        }
    }

    // There are no diagnostics for parameters.
    private static final IColumnDiagnostics s_noDiags = new IColumnDiagnostics()
    {
        public void dispatchDiagnostics(int colIdx, IWarningListener iWarningListener) throws ErrorException
        {
        }
    };

    private OutputParameterSlicker(SCStatement statement, SCQueryExecutor commRShim) throws ErrorException
    {
        super(statement, commRShim);
    }

    public void provideOutputParameterData(ResizableByteBuffer bb) throws ErrorException
    {
        ISerializer serializer = getStatement().getProtocolTools().getSerializer();

        serializer.deserializeDeslick(bb, new ISerializer.ISlickDeserializer()
        {
            public void deserialize(int small, ByteBuffer bb) throws ErrorException
            {
                // Every long data source the chunk loader asks for is the shared empty instance,
                // from a generator sized by getNumSources().
                loadChunk(small, bb, new EmptyLongDataSourceGenerator(getNumSources()));
                // Output parameters form exactly one parameter set, so zero rows or more than one
                // row is a protocol error; only then is row 0 made current so its values can be
                // read.
                if (getNumRows() != 1)
                {
                    throw SCDriver.s_SCExceptionBuilder.createGeneralException(
                        SCMessageKey.COMM_PROTOCOL_ERR.name(),
                        "Didn't receive exactly 1 parameter set of output parameter data.");
                }

                setCurrentRow(0);
            }

            // An empty slick chunk means the server sent no output values, which is also treated
            // as a protocol error.
            public void deserializeEmpty() throws ErrorException
            {
                throw SCDriver.s_SCExceptionBuilder.createGeneralException(
                        SCMessageKey.COMM_PROTOCOL_ERR.name(),
                        "Didn't receive any output parameter data.");
            }
        });
    }

    /**
     * Stops at the first producing parameter; an empty list returns false.
     */
    private static boolean hasOutputParameters(List<SCParameterMetadata> paramMetaData)
    {
        for (SCParameterMetadata pmd : paramMetaData)
        {
            switch (pmd.getParameterType())
            {
                case OUTPUT:
                case INPUT_OUTPUT:
                case RETURN_VALUE:
                    return true;

                default:
                    // next!
            }
        }

        return false;
    }

    @Override
    protected IColumnDiagnostics getDiagnostics(int columnIndex)
    {
        // dispatchDiagnostics does nothing, so no column reports warnings for output parameters.
        return s_noDiags;
    }

    private static class EmptyLongDataSourceGenerator implements LongDataSourceSource
    {
        private int m_numSourcesToReturn;

        public EmptyLongDataSourceGenerator(int numSourcesToReturn)
        {
            // With assertions off, a count of zero makes every call return null.
            assert numSourcesToReturn > 0;
            m_numSourcesToReturn = numSourcesToReturn;
        }

        /**
         * For a count of 2, calls return the instance, the instance, then null from then on.
         */
        public ClientDataSource.ILongDataSource getNextLongDataSource()
        {
            if (m_numSourcesToReturn == 0)
            {
                return null;
            }

            m_numSourcesToReturn--;
            return EmptyLongDataSource.INSTANCE;
        }
    }
}
