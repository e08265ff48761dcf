package io.realm;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for io.realm.RealmSchema (Realm Java 10.x): the tables of a file during a migration,
 * keyed by the model's full class name (RealmFile's format); looked up by simple class name, as
 * Realm names its tables.
 */
public class RealmSchema {
    final Map<String, RealmObjectSchema> tables = new LinkedHashMap<>();

    public RealmObjectSchema get(String className) {
        for (Map.Entry<String, RealmObjectSchema> table : tables.entrySet())
            if (table.getKey().equals(className) || table.getKey().endsWith("." + className))
                return table.getValue();
        return null;
    }

    public RealmObjectSchema create(String className) {
        RealmObjectSchema table = new RealmObjectSchema(className);
        tables.put(className, table);
        return table;
    }
}
