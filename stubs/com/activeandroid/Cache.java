/*
 * Stand-in for ActiveAndroid's com.activeandroid.Cache (the ORM is not served): holds the open
 * database, the table info of each model class and the loaded entities by table and id. A model's
 * table is created (and given any missing columns) the first time the model is saved or queried.
 */
package com.activeandroid;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.util.LruCache;

import com.activeandroid.util.SQLiteUtils;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public final class Cache {
    private static volatile Context sContext;
    private static volatile DatabaseHelper sDatabaseHelper;
    private static volatile LruCache<String, Model> sEntities;
    private static volatile boolean sIsInitialized = false;

    private static final Map<Class<? extends Model>, TableInfo> sTableInfos = new ConcurrentHashMap<>();
    /** Tables checked against their model since the database was opened. */
    private static final Set<String> sCheckedTables = ConcurrentHashMap.newKeySet();

    private Cache() {
    }

    public static synchronized void initialize(Configuration configuration) {
        if (sIsInitialized) {
            return;
        }

        sContext = configuration.getContext();
        sEntities = new LruCache<>(configuration.getCacheSize());
        sDatabaseHelper = new DatabaseHelper(configuration);
        sIsInitialized = true;

        // Opening the database runs any upgrade now, so DatabaseHelper.upgradedFrom is known once
        // initialize returns.
        SQLiteDatabase db = openDatabase();
        // ActiveAndroid creates every model's table in DatabaseHelper.onCreate; this stub creates
        // only the listed models' tables here and the rest on first use.
        for (Class<? extends Model> type : configuration.getModelClasses()) {
            ensureTable(db, getTableInfo(type));
        }
    }

    public static synchronized void dispose() {
        if (sEntities != null) {
            sEntities.evictAll();
        }
        if (sDatabaseHelper != null) {
            sDatabaseHelper.close();
        }
        sEntities = null;
        sDatabaseHelper = null;
        sCheckedTables.clear();
        sIsInitialized = false;
    }

    public static boolean isInitialized() {
        return sIsInitialized;
    }

    public static Context getContext() {
        return sContext;
    }

    public static SQLiteDatabase openDatabase() {
        DatabaseHelper helper = sDatabaseHelper;
        if (!sIsInitialized || helper == null) {
            throw new IllegalStateException("ActiveAndroid.initialize was not called");
        }
        return helper.getWritableDatabase();
    }

    /** Opens the database with the model's table in place. */
    public static SQLiteDatabase openDatabase(Class<? extends Model> type) {
        SQLiteDatabase db = openDatabase();
        ensureTable(db, getTableInfo(type));
        return db;
    }

    public static void closeDatabase() {
        DatabaseHelper helper = sDatabaseHelper;
        if (helper != null) {
            helper.close();
        }
        sCheckedTables.clear();
    }

    // table info

    public static TableInfo getTableInfo(Class<? extends Model> type) {
        TableInfo info = sTableInfos.get(type);
        if (info == null) {
            info = new TableInfo(type);
            TableInfo previous = sTableInfos.putIfAbsent(type, info);
            if (previous != null) {
                info = previous;
            }
        }
        return info;
    }

    public static String getTableName(Class<? extends Model> type) {
        return getTableInfo(type).getTableName();
    }

    /**
     * Creates the table when it does not exist and adds the model's columns that it lacks. No Java
     * lock is held while SQL runs (another thread may hold a transaction); both statements are
     * safe to repeat.
     */
    private static void ensureTable(SQLiteDatabase db, TableInfo info) {
        String table = info.getTableName();
        if (sCheckedTables.contains(table)) {
            return;
        }

        List<String> definitions = new ArrayList<>();
        definitions.add(quote(info.getIdName()) + " INTEGER PRIMARY KEY AUTOINCREMENT");
        for (Field field : info.getFields()) {
            definitions.add(quote(info.getColumnName(field)) + " " + SQLiteUtils.getSqlType(field.getType()));
        }
        db.execSQL("CREATE TABLE IF NOT EXISTS " + quote(table) + " (" + String.join(", ", definitions) + ")");

        Set<String> existing = new HashSet<>();
        try (Cursor cursor = db.rawQuery("PRAGMA table_info(" + quote(table) + ")", null)) {
            int nameIndex = cursor.getColumnIndexOrThrow("name");
            while (cursor.moveToNext()) {
                existing.add(cursor.getString(nameIndex).toLowerCase(java.util.Locale.ROOT));
            }
        }
        for (Field field : info.getFields()) {
            String column = info.getColumnName(field);
            if (existing.contains(column.toLowerCase(java.util.Locale.ROOT))) {
                continue;
            }
            try {
                // ActiveAndroid never adds a missing column on its own and leaves that to
                // migration scripts; this stub alters the table itself.
                db.execSQL("ALTER TABLE " + quote(table) + " ADD COLUMN " + quote(column) + " "
                        + SQLiteUtils.getSqlType(field.getType()));
            } catch (SQLiteException e) {
                // Added meanwhile by another thread: the column is there either way.
                if (e.getMessage() == null || !e.getMessage().contains("duplicate column")) {
                    throw e;
                }
            }
        }

        sCheckedTables.add(table);
    }

    private static String quote(String identifier) {
        return "\"" + identifier.replace("\"", "\"\"") + "\"";
    }

    // entities

    public static String getIdentifier(Class<? extends Model> type, Long id) {
        return getTableName(type) + "@" + id;
    }

    public static String getIdentifier(Model entity) {
        return getIdentifier(entity.getClass(), entity.getId());
    }

    public static void addEntity(Model entity) {
        LruCache<String, Model> entities = sEntities;
        if (entities != null && entity.getId() != null) {
            entities.put(getIdentifier(entity), entity);
        }
    }

    public static Model getEntity(Class<? extends Model> type, long id) {
        LruCache<String, Model> entities = sEntities;
        return entities != null ? entities.get(getIdentifier(type, id)) : null;
    }

    public static void removeEntity(Model entity) {
        LruCache<String, Model> entities = sEntities;
        if (entities != null && entity.getId() != null) {
            entities.remove(getIdentifier(entity));
        }
    }

    /** Drops every cached entity of the model's table, after rows were deleted by a query. */
    public static void removeEntities(Class<? extends Model> type) {
        LruCache<String, Model> entities = sEntities;
        if (entities == null) {
            return;
        }
        String prefix = getTableName(type) + "@";
        for (String key : entities.snapshot().keySet()) {
            if (key.startsWith(prefix)) {
                entities.remove(key);
            }
        }
    }

    public static void clear() {
        LruCache<String, Model> entities = sEntities;
        if (entities != null) {
            entities.evictAll();
        }
    }
}
