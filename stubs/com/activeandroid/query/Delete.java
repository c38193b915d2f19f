/*
 * Stand-in for ActiveAndroid's com.activeandroid.query.Delete (the ORM is not served): the start
 * of a DELETE query, e.g. new Delete().from(Screen.class).where("name = ?", name).execute().
 */
package com.activeandroid.query;

import com.activeandroid.Model;

public final class Delete implements Sqlable {
    public Delete() {
    }

    public From from(Class<? extends Model> table) {
        return new From(table, this);
    }

    @Override
    public String toSql() {
        return "DELETE ";
    }
}
