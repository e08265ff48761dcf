// Stand-in for Fetch 2 (com.tonyodev.fetch2:fetch2 / fetch2core), which no registry serves: a small
// working downloader (see Fetch.Impl).
package com.tonyodev.fetch2;

public enum Status {
    QUEUED,
    DOWNLOADING,
    PAUSED,
    COMPLETED,
    CANCELLED,
    FAILED,
    DELETED
}
