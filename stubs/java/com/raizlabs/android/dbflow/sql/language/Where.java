/*
 * Stand-in for DBFlow's Where, written from the project's callers: builds the SELECT with ?
 * placeholders, runs it with the collected values and loads each row through the table adapter.
 */
package com.raizlabs.android.dbflow.sql.language;

import com.raizlabs.android.dbflow.config.FlowManager;
import com.raizlabs.android.dbflow.structure.ModelAdapter;
import com.raizlabs.android.dbflow.structure.database.DatabaseWrapper;
import com.raizlabs.android.dbflow.structure.database.FlowCursor;

import java.util.ArrayList;
import java.util.List;

public class Where<T> {
    private final From<T> from;
    private final OperatorGroup conditions = OperatorGroup.clause();
    private OrderBy orderBy;

    Where(From<T> from) {
        this.from = from;
    }

    public Where<T> and(SQLOperator condition) {
        conditions.and(condition);
        return this;
    }

    public Where<T> orderBy(OrderBy orderBy) {
        this.orderBy = orderBy;
        return this;
    }

    /** Returns a mutable list, empty when no row matches. */
    public List<T> queryList() {
        return query(null);
    }

    /** Returns the first matching row, or null when none matches. */
    public T querySingle() {
        List<T> rows = query(" LIMIT 1");
        return rows.isEmpty() ? null : rows.get(0);
    }

    /** True when the query finds a row; for SELECT COUNT(*), when the count is above 0. */
    public boolean hasData(DatabaseWrapper wrapper) {
        List<Object> args = new ArrayList<>();
        FlowCursor cursor = wrapper.rawQuery(buildQuery(args, null), args.toArray());
        try {
            return cursor.moveToFirst() && (!from.isCount() || cursor.getLong(0) > 0);
        } finally {
            cursor.close();
        }
    }

    private List<T> query(String limit) {
        ModelAdapter<T> adapter = FlowManager.getModelAdapter(from.getTable());
        DatabaseWrapper wrapper = adapter.getDatabaseDefinition().getWritableDatabase();
        List<Object> args = new ArrayList<>();
        FlowCursor cursor = wrapper.rawQuery(buildQuery(args, limit), args.toArray());
        List<T> rows = new ArrayList<>();
        try {
            while (cursor.moveToNext()) {
                T model = adapter.newInstance();
                adapter.loadFromCursor(cursor, model);
                rows.add(model);
            }
        } finally {
            cursor.close();
        }
        return rows;
    }

    private String buildQuery(List<Object> args, String limit) {
        StringBuilder query = new StringBuilder("SELECT ")
                .append(from.isCount() ? "COUNT(*)" : "*")
                .append(" FROM ").append(FlowManager.getTableName(from.getTable()));
        if (!conditions.isEmpty()) {
            query.append(" WHERE ");
            conditions.appendConditionToQuery(query, args);
        }
        if (orderBy != null) {
            query.append(" ORDER BY ").append(orderBy.getTerm());
        }
        if (limit != null) {
            query.append(limit);
        }
        return query.toString();
    }
}
