package io.realm.exceptions;

/**
 * Stand-in for io.realm.exceptions.RealmFileException (Realm Java 10.x): thrown when the Realm
 * file cannot be read or written.
 */
public class RealmFileException extends RuntimeException {
    public RealmFileException(String message, Throwable cause) {
        super(message, cause);
    }
}
