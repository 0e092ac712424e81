package com.brameto.googlebigquery.dsi.dataengine.interfaces;

import com.brameto.googlebigquery.dsi.dataengine.utilities.Nullable;
import com.brameto.googlebigquery.dsi.dataengine.utilities.Searchable;
import com.brameto.googlebigquery.dsi.dataengine.utilities.TypeMetadata;
import com.brameto.googlebigquery.dsi.dataengine.utilities.Updatable;
import com.brameto.googlebigquery.support.exceptions.ErrorException;

/**
 * The description of a column of a result: its type, names, and properties.
 */
public interface IColumn
{
    /**
     * @return The SQL type of the column.
     */
    TypeMetadata getTypeMetadata();

    /**
     * @return The name of the column; may be null.
     */
    String getName();

    /**
     * @return The label of the column; its name when it has no label of its own.
     */
    String getLabel();

    /**
     * @return The catalog of the column's table; may be null.
     */
    String getCatalogName();

    /**
     * @return The schema of the column's table; may be null.
     */
    String getSchemaName();

    /**
     * @return The table of the column; may be null.
     */
    String getTableName();

    /**
     * @return True if the values of the column are unique and made by the data source.
     */
    boolean isAutoUnique();

    /**
     * @return True if the column's character values compare case sensitively.
     */
    boolean isCaseSensitive();

    /**
     * @return Whether the column accepts NULL.
     */
    Nullable getNullable();

    /**
     * @return How the column can be used in a WHERE clause.
     */
    Searchable getSearchable();

    /**
     * @return Whether the column can be written.
     */
    Updatable getUpdatable();

    /**
     * @return The most characters the values of the column take when printed.
     * @throws ErrorException If the size of the column's type cannot be told.
     */
    long getDisplaySize() throws ErrorException;
}
