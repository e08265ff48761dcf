/*
 * Routes Realm's per-model operations for its single model class, AuthData, to the static methods
 * of sanity_itunespodcastcollector_podcast_data_AuthDataRealmProxy. Each method compares the
 * incoming class, object class or class name with AuthData, then either delegates or throws the
 * exception built by getMissingProxyClassException. Objects are resolved to their model class by
 * taking the superclass when they are proxies, so managed and unmanaged instances reach the same
 * branch. The only state is the fixed model-class set and, inside newInstance, the shared object
 * context that is set before the proxy is built and cleared afterwards.
 */
package io.realm;

import android.util.JsonReader;

import io.realm.annotations.RealmModule;
import io.realm.internal.ColumnInfo;
import io.realm.internal.OsObjectSchemaInfo;
import io.realm.internal.OsSchemaInfo;
import io.realm.internal.RealmObjectProxy;
import io.realm.internal.RealmProxyMediator;
import io.realm.internal.Row;

import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Gives Realm access to the proxy of this module's only model class,
 * {@link sanity.itunespodcastcollector.podcast.data.AuthData}.
 */
@RealmModule
class LibraryModuleMediator extends RealmProxyMediator {

    /**
     * Holds exactly one class, AuthData. It is wrapped as unmodifiable so callers cannot change
     * the set that getModelClasses hands out.
     */
    private static final Set<Class<? extends RealmModel>> MODEL_CLASSES;
    static {
        Set<Class<? extends RealmModel>> modelClasses = new HashSet<>(1);
        modelClasses.add(sanity.itunespodcastcollector.podcast.data.AuthData.class);
        MODEL_CLASSES = Collections.unmodifiableSet(modelClasses);
    }

    /**
     * Reports AuthData as a non-embedded type; any other class throws instead of returning false.
     */
    @Override
    public <E extends RealmModel> boolean isEmbedded(Class<E> clazz) {
        if (clazz.equals(sanity.itunespodcastcollector.podcast.data.AuthData.class)) {
            return false;
        } else {
            throw getMissingProxyClassException(clazz);
        }
    }

    /**
     * Builds a fresh one-entry map on each call, pairing AuthData with the schema its proxy
     * expects.
     */
    @Override
    public Map<Class<? extends RealmModel>, OsObjectSchemaInfo> getExpectedObjectSchemaInfoMap() {
        Map<Class<? extends RealmModel>, OsObjectSchemaInfo> infoMap = new HashMap<>(1);
        infoMap.put(sanity.itunespodcastcollector.podcast.data.AuthData.class, sanity_itunespodcastcollector_podcast_data_AuthDataRealmProxy.getExpectedObjectSchemaInfo());
        return infoMap;
    }

    /**
     * Delegates column-info creation for AuthData to its proxy, which reads from the given schema
     * info; any other class throws.
     */
    @Override
    public ColumnInfo createColumnInfo(Class<? extends RealmModel> clazz, OsSchemaInfo schemaInfo) {
        checkClass(clazz);

        if (clazz.equals(sanity.itunespodcastcollector.podcast.data.AuthData.class)) {
            return sanity_itunespodcastcollector_podcast_data_AuthDataRealmProxy.createColumnInfo(schemaInfo);
        } else {
            throw getMissingProxyClassException(clazz);
        }
    }

    /**
     * Returns the fixed name "AuthData", the same string getClazzImpl accepts, so the two methods
     * map between the class and its name in both directions.
     */
    @Override
    public String getSimpleClassNameImpl(Class<? extends RealmModel> clazz) {
        checkClass(clazz);

        if (clazz.equals(sanity.itunespodcastcollector.podcast.data.AuthData.class)) {
            return "AuthData";
        } else {
            throw getMissingProxyClassException(clazz);
        }
    }

    /**
     * Builds a managed AuthData proxy bound to the given realm, row and column info.
     */
    @Override
    public <E extends RealmModel> E newInstance(Class<E> clazz, Object baseRealm, Row row, ColumnInfo columnInfo, boolean acceptDefaultValue, List<String> excludeFields) {
        // The realm, row, column info, default-value flag and excluded fields reach the proxy
        // through this shared context, because its constructor is called with no arguments.
        final BaseRealm.RealmObjectContext objectContext = BaseRealm.objectContext.get();
        try {
            objectContext.set((BaseRealm) baseRealm, row, columnInfo, acceptDefaultValue, excludeFields);
            checkClass(clazz);

            if (clazz.equals(sanity.itunespodcastcollector.podcast.data.AuthData.class)) {
                return clazz.cast(new sanity_itunespodcastcollector_podcast_data_AuthDataRealmProxy());
            } else {
                throw getMissingProxyClassException(clazz);
            }
        } finally {
            // Clearing in finally runs on success and also when checkClass or the class lookup
            // throws, so the context never carries these values into a later call.
            objectContext.clear();
        }
    }

    @Override
    public Set<Class<? extends RealmModel>> getModelClasses() {
        return MODEL_CLASSES;
    }

    /**
     * Matching uses String.equals, so only the exact, case-sensitive name "AuthData" succeeds;
     * "authdata" or a package-qualified name throws.
     */
    @Override
    public Class<? extends RealmModel> getClazzImpl(String className) {
        checkClassName(className);

        if (className.equals("AuthData")) {
            return sanity.itunespodcastcollector.podcast.data.AuthData.class;
        } else {
            throw getMissingProxyClassException(className);
        }
    }

    /**
     * The copy starts at depth 0 and is bounded by maxDepth. The caller's cache is passed to the
     * proxy as given.
     */
    @Override
    public <E extends RealmModel> E createDetachedCopy(E realmObject, int maxDepth, Map<RealmModel, RealmObjectProxy.CacheData<RealmModel>> cache) {
        // Assumes realmObject is a proxy, whose superclass is AuthData. A plain AuthData instance
        // has a different superclass and reaches the exception branch.
        Class<?> clazz = realmObject.getClass().getSuperclass();

        if (clazz.equals(sanity.itunespodcastcollector.podcast.data.AuthData.class)) {
            //noinspection unchecked
            return (E) clazz.cast(sanity_itunespodcastcollector_podcast_data_AuthDataRealmProxy.createDetachedCopy((sanity.itunespodcastcollector.podcast.data.AuthData) realmObject, 0, maxDepth, cache));
        } else {
            throw getMissingProxyClassException(clazz);
        }
    }

    @Override
    public boolean hasPrimaryKeyImpl(Class<? extends RealmModel> clazz) {
        // Uses isAssignableFrom rather than equals, so AuthData and any subclass, including its
        // proxy class, return true. Any other class returns false instead of throwing.
        return sanity.itunespodcastcollector.podcast.data.AuthData.class.isAssignableFrom(clazz);
    }

    /**
     * Delegates creating or updating an AuthData from JSON to the proxy, forwarding the update
     * flag as given; a JSONException propagates to the caller.
     */
    @Override
    public <E extends RealmModel> E createOrUpdateUsingJsonObject(Class<E> clazz, Realm realm, JSONObject json, boolean update)
        throws JSONException
    {
        checkClass(clazz);
        if (clazz.equals(sanity.itunespodcastcollector.podcast.data.AuthData.class)) {
            return clazz.cast(sanity_itunespodcastcollector_podcast_data_AuthDataRealmProxy.createOrUpdateUsingJsonObject(realm, json, update));
        } else {
            throw getMissingProxyClassException(clazz);
        }
    }

    /**
     * Reads one AuthData from the stream through the proxy; an IOException from the reader
     * propagates to the caller.
     */
    @Override
    public <E extends RealmModel> E createUsingJsonStream(Class<E> clazz, Realm realm, JsonReader reader)
        throws IOException
    {
        checkClass(clazz);
        if (clazz.equals(sanity.itunespodcastcollector.podcast.data.AuthData.class)) {
            return clazz.cast(sanity_itunespodcastcollector_podcast_data_AuthDataRealmProxy.createUsingJsonStream(realm, reader));
        } else {
            throw getMissingProxyClassException(clazz);
        }
    }

    @Override
    public <E extends RealmModel> E copyOrUpdate(Realm realm, E obj, boolean update, Map<RealmModel, RealmObjectProxy> cache, Set<ImportFlag> flags) {
        // Resolves the model class: a proxy yields its superclass and a plain object yields its
        // own class, so both managed and unmanaged AuthData instances match below.
        Class<?> clazz = (obj instanceof RealmObjectProxy) ? obj.getClass().getSuperclass() : obj.getClass();

        if (clazz.equals(sanity.itunespodcastcollector.podcast.data.AuthData.class)) {
            // Column info is taken from the realm's schema and cast to the proxy's
            // AuthDataColumnInfo type before copyOrUpdate receives it.
            sanity_itunespodcastcollector_podcast_data_AuthDataRealmProxy.AuthDataColumnInfo columnInfo =
                    (sanity_itunespodcastcollector_podcast_data_AuthDataRealmProxy.AuthDataColumnInfo) realm.getSchema().getColumnInfo(sanity.itunespodcastcollector.podcast.data.AuthData.class);
            //noinspection unchecked
            return (E) clazz.cast(sanity_itunespodcastcollector_podcast_data_AuthDataRealmProxy.copyOrUpdate(realm, columnInfo, (sanity.itunespodcastcollector.podcast.data.AuthData) obj, update, cache, flags));
        } else {
            throw getMissingProxyClassException(clazz);
        }
    }

    @Override
    public long insert(Realm realm, RealmModel object, Map<RealmModel, Long> cache) {
        // Uses the same class resolution as copyOrUpdate and returns the proxy's long result
        // unchanged.
        Class<?> clazz = (object instanceof RealmObjectProxy) ? object.getClass().getSuperclass() : object.getClass();

        if (clazz.equals(sanity.itunespodcastcollector.podcast.data.AuthData.class)) {
            return sanity_itunespodcastcollector_podcast_data_AuthDataRealmProxy.insert(realm, (sanity.itunespodcastcollector.podcast.data.AuthData) object, cache);
        } else {
            throw getMissingProxyClassException(clazz);
        }
    }

    /**
     * Writes a collection whose first element decides the target class; an empty collection writes
     * nothing.
     */
    @Override
    public void insert(Realm realm, Collection<? extends RealmModel> objects) {
        Iterator<? extends RealmModel> iterator = objects.iterator();
        RealmModel object = null;
        // The cache is sized to the collection and shared by the single insert and the batch
        // insert that follows it.
        Map<RealmModel, Long> cache = new HashMap<>(objects.size());
        if (iterator.hasNext()) {
            // The first object is inserted on its own, the remaining ones in one batch.
            object = iterator.next();
theReturn:
            {
                Class<?> clazz = (object instanceof RealmObjectProxy) ? object.getClass().getSuperclass() : object.getClass();
                if (clazz.equals(sanity.itunespodcastcollector.podcast.data.AuthData.class)) {
                    sanity_itunespodcastcollector_podcast_data_AuthDataRealmProxy.insert(realm, (sanity.itunespodcastcollector.podcast.data.AuthData) object, cache);
                    // Only the remaining elements reach the batch call, because the iterator has
                    // already moved past the first. For three objects, the first goes through the
                    // single insert, and the second and third go through the iterator overload.
                    if (iterator.hasNext()) {
                        if (clazz.equals(sanity.itunespodcastcollector.podcast.data.AuthData.class)) {
                            sanity_itunespodcastcollector_podcast_data_AuthDataRealmProxy.insert(realm, iterator, cache);
                        } else {
                            throw getMissingProxyClassException(clazz);
                        }
                        // Leaves the labelled block; when there are no further elements, the block
                        // ends the same way.
                        break theReturn;
                    }
                } else {
                    throw getMissingProxyClassException(clazz);
                }
            }
        }
    }

    /**
     * Works like the single-object insert but calls the proxy's insertOrUpdate and returns its
     * long result.
     */
    @Override
    public long insertOrUpdate(Realm realm, RealmModel obj, Map<RealmModel, Long> cache) {
        Class<?> clazz = (obj instanceof RealmObjectProxy) ? obj.getClass().getSuperclass() : obj.getClass();

        if (clazz.equals(sanity.itunespodcastcollector.podcast.data.AuthData.class)) {
            return sanity_itunespodcastcollector_podcast_data_AuthDataRealmProxy.insertOrUpdate(realm, (sanity.itunespodcastcollector.podcast.data.AuthData) obj, cache);
        } else {
            throw getMissingProxyClassException(clazz);
        }
    }

    /**
     * Follows the same first-then-batch order as the collection insert, using insertOrUpdate for
     * both steps with one shared cache.
     */
    @Override
    public void insertOrUpdate(Realm realm, Collection<? extends RealmModel> objects) {
        Iterator<? extends RealmModel> iterator = objects.iterator();
        RealmModel object = null;
        Map<RealmModel, Long> cache = new HashMap<>(objects.size());
        if (iterator.hasNext()) {
            // The first object is written on its own, the remaining ones in one batch.
            object = iterator.next();
theReturn:
            {
                Class<?> clazz = (object instanceof RealmObjectProxy) ? object.getClass().getSuperclass() : object.getClass();
                if (clazz.equals(sanity.itunespodcastcollector.podcast.data.AuthData.class)) {
                    sanity_itunespodcastcollector_podcast_data_AuthDataRealmProxy.insertOrUpdate(realm, (sanity.itunespodcastcollector.podcast.data.AuthData) object, cache);
                    if (iterator.hasNext()) {

                        if (clazz.equals(sanity.itunespodcastcollector.podcast.data.AuthData.class)) {
                            sanity_itunespodcastcollector_podcast_data_AuthDataRealmProxy.insertOrUpdate(realm, iterator, cache);
                        } else {
                            throw getMissingProxyClassException(clazz);
                        }
                        break theReturn;
                    }
                } else {
                    throw getMissingProxyClassException(clazz);
                }
            }
        }
    }

    /**
     * Returns a constant true; nothing else in this class reads it.
     */
    @Override
    public boolean transformerApplied() {
        return true;
    }

    @Override
    public <E extends RealmModel> void updateEmbeddedObject(Realm realm, E unmanagedObject, E managedObject, Map<RealmModel, RealmObjectProxy> cache, Set<ImportFlag> flags) {
        // Taking the superclass expects managedObject to be a proxy. AuthData is not embedded,
        // which matches isEmbedded, so every path here throws.
        Class<?> clazz = managedObject.getClass().getSuperclass();

        if (clazz.equals(sanity.itunespodcastcollector.podcast.data.AuthData.class)) {
            throw getNotEmbeddedClassException("sanity.itunespodcastcollector.podcast.data.AuthData");
        } else {
            throw getMissingProxyClassException(clazz);
        }
    }
}
