// Stand-in for Fetch 2 (com.tonyodev.fetch2:fetch2 / fetch2core), which no registry serves: a small
// working downloader (see Fetch.Impl).
package com.tonyodev.fetch2;

/** Why an enqueue was refused. */
public enum Error {
    /** A download with the same id is already queued, running or paused. */
    REQUEST_ALREADY_EXIST
}
