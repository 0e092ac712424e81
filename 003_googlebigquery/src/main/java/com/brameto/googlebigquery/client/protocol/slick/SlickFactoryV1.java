/*
 * Builds the decoders and encoders for a set of result columns, giving each the column
 * descriptions and a newly built set of per-column value containers. createColumnContainers turns
 * each column's type code into an ordered list of fixed-width numeric, floating-point or binary
 * containers, keeping the columns' order. Each factory call builds new container lists, so a
 * deslicker and an enslicker made from the same columns never share containers. A single
 * unsupported type code stops the whole build with an error.
 */
package com.brameto.googlebigquery.client.protocol.slick;

import com.brameto.googlebigquery.client.core.SCDriver;
import com.brameto.googlebigquery.client.dataengine.SCColumn;
import com.brameto.googlebigquery.client.exceptions.SCMessageKey;
import com.brameto.googlebigquery.client.protocol.slick.column.BinaryColumnContainer;
import com.brameto.googlebigquery.client.protocol.slick.column.DoubleColumnContainer;
import com.brameto.googlebigquery.client.protocol.slick.column.FloatColumnContainer;
import com.brameto.googlebigquery.client.protocol.slick.column.IColumnContainer;
import com.brameto.googlebigquery.client.protocol.slick.column.Int16ColumnContainer;
import com.brameto.googlebigquery.client.protocol.slick.column.Int32ColumnContainer;
import com.brameto.googlebigquery.client.protocol.slick.column.Int64ColumnContainer;
import com.brameto.googlebigquery.client.protocol.slick.column.Int8ColumnContainer;
import com.brameto.googlebigquery.dsi.dataengine.utilities.TypeMetadata;
import com.brameto.googlebigquery.support.ILogger;
import com.brameto.googlebigquery.support.exceptions.ErrorException;

import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class SlickFactoryV1 implements ISlickFactory
{
    /**
     * The same logger is passed to every container and to every deslicker and enslicker this
     * factory creates.
     */
    final ILogger m_logger;

    public SlickFactoryV1(ILogger logger)
    {
        m_logger = logger;
    }

    @Override
    public IDeslicker createDeslicker(List<SCColumn> columnsDescriptions)
            throws ErrorException
    {
        // Containers are built anew on every call, so each deslicker owns its container lists
        // outright.
        return new DeslickerV1(columnsDescriptions, createColumnContainers(columnsDescriptions), m_logger);
    }

    @Override
    public IEnslicker createEnslicker(List<SCColumn> columnsDescriptions)
            throws ErrorException
    {
        return new EnslickerV1(columnsDescriptions, createColumnContainers(columnsDescriptions), m_logger);
    }

    /*
    create column containers
    @param columnsDescriptions: the input column descriptions
    @return a list of column containers for corresponding columns
    */
    private List<List<IColumnContainer>> createColumnContainers(List<SCColumn> columnsDescriptions) throws ErrorException
    {
        // The outer list index matches the input column index, because one list is appended per
        // column in iteration order; an empty input yields an empty list.
        List<List<IColumnContainer>> slickColumns = new ArrayList<>(columnsDescriptions.size());
        for (SCColumn column : columnsDescriptions)
        {
            TypeMetadata typeMetadata = column.getTypeMetadata();
            switch (typeMetadata.getType())
            {
                // Code -11 gets five containers in this fixed order: an unsigned Int32, two
                // unsigned Int16, a binary container and an unsigned Int8.
                case -11:
                    slickColumns.add(Arrays.<IColumnContainer>asList(new Int32ColumnContainer(false, m_logger),
                            new Int16ColumnContainer(false, m_logger),
                            new Int16ColumnContainer(false, m_logger),
                            new BinaryColumnContainer<>(m_logger, Object.class),
                            new Int8ColumnContainer(false, m_logger)));
                    break;
                // All of these codes, the binary and the character types, share the same layout:
                // one binary container and nothing else.
                case -10:
                case -9:
                case -8:
                case Types.LONGVARBINARY:
                case Types.VARBINARY:
                case Types.BINARY:
                case Types.LONGVARCHAR:
                case Types.CHAR:
                case Types.VARCHAR:
                    slickColumns.add(Collections.<IColumnContainer>singletonList(new BinaryColumnContainer<>(m_logger, Object.class)));
                    break;
                // BIT and BOOLEAN always use an unsigned Int8 and ignore the metadata's
                // signedness, unlike TINYINT, BIGINT, INTEGER and SMALLINT, which take it from
                // isSigned().
                case Types.BIT:
                case Types.BOOLEAN:
                    slickColumns.add(Collections.<IColumnContainer>singletonList(new Int8ColumnContainer(false, m_logger)));
                    break;
                case Types.TINYINT:
                    slickColumns.add(Collections.<IColumnContainer>singletonList(new Int8ColumnContainer(typeMetadata.isSigned(), m_logger)));
                    break;
                case Types.BIGINT:
                    slickColumns.add(Collections.<IColumnContainer>singletonList(new Int64ColumnContainer(typeMetadata.isSigned(), m_logger)));
                    break;
                case Types.NUMERIC:
                case Types.DECIMAL:
                    // The capacity of 14 is only a starting size; the four addAll entries grow the
                    // list to 18 containers: 14 unsigned Int32, then an unsigned Int16, two signed
                    // Int8 and a signed Int32.
                    List<IColumnContainer> numericColumns = new ArrayList<>(14);
                    for (int i = 0; i < 14; i++)
                    {
                        numericColumns.add(new Int32ColumnContainer(false, m_logger));
                    }
                    numericColumns.addAll(Arrays.<IColumnContainer>asList(new Int16ColumnContainer(false, m_logger),
                            new Int8ColumnContainer(true, m_logger),
                            new Int8ColumnContainer(true, m_logger),
                            new Int32ColumnContainer(true, m_logger)));
                    slickColumns.add(numericColumns);
                    break;
                case Types.INTEGER:
                    slickColumns.add(Collections.<IColumnContainer>singletonList(new Int32ColumnContainer(typeMetadata.isSigned(), m_logger)));
                    break;
                case Types.SMALLINT:
                    slickColumns.add(Collections.<IColumnContainer>singletonList(new Int16ColumnContainer(typeMetadata.isSigned(), m_logger)));
                    break;
                // FLOAT and DOUBLE share the double-width container; only REAL below uses the
                // float container.
                case Types.FLOAT:
                case Types.DOUBLE:
                    slickColumns.add(Collections.<IColumnContainer>singletonList(new DoubleColumnContainer(m_logger)));
                    break;
                case Types.REAL:
                    slickColumns.add(Collections.<IColumnContainer>singletonList(new FloatColumnContainer(m_logger)));
                    break;
                // Three Int16 containers, of which only the first is signed.
                case Types.DATE:
                    slickColumns.add(Arrays.<IColumnContainer>asList(new Int16ColumnContainer(true, m_logger),
                            new Int16ColumnContainer(false, m_logger),
                            new Int16ColumnContainer(false, m_logger)));
                    break;
                // Four unsigned containers: three Int16 followed by one Int32.
                case Types.TIME:
                    slickColumns.add(Arrays.<IColumnContainer>asList(new Int16ColumnContainer(false, m_logger),
                            new Int16ColumnContainer(false, m_logger),
                            new Int16ColumnContainer(false, m_logger),
                            new Int32ColumnContainer(false, m_logger)));
                    break;
                // Seven containers: a signed Int16, five unsigned Int16, and a final unsigned
                // Int32.
                case Types.TIMESTAMP:
                    slickColumns.add(Arrays.<IColumnContainer>asList(new Int16ColumnContainer(true, m_logger),
                            new Int16ColumnContainer(false, m_logger),
                            new Int16ColumnContainer(false, m_logger),
                            new Int16ColumnContainer(false, m_logger),
                            new Int16ColumnContainer(false, m_logger),
                            new Int16ColumnContainer(false, m_logger),
                            new Int32ColumnContainer(false, m_logger)));
                    break;
                // Any other type code throws INCORRECT_TYPE with the type name, and the lists
                // already built for earlier columns are discarded.
                default:
                    throw SCDriver.s_SCExceptionBuilder
                            .createGeneralException(SCMessageKey.INCORRECT_TYPE.name(), typeMetadata.getTypeName());
            }
        }
        // The outer list is a growable ArrayList, but most inner lists come from Arrays.asList or
        // singletonList and so cannot change size; singletonList lists cannot be changed at all.
        // Only the NUMERIC/DECIMAL list is a plain ArrayList.
        return slickColumns;
    }
}
