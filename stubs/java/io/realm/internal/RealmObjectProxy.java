package io.realm.internal;

/**
 * Stand-in for io.realm.internal.RealmObjectProxy (Realm Java 10.x), the interface of the proxy
 * classes Realm's annotation processor generates. The stand-in stores the model objects
 * themselves, so no object implements it.
 */
public interface RealmObjectProxy {
    void realm$injectObjectContext();
}
