// Stand-in for Fetch 2 (com.tonyodev.fetch2:fetch2 / fetch2core), which no registry serves: a small
// working downloader (see Fetch.Impl).
package com.tonyodev.fetch2;

import android.net.Uri;

import com.tonyodev.fetch2core.Extras;

/** A snapshot of one download, as handed to FetchNotificationManager.postDownloadUpdate. */
public interface Download {

    int getId();

    String getNamespace();

    String getUrl();

    String getFile();

    Uri getFileUri();

    int getGroup();

    Status getStatus();

    /** 0..100, or -1 while the total size is unknown. */
    int getProgress();

    /** Estimated time left, or -1 when unknown. */
    long getEtaInMilliSeconds();

    long getDownloadedBytesPerSecond();

    /** Total size in bytes, or -1 when unknown. */
    long getTotal();

    long getDownloaded();

    Extras getExtras();
}
