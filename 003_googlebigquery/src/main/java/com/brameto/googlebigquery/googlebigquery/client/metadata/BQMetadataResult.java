/*
 * Collects the metadata lists returned by catalog lookups (columns, datasets, functions and their
 * columns, foreign and primary keys, projects and tables) into one result. Each add method appends
 * a non-null list to its own backing list and marks the result as non-empty. The merge method
 * folds another result in by passing that result's lists to every add method. The getters return
 * the backing lists themselves, so any change a caller makes to a returned list also changes this
 * object.
 */
package com.brameto.googlebigquery.googlebigquery.client.metadata;

import com.google.api.services.bigquery.model.DatasetReference;
import com.brameto.googlebigquery.googlebigquery.dataengine.metadata.BQColumnMetadata;
import com.brameto.googlebigquery.googlebigquery.dataengine.metadata.BQForeignKey;
import com.brameto.googlebigquery.googlebigquery.dataengine.metadata.BQFunction;
import com.brameto.googlebigquery.googlebigquery.dataengine.metadata.BQFunctionColumn;
import com.brameto.googlebigquery.googlebigquery.dataengine.metadata.BQPrimaryKey;
import com.brameto.googlebigquery.googlebigquery.dataengine.metadata.BQTable;

import java.util.ArrayList;
import java.util.List;

public class BQMetadataResult
{
    /**
     * Set by any add call that is given a non-null list, even an empty one, so isEmpty can report
     * false while every list holds no entries.
     */
    private boolean m_hasResults;
    private List<DatasetReference> m_datasets;
    private List<BQColumnMetadata> m_columns;
    private List<BQFunction> m_functions;
    private List<BQFunctionColumn> m_functionColumns;
    private List<BQForeignKey> m_foreignKeys;
    private List<String> m_projects;
    private List<BQPrimaryKey> m_primaryKeys;
    private List<BQTable> m_tables;
    
    /**
     * Every list starts empty and non-null. Because of this, the getters never return null, and
     * merge can pass the other result's lists straight to the add methods.
     */
    public BQMetadataResult() 
    {
        m_columns = new ArrayList<>();
        m_datasets = new ArrayList<>();
        m_functions = new ArrayList<>();
        m_functionColumns = new ArrayList<>();
        m_foreignKeys = new ArrayList<>();
        m_projects = new ArrayList<>();
        m_primaryKeys = new ArrayList<>();
        m_tables = new ArrayList<>();
        m_hasResults = false;
    }

    public void addColumns(List<BQColumnMetadata> columns)
    {
        // A null list is ignored and leaves the empty flag unchanged. Every add method uses this
        // same guard.
        if (null == columns)
            return;
        m_columns.addAll(columns);
        m_hasResults = true;
    }

    public void addDatasets(List<DatasetReference> datasets)
    {
        if (null == datasets)
            return;
        m_datasets.addAll(datasets);
        m_hasResults = true;
    }
    
    public void addFunctions(List<BQFunction> functions)
    {
        if (null == functions)
            return;
        m_functions.addAll(functions);
        m_hasResults = true;
    }
    
    public void addFunctionColumns(List<BQFunctionColumn> functionColumns)
    {
        if (null == functionColumns)
            return;
        m_functionColumns.addAll(functionColumns);
        m_hasResults = true;
    }
    
    public void addForeignKey(List<BQForeignKey> foreignKeys)
    {
        if (null == foreignKeys)
            return;
        m_foreignKeys.addAll(foreignKeys);
        m_hasResults = true;
    }
    
    public void addProjects(List<String> projects)
    {
        if (null == projects)
            return;
        m_projects.addAll(projects);
        m_hasResults = true;
    }
    
    public void addPrimaryKeys(List<BQPrimaryKey> primaryKeys)
    {
        if (null == primaryKeys)
            return;
        m_primaryKeys.addAll(primaryKeys);
        m_hasResults = true;
    }
    
    public void addTables(List<BQTable> tables)
    {
        if (null == tables)
            return;
        m_tables.addAll(tables);
        m_hasResults = true;
    }
    
    public List<BQColumnMetadata> getColumns()
    {
        // Returns the live backing list, not a copy. Every other getter works the same way.
        return m_columns;
    }
    
    public List<DatasetReference> getDatasets()
    {
        return m_datasets;
    }
    
    public List<BQFunction> getFunctions()
    {
        return m_functions;
    }
    
    public List<BQFunctionColumn> getFunctionColumns()
    {
        return m_functionColumns;
    }
    
    public List<BQForeignKey> getForeignKeys()
    {
        return m_foreignKeys;
    }
    
    public List<String> getProjects()
    {
        return m_projects;
    }
    
    public List<BQPrimaryKey> getPrimaryKeys()
    {
        return m_primaryKeys;
    }
    
    public List<BQTable> getTables()
    {
        return m_tables;
    }

    public boolean isEmpty()
    {
        return !m_hasResults; //m_hasResults tracks whether or not a non-null list has been added.
    }

    /**
     * Appends every list of the given result onto this one; for example, merging a result holding
     * two tables into one holding three leaves five tables here. An empty result adds nothing. A
     * non-empty one always marks this result non-empty, because its lists are never null and each
     * add call sets the flag.
     */
    public void merge(BQMetadataResult bqResult)
    {
        //If we have any results here, then merge them.
        if (!bqResult.isEmpty())
        {
            addColumns(bqResult.getColumns());
            addDatasets(bqResult.getDatasets());
            addFunctions(bqResult.getFunctions());
            addFunctionColumns(bqResult.getFunctionColumns());
            addForeignKey(bqResult.getForeignKeys());
            addProjects(bqResult.getProjects());
            addPrimaryKeys(bqResult.getPrimaryKeys());
            addTables(bqResult.getTables());
        }
    }
}
