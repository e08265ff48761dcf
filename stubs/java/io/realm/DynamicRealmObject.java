package io.realm;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for io.realm.DynamicRealmObject (Realm Java 10.x): one stored row, its values by field
 * name. A link holds the linked row, a list a java.util.List of rows.
 */
public class DynamicRealmObject {
    final String className;
    final Map<String, Object> values = new LinkedHashMap<>();
    private final DynamicRealm realm;

    DynamicRealmObject(DynamicRealm realm, String className) {
        this.realm = realm;
        this.className = className;
    }

    public String getString(String fieldName) {
        return (String) values.get(fieldName);
    }

    public int getInt(String fieldName) {
        return ((Number) values.get(fieldName)).intValue();
    }

    public DynamicRealmObject getObject(String fieldName) {
        return (DynamicRealmObject) values.get(fieldName);
    }

    public void set(String fieldName, Object value) {
        values.put(fieldName, value);
    }

    public void setString(String fieldName, String value) {
        values.put(fieldName, value);
    }

    public void setBoolean(String fieldName, boolean value) {
        values.put(fieldName, value);
    }

    public void deleteFromRealm() {
        realm.delete(this);
    }
}
