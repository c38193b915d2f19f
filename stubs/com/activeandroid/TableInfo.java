/*
 * Stand-in for ActiveAndroid's com.activeandroid.TableInfo (the ORM is not served): the table
 * name and the stored columns of one Model subclass, read by reflection from its @Table and
 * @Column annotations.
 */
package com.activeandroid;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.util.SQLiteUtils;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public final class TableInfo {
    /** Name of the primary key column every model table has. */
    public static final String ID_NAME = "Id";

    private final Class<? extends Model> mType;
    private final String mTableName;
    private final Map<Field, String> mColumnNames = new LinkedHashMap<>();

    public TableInfo(Class<? extends Model> type) {
        mType = type;

        Table table = type.getAnnotation(Table.class);
        mTableName = table != null && !table.name().isEmpty() ? table.name() : type.getSimpleName();

        // The model's own fields come first; a column name already taken by a subclass is not
        // added again from a superclass.
        for (Class<?> c = type; c != null && c != Model.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                Column column = field.getAnnotation(Column.class);
                if (column == null || Modifier.isStatic(field.getModifiers())) {
                    continue;
                }
                String name = column.name().isEmpty() ? field.getName() : column.name();
                if (ID_NAME.equalsIgnoreCase(name) || mColumnNames.containsValue(name)) {
                    continue;
                }
                // A field of a type with no SQLite mapping is not stored.
                if (SQLiteUtils.getSqlType(field.getType()) == null) {
                    continue;
                }
                field.setAccessible(true);
                mColumnNames.put(field, name);
            }
        }
    }

    public Class<? extends Model> getType() {
        return mType;
    }

    public String getTableName() {
        return mTableName;
    }

    public String getIdName() {
        return ID_NAME;
    }

    public Collection<Field> getFields() {
        return Collections.unmodifiableSet(mColumnNames.keySet());
    }

    public String getColumnName(Field field) {
        return mColumnNames.get(field);
    }
}
