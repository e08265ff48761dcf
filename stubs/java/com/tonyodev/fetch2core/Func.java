// Stand-in for Fetch 2 (com.tonyodev.fetch2:fetch2 / fetch2core), which no registry serves: a small
// working downloader (see Fetch.Impl).
package com.tonyodev.fetch2core;

/** A callback run on the main thread with one result. */
public interface Func<R> {
    void call(R result);
}
