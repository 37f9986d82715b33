/*
 * Stand-in for DBFlow's ModelSaver, written from the project's callers: writes one row with the
 * statements and bindings its table adapter supplies. save updates an existing row, else inserts.
 */
package com.raizlabs.android.dbflow.sql.saveable;

import com.raizlabs.android.dbflow.structure.ModelAdapter;
import com.raizlabs.android.dbflow.structure.database.DatabaseStatement;
import com.raizlabs.android.dbflow.structure.database.DatabaseWrapper;

public class ModelSaver<T> {

    public boolean save(ModelAdapter<T> adapter, T model, DatabaseWrapper wrapper) {
        if (adapter.exists(model, wrapper)) {
            return update(adapter, model, wrapper);
        }
        return insert(adapter, model, wrapper) > -1;
    }

    /** Returns the new row id, or -1 when nothing was inserted. */
    public long insert(ModelAdapter<T> adapter, T model, DatabaseWrapper wrapper) {
        DatabaseStatement statement = wrapper.compileStatement(adapter.getInsertStatementQuery());
        try {
            adapter.bindToInsertStatement(statement, model, 0);
            return statement.executeInsert();
        } finally {
            statement.close();
        }
    }

    public boolean update(ModelAdapter<T> adapter, T model, DatabaseWrapper wrapper) {
        DatabaseStatement statement = wrapper.compileStatement(adapter.getUpdateStatementQuery());
        try {
            adapter.bindToUpdateStatement(statement, model);
            return statement.executeUpdateDelete() > 0;
        } finally {
            statement.close();
        }
    }

    public boolean delete(ModelAdapter<T> adapter, T model, DatabaseWrapper wrapper) {
        DatabaseStatement statement = wrapper.compileStatement(adapter.getDeleteStatementQuery());
        try {
            adapter.bindToDeleteStatement(statement, model);
            return statement.executeUpdateDelete() > 0;
        } finally {
            statement.close();
        }
    }
}
