/*
 * Stand-in for DBFlow's QueryBuilder, written from the project's callers (the *_Table adapters'
 * getProperty): puts backticks around a column name that has none.
 */
package com.raizlabs.android.dbflow.sql;

public class QueryBuilder {

    public static String quoteIfNeeded(String name) {
        if (name.startsWith("`") && name.endsWith("`") && name.length() > 1) {
            return name;
        }
        return "`" + name + "`";
    }
}
