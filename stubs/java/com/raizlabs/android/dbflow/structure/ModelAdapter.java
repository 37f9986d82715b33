/*
 * Stand-in for DBFlow's ModelAdapter, written from the project's callers: the *_Table classes
 * extend it with their SQL, bindings and cursor loading; it writes single rows through its
 * ModelSaver and lists through the overridable single-row methods, so a table's cascades apply.
 */
package com.raizlabs.android.dbflow.structure;

import android.content.ContentValues;

import com.raizlabs.android.dbflow.config.DatabaseDefinition;
import com.raizlabs.android.dbflow.sql.language.OperatorGroup;
import com.raizlabs.android.dbflow.sql.language.property.IProperty;
import com.raizlabs.android.dbflow.sql.language.property.Property;
import com.raizlabs.android.dbflow.sql.saveable.ModelSaver;
import com.raizlabs.android.dbflow.structure.database.DatabaseStatement;
import com.raizlabs.android.dbflow.structure.database.DatabaseWrapper;
import com.raizlabs.android.dbflow.structure.database.FlowCursor;

import java.util.Collection;

public abstract class ModelAdapter<T> {
    private final DatabaseDefinition databaseDefinition;
    private ModelSaver<T> modelSaver;

    public ModelAdapter(DatabaseDefinition databaseDefinition) {
        this.databaseDefinition = databaseDefinition;
    }

    public DatabaseDefinition getDatabaseDefinition() {
        return databaseDefinition;
    }

    // Supplied by each generated table.

    public abstract Class<T> getModelClass();

    public abstract T newInstance();

    public abstract Property<?> getProperty(String columnName);

    public abstract String getTableName();

    public abstract IProperty[] getAllColumnProperties();

    public abstract void bindToInsertValues(ContentValues values, T model);

    public abstract void bindToInsertStatement(DatabaseStatement statement, T model, int start);

    public abstract void bindToUpdateStatement(DatabaseStatement statement, T model);

    public abstract void bindToDeleteStatement(DatabaseStatement statement, T model);

    public abstract String getCreationQuery();

    public abstract String getCompiledStatementQuery();

    public abstract String getUpdateStatementQuery();

    public abstract String getDeleteStatementQuery();

    public abstract void loadFromCursor(FlowCursor cursor, T model);

    public abstract boolean exists(T model, DatabaseWrapper wrapper);

    public abstract OperatorGroup getPrimaryConditionClause(T model);

    // Defaults for a table without an auto-increment key; CourseItem_Table overrides them.

    /** The insert a new row uses; without an auto-increment key it names every column. */
    public String getInsertStatementQuery() {
        return getCompiledStatementQuery();
    }

    /** Binds every column of getCompiledStatementQuery. */
    public void bindToStatement(DatabaseStatement statement, T model) {
        bindToInsertStatement(statement, model, 0);
    }

    public void bindToContentValues(ContentValues values, T model) {
        bindToInsertValues(values, model);
    }

    public void updateAutoIncrement(T model, Number id) {
    }

    /**
     * Returns null in this stub, unlike DBFlow's ModelAdapter, whose default throws
     * InvalidDBConfiguration for a table without a single auto-increment key;
     * AutoIncrementModelSaver reads null as "no id yet".
     */
    public Number getAutoIncrementingId(T model) {
        return null;
    }

    /**
     * Returns null in this stub, unlike DBFlow, whose default throws InvalidDBConfiguration when
     * the table has no auto-increment column.
     */
    public String getAutoIncrementingColumnName() {
        return null;
    }

    public ModelSaver<T> createSingleModelSaver() {
        return new ModelSaver<>();
    }

    // Single rows.

    private synchronized ModelSaver<T> getModelSaver() {
        if (modelSaver == null) {
            modelSaver = createSingleModelSaver();
        }
        return modelSaver;
    }

    private DatabaseWrapper getWritableDatabase() {
        return databaseDefinition.getWritableDatabase();
    }

    public boolean exists(T model) {
        return exists(model, getWritableDatabase());
    }

    public boolean save(T model) {
        return getModelSaver().save(this, model, getWritableDatabase());
    }

    public boolean save(T model, DatabaseWrapper wrapper) {
        return getModelSaver().save(this, model, wrapper);
    }

    public long insert(T model) {
        return getModelSaver().insert(this, model, getWritableDatabase());
    }

    public long insert(T model, DatabaseWrapper wrapper) {
        return getModelSaver().insert(this, model, wrapper);
    }

    public boolean update(T model) {
        return getModelSaver().update(this, model, getWritableDatabase());
    }

    public boolean update(T model, DatabaseWrapper wrapper) {
        return getModelSaver().update(this, model, wrapper);
    }

    public boolean delete(T model) {
        return getModelSaver().delete(this, model, getWritableDatabase());
    }

    public boolean delete(T model, DatabaseWrapper wrapper) {
        return getModelSaver().delete(this, model, wrapper);
    }

    // Lists: each row goes through the table's own single-row method.

    public void saveAll(Collection<T> models) {
        // Each row is compiled and run as its own statement here, unlike DBFlow, whose
        // ListModelSaver compiles the statements once and reuses them for the whole list.
        for (T model : models) {
            save(model);
        }
    }

    public void saveAll(Collection<T> models, DatabaseWrapper wrapper) {
        for (T model : models) {
            save(model, wrapper);
        }
    }

    public void insertAll(Collection<T> models) {
        for (T model : models) {
            insert(model);
        }
    }

    public void insertAll(Collection<T> models, DatabaseWrapper wrapper) {
        for (T model : models) {
            insert(model, wrapper);
        }
    }

    public void updateAll(Collection<T> models) {
        for (T model : models) {
            update(model);
        }
    }

    public void updateAll(Collection<T> models, DatabaseWrapper wrapper) {
        for (T model : models) {
            update(model, wrapper);
        }
    }

    public void deleteAll(Collection<T> models) {
        for (T model : models) {
            delete(model);
        }
    }

    public void deleteAll(Collection<T> models, DatabaseWrapper wrapper) {
        for (T model : models) {
            delete(model, wrapper);
        }
    }
}
