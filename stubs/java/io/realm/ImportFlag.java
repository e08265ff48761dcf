package io.realm;

/**
 * Stand-in for io.realm.ImportFlag (Realm Java 10.x). The code passes no flags, so none are
 * defined.
 */
public enum ImportFlag {
}
