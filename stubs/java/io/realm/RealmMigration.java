package io.realm;

/**
 * Stand-in for io.realm.RealmMigration (Realm Java 10.x). Called by Realm.getInstance when the
 * stored schema version is older than the configuration's.
 */
public interface RealmMigration {
    void migrate(DynamicRealm realm, long oldVersion, long newVersion);
}
