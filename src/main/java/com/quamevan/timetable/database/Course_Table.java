/*
 * Maps Course objects to the `Course` table, keyed by the caller-supplied text courseId, with
 * formId declared as a foreign key to Form's table. Because the key is not generated, the insert
 * binders include courseId as their first slot. Every save, insert, update and delete override
 * first runs the base operation on the course row, then repeats the same operation on the list
 * from model.getLessons() through Lesson's adapter. When a DatabaseWrapper is given, that wrapper
 * is also used for the lessons. The return value reflects only the course row, not its lessons.
 */
package com.quamevan.timetable.database;

import android.content.ContentValues;

import com.raizlabs.android.dbflow.config.DatabaseDefinition;
import com.raizlabs.android.dbflow.config.FlowManager;
import com.raizlabs.android.dbflow.sql.QueryBuilder;
import com.raizlabs.android.dbflow.sql.language.OperatorGroup;
import com.raizlabs.android.dbflow.sql.language.SQLite;
import com.raizlabs.android.dbflow.sql.language.property.IProperty;
import com.raizlabs.android.dbflow.sql.language.property.Property;
import com.raizlabs.android.dbflow.structure.ModelAdapter;
import com.raizlabs.android.dbflow.structure.database.DatabaseStatement;
import com.raizlabs.android.dbflow.structure.database.DatabaseWrapper;
import com.raizlabs.android.dbflow.structure.database.FlowCursor;

public final class Course_Table extends ModelAdapter<Course> {
  /**
   * Text primary key; it also serves as the lookup key for update, delete and exists.
   */
  public static final Property<String> courseId = new Property<>(Course.class, "courseId");

  public static final Property<Integer> color = new Property<>(Course.class, "color");

  /**
   * Column that the creation query declares as a foreign key to the Form table's formId.
   */
  public static final Property<String> formId = new Property<>(Course.class, "formId");

  public static final Property<String> subject = new Property<>(Course.class, "subject");

  public static final Property<String> teacher = new Property<>(Course.class, "teacher");

  public static final IProperty[] ALL_COLUMN_PROPERTIES = new IProperty[]{courseId, color, formId, subject, teacher};

  public Course_Table(DatabaseDefinition databaseDefinition) {
    super(databaseDefinition);
  }

  @Override
  public final Class<Course> getModelClass() {
    return Course.class;
  }

  @Override
  public final Course newInstance() {
    return new Course();
  }

  @Override
  public final Property getProperty(String columnName) {
    columnName = QueryBuilder.quoteIfNeeded(columnName);
    switch (columnName) {
      case "`courseId`": {
        return courseId;
      }
      case "`color`": {
        return color;
      }
      case "`formId`": {
        return formId;
      }
      case "`subject`": {
        return subject;
      }
      case "`teacher`": {
        return teacher;
      }
      default: {
        throw new IllegalArgumentException("Invalid column name passed. Ensure you are calling the correct table's column");
      }
    }
  }

  @Override
  public final String getTableName() {
    return "`Course`";
  }

  @Override
  public final IProperty[] getAllColumnProperties() {
    return ALL_COLUMN_PROPERTIES;
  }

  /**
   * Unlike CourseItem, the key goes into the insert values because the caller supplies it.
   */
  @Override
  public final void bindToInsertValues(ContentValues values, Course model) {
    values.put("`courseId`", model.courseId);
    values.put("`color`", model.color);
    values.put("`formId`", model.formId);
    values.put("`subject`", model.subject);
    values.put("`teacher`", model.teacher);
  }

  /**
   * Slots 1+start to 5+start follow the column order of getCompiledStatementQuery.
   */
  @Override
  public final void bindToInsertStatement(DatabaseStatement statement, Course model, int start) {
    statement.bindStringOrNull(1 + start, model.courseId);
    statement.bindLong(2 + start, model.color);
    statement.bindStringOrNull(3 + start, model.formId);
    statement.bindStringOrNull(4 + start, model.subject);
    statement.bindStringOrNull(5 + start, model.teacher);
  }

  /**
   * Slots 1 to 5 are the SET values and slot 6 repeats courseId for the WHERE clause, so the row
   * is matched by the courseId currently on the model.
   */
  @Override
  public final void bindToUpdateStatement(DatabaseStatement statement, Course model) {
    statement.bindStringOrNull(1, model.courseId);
    statement.bindLong(2, model.color);
    statement.bindStringOrNull(3, model.formId);
    statement.bindStringOrNull(4, model.subject);
    statement.bindStringOrNull(5, model.teacher);
    statement.bindStringOrNull(6, model.courseId);
  }

  @Override
  public final void bindToDeleteStatement(DatabaseStatement statement, Course model) {
    statement.bindStringOrNull(1, model.courseId);
  }

  @Override
  public final String getCreationQuery() {
    // Form's table name comes from FlowManager at call time. NO ACTION on update and delete means
    // SQL does not cascade to courses; the cascading below is done in code.
    return "CREATE TABLE IF NOT EXISTS `Course`(`courseId` TEXT, `color` INTEGER, `formId` TEXT, `subject` TEXT, `teacher` TEXT, PRIMARY KEY(`courseId`), FOREIGN KEY(`formId`) REFERENCES " + FlowManager.getTableName(Form.class) + "(`formId`) ON UPDATE NO ACTION ON DELETE NO ACTION);";
  }

  @Override
  public final void loadFromCursor(FlowCursor cursor, Course model) {
    model.courseId = cursor.getStringOrDefault("courseId");
    model.color = cursor.getIntOrDefault("color");
    model.formId = cursor.getStringOrDefault("formId");
    model.subject = cursor.getStringOrDefault("subject");
    model.teacher = cursor.getStringOrDefault("teacher");
    // Runs after every column is set, so courseId is already filled when getLessons is called; its
    // return value is unused.
    model.getLessons();
  }

  @Override
  public final boolean exists(Course model, DatabaseWrapper wrapper) {
    // Unlike CourseItem, there is no key guard: it always runs a count query on courseId.
    return SQLite.selectCountOf()
    .from(Course.class).where(getPrimaryConditionClause(model)).hasData(wrapper);
  }

  @Override
  public final OperatorGroup getPrimaryConditionClause(Course model) {
    OperatorGroup clause = OperatorGroup.clause();
    clause.and(courseId.eq(model.courseId));
    return clause;
  }

  @Override
  public final String getCompiledStatementQuery() {
    return "INSERT INTO `Course`(`courseId`,`color`,`formId`,`subject`,`teacher`) VALUES (?,?,?,?,?)";
  }

  @Override
  public final String getUpdateStatementQuery() {
    return "UPDATE `Course` SET `courseId`=?,`color`=?,`formId`=?,`subject`=?,`teacher`=? WHERE `courseId`=?";
  }

  @Override
  public final String getDeleteStatementQuery() {
    return "DELETE FROM `Course` WHERE `courseId`=?";
  }

  /**
   * Deletes the course row, then the lessons that getLessons returns, then sets lessons to null so
   * the model no longer holds the deleted list.
   */
  @Override
  public final boolean delete(Course model) {
    boolean successful = super.delete(model);
    if (model.getLessons() != null) {
      FlowManager.getModelAdapter(Lesson.class).deleteAll(model.getLessons());
    }
    model.lessons = null;
    return successful;
  }

  @Override
  public final boolean delete(Course model, DatabaseWrapper wrapper) {
    // The lessons are deleted through the same wrapper as the course row.
    boolean successful = super.delete(model, wrapper);
    if (model.getLessons() != null) {
      FlowManager.getModelAdapter(Lesson.class).deleteAll(model.getLessons(), wrapper);
    }
    model.lessons = null;
    return successful;
  }

  /**
   * The course is saved first, then its lessons; a failure on a lesson does not change the
   * returned flag.
   */
  @Override
  public final boolean save(Course model) {
    boolean successful = super.save(model);
    if (model.getLessons() != null) {
      FlowManager.getModelAdapter(Lesson.class).saveAll(model.getLessons());
    }
    return successful;
  }

  @Override
  public final long insert(Course model) {
    // Holds the value from the base insert, not a flag, and returns it after the lessons are
    // inserted.
    long successful = super.insert(model);
    if (model.getLessons() != null) {
      FlowManager.getModelAdapter(Lesson.class).insertAll(model.getLessons());
    }
    return successful;
  }

  @Override
  public final boolean update(Course model) {
    // Updates the course row, then each lesson in the list; only the course row's result is
    // returned.
    boolean successful = super.update(model);
    if (model.getLessons() != null) {
      FlowManager.getModelAdapter(Lesson.class).updateAll(model.getLessons());
    }
    return successful;
  }

  @Override
  public final boolean save(Course model, DatabaseWrapper wrapper) {
    // Like save(Course), but the course and its lessons both go through the caller's wrapper.
    boolean successful = super.save(model, wrapper);
    if (model.getLessons() != null) {
      FlowManager.getModelAdapter(Lesson.class).saveAll(model.getLessons(), wrapper);
    }
    return successful;
  }

  @Override
  public final long insert(Course model, DatabaseWrapper wrapper) {
    // Like insert(Course), with the course and its lessons inserted through the caller's wrapper.
    long successful = super.insert(model, wrapper);
    if (model.getLessons() != null) {
      FlowManager.getModelAdapter(Lesson.class).insertAll(model.getLessons(), wrapper);
    }
    return successful;
  }

  @Override
  public final boolean update(Course model, DatabaseWrapper wrapper) {
    // Like update(Course), with the course and its lessons updated through the caller's wrapper.
    boolean successful = super.update(model, wrapper);
    if (model.getLessons() != null) {
      FlowManager.getModelAdapter(Lesson.class).updateAll(model.getLessons(), wrapper);
    }
    return successful;
  }
}
