// Stand-in for Fetch 2 (com.tonyodev.fetch2:fetch2 / fetch2core), which no registry serves: the
// downloader behind Fetch.Impl.getInstance. Each download runs over HttpURLConnection on a
// thread pool sized by the configuration's concurrency limit.
package com.tonyodev.fetch2;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.tonyodev.fetch2core.Extras;
import com.tonyodev.fetch2core.Func;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

final class FetchImpl implements Fetch {

    /**
     * Downloads live only in this in-memory map, unlike Fetch, which stores them in a database. A
     * new process therefore starts with no downloads, and pause, resume, retry and the other
     * id-based calls do nothing for ids from an earlier run.
     */
    private static final Map<String, Core> CORES = new HashMap<>();

    private final Core core;

    private FetchImpl(Core core) {
        this.core = core;
    }

    static synchronized Fetch getInstance(FetchConfiguration configuration) {
        Core core = CORES.get(configuration.namespace);
        if (core == null) {
            core = new Core(configuration);
            CORES.put(configuration.namespace, core);
        }
        core.notificationManager = configuration.notificationManager;
        return new FetchImpl(core);
    }

    @Override
    public Fetch enqueue(Request request, Func<Request> func, Func<Error> func2) {
        synchronized (core) {
            Item existing = core.items.get(request.getId());
            if (existing != null && existing.isActive()) {
                if (func2 != null) core.main.post(() -> func2.call(Error.REQUEST_ALREADY_EXIST));
                return this;
            }
            Item item = new Item(core.namespace, request);
            core.items.put(item.id, item);
            if (func != null) core.main.post(() -> func.call(request));
            core.post(item);
            core.start(item, false);
        }
        return this;
    }

    @Override
    public Fetch pause(int id) {
        synchronized (core) {
            Item item = core.items.get(id);
            if (item == null || !(item.status == Status.QUEUED || item.status == Status.DOWNLOADING)) return this;
            core.stop(item, false);
            item.status = Status.PAUSED;
            core.post(item);
        }
        return this;
    }

    @Override
    public Fetch resume(int id) {
        synchronized (core) {
            Item item = core.items.get(id);
            if (item == null || item.status != Status.PAUSED) return this;
            item.status = Status.QUEUED;
            core.start(item, true);
            core.post(item);
        }
        return this;
    }

    @Override
    public Fetch cancel(int id) {
        synchronized (core) {
            Item item = core.items.get(id);
            if (item == null || !item.isActive()) return this;
            core.stop(item, true);
            item.status = Status.CANCELLED;
            item.downloaded = 0;
            core.post(item);
        }
        return this;
    }

    @Override
    public Fetch retry(int id) {
        synchronized (core) {
            Item item = core.items.get(id);
            if (item == null || !(item.status == Status.FAILED || item.status == Status.CANCELLED)) return this;
            item.status = Status.QUEUED;
            core.start(item, true);
            core.post(item);
        }
        return this;
    }

    @Override
    public Fetch delete(int id) {
        synchronized (core) {
            Item item = core.items.remove(id);
            if (item == null) return this;
            core.stop(item, true);
            item.status = Status.DELETED;
            core.post(item);
        }
        return this;
    }

    @Override
    public Fetch remove(int id) {
        synchronized (core) {
            // Unlike Fetch, which marks a removed download REMOVED and reports it, this stub posts
            // no update. The item's status is left as it was.
            Item item = core.items.remove(id);
            if (item != null) core.stop(item, false);
        }
        return this;
    }

    /** The downloads and threads of one namespace. */
    private static final class Core {
        final Context context;
        final String namespace;
        final ExecutorService executor;
        final Handler main = new Handler(Looper.getMainLooper());
        final Map<Integer, Item> items = new HashMap<>();
        volatile FetchNotificationManager notificationManager;

        Core(FetchConfiguration configuration) {
            context = configuration.context;
            namespace = configuration.namespace;
            int limit = Math.max(1, configuration.downloadConcurrentLimit);
            ThreadPoolExecutor pool = new ThreadPoolExecutor(limit, limit, 30, TimeUnit.SECONDS,
                    new LinkedBlockingQueue<>(), r -> {
                        Thread t = new Thread(r, "fetch-" + namespace);
                        t.setDaemon(true);
                        return t;
                    });
            pool.allowCoreThreadTimeOut(true);
            executor = pool;
        }

        /** Hands a snapshot of the item to the notification manager on the main thread. */
        void post(Item item) {
            Download snapshot = item.snapshot();
            FetchNotificationManager manager = notificationManager;
            if (manager != null) main.post(() -> manager.postDownloadUpdate(snapshot));
        }

        /** Caller holds the lock. */
        void start(Item item, boolean resume) {
            Worker worker = new Worker(this, item, resume);
            item.worker = worker;
            executor.execute(worker);
        }

        /** Caller holds the lock. Stops the item's worker; deleteFile also removes the file. */
        void stop(Item item, boolean deleteFile) {
            if (item.worker != null) item.worker.stopped = true;
            item.worker = null;
            if (deleteFile) new File(item.file).delete();
        }

        boolean networkAllowed(Item item) {
            if (item.networkType != NetworkType.WIFI_ONLY) return true;
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkCapabilities capabilities = cm == null ? null : cm.getNetworkCapabilities(cm.getActiveNetwork());
            return capabilities != null && capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI);
        }
    }

    /**
     * Downloads one item once; a pause, cancel or delete stops it. The file is opened and written
     * under the Core lock after checking stopped, so a stopped worker never touches the file again.
     */
    private static final class Worker implements Runnable {
        final Core core;
        final Item item;
        final boolean resume;
        volatile boolean stopped;

        Worker(Core core, Item item, boolean resume) {
            this.core = core;
            this.item = item;
            this.resume = resume;
        }

        @Override
        public void run() {
            File file = new File(item.file);
            HttpURLConnection connection = null;
            OutputStream out = null;
            try {
                if (stopped) return;
                // WIFI_ONLY downloads stay queued until Wi-Fi is the active network.
                while (!core.networkAllowed(item)) {
                    if (stopped) return;
                    SystemClock.sleep(3000);
                }
                long existing = resume && file.exists() ? file.length() : 0;
                connection = (HttpURLConnection) new URL(item.url).openConnection();
                connection.setConnectTimeout(20_000);
                connection.setReadTimeout(20_000);
                if (existing > 0) connection.setRequestProperty("Range", "bytes=" + existing + "-");
                int code = connection.getResponseCode();
                if (code / 100 != 2) throw new IOException("HTTP " + code + " for " + item.url);
                boolean append = existing > 0 && code == HttpURLConnection.HTTP_PARTIAL;
                long length = connection.getContentLengthLong();
                InputStream in = connection.getInputStream();
                synchronized (core) {
                    if (stopped) return;
                    File parent = file.getParentFile();
                    if (parent != null) parent.mkdirs();
                    out = new FileOutputStream(file, append);
                    item.downloaded = append ? existing : 0;
                    item.total = length < 0 ? -1 : item.downloaded + length;
                    item.startedAt = SystemClock.elapsedRealtime();
                    item.startedFrom = item.downloaded;
                    item.status = Status.DOWNLOADING;
                    core.post(item);
                }
                long lastPost = SystemClock.elapsedRealtime();
                byte[] buffer = new byte[16 * 1024];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    synchronized (core) {
                        if (stopped) return;
                        out.write(buffer, 0, n);
                        item.downloaded += n;
                        long now = SystemClock.elapsedRealtime();
                        if (now - lastPost >= 500) {
                            lastPost = now;
                            core.post(item);
                        }
                    }
                }
                out.close();
                synchronized (core) {
                    if (stopped) return;
                    if (item.total < 0) item.total = item.downloaded;
                    item.status = Status.COMPLETED;
                    item.worker = null;
                    core.post(item);
                }
            } catch (IOException | RuntimeException e) {
                synchronized (core) {
                    if (stopped) return;
                    item.status = Status.FAILED;
                    item.worker = null;
                    core.post(item);
                }
            } finally {
                if (out != null) {
                    try {
                        out.close();
                    } catch (IOException ignored) {
                    }
                }
                if (connection != null) connection.disconnect();
            }
        }
    }

    /** One download's state; guarded by its Core. */
    private static final class Item {
        final int id;
        final String namespace;
        final String url;
        final String file;
        final NetworkType networkType;
        final Extras extras;
        Status status = Status.QUEUED;
        long downloaded;
        long total = -1;
        long startedAt;
        long startedFrom;
        Worker worker;

        Item(String namespace, Request request) {
            this.id = request.getId();
            this.namespace = namespace;
            this.url = request.url;
            this.file = request.file;
            this.networkType = request.networkType;
            this.extras = request.extras;
        }

        boolean isActive() {
            return status == Status.QUEUED || status == Status.DOWNLOADING || status == Status.PAUSED;
        }

        Download snapshot() {
            long elapsed = SystemClock.elapsedRealtime() - startedAt;
            long speed = status == Status.DOWNLOADING && elapsed > 0 ? (downloaded - startedFrom) * 1000 / elapsed : 0;
            long eta = total > 0 && speed > 0 ? (total - downloaded) * 1000 / speed : -1;
            int progress = total > 0 ? (int) (downloaded * 100 / total) : -1;
            return new Snapshot(id, namespace, url, file, status, progress, eta, speed, total, downloaded, extras);
        }
    }

    private static final class Snapshot implements Download {
        private final int id;
        private final String namespace;
        private final String url;
        private final String file;
        private final Status status;
        private final int progress;
        private final long eta;
        private final long speed;
        private final long total;
        private final long downloaded;
        private final Extras extras;

        Snapshot(int id, String namespace, String url, String file, Status status, int progress,
                 long eta, long speed, long total, long downloaded, Extras extras) {
            this.id = id;
            this.namespace = namespace;
            this.url = url;
            this.file = file;
            this.status = status;
            this.progress = progress;
            this.eta = eta;
            this.speed = speed;
            this.total = total;
            this.downloaded = downloaded;
            this.extras = extras;
        }

        @Override public int getId() { return id; }
        @Override public String getNamespace() { return namespace; }
        @Override public String getUrl() { return url; }
        @Override public String getFile() { return file; }
        @Override public Uri getFileUri() { return Uri.fromFile(new File(file)); }
        /**
         * Always 0 here, whereas Fetch returns the group id set on the request.
         */
        @Override public int getGroup() { return 0; }
        @Override public Status getStatus() { return status; }
        @Override public int getProgress() { return progress; }
        @Override public long getEtaInMilliSeconds() { return eta; }
        @Override public long getDownloadedBytesPerSecond() { return speed; }
        @Override public long getTotal() { return total; }
        @Override public long getDownloaded() { return downloaded; }
        @Override public Extras getExtras() { return extras; }
    }
}
