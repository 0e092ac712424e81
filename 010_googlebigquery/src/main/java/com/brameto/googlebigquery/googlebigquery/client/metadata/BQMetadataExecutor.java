package com.brameto.googlebigquery.googlebigquery.client.metadata;

import com.brameto.googlebigquery.dsi.dataengine.filters.IFilter;
import com.brameto.googlebigquery.dsi.dataengine.utilities.MetadataSourceColumnTag;
import com.brameto.googlebigquery.googlebigquery.client.BQClient;
import com.brameto.googlebigquery.googlebigquery.core.BQDriver;
import com.brameto.googlebigquery.googlebigquery.dataengine.metadata.BQMetadataSource;
import com.brameto.googlebigquery.googlebigquery.dataengine.metadata.BQMetadataUtils;
import com.brameto.googlebigquery.googlebigquery.exceptions.BQMessageKey;
import com.brameto.googlebigquery.support.ILogger;
import com.brameto.googlebigquery.support.exceptions.ErrorException;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;

/**
 * Delegator class which gets objects retrieved in the get*metadata driver calls.
 * Determines which objects are requested based on an input fetch type
 * and delegates to the BQClient for metadata discovery.
 */
public class BQMetadataExecutor {
    // The BQClient used by the parent connection.
    private BQClient m_bqClient;

    // The BQUtils object containing the fetch methods for each metadata item.
    private BQMetadataUtils m_bqMetadataUtils;

    // The threadpool which multitasks the metadata fetch.
    BQThreadPoolExecutor m_threadpool;

    // The list of tasks to execute. (Not read)
    List<Callable<List<BQMetadataResult>>> m_tasks;

    // The logger.
    private final ILogger m_connLogger;

    //Metadata filters
    private IFilter[] m_filters;

    //Metadata filters used to identify exact searches.
    private Map<MetadataSourceColumnTag, String> m_restrictions;

    /**
     * Creates a BQMetadataExecutor with a BQClient and a BQUtils object for metadata fetch calls.
     *
     * <p>
     * This object retrieves metadata from google asynchronously by creating future tasks and adding them into a threadpool,
     * then delegating the calls to the BQMetadataUtils class.
     *
     * @param connLogger
     *        The logger used for logging.
     * @param bqClient
     *        The BQClient to use to perform the operations
     * @param bqMetadataUtils
     *        The object used to retrieve metadata objects.
     * @param filters
     *        The metadata filters.
     * @param restrictions
     *        The metadata restrictions.
     * @param threadCount
     *        The number of threads to execute this task with.
     */
    public BQMetadataExecutor(final ILogger connLogger, final BQClient bqClient,
        final BQMetadataUtils bqMetadataUtils, final IFilter[] filters,
        final Map<MetadataSourceColumnTag, String> restrictions, final int threadCount) {
        m_bqClient = bqClient;
        m_bqMetadataUtils = bqMetadataUtils;
        m_connLogger = connLogger;
        m_filters = filters;
        m_restrictions = restrictions;
        m_tasks = new ArrayList<>();
        // One pool is created per executor, here, and it is shut down at the end of execute.
        // execute never recreates it.
        m_threadpool = new BQThreadPoolExecutor(threadCount);
    }

    // Queues a new task onto the set of tasks.
    public void queue(Callable<List<BQMetadataResult>> task) {
        m_tasks.add(task);
    }

    /**
     * Fetches metadata objects based on the input FetchType.
     *
     * <p>
     * Gets the projects from the client, then submits a task for each project to look for datasets,
     * which in turn fetch objects of lower levels depending on the input.
     *
     * @param fetchType
     *        The level of metadata to fetch.
     * @return The object with data retrieved from BigQuery.
     * @throws ErrorException
     *         Thrown if an error was encountered while fetching the metadata.
     */
    public BQMetadataResult execute(final FetchType fetchType) throws ErrorException {
        BQMetadataResult fetchedMetadata = new BQMetadataResult();
        try {
            // Projects are fetched on the calling thread, not through the pool, and without the
            // retry wrapper the tasks use.
            List<String> projects = m_bqClient.getProjects();
            // Slot 0 is the project filter. If it is null or no projects come back, the list is
            // used as fetched. A project equal to the CATALOG_NAME restriction is kept even if the
            // pattern rejects it.
            if (null != m_filters[0] && projects.size() > 0) {
                List<String> filteredProjects = new ArrayList<>();
                for (String project : projects) {
                    //If the project matches the restriction filter, always add the project.
                    if(null != m_restrictions.get(MetadataSourceColumnTag.CATALOG_NAME) && project.equals(m_restrictions.get(MetadataSourceColumnTag.CATALOG_NAME))) {
                        filteredProjects.add(project);
                    } else if (null != m_filters[0] && BQMetadataSource.doesMetadataPassFilter(project, m_filters[0])) {
                        filteredProjects.add(project);
                    }
                }
                projects = filteredProjects;
            }
            // Projects are added before any task is submitted. For PROJECT this is the whole
            // result.
            fetchedMetadata.addProjects(projects);

            //We already have a copy of the project after calling BQ Client, if we wanted just the project, it has been fetched and will remain constant, no need to submit another task to threadpool.
            if (FetchType.PROJECT != fetchType) {
                // Each project task queues dataset-level children into this same pool, and those
                // queue deeper levels. Results from every level therefore come out of this one
                // pool.
                for (String project : projects) {
                    //Submit tasks for each project, the task will then create sub-tasks for each dataset.
                    m_threadpool.submit(new BQFetchDatasetsTask(m_connLogger, m_threadpool, m_bqClient, m_bqMetadataUtils, project, fetchType, m_filters, m_restrictions));
                }
                //Block until all threads have completed its task.
                while (m_threadpool.getTaskCount() > 0) {
                    fetchedMetadata.merge(m_threadpool.take());
                }
            }
        } catch (ExecutionException | InterruptedException e) {
            // Remaining work is stopped before the error is rethrown.
            m_threadpool.shutdownNow();
            Throwable cause = e.getCause();
            // The message two causes down is preferred, for example ExecutionException to task
            // exception to underlying error. Otherwise the top exception's own message is used.
            String errorMsg = null != cause && null != cause.getCause() ? cause.getCause().getMessage() : e.getMessage();
            throw BQDriver.s_BQMessages.createGeneralException(BQMessageKey.METADATA_FETCH_ERR.name(), errorMsg, e);
        }
        m_threadpool.shutdownNow();
        return fetchedMetadata;
    }

    /**
     * An enum which controls the level of the implementation of
     * artifacts that should be retrieved in a metadata call.
     */
    public static enum FetchType {
        /**
         * The deepest level reached by each type: PROJECT stops at projects, DATASET at datasets,
         * TABLE at tables and COLUMN at table columns. FUNCTION and PROCEDURE stop at functions or
         * procedures, and their column variants at the columns of those.
         */
        COLUMN,
        DATASET,
        FUNCTION,
        FUNCTIONCOLUMN,
        PROCEDURECOLUMN,
        PROCEDURE,
        PROJECT,
        TABLE;
    }

}
