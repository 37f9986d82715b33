/*
 * Declares the database name "timetable" and schema version 1, with foreign key constraints
 * enforced.
 */
package com.quamevan.timetable.database;

import com.raizlabs.android.dbflow.annotation.Database;

@Database(name = MyDataBase.NAME,version = MyDataBase.VERSION,foreignKeyConstraintsEnforced = true)
public class MyDataBase {
    public static final String NAME="timetable";
    public static final int VERSION=1;
}
