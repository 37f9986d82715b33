/*
 * Stand-in for DBFlow's SQLOperator, written from the project's callers: a condition that writes
 * its SQL with ? placeholders and adds the matching values to the argument list.
 */
package com.raizlabs.android.dbflow.sql.language;

import java.util.List;

public interface SQLOperator {
    void appendConditionToQuery(StringBuilder query, List<Object> args);
}
