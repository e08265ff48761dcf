package io.realm;

/**
 * Stand-in for io.realm.RealmModel (Realm Java 10.x): marker interface of the model classes.
 */
public interface RealmModel {
}
