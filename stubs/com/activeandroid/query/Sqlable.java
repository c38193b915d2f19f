/*
 * Stand-in for ActiveAndroid's com.activeandroid.query.Sqlable (the ORM is not served): a query
 * part that writes itself as SQL.
 */
package com.activeandroid.query;

public interface Sqlable {
    String toSql();
}
