package com.brameto.googlebigquery.googlebigquery.client.metadata;

import com.google.api.services.bigquery.model.DatasetReference;
import com.brameto.googlebigquery.googlebigquery.dataengine.metadata.BQColumnMetadata;
import com.brameto.googlebigquery.googlebigquery.dataengine.metadata.BQFunction;
import com.brameto.googlebigquery.googlebigquery.dataengine.metadata.BQFunctionColumn;
import com.brameto.googlebigquery.googlebigquery.dataengine.metadata.BQTable;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds the returned projects, datasets, columns, tables, and functions, stored procedures and its columns from the metadata filters.
 */
public class BQMetadataResult {
     //our list of columns for SQLColumns call
     private List<BQColumnMetadata> m_columns;

     //our list of datasets
     private List<DatasetReference> m_datasets;

     //our list of user defined functions and stored procedures
     private List<BQFunction> m_functions;

     //our list of colums for functions and stored procedures
     private List<BQFunctionColumn> m_functionColumns;

     //our list of projects for SQLCatalog call
     private List<String> m_projects;

     //our list of tables for SQLtables call
     private List<BQTable> m_tables;

     //determines whether object has results or not
     private boolean m_hasResults;

     //constructor
     public BQMetadataResult() {
        // All lists start empty and never become null, so the getters and merge need no null
        // checks.
        this.m_columns = new ArrayList<BQColumnMetadata>();
        this.m_datasets = new ArrayList<DatasetReference>();
        this.m_functions = new ArrayList<BQFunction>();
        this.m_functionColumns = new ArrayList<BQFunctionColumn>();
        this.m_projects = new ArrayList<String>();
        this.m_tables = new ArrayList<BQTable>();
        this.m_hasResults = false;
    }

    /**
     * Checks to see if the columns are null,
     * if they are not then they are stored to our internal list m_columns.
     *
     * @param columns
     *        The list of columns to add to the result
     */
    public void addColumns(List<BQColumnMetadata> columns) {
        // A null list is ignored and leaves m_hasResults unchanged.
        if (null == columns) {
            return;
        }
        m_columns.addAll(columns);
        // This is set even when the list is empty. isEmpty therefore reports whether any add call
        // got a non-null list, not whether any item is stored.
        m_hasResults = true;
    }

        /**
     * Checks to see if the datasets are null,
     * if they are not then they are stored to our internal list m_datasets.
     *
     * @param datasets
     *        The list of datasets to add to the result
     */
    public void addDatasets(List<DatasetReference> datasets) {
        if (null == datasets) {
            return;
        }
        m_datasets.addAll(datasets);
        m_hasResults = true;
    }

    public void addFunctions(List<BQFunction> functions) {
        if (null == functions) {
            return;
        }
        m_functions.addAll(functions);
        m_hasResults = true;
    }

    public void addFunctionColumns(List<BQFunctionColumn> functionColumns) {
        if (null == functionColumns) {
            return;
        }
        m_functionColumns.addAll(functionColumns);
        m_hasResults = true;
    }

        /**
     * Checks to see if the projects are null,
     * if they are not then they are stored to our internal list m_projects.
     *
     * @param projects
     *        The list of projects to add to the result.
     */
    public void addProjects(List<String> projects) {
        if (null == projects) {
            return;
        }
        m_projects.addAll(projects);
        m_hasResults = true;
    }

    /**
     * Checks to see if the tables are null,
     * if they are not then they are stored to our internal list m_tables.
     *
     * @param tables
     *        The list of tables to add to the result
     */
    public void addTables(List<BQTable> tables) {
        if (null == tables) {
            return;
        }
        m_tables.addAll(tables);
        m_hasResults = true;
    }

    /**
     * Returns list of columns.
     * @return m_columns
     */
    public List<BQColumnMetadata> getColumns() {
        // The internal list itself is returned, so changes made by the caller show up in this
        // result.
        return m_columns;
    }

    /* Return list of datasets
     * @return m_datasets
     */
    public List<DatasetReference> getDatasets() {
        return m_datasets;
    }


    /* Return list of functions
     * @return m_functions
     */
    public List<BQFunction> getFunctions() {
        return m_functions;
    }

    /* Return list of function columns
     * @return m_functionColumns
    */
    public List<BQFunctionColumn> getFunctionColumns() {
        return m_functionColumns;
    }

    /**
     * Returns list of projects.
     * @return m_projects
     */
    public List<String> getProjects() {
        return m_projects;
    }

    /**
     * Returns list of tables.
     * @return m_tables
     */
     public List<BQTable> getTables() {
        return m_tables;
    }

    /**
     * Returns whether this result holds no results.
     * @return !m_hasResults
     */
    public boolean isEmpty() {
        // A result that only ever received empty lists still counts as non-empty here.
        return !m_hasResults;
    }

    /**
     * Every list of the other result is appended into this one, and duplicates are kept as they
     * are. An empty result is skipped, and merging a non-empty one marks this result as having
     * results.
     */
    public void merge(BQMetadataResult result) {
        if(!result.isEmpty()) {
            addColumns(result.getColumns());
            addDatasets(result.getDatasets());
            addFunctions(result.getFunctions());
            addFunctionColumns(result.getFunctionColumns());
            addProjects(result.getProjects());
            addTables(result.getTables());
        }
    }

}
