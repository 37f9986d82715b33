/*
 * Maps CourseItem objects to the `CourseItem` table for DBFlow's ModelAdapter. Column properties
 * feed the query builder, and fixed SQL strings give the create, insert, update and delete
 * statements. The bind methods place model fields into the `?` slots of those strings, and
 * loadFromCursor reads rows back. The integer id is an autoincrement key: inserts leave it out,
 * and updateAutoIncrement writes the database-assigned value back onto the model. Each bind
 * method's slot order must match the column order of the SQL string it is used with; reordering
 * one without the other silently puts values in the wrong columns.
 */
package com.quamevan.timetable.database;

import android.content.ContentValues;

import com.raizlabs.android.dbflow.config.DatabaseDefinition;
import com.raizlabs.android.dbflow.sql.QueryBuilder;
import com.raizlabs.android.dbflow.sql.language.OperatorGroup;
import com.raizlabs.android.dbflow.sql.language.SQLite;
import com.raizlabs.android.dbflow.sql.language.property.IProperty;
import com.raizlabs.android.dbflow.sql.language.property.Property;
import com.raizlabs.android.dbflow.sql.saveable.AutoIncrementModelSaver;
import com.raizlabs.android.dbflow.sql.saveable.ModelSaver;
import com.raizlabs.android.dbflow.structure.ModelAdapter;
import com.raizlabs.android.dbflow.structure.database.DatabaseStatement;
import com.raizlabs.android.dbflow.structure.database.DatabaseWrapper;
import com.raizlabs.android.dbflow.structure.database.FlowCursor;

public final class CourseItem_Table extends ModelAdapter<CourseItem> {
  /**
   * Primary key column, assigned by SQLite through AUTOINCREMENT rather than by the caller.
   */
  public static final Property<Integer> id = new Property<>(CourseItem.class, "id");

  public static final Property<Integer> day = new Property<>(CourseItem.class, "day");

  public static final Property<Integer> week = new Property<>(CourseItem.class, "week");

  public static final Property<Integer> sectionBegin = new Property<>(CourseItem.class, "sectionBegin");

  public static final Property<Integer> sectionEnd = new Property<>(CourseItem.class, "sectionEnd");

  public static final Property<Integer> color = new Property<>(CourseItem.class, "color");

  public static final Property<Integer> length = new Property<>(CourseItem.class, "length");

  public static final Property<String> formId = new Property<>(CourseItem.class, "formId");

  public static final Property<String> courseId = new Property<>(CourseItem.class, "courseId");

  public static final Property<String> lessonId = new Property<>(CourseItem.class, "lessonId");

  public static final Property<String> subject = new Property<>(CourseItem.class, "subject");

  public static final Property<String> teacher = new Property<>(CourseItem.class, "teacher");

  public static final Property<String> address = new Property<>(CourseItem.class, "address");

  /**
   * Lists the columns in the same order as the column lists in the SQL strings below.
   */
  public static final IProperty[] ALL_COLUMN_PROPERTIES = new IProperty[]{id, day, week, sectionBegin, sectionEnd, color, length, formId, courseId, lessonId, subject, teacher, address};

  public CourseItem_Table(DatabaseDefinition databaseDefinition) {
    super(databaseDefinition);
  }

  @Override
  public final Class<CourseItem> getModelClass() {
    return CourseItem.class;
  }

  @Override
  public final CourseItem newInstance() {
    return new CourseItem();
  }

  @Override
  public final Property getProperty(String columnName) {
    // Normalises the name to its backtick-quoted form so that "day" and "`day`" both match the
    // quoted cases; any other name throws.
    columnName = QueryBuilder.quoteIfNeeded(columnName);
    switch (columnName) {
      case "`id`": {
        return id;
      }
      case "`day`": {
        return day;
      }
      case "`week`": {
        return week;
      }
      case "`sectionBegin`": {
        return sectionBegin;
      }
      case "`sectionEnd`": {
        return sectionEnd;
      }
      case "`color`": {
        return color;
      }
      case "`length`": {
        return length;
      }
      case "`formId`": {
        return formId;
      }
      case "`courseId`": {
        return courseId;
      }
      case "`lessonId`": {
        return lessonId;
      }
      case "`subject`": {
        return subject;
      }
      case "`teacher`": {
        return teacher;
      }
      case "`address`": {
        return address;
      }
      default: {
        throw new IllegalArgumentException("Invalid column name passed. Ensure you are calling the correct table's column");
      }
    }
  }

  /**
   * Receives the new row id after an insert and stores it on the model; intValue narrows it to the
   * int field.
   */
  @Override
  public final void updateAutoIncrement(CourseItem model, Number id) {
    model.id = id.intValue();
  }

  @Override
  public final Number getAutoIncrementingId(CourseItem model) {
    return model.id;
  }

  @Override
  public final String getAutoIncrementingColumnName() {
    return "id";
  }

  @Override
  public final String getTableName() {
    return "`CourseItem`";
  }

  /**
   * Works with updateAutoIncrement and getAutoIncrementingColumnName so that saves treat id as
   * database-assigned.
   */
  @Override
  public final ModelSaver<CourseItem> createSingleModelSaver() {
    return new AutoIncrementModelSaver<>();
  }

  @Override
  public final IProperty[] getAllColumnProperties() {
    return ALL_COLUMN_PROPERTIES;
  }

  /**
   * Leaves id out so the database picks it; bindToContentValues adds id first and then delegates
   * here for the other twelve columns.
   */
  @Override
  public final void bindToInsertValues(ContentValues values, CourseItem model) {
    values.put("`day`", model.day);
    values.put("`week`", model.week);
    values.put("`sectionBegin`", model.sectionBegin);
    values.put("`sectionEnd`", model.sectionEnd);
    values.put("`color`", model.color);
    values.put("`length`", model.length);
    values.put("`formId`", model.formId);
    values.put("`courseId`", model.courseId);
    values.put("`lessonId`", model.lessonId);
    values.put("`subject`", model.subject);
    values.put("`teacher`", model.teacher);
    values.put("`address`", model.address);
  }

  @Override
  public final void bindToContentValues(ContentValues values, CourseItem model) {
    values.put("`id`", model.id);
    bindToInsertValues(values, model);
  }

  /**
   * Fills slots 1+start to 12+start in the column order of getInsertStatementQuery. With start 0,
   * day goes to slot 1 of that 12-placeholder query; bindToStatement passes start 1 after putting
   * id in slot 1, so day lands in slot 2 of getCompiledStatementQuery's 13 placeholders.
   */
  @Override
  public final void bindToInsertStatement(DatabaseStatement statement, CourseItem model,
      int start) {
    statement.bindLong(1 + start, model.day);
    statement.bindLong(2 + start, model.week);
    statement.bindLong(3 + start, model.sectionBegin);
    statement.bindLong(4 + start, model.sectionEnd);
    statement.bindLong(5 + start, model.color);
    statement.bindLong(6 + start, model.length);
    // bindStringOrNull writes SQL NULL for a null string instead of failing.
    statement.bindStringOrNull(7 + start, model.formId);
    statement.bindStringOrNull(8 + start, model.courseId);
    statement.bindStringOrNull(9 + start, model.lessonId);
    statement.bindStringOrNull(10 + start, model.subject);
    statement.bindStringOrNull(11 + start, model.teacher);
    statement.bindStringOrNull(12 + start, model.address);
  }

  @Override
  public final void bindToStatement(DatabaseStatement statement, CourseItem model) {
    statement.bindLong(1, model.id);
    bindToInsertStatement(statement, model, 1);
  }

  /**
   * Binds 14 slots: the 13 SET values with id first, then id again in slot 14 for the WHERE
   * clause, so the row is found by the id the model holds now.
   */
  @Override
  public final void bindToUpdateStatement(DatabaseStatement statement, CourseItem model) {
    statement.bindLong(1, model.id);
    statement.bindLong(2, model.day);
    statement.bindLong(3, model.week);
    statement.bindLong(4, model.sectionBegin);
    statement.bindLong(5, model.sectionEnd);
    statement.bindLong(6, model.color);
    statement.bindLong(7, model.length);
    statement.bindStringOrNull(8, model.formId);
    statement.bindStringOrNull(9, model.courseId);
    statement.bindStringOrNull(10, model.lessonId);
    statement.bindStringOrNull(11, model.subject);
    statement.bindStringOrNull(12, model.teacher);
    statement.bindStringOrNull(13, model.address);
    statement.bindLong(14, model.id);
  }

  @Override
  public final void bindToDeleteStatement(DatabaseStatement statement, CourseItem model) {
    statement.bindLong(1, model.id);
  }

  @Override
  public final String getCompiledStatementQuery() {
    return "INSERT INTO `CourseItem`(`id`,`day`,`week`,`sectionBegin`,`sectionEnd`,`color`,`length`,`formId`,`courseId`,`lessonId`,`subject`,`teacher`,`address`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?)";
  }

  @Override
  public final String getCreationQuery() {
    // Only id has a constraint; every other column accepts NULL, which loadFromCursor turns back
    // into defaults.
    return "CREATE TABLE IF NOT EXISTS `CourseItem`(`id` INTEGER PRIMARY KEY AUTOINCREMENT, `day` INTEGER, `week` INTEGER, `sectionBegin` INTEGER, `sectionEnd` INTEGER, `color` INTEGER, `length` INTEGER, `formId` TEXT, `courseId` TEXT, `lessonId` TEXT, `subject` TEXT, `teacher` TEXT, `address` TEXT)";
  }

  @Override
  public final String getInsertStatementQuery() {
    return "INSERT INTO `CourseItem`(`day`,`week`,`sectionBegin`,`sectionEnd`,`color`,`length`,`formId`,`courseId`,`lessonId`,`subject`,`teacher`,`address`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?)";
  }

  @Override
  public final String getUpdateStatementQuery() {
    return "UPDATE `CourseItem` SET `id`=?,`day`=?,`week`=?,`sectionBegin`=?,`sectionEnd`=?,`color`=?,`length`=?,`formId`=?,`courseId`=?,`lessonId`=?,`subject`=?,`teacher`=?,`address`=? WHERE `id`=?";
  }

  @Override
  public final String getDeleteStatementQuery() {
    return "DELETE FROM `CourseItem` WHERE `id`=?";
  }

  /**
   * Reads each column by name; the OrDefault getters fall back to 0 for ints and null for strings
   * when a column is missing or NULL.
   */
  @Override
  public final void loadFromCursor(FlowCursor cursor, CourseItem model) {
    model.id = cursor.getIntOrDefault("id");
    model.day = cursor.getIntOrDefault("day");
    model.week = cursor.getIntOrDefault("week");
    model.sectionBegin = cursor.getIntOrDefault("sectionBegin");
    model.sectionEnd = cursor.getIntOrDefault("sectionEnd");
    model.color = cursor.getIntOrDefault("color");
    model.length = cursor.getIntOrDefault("length");
    model.formId = cursor.getStringOrDefault("formId");
    model.courseId = cursor.getStringOrDefault("courseId");
    model.lessonId = cursor.getStringOrDefault("lessonId");
    model.subject = cursor.getStringOrDefault("subject");
    model.teacher = cursor.getStringOrDefault("teacher");
    model.address = cursor.getStringOrDefault("address");
  }

  /**
   * An id of 0 or below reports the row as absent without running the count query; otherwise it
   * counts rows matching getPrimaryConditionClause.
   */
  @Override
  public final boolean exists(CourseItem model, DatabaseWrapper wrapper) {
    return model.id > 0 && SQLite.selectCountOf()
    .from(CourseItem.class).where(getPrimaryConditionClause(model)).hasData(wrapper);
  }

  /**
   * Matches the single row whose id equals the model's id.
   */
  @Override
  public final OperatorGroup getPrimaryConditionClause(CourseItem model) {
    OperatorGroup clause = OperatorGroup.clause();
    clause.and(id.eq(model.id));
    return clause;
  }
}
