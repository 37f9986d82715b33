/*
 * Stand-in for DBFlow's @PrimaryKey, written from the project's callers (the models). It only
 * documents the key; the *_Table adapters hold the SQL.
 */
package com.raizlabs.android.dbflow.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Target;

@Target(ElementType.FIELD)
public @interface PrimaryKey {
    boolean autoincrement() default false;
}
