/*
 * Stand-in for ActiveAndroid's com.activeandroid.query.From (the ORM is not served): the FROM part
 * of a Select or Delete with its conditions. Values are bound as SQL parameters (booleans as 1/0,
 * enums by name, dates as epoch milliseconds, models by id).
 */
package com.activeandroid.query;

import com.activeandroid.Cache;
import com.activeandroid.Model;
import com.activeandroid.TableInfo;
import com.activeandroid.util.SQLiteUtils;

import java.util.ArrayList;
import java.util.List;

public final class From implements Sqlable {
    private final Sqlable mQueryBase;
    private final Class<? extends Model> mType;

    private final StringBuilder mWhere = new StringBuilder();
    private String mGroupBy;
    private String mHaving;
    private String mOrderBy;
    private String mLimit;
    private String mOffset;

    private final List<Object> mArguments = new ArrayList<>();

    From(Class<? extends Model> table, Sqlable queryBase) {
        mType = table;
        mQueryBase = queryBase;
    }

    /** Adds a condition; a second condition is joined to the first with AND. */
    public From where(String clause) {
        return condition(" AND ", clause);
    }

    public From where(String clause, Object... args) {
        where(clause);
        addArguments(args);
        return this;
    }

    public From and(String clause) {
        return where(clause);
    }

    public From and(String clause, Object... args) {
        return where(clause, args);
    }

    public From or(String clause) {
        return condition(" OR ", clause);
    }

    public From or(String clause, Object... args) {
        or(clause);
        addArguments(args);
        return this;
    }

    public From groupBy(String groupBy) {
        mGroupBy = groupBy;
        return this;
    }

    public From having(String having) {
        mHaving = having;
        return this;
    }

    public From orderBy(String orderBy) {
        mOrderBy = orderBy;
        return this;
    }

    public From limit(int limit) {
        return limit(String.valueOf(limit));
    }

    public From limit(String limit) {
        mLimit = limit;
        return this;
    }

    public From offset(int offset) {
        return offset(String.valueOf(offset));
    }

    public From offset(String offset) {
        mOffset = offset;
        return this;
    }

    private From condition(String joiner, String clause) {
        if (mWhere.length() > 0) {
            mWhere.append(joiner);
        }
        mWhere.append('(').append(clause).append(')');
        return this;
    }

    private void addArguments(Object[] args) {
        if (args == null) {
            return;
        }
        for (Object arg : args) {
            mArguments.add(arg);
        }
    }

    /** The bound values in the order of their "?" in the conditions. */
    public String[] getArguments() {
        String[] args = new String[mArguments.size()];
        for (int i = 0; i < args.length; i++) {
            args[i] = SQLiteUtils.toArgument(mArguments.get(i));
        }
        return args;
    }

    private String fromClause() {
        StringBuilder sql = new StringBuilder("FROM ").append(Cache.getTableName(mType)).append(' ');
        if (mWhere.length() > 0) {
            sql.append("WHERE ").append(mWhere).append(' ');
        }
        if (mGroupBy != null) {
            sql.append("GROUP BY ").append(mGroupBy).append(' ');
        }
        if (mHaving != null) {
            sql.append("HAVING ").append(mHaving).append(' ');
        }
        if (mOrderBy != null) {
            sql.append("ORDER BY ").append(mOrderBy).append(' ');
        }
        if (mLimit != null) {
            sql.append("LIMIT ").append(mLimit).append(' ');
        }
        if (mOffset != null) {
            sql.append("OFFSET ").append(mOffset).append(' ');
        }
        return sql.toString().trim();
    }

    @Override
    public String toSql() {
        return mQueryBase.toSql() + fromClause();
    }

    /**
     * A Select gives the matching models; a Delete removes the matching rows (and their cached
     * models) and gives null.
     */
    public <T extends Model> List<T> execute() {
        if (mQueryBase instanceof Select) {
            return SQLiteUtils.rawQuery(mType, toSql(), getArguments());
        }
        Cache.openDatabase(mType);
        SQLiteUtils.execSql(toSql(), getArguments());
        Cache.removeEntities(mType);
        return null;
    }

    /** A Select gives the first matching model or null; a Delete removes the first matching row. */
    public <T extends Model> T executeSingle() {
        limit(1);
        if (mQueryBase instanceof Select) {
            return SQLiteUtils.rawQuerySingle(mType, toSql(), getArguments());
        }
        TableInfo info = Cache.getTableInfo(mType);
        Cache.openDatabase(mType);
        // SQLite on Android has no DELETE ... LIMIT, so the row is picked by id.
        SQLiteUtils.execSql("DELETE FROM " + info.getTableName() + " WHERE " + info.getIdName()
                + " IN (SELECT " + info.getIdName() + " " + fromClause() + ")", getArguments());
        Cache.removeEntities(mType);
        return null;
    }

    /** Whether any row matches. */
    public boolean exists() {
        Cache.openDatabase(mType);
        return SQLiteUtils.intQuery("SELECT EXISTS(SELECT 1 " + fromClause() + ")", getArguments()) != 0;
    }

    /** The number of matching rows. */
    public int count() {
        Cache.openDatabase(mType);
        return SQLiteUtils.intQuery("SELECT COUNT(*) " + fromClause(), getArguments());
    }
}
