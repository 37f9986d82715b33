/*
 * Stand-in for DBFlow's From, written from the project's callers: a query on one table, read whole
 * with queryList() or narrowed with where(...).
 */
package com.raizlabs.android.dbflow.sql.language;

import java.util.List;

public class From<T> {
    private final boolean count;
    private final Class<T> table;

    From(boolean count, Class<T> table) {
        this.count = count;
        this.table = table;
    }

    boolean isCount() {
        return count;
    }

    Class<T> getTable() {
        return table;
    }

    /** The conditions are joined by AND. */
    public Where<T> where(SQLOperator... conditions) {
        Where<T> where = new Where<>(this);
        for (SQLOperator condition : conditions) {
            where.and(condition);
        }
        return where;
    }

    public List<T> queryList() {
        return new Where<>(this).queryList();
    }
}
