/*
 * Stand-in for DBFlow's @ForeignKey, written from the project's callers (the models). It only
 * documents the reference; the *_Table adapters hold the SQL and any cascades.
 */
package com.raizlabs.android.dbflow.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Target;

@Target(ElementType.FIELD)
public @interface ForeignKey {
    Class<?> tableClass();

    boolean saveForeignKeyModel();

    boolean deleteForeignKeyModel();
}
