package io.realm;

import java.util.Collections;

/**
 * Stand-in for io.realm.RealmObject (Realm Java 10.x), base class of the model classes. A managed
 * object is the instance kept in its Realm's store (RealmCache); deleting it makes it invalid.
 */
public abstract class RealmObject implements RealmModel {
    transient RealmCache cache;
    transient Realm realm;
    transient boolean deleted;

    public final boolean isManaged() {
        return cache != null;
    }

    public final boolean isValid() {
        return !deleted;
    }

    /**
     * The open Realm this object is read through, preferring the calling thread's instance.
     */
    public final Realm getRealm() {
        Realm open = cache != null && (realm == null || realm.isClosed()) ? cache.openInstance() : null;
        if (open != null)
            realm = open;
        return realm;
    }

    public final void deleteFromRealm() {
        if (cache == null)
            throw new IllegalArgumentException("Object not managed by Realm, so it cannot be removed.");
        if (deleted)
            throw new IllegalStateException("Object malformed: missing object in Realm.");
        cache.delete(Collections.singletonList(this));
    }

    public static boolean isManaged(RealmModel object) {
        return object instanceof RealmObject && ((RealmObject) object).isManaged();
    }

    public static boolean isValid(RealmModel object) {
        return !(object instanceof RealmObject) || ((RealmObject) object).isValid();
    }
}
