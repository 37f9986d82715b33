/*
 * Stand-in for DBFlow's FlowManager, written from the project's callers: init(Context) loads the
 * project's GeneratedDatabaseHolder by name, and the lookups go through it.
 */
package com.raizlabs.android.dbflow.config;

import android.content.Context;

import com.raizlabs.android.dbflow.structure.ModelAdapter;

public final class FlowManager {
    private static final String HOLDER_CLASS =
            "com.raizlabs.android.dbflow.config.GeneratedDatabaseHolder";

    private static Context context;
    private static DatabaseHolder holder;

    private FlowManager() {
    }

    public static synchronized void init(Context context) {
        try {
            holder = (DatabaseHolder) Class.forName(HOLDER_CLASS).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot load " + HOLDER_CLASS, e);
        }
        FlowManager.context = context.getApplicationContext();
    }

    static Context getContext() {
        return context;
    }

    @SuppressWarnings("unchecked")
    public static <T> ModelAdapter<T> getModelAdapter(Class<T> modelClass) {
        if (holder == null) {
            throw new IllegalStateException("FlowManager.init(Context) has not been called");
        }
        ModelAdapter<T> modelAdapter = (ModelAdapter<T>) holder.getModelAdapter(modelClass);
        // An unregistered class throws IllegalArgumentException in this stub, unlike DBFlow, which
        // throws its own InvalidDBConfiguration.
        if (modelAdapter == null) {
            throw new IllegalArgumentException("No table is registered for " + modelClass.getName());
        }
        return modelAdapter;
    }

    public static String getTableName(Class<?> modelClass) {
        return getModelAdapter(modelClass).getTableName();
    }
}
