// Stand-in for Fetch 2 (com.tonyodev.fetch2:fetch2 / fetch2core), which no registry serves: a small
// working downloader (see Fetch.Impl).
package com.tonyodev.fetch2;

import android.content.Context;

/**
 * Unlike Fetch's own configuration, only these four settings exist. There are no options for the
 * HTTP client, retries or logging.
 */
public class FetchConfiguration {

    final Context context;
    final int downloadConcurrentLimit;
    final String namespace;
    final FetchNotificationManager notificationManager;

    private FetchConfiguration(Builder builder) {
        context = builder.context;
        downloadConcurrentLimit = builder.downloadConcurrentLimit;
        namespace = builder.namespace;
        notificationManager = builder.notificationManager;
    }

    public static class Builder {
        private final Context context;
        private int downloadConcurrentLimit = 1;
        private String namespace = "LibGlobalFetchLib";
        private FetchNotificationManager notificationManager;

        public Builder(Context context) {
            this.context = context.getApplicationContext();
        }

        public Builder setDownloadConcurrentLimit(int downloadConcurrentLimit) {
            this.downloadConcurrentLimit = downloadConcurrentLimit;
            return this;
        }

        public Builder setNamespace(String namespace) {
            this.namespace = namespace;
            return this;
        }

        public Builder setNotificationManager(FetchNotificationManager notificationManager) {
            this.notificationManager = notificationManager;
            return this;
        }

        public FetchConfiguration build() {
            return new FetchConfiguration(this);
        }
    }
}
