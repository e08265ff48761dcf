// Stand-in for Fetch 2 (com.tonyodev.fetch2:fetch2 / fetch2core), which no registry serves: a small
// working downloader (see Fetch.Impl).
package com.tonyodev.fetch2;

/** Which networks a download may run on; WIFI_ONLY downloads wait in QUEUED until Wi-Fi is up. */
public enum NetworkType {
    ALL,
    WIFI_ONLY
}
