/*
 * Holds, for each file path, one shared in-memory store of model objects that the Realm instances
 * opened for that path all use. open creates the store, or reloads it from the file when no
 * instance is open and the file has changed, and tracks the open instances; upsert and commit copy
 * objects in, delete unlinks them, and detach makes deep copies out. Model fields are reached
 * through a reflective field map cached per class.
 */
package io.realm;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantLock;

import io.realm.annotations.Ignore;
import io.realm.annotations.PrimaryKey;

/**
 * Part of the io.realm stand-in (Realm Java keeps the open instances of each file in a class of
 * this name): the store of one Realm file, shared by all its instances. It holds the stored model
 * objects per class, is read from the file when first opened (RealmFile, which also migrates)
 * and written back at every commit. Model fields are read and written by reflection: every field
 * up to RealmObject except static, transient and @Ignore ones and types Realm cannot store.
 */
final class RealmCache {
    private static final Map<String, RealmCache> caches = new HashMap<>();
    private static final Map<Class<?>, Map<String, Field>> fieldsByClass = new ConcurrentHashMap<>();

    final RealmConfiguration configuration;
    final ReentrantLock writeLock = new ReentrantLock();
    final Map<Class<?>, List<RealmModel>> tables = new LinkedHashMap<>();
    private final List<Realm> instances = new ArrayList<>();
    private long fileModified = -1;
    private long fileLength = -1;
    String written;

    private RealmCache(RealmConfiguration configuration) {
        this.configuration = configuration;
    }

    /**
     * The file is read again when no instance is open and it has changed since it was last
     * read or written (e.g. a restored backup).
     */
    static synchronized Realm open(RealmConfiguration configuration) {
        RealmCache cache = caches.get(configuration.getPath());
        if (cache == null || (cache.instances.isEmpty() && cache.fileChanged())) {
            if (cache != null)
                cache.invalidate();
            caches.remove(configuration.getPath());
            cache = new RealmCache(configuration);
            RealmFile.load(cache);
            caches.put(configuration.getPath(), cache);
        }
        Realm realm = new Realm(configuration, cache);
        cache.instances.add(realm);
        return realm;
    }

    static synchronized int instanceCount(RealmConfiguration configuration) {
        RealmCache cache = caches.get(configuration.getPath());
        return cache == null ? 0 : cache.instances.size();
    }

    static synchronized boolean delete(RealmConfiguration configuration) {
        RealmCache cache = caches.remove(configuration.getPath());
        if (cache != null) {
            if (!cache.instances.isEmpty()) {
                caches.put(configuration.getPath(), cache);
                throw new IllegalStateException("It's not allowed to delete the file associated with an open Realm. Remaining open Realms: " + cache.instances.size());
            }
            cache.invalidate();
        }
        // Only the single file at the configuration's path is removed; Realm's deleteRealm also
        // removes the lock, note and management files kept beside it.
        File file = new File(configuration.getPath());
        return !file.exists() || file.delete();
    }

    void release(BaseRealm realm) {
        synchronized (RealmCache.class) {
            instances.remove(realm);
        }
    }

    /**
     * An open instance, the calling thread's if it has one.
     */
    Realm openInstance() {
        synchronized (RealmCache.class) {
            for (Realm realm : instances)
                if (realm.thread == Thread.currentThread())
                    return realm;
            return instances.isEmpty() ? null : instances.get(0);
        }
    }

    void stampFile(File file) {
        fileModified = file.lastModified();
        fileLength = file.length();
    }

    private boolean fileChanged() {
        File file = new File(configuration.getPath());
        return file.lastModified() != fileModified || file.length() != fileLength;
    }

    private synchronized void invalidate() {
        for (List<RealmModel> table : tables.values())
            for (RealmModel object : table)
                ((RealmObject) object).deleted = true;
    }

    List<RealmModel> table(Class<?> clazz) {
        return tables.computeIfAbsent(clazz, key -> new ArrayList<>());
    }

    @SuppressWarnings("unchecked")
    synchronized <E> List<E> snapshot(Class<E> clazz) {
        return new ArrayList<>((List<E>) table(clazz));
    }

    private boolean isStored(Object object) {
        return object instanceof RealmObject && ((RealmObject) object).cache == this && !((RealmObject) object).deleted;
    }

    /**
     * Stores a copy of the object, or updates the stored object with the same @PrimaryKey; linked
     * objects are stored the same way. Returns the stored object.
     */
    synchronized RealmModel upsert(RealmModel object, Map<Object, Object> done) {
        // No write transaction is checked here, so a copy is stored even outside one; Realm's
        // copyToRealmOrUpdate throws IllegalStateException when called outside a write
        // transaction.
        if (object == null || isStored(object))
            return object;
        RealmModel stored = (RealmModel) done.get(object);
        if (stored != null)
            return stored;
        List<RealmModel> table = table(object.getClass());
        // With no @PrimaryKey field, no stored row is matched, so each call adds a new stored
        // copy; Realm's copyToRealmOrUpdate throws IllegalArgumentException for a class without a
        // primary key.
        Field key = primaryKey(object.getClass());
        for (int i = 0; key != null && stored == null && i < table.size(); i++)
            if (Objects.equals(read(key, table.get(i)), read(key, object)))
                stored = table.get(i);
        boolean added = stored == null;
        if (added)
            stored = newInstance(object.getClass());
        done.put(object, stored);
        for (Field field : fields(object.getClass()).values())
            write(field, stored, storedValue(read(field, object), done));
        if (added) {
            ((RealmObject) stored).cache = this;
            table.add(stored);
        }
        return stored;
    }

    private Object storedValue(Object value, Map<Object, Object> done) {
        if (value instanceof RealmObject && ((RealmObject) value).deleted)
            return null;
        if (value instanceof RealmModel)
            return upsert((RealmModel) value, done);
        if (value instanceof RealmList) {
            RealmList<Object> list = new RealmList<>();
            for (Object element : (List<?>) value) {
                Object stored = storedValue(element, done);
                if (stored != null)
                    list.add(stored);
            }
            return list;
        }
        return value instanceof Date ? new Date(((Date) value).getTime()) : value;
    }

    /**
     * Deletes the stored objects among these; links to them become null and lists drop them.
     */
    synchronized void delete(Collection<? extends RealmModel> objects) {
        Set<Object> gone = Collections.newSetFromMap(new IdentityHashMap<>());
        for (RealmModel object : objects)
            if (isStored(object)) {
                ((RealmObject) object).deleted = true;
                gone.add(object);
            }
        if (gone.isEmpty())
            return;
        for (List<RealmModel> table : tables.values()) {
            table.removeIf(gone::contains);
            for (RealmModel object : table)
                for (Field field : fields(object.getClass()).values()) {
                    Object value = read(field, object);
                    if (gone.contains(value))
                        write(field, object, null);
                    else if (value instanceof List)
                        ((List<?>) value).removeIf(gone::contains);
                }
        }
    }

    /**
     * Objects that the transaction linked to stored objects (setters, RealmList.add) are stored
     * too, then the whole store is written to the file.
     */
    synchronized void commit() {
        Map<Object, Object> done = new IdentityHashMap<>();
        for (List<RealmModel> table : new ArrayList<>(tables.values()))
            for (RealmModel object : new ArrayList<>(table))
                for (Field field : fields(object.getClass()).values()) {
                    Object value = read(field, object);
                    if (value instanceof RealmModel && !isStored(value))
                        write(field, object, storedValue(value, done));
                    else if (value instanceof RealmList) {
                        @SuppressWarnings("unchecked")
                        List<Object> list = (List<Object>) value;
                        for (int i = 0; i < list.size(); i++)
                            if (!isStored(list.get(i)))
                                list.set(i, storedValue(list.get(i), done));
                        list.removeIf(Objects::isNull);
                    }
                }
        RealmFile.save(this);
    }

    /**
     * A detached deep copy; objects linked twice are copied once.
     */
    static Object detach(Object value, Map<Object, Object> done) {
        if (value instanceof RealmModel) {
            Object copy = done.get(value);
            if (copy == null) {
                copy = newInstance(value.getClass());
                done.put(value, copy);
                for (Field field : fields(value.getClass()).values())
                    write(field, copy, detach(read(field, value), done));
            }
            return copy;
        }
        if (value instanceof RealmList) {
            RealmList<Object> list = new RealmList<>();
            for (Object element : (List<?>) value)
                list.add(detach(element, done));
            return list;
        }
        return value instanceof Date ? new Date(((Date) value).getTime()) : value;
    }

    /**
     * The values at a field path, following links and every element of a list.
     */
    static List<Object> values(Object object, String path) {
        List<Object> found = new ArrayList<>();
        collect(object, path.split("\\."), 0, found);
        return found;
    }

    private static void collect(Object object, String[] path, int index, List<Object> found) {
        Object value;
        if (object instanceof DynamicRealmObject) {
            value = ((DynamicRealmObject) object).values.get(path[index]);
        } else {
            Field field = fields(object.getClass()).get(path[index]);
            if (field == null)
                throw new IllegalArgumentException("Invalid query: field '" + path[index] + "' not found in class '" + object.getClass().getSimpleName() + "'.");
            value = read(field, object);
        }
        if (index == path.length - 1)
            found.add(value);
        else if (value instanceof List)
            for (Object element : (List<?>) value)
                collect(element, path, index + 1, found);
        else if (value != null)
            collect(value, path, index + 1, found);
    }

    static boolean sameValue(Object stored, Object value) {
        if (stored instanceof Number && value instanceof Number)
            return ((Number) stored).longValue() == ((Number) value).longValue()
                    && ((Number) stored).doubleValue() == ((Number) value).doubleValue();
        return Objects.equals(stored, value);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    static int compare(Object a, Object b) {
        if (a == null || b == null)
            return a == b ? 0 : (a == null ? -1 : 1);
        if (a instanceof Number && b instanceof Number)
            return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        return ((Comparable) a).compareTo(b);
    }

    static Map<String, Field> fields(Class<?> clazz) {
        return fieldsByClass.computeIfAbsent(clazz, key -> {
            Map<String, Field> fields = new LinkedHashMap<>();
            for (Class<?> c = key; c != RealmObject.class && c != Object.class; c = c.getSuperclass())
                for (Field field : c.getDeclaredFields()) {
                    Class<?> type = field.getType();
                    // Fields of a type that cannot be stored are skipped silently and never
                    // persisted, where Realm rejects such a model class when building rather than
                    // at run time.
                    if ((field.getModifiers() & (Modifier.STATIC | Modifier.TRANSIENT)) != 0 || field.isAnnotationPresent(Ignore.class)
                            || !(type.isPrimitive() || type == String.class || type == Boolean.class || type == Date.class
                            || Number.class.isAssignableFrom(type) || RealmModel.class.isAssignableFrom(type) || type == RealmList.class))
                        continue;
                    field.setAccessible(true);
                    fields.put(field.getName(), field);
                }
            return fields;
        });
    }

    private static Field primaryKey(Class<?> clazz) {
        for (Field field : fields(clazz).values())
            if (field.isAnnotationPresent(PrimaryKey.class))
                return field;
        return null;
    }

    static Object read(Field field, Object object) {
        try {
            return field.get(object);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    static void write(Field field, Object object, Object value) {
        if (value == null && field.getType().isPrimitive())
            return;
        try {
            field.set(object, value);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    static RealmModel newInstance(Class<?> clazz) {
        try {
            java.lang.reflect.Constructor<?> constructor = clazz.getDeclaredConstructor();
            constructor.setAccessible(true);
            return (RealmModel) constructor.newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Realm model " + clazz.getName() + " needs a no-argument constructor", e);
        }
    }
}
