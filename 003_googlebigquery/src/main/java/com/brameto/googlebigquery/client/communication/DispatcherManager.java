package com.brameto.googlebigquery.client.communication;

import com.brameto.googlebigquery.support.exceptions.ErrorException;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;

/**
 * A class to manage all the Dispatchers that have been allocated for a process.
 * This manager is used as a means to stop and release all dispatcher resources
 * when the JVM shuts down. This instance of the DispatcherManager class is maintained
 * at an application wide level.
 */
public class DispatcherManager
{
    /**
     * Adds a dispatcher to the dispatcher set.
     *
     * @param dispatcher The dispatcher to add.
     */
    public static void add(Dispatcher dispatcher)
    {
        synchronized (s_lock)
        {
            // Rejecting adds once shutdown begins means no dispatcher can join the set after
            // stopAll has started walking it.
            if (s_shuttingDown)
            {
                throw new RuntimeException("JVM is shutting down!");
            }

            // This is a safety verification. In regular operation, duplicated
            // dispatchers will be never be added to the set.
            boolean addedToSet = s_dispatcherSet.add(dispatcher);
            // This check only runs when assertions are enabled.
            assert addedToSet;
        }
    }

    /**
     * Removes a dispatcher from the dispatcher set.
     *
     * @param dispatcher The dispatcher to remove.
     */
    public static void remove(Dispatcher dispatcher)
    {
        synchronized (s_lock)
        {
            // During shutdown removals are skipped, so the set stays unchanged while stopAll
            // iterates over it outside the lock.
            if (!s_shuttingDown)
            {
                // This is a safety verification. In regular operation, dispatchers
                // that do not exist in this set should never be removed.
                boolean removedFromSet = s_dispatcherSet.remove(dispatcher);
                assert removedFromSet;
            }
        }
    }

    /**
     * Calls stop() on each dispatcher. This process has three major steps:
     * 1. The first loop iterates through all dispatcher objects and marks them for stopping.
     * 2. The second loop waits for all dispatcher threads to stop and closes all associated
     * selector resources.
     * 3. The dispatcher set is then cleared.
     */
    private static void stopAll()
    {
        // the first loop ensures that every dispatcher is marked for stopping
        // before waiting on each one individually.
        for (Dispatcher dispatcher : s_dispatcherSet)
        {
            dispatcher.stop();
        }

        for (Dispatcher dispatcher : s_dispatcherSet)
        {
            try
            {
                dispatcher.waitForStopped();
                dispatcher.closeSelector();
            }
            catch (ErrorException e)
            {
                // ignored during shutdown
            }
        }

        s_dispatcherSet.clear();
    }

    private static final Object s_lock = new Object();
    /**
     * Membership is by reference identity, so two distinct dispatchers count as separate even if
     * equals says otherwise.
     */
    private static final Set<Dispatcher> s_dispatcherSet =
            Collections.newSetFromMap(new IdentityHashMap<Dispatcher, Boolean>());
    private static boolean  s_shuttingDown = false;

    static
    {
        Runtime.getRuntime().addShutdownHook(new Thread()
        {
            @Override
            public void run()
            {
                synchronized (s_lock)
                {
                    assert !s_shuttingDown;
                    s_shuttingDown = true;
                }

                // stopAll runs outside the lock, because after the flag is set neither add nor
                // remove changes the set.
                stopAll();
            }
        });
    }
}
