/*
 * Stand-in for DBFlow's DatabaseHolder, written from the project's callers: maps each model class
 * to the table adapter that a database definition registers for it.
 */
package com.raizlabs.android.dbflow.config;

import com.raizlabs.android.dbflow.structure.ModelAdapter;

import java.util.HashMap;
import java.util.Map;

public class DatabaseHolder {
    private final Map<Class<?>, ModelAdapter<?>> modelAdapters = new HashMap<>();

    void putModelAdapter(ModelAdapter<?> modelAdapter) {
        modelAdapters.put(modelAdapter.getModelClass(), modelAdapter);
    }

    ModelAdapter<?> getModelAdapter(Class<?> modelClass) {
        return modelAdapters.get(modelClass);
    }
}
