package io.realm;

/**
 * Stand-in for io.realm.Sort (Realm Java 10.x).
 */
public enum Sort {
    ASCENDING,
    DESCENDING
}
