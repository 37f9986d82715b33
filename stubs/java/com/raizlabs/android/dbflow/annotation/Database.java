/*
 * Stand-in for DBFlow's @Database, written from the project's callers (MyDataBase). It only
 * documents the database; the registered definition (MyDataBaseMyDataBase_Database) does the work.
 */
package com.raizlabs.android.dbflow.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Target;

@Target(ElementType.TYPE)
public @interface Database {
    String name();

    int version();

    boolean foreignKeyConstraintsEnforced();
}
