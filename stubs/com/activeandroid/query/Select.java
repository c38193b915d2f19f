/*
 * Stand-in for ActiveAndroid's com.activeandroid.query.Select (the ORM is not served): the start
 * of a SELECT query, e.g. new Select().from(User.class).where("userID = ?", id).executeSingle().
 */
package com.activeandroid.query;

import com.activeandroid.Model;

public final class Select implements Sqlable {
    private final String[] mColumns;
    private boolean mDistinct = false;

    public Select() {
        mColumns = null;
    }

    public Select(String... columns) {
        mColumns = columns != null && columns.length > 0 ? columns : null;
    }

    public Select distinct() {
        mDistinct = true;
        return this;
    }

    public From from(Class<? extends Model> table) {
        return new From(table, this);
    }

    @Override
    public String toSql() {
        return "SELECT " + (mDistinct ? "DISTINCT " : "")
                + (mColumns != null ? String.join(", ", mColumns) : "*") + " ";
    }
}
