/*
 * Stand-in for DBFlow's Select, written from the project's callers: SELECT * (new Select(),
 * SQLite.select()) or SELECT COUNT(*) (SQLite.selectCountOf()), then from(table).
 */
package com.raizlabs.android.dbflow.sql.language;

public class Select {
    private final boolean count;

    public Select() {
        this(false);
    }

    Select(boolean count) {
        this.count = count;
    }

    public <T> From<T> from(Class<T> table) {
        return new From<>(count, table);
    }
}
