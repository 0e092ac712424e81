/*
 * Collects project, dataset, table, column, function and key metadata into a single
 * BQMetadataResult. execute first settles the project list. That list is either every project from
 * the client, narrowed by the catalog filter, or the one restricted catalog if the backend accepts
 * it. For any type but PROJECT, it submits one dataset task per project to a shared thread pool.
 * Those tasks receive the same pool and can submit further tasks, and execute merges results until
 * the pool reports no tasks left. The pool is shut down when execute finishes, whether normally or
 * after an execution or interrupt failure.
 */
package com.brameto.googlebigquery.googlebigquery.client.metadata;

import com.brameto.googlebigquery.dsi.dataengine.filters.IFilter;
import com.brameto.googlebigquery.dsi.dataengine.utilities.MetadataSourceColumnTag;
import com.brameto.googlebigquery.googlebigquery.client.BQClient;
import com.brameto.googlebigquery.googlebigquery.core.BQDriver;
import com.brameto.googlebigquery.googlebigquery.dataengine.metadata.BQMetadataSource;
import com.brameto.googlebigquery.googlebigquery.dataengine.metadata.BQMetadataUtils;
import com.brameto.googlebigquery.googlebigquery.exceptions.BQMessageKey;
import com.brameto.googlebigquery.support.ILogger;
import com.brameto.googlebigquery.support.LogUtilities;
import com.brameto.googlebigquery.support.exceptions.ErrorException;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;

public class BQMetadataExecutor
{
    private BQClient m_bqClient;
    private BQMetadataUtils m_bqMetadataUtils;
    private final ILogger m_connLogger;

    // Used to push queued fetch tasks into.
    List<Callable<List<BQMetadataResult>>> m_tasks;
    /**
     * Shared with every submitted task so that child tasks land in the same pool; its task count
     * drives the drain loop in execute.
     */
    BQThreadPoolExecutor m_threadpool;
    /**
     * Positional: index 0 is the catalog filter used here; the fetch tasks read index 2 for table
     * names and index 4 for function names.
     */
    private IFilter[] m_filters;
    private Map<MetadataSourceColumnTag, String> m_restrictions;

    /**
    * Constructor of BQMetadataExecutor
    * @param logger
    * Joint Logger used to communicate with other modules in the driver
    * @param bqClient
    * Client used to query the projects. See BQClient
    * @param bqMetadataUtils
    * Helper used to query the metadata
    * @param filters
    * The metadata filters
    * @param restrictions
    * column value restrictions
    * @param timeout
    * Setting passed to the thread pool
    */
     public BQMetadataExecutor(ILogger logger,
                             BQClient bqClient,
                             BQMetadataUtils bqMetadataUtils,
                             IFilter[] filters,
                             Map<MetadataSourceColumnTag, String> restrictions,
                             int timeout)
    {
        m_bqClient = bqClient;
        m_bqMetadataUtils = bqMetadataUtils;
        m_connLogger = logger;
        m_filters = filters;
        m_restrictions = restrictions;

        m_tasks = new ArrayList<>();
        m_threadpool = new BQThreadPoolExecutor(timeout);
    }

    public void queue(Callable<List<BQMetadataResult>> task)
    {
        m_tasks.add(task);
    }

    /**
     * Executes tasks as specified by the parameter
     * @param type
     *        The type of command to do.
     */
    public BQMetadataResult execute(FetchType type) throws ErrorException
    {
        LogUtilities.logFunctionEntrance(m_connLogger);
        BQMetadataResult result = new BQMetadataResult();

        try
        {

            // The restriction tag consulted depends on the type, e.g. FOREIGN_KEY_CATALOG_NAME for
            // FOREIGNKEY.
            String catalog = getCatalogRestriction(type);
            List<String> projects = new ArrayList<>();

            if(catalog == null)
            {
                // Fetch all the catalogs and apply the catalog filter (index 0) locally
                projects = m_bqClient.getProjects();
                // A project whose name exactly equals the CATALOG_NAME restriction is kept even if
                // the filter would reject it; with no filter, all projects pass.
                if(null != m_filters[0] && projects.size() > 0) {
                    List<String> projectsFilter = new ArrayList<>();
                    for (String projectName : projects) {
                        if(null != m_restrictions.get(MetadataSourceColumnTag.CATALOG_NAME)  && projectName.equals(m_restrictions.get(MetadataSourceColumnTag.CATALOG_NAME))) {
                            projectsFilter.add(projectName);
                        }
                        else if(null != m_filters[0]  && BQMetadataSource.doesMetadataPassFilter(projectName, m_filters[0])) {
                            projectsFilter.add(projectName);
                        }
                    }

                    projects = projectsFilter;
                }

                // Added even when empty, so a PROJECT fetch with no matches yields an empty
                // project list.
                result.addProjects(projects);
            }
            else
            {
                // User restrict them to use a particular catalog.
                // Validate if it is valid against GBQ backend; a catalog that does not exist gives an empty list.
                if (m_bqClient.IsProjectValid(catalog)) {
                    // An invalid restricted catalog leaves projects empty, so no dataset tasks are
                    // submitted and the result holds no projects.
                    projects.add(catalog);
                    result.addProjects(projects);
                }
            }

            // A PROJECT fetch ends here, without touching the pool.
            if(FetchType.PROJECT != type)
            {
                for(String project : projects) {

                    // Each dataset task gets the pool so it can queue table or function tasks,
                    // which in turn may queue column or constraint tasks.
                    m_threadpool.submit(new BQFetchDatasetsTask(
                            m_connLogger,
                            m_threadpool,
                            m_bqClient,
                            m_bqMetadataUtils,
                            project,
                            type,
                            m_filters,
                            m_restrictions));
                }

                // The count includes tasks that children submit while this loop runs, so draining
                // continues until the whole tree of tasks is merged.
                while (m_threadpool.getTaskCount() > 0) {
                    result.merge(m_threadpool.take());
                }
            }
        }
        catch (ExecutionException | InterruptedException e)
        {
            if(e instanceof InterruptedException)
            {
                // Restores the interrupt flag that catching InterruptedException cleared, so
                // callers can still see it.
                Thread.currentThread().interrupt();
            }

            // Stops the tasks still pending or running before the error is reported.
            m_threadpool.shutdownNow();

            // We need to unwrap exceptions that are thrown from the callables back at us.
            String message = e.getMessage();
            Throwable innerException = e.getCause();

            // The ExecutionException's cause is what the task threw; if that has a cause of its
            // own, its message is used. Example: ExecutionException wrapping ErrorException
            // wrapping a service error reports the service error's message.
            if (null != innerException && null != innerException.getCause())
            {
                message = innerException.getCause().getMessage();
            }

            // Every execution or interrupt failure becomes a METADATA_FETCH_ERR, with the original
            // exception attached.
            throw BQDriver.s_BQMessages.createGeneralException(BQMessageKey.METADATA_FETCH_ERR.name(), message, e);
        }

        m_threadpool.shutdownNow();

        return result;
    }

    /**
     * An empty string counts as no restriction. Example: FOREIGNKEY with FOREIGN_KEY_CATALOG_NAME
     * set to "" returns null, so execute lists every project.
     */
    String getCatalogRestriction(FetchType type) {
        String catalog = null;

        switch (type) {
            case FOREIGNKEY:
                if(m_restrictions.get(MetadataSourceColumnTag.FOREIGN_KEY_CATALOG_NAME) != null &&
                    !m_restrictions.get(MetadataSourceColumnTag.FOREIGN_KEY_CATALOG_NAME).isEmpty()) {
                    catalog = m_restrictions.get(MetadataSourceColumnTag.FOREIGN_KEY_CATALOG_NAME);
                }
                break;
            case PRIMARYKEY:
            case EXPORTFOREIGNKEY:
                if(m_restrictions.get(MetadataSourceColumnTag.PRIMARY_KEY_CATALOG_NAME) != null &&
                    !m_restrictions.get(MetadataSourceColumnTag.PRIMARY_KEY_CATALOG_NAME).isEmpty()) {
                    catalog = m_restrictions.get(MetadataSourceColumnTag.PRIMARY_KEY_CATALOG_NAME);
                }
                break;
            default:
                if(m_restrictions.get(MetadataSourceColumnTag.CATALOG_NAME) != null &&
                    !m_restrictions.get(MetadataSourceColumnTag.CATALOG_NAME).isEmpty()) {
                    catalog = m_restrictions.get(MetadataSourceColumnTag.CATALOG_NAME);
                }
                break;
        }
        return catalog;
    }

    /**
     * PROJECT stops after projects. COLUMN and the key types create per-table child tasks, and
     * FUNCTIONCOLUMN and PROCEDURECOLUMN create per-function child tasks. FOREIGNKEY reads
     * FOREIGN_KEY_* restrictions, while PRIMARYKEY and EXPORTFOREIGNKEY read PRIMARY_KEY_* ones.
     */
    public enum FetchType
    {
        COLUMN,
        DATASET,
        FUNCTION,
        FUNCTIONCOLUMN,
        PROCEDURECOLUMN,
        PROCEDURE,
        PROJECT,
        TABLE,
        PRIMARYKEY,
        FOREIGNKEY,
        EXPORTFOREIGNKEY
    }
}
