/*
 * Stand-in for DBFlow's Delete, written from the project's callers: Delete.table deletes the rows
 * of a table that meet all the given conditions, with every value bound as a parameter.
 */
package com.raizlabs.android.dbflow.sql.language;

import com.raizlabs.android.dbflow.config.FlowManager;

import java.util.ArrayList;
import java.util.List;

public class Delete {

    public static <T> void table(Class<T> table, SQLOperator... conditions) {
        OperatorGroup where = OperatorGroup.clause();
        for (SQLOperator condition : conditions) {
            where.and(condition);
        }
        StringBuilder query = new StringBuilder("DELETE FROM ")
                .append(FlowManager.getTableName(table));
        List<Object> args = new ArrayList<>();
        if (!where.isEmpty()) {
            query.append(" WHERE ");
            where.appendConditionToQuery(query, args);
        }
        FlowManager.getModelAdapter(table).getDatabaseDefinition().getWritableDatabase()
                .execSQL(query.toString(), args.toArray());
    }
}
