package io.realm;

/**
 * Stand-in for io.realm.FieldAttribute (Realm Java 10.x), used by RealmObjectSchema.addField.
 */
public enum FieldAttribute {
    PRIMARY_KEY
}
