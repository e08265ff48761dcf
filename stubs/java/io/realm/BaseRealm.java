package io.realm;

import java.io.Closeable;

/**
 * Stand-in for io.realm.BaseRealm (Realm Java 10.x): what Realm and DynamicRealm share. One write
 * transaction at a time per file: beginTransaction takes the store's write lock (a thread that
 * already holds it through another instance is let in) and commitTransaction releases it.
 */
public abstract class BaseRealm implements Closeable {
    final RealmConfiguration configuration;
    final RealmCache cache;
    final Thread thread = Thread.currentThread();
    private boolean inTransaction;
    private boolean closed;

    BaseRealm(RealmConfiguration configuration, RealmCache cache) {
        this.configuration = configuration;
        this.cache = cache;
    }

    public void beginTransaction() {
        if (inTransaction)
            throw new IllegalStateException("The Realm is already in a write transaction in " + getPath());
        cache.writeLock.lock();
        inTransaction = true;
    }

    public void commitTransaction() {
        if (!inTransaction)
            throw new IllegalStateException("Changing Realm data can only be done from inside a transaction.");
        try {
            onCommit();
        } finally {
            inTransaction = false;
            cache.writeLock.unlock();
        }
    }

    /**
     * Ends the transaction without writing the file. Changes already made to stored objects are
     * not rolled back: they stay in memory and are written by the next commit.
     */
    public void cancelTransaction() {
        if (!inTransaction)
            throw new IllegalStateException("Can't cancel a non existing write transaction.");
        inTransaction = false;
        cache.writeLock.unlock();
    }

    void onCommit() {
    }

    public boolean isInTransaction() {
        return inTransaction;
    }

    public String getPath() {
        return configuration.getPath();
    }

    public boolean isClosed() {
        return closed;
    }

    @Override
    public void close() {
        if (closed)
            return;
        if (inTransaction)
            cancelTransaction();
        closed = true;
        cache.release(this);
    }
}
