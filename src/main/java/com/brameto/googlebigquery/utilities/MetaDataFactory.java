package com.brameto.googlebigquery.utilities;

import com.brameto.googlebigquery.dsi.dataengine.interfaces.IColumn;
import com.brameto.googlebigquery.dsi.dataengine.utilities.MetadataColumnFactory;
import com.brameto.googlebigquery.dsi.dataengine.utilities.MetadataSourceID;
import com.brameto.googlebigquery.support.exceptions.ErrorException;

import java.util.ArrayList;
import java.util.List;

/**
 * The columns that the JDBC specification gives the results of DatabaseMetaData. The JDBC versions
 * 4.2 and 4.3 give the same columns.
 */
public final class MetaDataFactory
{
    private MetaDataFactory()
    {
    }

    /**
     * @return The columns of DatabaseMetaData.getTables.
     */
    public static List<IColumn> createTablesMetaData() throws ErrorException
    {
        // Copied into a new list, so callers may add or remove columns without changing the list
        // the column factory returns.
        return new ArrayList<>(MetadataColumnFactory.createMetadataColumns(MetadataSourceID.TABLES));
    }

    /**
     * @param in_version The JDBC version of the result.
     * @return The columns of DatabaseMetaData.getProcedures.
     */
    public static List<IColumn> createProceduresMetaData(JDBCVersion in_version) throws ErrorException
    {
        // As for the tables, each call asks the column factory anew and keeps nothing here.
        return new ArrayList<>(MetadataColumnFactory.createMetadataColumns(MetadataSourceID.PROCEDURES));
    }

    /**
     * @param in_version The JDBC version of the result.
     * @return The columns of DatabaseMetaData.getProcedureColumns.
     */
    public static List<IColumn> createProcedureColumnsMetaData(JDBCVersion in_version) throws ErrorException
    {
        return new ArrayList<>(MetadataColumnFactory.createMetadataColumns(MetadataSourceID.PROCEDURE_COLUMNS));
    }

    /**
     * @param in_version The JDBC version of the result.
     * @return The columns of DatabaseMetaData.getColumns.
     */
    public static List<IColumn> createColumnsMetaData(JDBCVersion in_version) throws ErrorException
    {
        return new ArrayList<>(MetadataColumnFactory.createMetadataColumns(MetadataSourceID.COLUMNS));
    }
}
