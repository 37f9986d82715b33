/*
 * Stand-in for DBFlow's Operator, written from the project's callers: a comparison of one column
 * with one value (column op ?), and Between for column BETWEEN ? AND ?.
 */
package com.raizlabs.android.dbflow.sql.language;

import java.util.List;

public class Operator<T> implements SQLOperator {
    private final String columnName;
    private final String operation;
    private final T value;

    public Operator(String columnName, String operation, T value) {
        this.columnName = columnName;
        this.operation = operation;
        this.value = value;
    }

    @Override
    public void appendConditionToQuery(StringBuilder query, List<Object> args) {
        // DBFlow's own Operator writes the value into the SQL as an escaped literal, while this
        // stub writes a ? and adds the value to args, so args must be bound in the order the
        // conditions were appended.
        query.append(columnName).append(' ').append(operation).append(" ?");
        args.add(value);
    }

    public static class Between<T> implements SQLOperator {
        private final String columnName;
        private final T first;
        private T second;

        public Between(String columnName, T first) {
            this.columnName = columnName;
            this.first = first;
        }

        public Between<T> and(T second) {
            this.second = second;
            return this;
        }

        @Override
        public void appendConditionToQuery(StringBuilder query, List<Object> args) {
            query.append(columnName).append(" BETWEEN ? AND ?");
            args.add(first);
            args.add(second);
        }
    }
}
