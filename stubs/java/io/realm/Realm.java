package io.realm;

import android.content.Context;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for io.realm.Realm (Realm Java 10.x), whose native core only loads on Android
 * devices. Every instance of one configuration shares that file's store (RealmCache): the model
 * objects themselves, kept in memory, queried by field values, and written to the configuration's
 * file (getPath) at each commit, so the data survives a restart.
 */
public class Realm extends BaseRealm {
    static File defaultDirectory;

    Realm(RealmConfiguration configuration, RealmCache cache) {
        super(configuration, cache);
    }

    /**
     * Realm files go to the app's files directory, as on Android.
     */
    public static synchronized void init(Context context) {
        // Later calls may pass no context (as Realm allows once initialised): the directory stays.
        if (context != null)
            defaultDirectory = context.getFilesDir();
    }

    /**
     * Opens the file on first use; a file with an older schema version is migrated first.
     */
    public static Realm getInstance(RealmConfiguration configuration) {
        if (configuration == null)
            throw new IllegalArgumentException("A non-null RealmConfiguration must be provided");
        return RealmCache.open(configuration);
    }

    public static int getGlobalInstanceCount(RealmConfiguration configuration) {
        return RealmCache.instanceCount(configuration);
    }

    /**
     * The file is rewritten whole at every commit, so it holds no free space; compacting only
     * has to check that no instance is open, as Realm requires.
     */
    public static boolean compactRealm(RealmConfiguration configuration) {
        return RealmCache.instanceCount(configuration) == 0;
    }

    public static boolean deleteRealm(RealmConfiguration configuration) {
        return RealmCache.delete(configuration);
    }

    public <E extends RealmModel> RealmQuery<E> where(Class<E> clazz) {
        return new RealmQuery<>(this, () -> cache.snapshot(clazz));
    }

    public <E extends RealmModel> E copyToRealmOrUpdate(E object, ImportFlag... flags) {
        return clazzCast(cache.upsert(object, new IdentityHashMap<>()));
    }

    public <E extends RealmModel> List<E> copyToRealmOrUpdate(Iterable<E> objects, ImportFlag... flags) {
        List<E> result = new ArrayList<>();
        synchronized (cache) {
            Map<Object, Object> done = new IdentityHashMap<>();
            for (E object : objects)
                result.add(clazzCast(cache.upsert(object, done)));
        }
        return result;
    }

    public void insertOrUpdate(RealmModel object) {
        copyToRealmOrUpdate(object);
    }

    public void insertOrUpdate(Collection<? extends RealmModel> objects) {
        copyToRealmOrUpdate(new ArrayList<RealmModel>(objects));
    }

    /**
     * Returns a detached deep copy: linked objects and lists are copied too.
     */
    public <E extends RealmModel> E copyFromRealm(E realmObject) {
        checkValid(realmObject);
        return clazzCast(RealmCache.detach(realmObject, new IdentityHashMap<>()));
    }

    public <E extends RealmModel> List<E> copyFromRealm(Iterable<E> realmObjects) {
        List<E> result = new ArrayList<>();
        Map<Object, Object> done = new IdentityHashMap<>();
        for (E realmObject : realmObjects) {
            checkValid(realmObject);
            result.add(clazzCast(RealmCache.detach(realmObject, done)));
        }
        return result;
    }

    /**
     * Any exception from the transaction cancels it and is thrown on.
     */
    public void executeTransaction(Transaction transaction) {
        beginTransaction();
        try {
            transaction.execute(this);
            commitTransaction();
        } catch (Throwable e) {
            if (isInTransaction())
                cancelTransaction();
            throw e;
        }
    }

    /**
     * Runs the transaction on a background thread with its own instance.
     */
    public RealmAsyncTask executeTransactionAsync(Transaction transaction) {
        new Thread(() -> {
            Realm realm = getInstance(configuration);
            try {
                realm.executeTransaction(transaction);
            } finally {
                realm.close();
            }
        }, "RealmAsyncTransaction").start();
        return new RealmAsyncTask() {
        };
    }

    @Override
    void onCommit() {
        cache.commit();
    }

    private static void checkValid(RealmModel object) {
        if (!RealmObject.isManaged(object) || !RealmObject.isValid(object))
            throw new IllegalArgumentException("Only valid managed objects can be copied from Realm.");
    }

    @SuppressWarnings("unchecked")
    private static <E> E clazzCast(Object object) {
        return (E) object;
    }

    public interface Transaction {
        void execute(Realm realm);
    }
}
