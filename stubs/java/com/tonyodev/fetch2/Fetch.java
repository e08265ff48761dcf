// Stand-in for Fetch 2 (com.tonyodev.fetch2:fetch2 / fetch2core), which no registry serves: a small
// working downloader (see Fetch.Impl).
package com.tonyodev.fetch2;

import com.tonyodev.fetch2core.Func;

/**
 * Downloads requests to files. Callbacks and notification updates arrive on the main thread.
 */
public interface Fetch {

    /** Queues the request; func gets it once queued, func2 an Error when refused. */
    Fetch enqueue(Request request, Func<Request> func, Func<Error> func2);

    /** Stops a queued or running download, keeping the partial file (status PAUSED). */
    Fetch pause(int id);

    /** Queues a paused download again; it continues from the partial file where the server allows. */
    Fetch resume(int id);

    /** Stops a queued, running or paused download and deletes its partial file (status CANCELLED). */
    Fetch cancel(int id);

    /** Queues a failed or cancelled download again. */
    Fetch retry(int id);

    /** Stops the download, deletes its file and forgets it (status DELETED). */
    Fetch delete(int id);

    /** Stops the download and forgets it, keeping the file. */
    Fetch remove(int id);

    class Impl {
        private Impl() {
        }

        /**
         * Instances with the same namespace share their downloads and download threads; updates
         * go to the notification manager of the latest configuration for that namespace.
         */
        public static Fetch getInstance(FetchConfiguration fetchConfiguration) {
            return FetchImpl.getInstance(fetchConfiguration);
        }
    }
}
