/*
 * Keeps the store on disk as one JSON text file, unlike Realm, whose files use its own binary
 * format. load reads the file's tables into a DynamicRealm and, when the stored schemaVersion is
 * older, runs the configured RealmMigration in a transaction. It then builds the model objects
 * into the RealmCache and writes the file back with the new version. save rewrites the whole store
 * through a temporary file.
 */
package io.realm;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import io.realm.exceptions.RealmFileException;

/**
 * Part of the io.realm stand-in: the file format of the store, and the migration when a file is
 * opened. The file is JSON:
 * <pre>
 * {"schemaVersion": 27,
 *  "tables": {
 *    "sanity.itunespodcastcollector.podcast.data.Podcast": {
 *      "fields": ["collectionId", "feedUrl", ...],      (optional; else the rows' keys)
 *      "rows": [{"collectionId": "1", "feedUrl": "https://...", "lastUsedDate": 1700000000000}]},
 *    "sanity.itunespodcastcollector.podcast.data.Episode": {
 *      "rows": [{"id": "1-g1", "podcast": {"@table": "sanity...Podcast", "@row": 0}}]}}}
 * </pre>
 * Tables are named by model class; a link is the linked table and row index, a list an array of
 * links, a date its milliseconds. A file with an older schemaVersion is handed to the
 * configuration's RealmMigration as a DynamicRealm (tables looked up by simple class name), then
 * turned into model objects and written back with the new version.
 */
final class RealmFile {
    private RealmFile() {
    }

    static void load(RealmCache cache) {
        RealmConfiguration configuration = cache.configuration;
        File file = new File(configuration.getPath());
        if (!file.exists()) {
            save(cache);
            return;
        }
        RealmSchema schema = new RealmSchema();
        DynamicRealm dynamicRealm = new DynamicRealm(configuration, cache, schema);
        long version;
        try (Reader reader = new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8)) {
            JsonObject root = JsonParser.parseReader(reader).getAsJsonObject();
            version = root.get("schemaVersion").getAsLong();
            read(root.getAsJsonObject("tables"), dynamicRealm, schema);
        } catch (IOException | RuntimeException e) {
            throw new RealmFileException("Unable to open a realm at path '" + file + "'", e);
        }
        long newVersion = configuration.getSchemaVersion();
        if (version > newVersion)
            throw new IllegalArgumentException("Provided schema version " + newVersion + " is less than last set version " + version + ".");
        if (version < newVersion && configuration.shouldDeleteRealmIfMigrationNeeded()) {
            schema.tables.clear();
        } else if (version < newVersion && configuration.getMigration() != null) {
            dynamicRealm.beginTransaction();
            try {
                configuration.getMigration().migrate(dynamicRealm, version, newVersion);
            } finally {
                if (dynamicRealm.isInTransaction())
                    dynamicRealm.commitTransaction();
            }
        }
        toObjects(schema, cache);
        if (version < newVersion)
            save(cache);
        else
            cache.stampFile(file);
    }

    private static void read(JsonObject tables, DynamicRealm realm, RealmSchema schema) {
        Map<DynamicRealmObject, JsonObject> rows = new IdentityHashMap<>();
        for (Map.Entry<String, JsonElement> json : tables.entrySet()) {
            RealmObjectSchema table = schema.create(json.getKey());
            JsonObject tableJson = json.getValue().getAsJsonObject();
            if (tableJson.has("fields"))
                for (JsonElement field : tableJson.getAsJsonArray("fields"))
                    table.fields.add(field.getAsString());
            for (JsonElement row : tableJson.getAsJsonArray("rows")) {
                DynamicRealmObject object = new DynamicRealmObject(realm, json.getKey());
                table.rows.add(object);
                rows.put(object, row.getAsJsonObject());
            }
        }
        // Values are read once every row exists, so that links can be resolved.
        for (Map.Entry<DynamicRealmObject, JsonObject> row : rows.entrySet())
            for (Map.Entry<String, JsonElement> value : row.getValue().entrySet()) {
                row.getKey().values.put(value.getKey(), value(value.getValue(), schema));
                schema.tables.get(row.getKey().className).fields.add(value.getKey());
            }
    }

    private static Object value(JsonElement json, RealmSchema schema) {
        if (json.isJsonNull())
            return null;
        if (json.isJsonArray()) {
            List<Object> list = new ArrayList<>();
            for (JsonElement element : json.getAsJsonArray())
                list.add(value(element, schema));
            return list;
        }
        if (json.isJsonObject()) {
            JsonObject link = json.getAsJsonObject();
            return schema.tables.get(link.get("@table").getAsString()).rows.get(link.get("@row").getAsInt());
        }
        JsonPrimitive primitive = json.getAsJsonPrimitive();
        if (primitive.isBoolean())
            return primitive.getAsBoolean();
        if (primitive.isNumber())
            return primitive.getAsString().matches("-?\\d+") ? (Object) primitive.getAsLong() : (Object) primitive.getAsDouble();
        return primitive.getAsString();
    }

    /**
     * Fills the store with one model object per row. Fields the row lacks keep the value the
     * model's constructor gives them.
     */
    private static void toObjects(RealmSchema schema, RealmCache cache) {
        Map<DynamicRealmObject, RealmModel> objects = new IdentityHashMap<>();
        for (RealmObjectSchema table : schema.tables.values()) {
            if (table.rows.isEmpty())
                continue;
            Class<?> clazz;
            try {
                clazz = Class.forName(table.className);
            } catch (ClassNotFoundException e) {
                throw new RealmFileException("No model class for table " + table.className, e);
            }
            for (DynamicRealmObject row : table.rows) {
                RealmModel object = RealmCache.newInstance(clazz);
                ((RealmObject) object).cache = cache;
                cache.table(clazz).add(object);
                objects.put(row, object);
            }
        }
        for (Map.Entry<DynamicRealmObject, RealmModel> object : objects.entrySet())
            for (Field field : RealmCache.fields(object.getValue().getClass()).values())
                if (object.getKey().values.containsKey(field.getName()))
                    RealmCache.write(field, object.getValue(), fieldValue(object.getKey().values.get(field.getName()), field.getType(), objects));
    }

    private static Object fieldValue(Object value, Class<?> type, Map<DynamicRealmObject, RealmModel> objects) {
        if (value instanceof DynamicRealmObject)
            return objects.get(value);
        if (value instanceof List) {
            RealmList<Object> list = new RealmList<>();
            for (Object element : (List<?>) value)
                if (objects.get(element) != null)
                    list.add(objects.get(element));
            return list;
        }
        if (value instanceof Number) {
            Number number = (Number) value;
            if (type == int.class || type == Integer.class)
                return number.intValue();
            if (type == long.class || type == Long.class)
                return number.longValue();
            if (type == float.class || type == Float.class)
                return number.floatValue();
            if (type == double.class || type == Double.class)
                return number.doubleValue();
            if (type == Date.class)
                return new Date(number.longValue());
        }
        return value;
    }

    /**
     * Writes the whole store with the configuration's schema version, through a temporary file
     * renamed over the old one; an unchanged store is not written again.
     */
    static void save(RealmCache cache) {
        // Each save serialises every table of the store and replaces the whole file, unlike Realm,
        // which writes only the data a transaction changed.
        Map<Object, Integer> rowIndex = new IdentityHashMap<>();
        for (List<RealmModel> table : cache.tables.values())
            for (int i = 0; i < table.size(); i++)
                rowIndex.put(table.get(i), i);
        JsonObject tables = new JsonObject();
        for (Map.Entry<Class<?>, List<RealmModel>> table : cache.tables.entrySet()) {
            JsonArray fields = new JsonArray();
            JsonArray rows = new JsonArray();
            for (String field : RealmCache.fields(table.getKey()).keySet())
                fields.add(field);
            for (RealmModel object : table.getValue()) {
                JsonObject row = new JsonObject();
                for (Field field : RealmCache.fields(table.getKey()).values())
                    row.add(field.getName(), json(RealmCache.read(field, object), rowIndex));
                rows.add(row);
            }
            JsonObject tableJson = new JsonObject();
            tableJson.add("fields", fields);
            tableJson.add("rows", rows);
            tables.add(table.getKey().getName(), tableJson);
        }
        JsonObject root = new JsonObject();
        root.addProperty("schemaVersion", cache.configuration.getSchemaVersion());
        root.add("tables", tables);

        String text = root.toString();
        File file = new File(cache.configuration.getPath());
        if (text.equals(cache.written) && file.exists())
            return;
        File temporary = new File(file.getPath() + ".tmp");
        file.getParentFile().mkdirs();
        try (Writer writer = new OutputStreamWriter(new FileOutputStream(temporary), StandardCharsets.UTF_8)) {
            writer.write(text);
        } catch (IOException e) {
            throw new RealmFileException("Unable to write the realm at path '" + file + "'", e);
        }
        if (!temporary.renameTo(file))
            throw new RealmFileException("Unable to write the realm at path '" + file + "'", null);
        cache.written = text;
        cache.stampFile(file);
    }

    private static JsonElement json(Object value, Map<Object, Integer> rowIndex) {
        if (value instanceof RealmModel) {
            if (rowIndex.get(value) == null)
                return JsonNull.INSTANCE;
            JsonObject link = new JsonObject();
            link.addProperty("@table", value.getClass().getName());
            link.addProperty("@row", rowIndex.get(value));
            return link;
        }
        if (value instanceof List) {
            JsonArray list = new JsonArray();
            for (Object element : (List<?>) value)
                if (rowIndex.get(element) != null)
                    list.add(json(element, rowIndex));
            return list;
        }
        if (value instanceof Date)
            return new JsonPrimitive(((Date) value).getTime());
        if (value instanceof Number)
            return new JsonPrimitive((Number) value);
        if (value instanceof Boolean)
            return new JsonPrimitive((Boolean) value);
        return value == null ? JsonNull.INSTANCE : new JsonPrimitive((String) value);
    }
}
