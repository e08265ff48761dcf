// Stand-in for Fetch 2 (com.tonyodev.fetch2:fetch2 / fetch2core), which no registry serves: a small
// working downloader (see Fetch.Impl).
package com.tonyodev.fetch2;

import com.tonyodev.fetch2core.Extras;

import java.util.Collections;

/** What to download (url) and where to (file). The id follows from the two. */
public class Request {

    final String url;
    final String file;
    private final int id;
    Priority priority = Priority.NORMAL;
    NetworkType networkType = NetworkType.ALL;
    Extras extras = new Extras(Collections.emptyMap());

    public Request(String url, String file) {
        this.url = url;
        this.file = file;
        this.id = 31 * String.valueOf(url).hashCode() + String.valueOf(file).hashCode();
    }

    public int getId() {
        return id;
    }

    public void setPriority(Priority priority) {
        this.priority = priority;
    }

    public void setNetworkType(NetworkType networkType) {
        this.networkType = networkType;
    }

    public void setExtras(Extras extras) {
        this.extras = extras;
    }
}
