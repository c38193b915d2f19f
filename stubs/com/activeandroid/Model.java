/*
 * Stand-in for ActiveAndroid's com.activeandroid.Model (the ORM is not served): the base of every
 * stored model. Its @Column fields are one row of its @Table; the row id is the "Id" column.
 */
package com.activeandroid;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.activeandroid.query.Select;
import com.activeandroid.util.SQLiteUtils;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

public abstract class Model {
    private static final int HASH_PRIME = 739;

    private Long mId = null;

    private final TableInfo mTableInfo;
    private final String idName;

    public Model() {
        mTableInfo = Cache.getTableInfo(getClass());
        idName = mTableInfo.getIdName();
    }

    /** The row id, or null while this model has not been saved. */
    public final Long getId() {
        return mId;
    }

    /** Deletes this model's row; a model never saved has none. */
    public final void delete() {
        // ActiveAndroid's delete uses the id directly and so fails on a model never saved; this
        // stub just returns.
        if (mId == null) {
            return;
        }
        Cache.openDatabase(getClass()).delete(mTableInfo.getTableName(), idName + "=?",
                new String[]{mId.toString()});
        Cache.removeEntity(this);
    }

    /**
     * Inserts the row the first time and updates it after that. Model references are stored as
     * the referenced model's id (null while it is unsaved). Returns the row id.
     */
    public final Long save() {
        SQLiteDatabase db = Cache.openDatabase(getClass());
        ContentValues values = new ContentValues();

        for (Field field : mTableInfo.getFields()) {
            String column = mTableInfo.getColumnName(field);
            try {
                SQLiteUtils.putValue(values, column, field.getType(), field.get(this));
            } catch (IllegalAccessException e) {
                throw new IllegalStateException("cannot read " + field, e);
            }
        }

        if (mId == null) {
            long id = db.insert(mTableInfo.getTableName(), idName, values);
            // ActiveAndroid keeps insert's result as the id even when it is -1; here a failed
            // insert leaves the id null.
            if (id != -1) {
                mId = id;
            }
        } else {
            db.update(mTableInfo.getTableName(), values, idName + "=?", new String[]{mId.toString()});
        }

        return mId;
    }

    public static <T extends Model> T load(Class<T> type, long id) {
        TableInfo info = Cache.getTableInfo(type);
        return new Select().from(type).where(info.getIdName() + "=?", id).executeSingle();
    }

    /**
     * Fills the fields from the cursor's current row. A column that is missing or NULL leaves the
     * field as it is. This model is cached under its id before its references load, so rows that
     * point back at it get this same object.
     */
    public final void loadFromCursor(Cursor cursor) {
        int idIndex = cursor.getColumnIndex(idName);
        if (idIndex >= 0 && !cursor.isNull(idIndex)) {
            mId = cursor.getLong(idIndex);
            Cache.addEntity(this);
        }

        for (Field field : mTableInfo.getFields()) {
            int index = cursor.getColumnIndex(mTableInfo.getColumnName(field));
            if (index < 0 || cursor.isNull(index)) {
                continue;
            }
            Object value = SQLiteUtils.readValue(cursor, index, field.getType());
            if (value == null) {
                continue;
            }
            try {
                field.set(this, value);
            } catch (IllegalAccessException e) {
                throw new IllegalStateException("cannot set " + field, e);
            }
        }
    }

    /** The stored rows of type whose foreignKey column refers to this model. */
    protected final <T extends Model> List<T> getMany(Class<T> type, String foreignKey) {
        if (mId == null) {
            return new ArrayList<>();
        }
        return new Select().from(type).where(Cache.getTableName(type) + "." + foreignKey + "=?", mId).execute();
    }

    @Override
    public String toString() {
        return mTableInfo.getTableName() + "@" + getId();
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof Model && this.mId != null) {
            final Model other = (Model) obj;
            return this.mId.equals(other.mId)
                    && this.mTableInfo.getTableName().equals(other.mTableInfo.getTableName());
        }
        return this == obj;
    }

    @Override
    public int hashCode() {
        int hash = HASH_PRIME;
        hash += HASH_PRIME * (mId == null ? super.hashCode() : mId.hashCode());
        hash += HASH_PRIME * mTableInfo.getTableName().hashCode();
        return hash;
    }
}
