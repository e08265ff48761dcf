package io.realm;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Stand-in for io.realm.RealmObjectSchema (Realm Java 10.x): one table during a migration, its
 * field names and rows. Adding a field gives every row the type's default, removing one drops it
 * from every row. Primary keys come from the model's @PrimaryKey when objects are stored, so
 * adding or removing one changes no data here.
 */
public class RealmObjectSchema {
    final String className;
    final Set<String> fields = new LinkedHashSet<>();
    final List<DynamicRealmObject> rows = new ArrayList<>();

    RealmObjectSchema(String className) {
        this.className = className;
    }

    public RealmObjectSchema addField(String fieldName, Class<?> fieldType, FieldAttribute... attributes) {
        Object value = null;
        if (fieldType == boolean.class)
            value = false;
        else if (fieldType.isPrimitive())
            value = 0L;
        return putField(fieldName, value);
    }

    public RealmObjectSchema addRealmObjectField(String fieldName, RealmObjectSchema objectSchema) {
        return putField(fieldName, null);
    }

    public RealmObjectSchema addRealmListField(String fieldName, RealmObjectSchema objectSchema) {
        putField(fieldName, null);
        for (DynamicRealmObject row : rows)
            row.values.put(fieldName, new ArrayList<>());
        return this;
    }

    public RealmObjectSchema addPrimaryKey(String fieldName) {
        return this;
    }

    public RealmObjectSchema removePrimaryKey() {
        return this;
    }

    public boolean hasField(String fieldName) {
        return fields.contains(fieldName);
    }

    public RealmObjectSchema removeField(String fieldName) {
        fields.remove(fieldName);
        for (DynamicRealmObject row : rows)
            row.values.remove(fieldName);
        return this;
    }

    public RealmObjectSchema transform(Function function) {
        for (DynamicRealmObject row : new ArrayList<>(rows))
            function.apply(row);
        return this;
    }

    private RealmObjectSchema putField(String fieldName, Object value) {
        if (!fields.add(fieldName))
            throw new IllegalArgumentException("Field already exists in '" + className + "': " + fieldName);
        for (DynamicRealmObject row : rows)
            row.values.put(fieldName, value);
        return this;
    }

    public interface Function {
        void apply(DynamicRealmObject obj);
    }
}
