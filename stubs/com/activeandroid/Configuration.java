/*
 * Stand-in for ActiveAndroid's com.activeandroid.Configuration (the ORM is not served): the
 * database name and version, the cache size and the model classes known up front. The Builder
 * reads ActiveAndroid's manifest meta-data (AA_DB_NAME, AA_DB_VERSION, AA_MODELS) as defaults.
 */
package com.activeandroid;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Holds the settings Cache reads when it initializes. The Builder takes the database name, version
 * and model list from manifest meta-data in its constructor, so setters called afterwards override
 * them, and create copies the model list.
 */
public final class Configuration {
    public static final String DEFAULT_DATABASE_NAME = "Application.db";
    public static final int DEFAULT_DATABASE_VERSION = 1;
    public static final int DEFAULT_CACHE_SIZE = 1024;

    private final Context mContext;
    private final String mDatabaseName;
    private final int mDatabaseVersion;
    private final int mCacheSize;
    private final List<Class<? extends Model>> mModelClasses;

    private Configuration(Context context, String databaseName, int databaseVersion, int cacheSize,
                          List<Class<? extends Model>> modelClasses) {
        mContext = context;
        mDatabaseName = databaseName;
        mDatabaseVersion = databaseVersion;
        mCacheSize = cacheSize;
        mModelClasses = Collections.unmodifiableList(new ArrayList<>(modelClasses));
    }

    public Context getContext() {
        return mContext;
    }

    public String getDatabaseName() {
        return mDatabaseName;
    }

    public int getDatabaseVersion() {
        return mDatabaseVersion;
    }

    public int getCacheSize() {
        return mCacheSize;
    }

    /**
     * Models whose tables are created at initialization. Any other model gets its table when it
     * is first saved or queried.
     */
    public List<Class<? extends Model>> getModelClasses() {
        return mModelClasses;
    }

    public static class Builder {
        private final Context mContext;
        private String mDatabaseName;
        private int mDatabaseVersion;
        private int mCacheSize = DEFAULT_CACHE_SIZE;
        private final List<Class<? extends Model>> mModelClasses = new ArrayList<>();

        public Builder(Context context) {
            Context app = context.getApplicationContext();
            mContext = app != null ? app : context;

            Bundle metaData = readMetaData(mContext);
            String name = metaData != null ? metaData.getString("AA_DB_NAME") : null;
            mDatabaseName = name != null && !name.isEmpty() ? name : DEFAULT_DATABASE_NAME;
            mDatabaseVersion = metaData != null
                    ? metaData.getInt("AA_DB_VERSION", DEFAULT_DATABASE_VERSION) : DEFAULT_DATABASE_VERSION;

            String models = metaData != null ? metaData.getString("AA_MODELS") : null;
            // With no AA_MODELS entry this stub registers no models, unlike ActiveAndroid, which
            // then scans the app's classes for Model subclasses; here an unlisted model gets its
            // table on its first save or query.
            if (models != null) {
                for (String className : models.split(",")) {
                    addModelClassByName(className.trim());
                }
            }
        }

        public Builder setCacheSize(int cacheSize) {
            mCacheSize = cacheSize;
            return this;
        }

        public Builder setDatabaseName(String databaseName) {
            mDatabaseName = databaseName;
            return this;
        }

        public Builder setDatabaseVersion(int databaseVersion) {
            mDatabaseVersion = databaseVersion;
            return this;
        }

        public Builder addModelClass(Class<? extends Model> modelClass) {
            if (!mModelClasses.contains(modelClass)) {
                mModelClasses.add(modelClass);
            }
            return this;
        }

        @SafeVarargs
        public final Builder addModelClasses(Class<? extends Model>... modelClasses) {
            for (Class<? extends Model> modelClass : modelClasses) {
                addModelClass(modelClass);
            }
            return this;
        }

        @SafeVarargs
        public final Builder setModelClasses(Class<? extends Model>... modelClasses) {
            mModelClasses.clear();
            mModelClasses.addAll(Arrays.asList(modelClasses));
            return this;
        }

        public Configuration create() {
            return new Configuration(mContext, mDatabaseName, mDatabaseVersion, mCacheSize, mModelClasses);
        }

        @SuppressWarnings("unchecked")
        private void addModelClassByName(String className) {
            if (className.isEmpty()) {
                return;
            }
            try {
                Class<?> type = Class.forName(className, false, mContext.getClassLoader());
                if (Model.class.isAssignableFrom(type)) {
                    addModelClass((Class<? extends Model>) type);
                }
            } catch (ClassNotFoundException e) {
                android.util.Log.e("ActiveAndroid", "AA_MODELS names a missing class: " + className);
            }
        }

        private static Bundle readMetaData(Context context) {
            try {
                ApplicationInfo info = context.getPackageManager()
                        .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
                return info.metaData;
            } catch (Exception e) {
                return null;
            }
        }
    }
}
