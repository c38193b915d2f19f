/*
 * Stand-in for ActiveAndroid's com.activeandroid.DatabaseHelper (the ORM is not served): opens
 * the SQLite database named by the Configuration. Tables are not made here but when each model
 * is first used (see Cache). An upgrade records the schema version it came from.
 */
package com.activeandroid;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public final class DatabaseHelper extends SQLiteOpenHelper {
    /**
     * The database version found on disk when this start upgraded it to the configured version,
     * or -1 when no upgrade took place.
     */
    public static volatile int upgradedFrom = -1;

    public DatabaseHelper(Configuration configuration) {
        super(configuration.getContext(), configuration.getDatabaseName(), null,
                configuration.getDatabaseVersion());
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Each model's table is created on its first use.
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Existing tables are kept; columns that a model gained are added on its first use.
        upgradedFrom = oldVersion;
    }
}
