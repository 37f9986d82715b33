/*
 * Stand-in for DBFlow's Property, written from the project's callers: one column of a table, which
 * makes the conditions the queries use. Each value becomes a bound parameter.
 */
package com.raizlabs.android.dbflow.sql.language.property;

import com.raizlabs.android.dbflow.sql.QueryBuilder;
import com.raizlabs.android.dbflow.sql.language.Operator;

public class Property<T> implements IProperty {
    private final String columnName;

    /** The table is given by the query's FROM, so only the column name is kept. */
    public Property(Class<?> table, String columnName) {
        this.columnName = QueryBuilder.quoteIfNeeded(columnName);
    }

    public Operator<T> eq(T value) {
        return new Operator<>(columnName, "=", value);
    }

    public Operator<T> notEq(T value) {
        return new Operator<>(columnName, "!=", value);
    }

    public Operator<T> greaterThan(T value) {
        return new Operator<>(columnName, ">", value);
    }

    public Operator<T> greaterThanOrEq(T value) {
        return new Operator<>(columnName, ">=", value);
    }

    public Operator<T> lessThanOrEq(T value) {
        return new Operator<>(columnName, "<=", value);
    }

    /** Completed by and(T): column BETWEEN value AND the second value. */
    public Operator.Between<T> between(T value) {
        return new Operator.Between<>(columnName, value);
    }
}
