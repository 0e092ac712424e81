package com.brameto.googlebigquery.stubs;

import com.google.api.services.bigquery.model.Job;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * A stand-in for BigQuery's job storage, used because Google's servers cannot be reached from the machines that build
 * and test this driver: it keeps every job the stand-in ran or runs (its Job resource, its result rows or error, its
 * script parent and children) so that jobs.get, jobs.list, jobs.cancel and jobs.getQueryResults can answer from it,
 * and the request ids of jobs.query calls so that a retried request finds its job again.
 */
final class JobStore {
    /** A job and what it produced. */
    static final class StoredJob {
        final String jobId;
        final String location;
        final long creationTime;
        /** The Job resource: RUNNING until the job is done, then DONE. */
        volatile Job job;
        /** The query a job runs (null for a script's child, which its parent ran). */
        QueryEngine.Query query;
        QueryEngine.StatementResult result;
        GoogleApiException error;
        String parentJobId;
        final List<String> childJobIds = new ArrayList<>();
        /** Counted down when the job is done (its result or error and its children stored). */
        final CountDownLatch done = new CountDownLatch(1);

        StoredJob(String jobId, String location, long creationTime) {
            this.jobId = jobId;
            this.location = location;
            this.creationTime = creationTime;
        }

        /** @return Whether the job is done, after waiting for it at most the given time. */
        boolean await(long millis) {
            try {
                return done.await(millis, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return 0 == done.getCount();
            }
        }
    }

    private final Map<String, StoredJob> m_jobs = new ConcurrentHashMap<>();
    private final List<String> m_order = Collections.synchronizedList(new ArrayList<String>());
    private final Map<String, String> m_requestIds = new ConcurrentHashMap<>();

    /** @return Whether the job was stored; false when a job of that id exists. */
    boolean add(StoredJob job) {
        if (null != m_jobs.putIfAbsent(job.jobId, job)) {
            return false;
        }
        m_order.add(job.jobId);
        return true;
    }

    boolean contains(String jobId) {
        return m_jobs.containsKey(jobId);
    }

    StoredJob get(String jobId) {
        return null == jobId ? null : m_jobs.get(jobId);
    }

    /** @return The jobs, newest first: the children of a parent job, or all jobs when the parent is null. */
    List<StoredJob> list(String parentJobId) {
        List<StoredJob> jobs = new ArrayList<>();
        synchronized (m_order) {
            for (String id : m_order) {
                StoredJob j = m_jobs.get(id);
                // With a null parent every job is listed, a script's children too, unlike
                // BigQuery's jobs.list, which then lists only top-level jobs.
                if (null != j && (null == parentJobId || parentJobId.equals(j.parentJobId))) {
                    jobs.add(j);
                }
            }
        }
        Collections.reverse(jobs);
        return jobs;
    }

    String jobIdOfRequest(String requestId) {
        return null == requestId ? null : m_requestIds.get(requestId);
    }

    void rememberRequest(String requestId, String jobId) {
        if (null != requestId) {
            m_requestIds.put(requestId, jobId);
        }
    }
}
