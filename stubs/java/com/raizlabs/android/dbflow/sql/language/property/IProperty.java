/*
 * Stand-in for DBFlow's IProperty, written from the project's callers: the element type of the
 * *_Table adapters' column lists.
 */
package com.raizlabs.android.dbflow.sql.language.property;

public interface IProperty {
}
