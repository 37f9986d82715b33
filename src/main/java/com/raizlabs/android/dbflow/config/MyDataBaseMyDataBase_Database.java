/*
 * Registers the adapters for the four tables under the database named "timetable", version 1, with
 * each adapter bound to this definition. Foreign key support is reported as off, so SQLite does
 * not enforce the Course table's FOREIGN KEY clause, and backups and consistency checks are
 * disabled.
 */
package com.raizlabs.android.dbflow.config;

import com.quamevan.timetable.database.CourseItem_Table;
import com.quamevan.timetable.database.Course_Table;
import com.quamevan.timetable.database.Form_Table;
import com.quamevan.timetable.database.Lesson_Table;
import com.quamevan.timetable.database.MyDataBase;

public final class MyDataBaseMyDataBase_Database extends DatabaseDefinition {

  public MyDataBaseMyDataBase_Database(DatabaseHolder holder) {
    addModelAdapter(new CourseItem_Table(this), holder);
    addModelAdapter(new Course_Table(this), holder);
    addModelAdapter(new Form_Table(this), holder);
    addModelAdapter(new Lesson_Table(this), holder);
  }

  @Override
  public final Class<?> getAssociatedDatabaseClassFile() {
    return MyDataBase.class;
  }

  @Override
  public final boolean isForeignKeysSupported() {
    return false;
  }

  @Override
  public final boolean backupEnabled() {
    return false;
  }

  @Override
  public final boolean areConsistencyChecksEnabled() {
    return false;
  }

  @Override
  public final String getDatabaseName() {
    return "timetable";
  }

  @Override
  public final int getDatabaseVersion() {
    return 1;
  }
}
