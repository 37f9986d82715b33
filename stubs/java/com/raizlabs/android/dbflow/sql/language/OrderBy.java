/*
 * Stand-in for DBFlow's OrderBy, written from the project's callers: an ORDER BY term given as
 * the caller writes it (a column name).
 */
package com.raizlabs.android.dbflow.sql.language;

public class OrderBy {
    private final String term;

    private OrderBy(String term) {
        this.term = term;
    }

    public static OrderBy fromString(String term) {
        return new OrderBy(term);
    }

    String getTerm() {
        return term;
    }
}
