package io.realm;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Stand-in for io.realm.RealmResults (Realm Java 10.x): the objects a query found, as a list
 * taken when the query ran.
 */
public class RealmResults<E> extends ArrayList<E> {
    private final BaseRealm realm;

    RealmResults(BaseRealm realm, Collection<E> objects) {
        super(objects);
        this.realm = realm;
    }

    public E first() {
        return get(0);
    }

    /**
     * Deletes the objects still valid and empties this list.
     */
    @SuppressWarnings("unchecked")
    public boolean deleteAllFromRealm() {
        List<RealmModel> valid = new ArrayList<>();
        for (E object : this)
            if (RealmObject.isValid((RealmModel) object))
                valid.add((RealmModel) object);
        realm.cache.delete(valid);
        clear();
        return !valid.isEmpty();
    }
}
