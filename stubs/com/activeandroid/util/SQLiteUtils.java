/*
 * Stand-in for ActiveAndroid's com.activeandroid.util.SQLiteUtils (the ORM is not served): runs
 * SQL on the ORM's database, turns query rows into models, and maps field types to SQLite
 * columns. Supported field types: boolean, byte, short, int, long, float, double (and their boxed
 * forms), String, byte[], enums (stored by name), java.util.Date (stored as epoch milliseconds)
 * and Model references (stored as the referenced row's id).
 */
package com.activeandroid.util;

import android.content.ContentValues;
import android.database.Cursor;
import android.util.Log;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.Cache;
import com.activeandroid.Model;
import com.activeandroid.query.Select;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public final class SQLiteUtils {
    private SQLiteUtils() {
    }

    /** The SQLite column type for a field type, or null when the type is not stored. */
    public static String getSqlType(Class<?> type) {
        if (type == boolean.class || type == Boolean.class
                || type == byte.class || type == Byte.class
                || type == short.class || type == Short.class
                || type == int.class || type == Integer.class
                || type == long.class || type == Long.class
                || type == Date.class
                || Model.class.isAssignableFrom(type)) {
            return "INTEGER";
        }
        if (type == float.class || type == Float.class || type == double.class || type == Double.class) {
            return "REAL";
        }
        if (type == String.class || type.isEnum()) {
            return "TEXT";
        }
        if (type == byte[].class) {
            return "BLOB";
        }
        // No type serializer is consulted, unlike ActiveAndroid, whose registered serializers
        // store further types; here any other type gives null.
        return null;
    }

    /** Puts a field's value into the row values in its stored form. */
    public static void putValue(ContentValues values, String column, Class<?> type, Object value) {
        if (value == null) {
            values.putNull(column);
        } else if (value instanceof Boolean) {
            values.put(column, ((Boolean) value) ? 1 : 0);
        } else if (value instanceof Byte) {
            values.put(column, (Byte) value);
        } else if (value instanceof Short) {
            values.put(column, (Short) value);
        } else if (value instanceof Integer) {
            values.put(column, (Integer) value);
        } else if (value instanceof Long) {
            values.put(column, (Long) value);
        } else if (value instanceof Float) {
            values.put(column, (Float) value);
        } else if (value instanceof Double) {
            values.put(column, (Double) value);
        } else if (value instanceof String) {
            values.put(column, (String) value);
        } else if (value instanceof byte[]) {
            values.put(column, (byte[]) value);
        } else if (value instanceof Enum) {
            values.put(column, ((Enum<?>) value).name());
        } else if (value instanceof Date) {
            values.put(column, ((Date) value).getTime());
        } else if (value instanceof Model) {
            Long id = ((Model) value).getId();
            if (id == null) {
                values.putNull(column);
            } else {
                values.put(column, id);
            }
        }
    }

    /**
     * Reads a non-NULL column as the field type. A referenced model comes from the cache or is
     * loaded by its id (null when its row is gone); an unknown enum name gives null.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static Object readValue(Cursor cursor, int index, Class<?> type) {
        if (type == boolean.class || type == Boolean.class) {
            return cursor.getInt(index) != 0;
        } else if (type == byte.class || type == Byte.class) {
            return (byte) cursor.getInt(index);
        } else if (type == short.class || type == Short.class) {
            return cursor.getShort(index);
        } else if (type == int.class || type == Integer.class) {
            return cursor.getInt(index);
        } else if (type == long.class || type == Long.class) {
            return cursor.getLong(index);
        } else if (type == float.class || type == Float.class) {
            return cursor.getFloat(index);
        } else if (type == double.class || type == Double.class) {
            return cursor.getDouble(index);
        } else if (type == String.class) {
            return cursor.getString(index);
        } else if (type == byte[].class) {
            return cursor.getBlob(index);
        } else if (type.isEnum()) {
            try {
                return Enum.valueOf((Class<? extends Enum>) type, cursor.getString(index));
            } catch (IllegalArgumentException e) {
                return null;
            }
        } else if (type == Date.class) {
            return new Date(cursor.getLong(index));
        } else if (Model.class.isAssignableFrom(type)) {
            Class<? extends Model> modelType = (Class<? extends Model>) type;
            long id = cursor.getLong(index);
            Model entity = Cache.getEntity(modelType, id);
            if (entity == null) {
                entity = new Select().from(modelType)
                        .where(Cache.getTableInfo(modelType).getIdName() + "=?", id).executeSingle();
            }
            return entity;
        }
        return null;
    }

    /** Turns an argument into the form its column stores, as a bound string. */
    public static String toArgument(Object arg) {
        if (arg == null) {
            throw new IllegalArgumentException("a query argument is null");
        } else if (arg instanceof Boolean) {
            return ((Boolean) arg) ? "1" : "0";
        } else if (arg instanceof Enum) {
            return ((Enum<?>) arg).name();
        } else if (arg instanceof Date) {
            return Long.toString(((Date) arg).getTime());
        } else if (arg instanceof Model) {
            Long id = ((Model) arg).getId();
            if (id == null) {
                throw new IllegalArgumentException("a query argument is an unsaved model");
            }
            return id.toString();
        }
        return arg.toString();
    }

    public static void execSql(String sql) {
        log(sql);
        Cache.openDatabase().execSQL(sql);
    }

    public static void execSql(String sql, Object[] bindArgs) {
        log(sql);
        Cache.openDatabase().execSQL(sql, bindArgs);
    }

    public static <T extends Model> List<T> rawQuery(Class<? extends Model> type, String sql, String[] selectionArgs) {
        log(sql);
        Cursor cursor = Cache.openDatabase(type).rawQuery(sql, selectionArgs);
        return processCursor(type, cursor);
    }

    public static <T extends Model> T rawQuerySingle(Class<? extends Model> type, String sql, String[] selectionArgs) {
        List<T> entities = rawQuery(type, sql, selectionArgs);
        return entities.isEmpty() ? null : entities.get(0);
    }

    /** The first column of the first row as an int, 0 when there is no row. */
    public static int intQuery(String sql, String[] selectionArgs) {
        log(sql);
        try (Cursor cursor = Cache.openDatabase().rawQuery(sql, selectionArgs)) {
            return cursor.moveToFirst() ? cursor.getInt(0) : 0;
        }
    }

    /**
     * One model per row. A row whose id is cached fills the cached object again, so a row is one
     * object however often it is read.
     */
    @SuppressWarnings("unchecked")
    public static <T extends Model> List<T> processCursor(Class<? extends Model> type, Cursor cursor) {
        List<T> entities = new ArrayList<>();
        try {
            Constructor<? extends Model> constructor = type.getDeclaredConstructor();
            constructor.setAccessible(true);
            int idIndex = cursor.getColumnIndex(Cache.getTableInfo(type).getIdName());
            while (cursor.moveToNext()) {
                Model entity = null;
                if (idIndex >= 0 && !cursor.isNull(idIndex)) {
                    entity = Cache.getEntity(type, cursor.getLong(idIndex));
                }
                if (entity == null) {
                    entity = constructor.newInstance();
                }
                entity.loadFromCursor(cursor);
                entities.add((T) entity);
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot create " + type.getName(), e);
        } finally {
            cursor.close();
        }
        return entities;
    }

    private static void log(String sql) {
        if (ActiveAndroid.isLoggingEnabled()) {
            Log.v("ActiveAndroid", sql);
        }
    }
}
