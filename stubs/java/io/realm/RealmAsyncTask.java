package io.realm;

/**
 * Stand-in for io.realm.RealmAsyncTask (Realm Java 10.x): returned by
 * Realm.executeTransactionAsync; the code keeps no reference to it.
 */
public interface RealmAsyncTask {
}
