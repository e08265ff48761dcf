package io.realm;

import java.util.List;

/**
 * Stand-in for io.realm.DynamicRealm (Realm Java 10.x): the stored data by class name, as a
 * migration sees it before it is turned into model objects (see RealmFile).
 */
public class DynamicRealm extends BaseRealm {
    private final RealmSchema schema;

    DynamicRealm(RealmConfiguration configuration, RealmCache cache, RealmSchema schema) {
        super(configuration, cache);
        this.schema = schema;
    }

    public RealmSchema getSchema() {
        return schema;
    }

    public RealmQuery<DynamicRealmObject> where(String className) {
        return new RealmQuery<>(this, () -> {
            RealmObjectSchema table = schema.get(className);
            if (table == null)
                throw new IllegalArgumentException("Class does not exist in the Realm: " + className);
            return table.rows;
        });
    }

    /**
     * Removes the row; links to it become null and lists drop it.
     */
    void delete(DynamicRealmObject object) {
        schema.get(object.className).rows.remove(object);
        for (RealmObjectSchema table : schema.tables.values())
            for (DynamicRealmObject row : table.rows)
                for (java.util.Map.Entry<String, Object> value : row.values.entrySet()) {
                    if (value.getValue() == object)
                        value.setValue(null);
                    else if (value.getValue() instanceof List)
                        ((List<?>) value.getValue()).removeIf(element -> element == object);
                }
    }
}
