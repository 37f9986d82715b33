/*
 * Maps Lesson objects to the Lesson table, which has five text columns, lessonId as primary key
 * and courseId as a foreign key to the Course table. Column properties serve queries, and the SQL
 * strings at the end define the statements. Each bind method fills those statements' placeholders
 * in the same column order, so the strings and the binders must change together. The class
 * overrides none of save, insert, update or delete, so it adds no steps for related rows.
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

public final class Lesson_Table extends ModelAdapter<Lesson> {

  public static final Property<String> lessonId = new Property<String>(Lesson.class, "lessonId");

  public static final Property<String> time = new Property<String>(Lesson.class, "time");

  public static final Property<String> address = new Property<String>(Lesson.class, "address");

  public static final Property<String> week = new Property<String>(Lesson.class, "week");

  public static final Property<String> courseId = new Property<String>(Lesson.class, "courseId");

  public static final IProperty[] ALL_COLUMN_PROPERTIES = new IProperty[]{lessonId,time,address,week,courseId};

  public Lesson_Table(DatabaseDefinition databaseDefinition) {
    super(databaseDefinition);
  }

  public final Class<Lesson> getModelClass() {
    return Lesson.class;
  }

  public final Property getProperty(String columnName) {
    // Bare and backticked names both match after quoting; an unknown name throws, and so does a
    // column that belongs to Form.
    columnName = QueryBuilder.quoteIfNeeded(columnName);
    switch(columnName) {
      case "`lessonId`":
        return lessonId;
      case "`time`":
        return time;
      case "`address`":
        return address;
      case "`week`":
        return week;
      case "`courseId`":
        return courseId;
      default:
        throw new IllegalArgumentException("Invalid column name passed. Ensure you are calling the correct table's column");
    }
  }

  public final IProperty[] getAllColumnProperties() {
    return ALL_COLUMN_PROPERTIES;
  }

  public final String getTableName() {
    return "`Lesson`";
  }

  /**
   * The Course table name is looked up at run time through FlowManager. With NO ACTION on update
   * and delete, SQLite passes no change on to lessons. When constraints are enforced, it refuses
   * to delete a Course or change its key while lessons still refer to it.
   */
  public final String getCreationQuery() {
      /* 生成创建当前 数据表 的语句 */
    return "CREATE TABLE IF NOT EXISTS `Lesson`"
        + "(`lessonId` TEXT, `time` TEXT, `address` TEXT, `week` TEXT, `courseId` TEXT, PRIMARY KEY(`lessonId`),"
        + " FOREIGN KEY(`courseId`) REFERENCES " + FlowManager.getTableName( Course.class ) + "(`courseId`) "
        + "ON UPDATE NO ACTION ON DELETE NO ACTION);";
  }

  public final Lesson newInstance() {
    return new Lesson();
  }

  public final void bindToInsertValues(ContentValues values, Lesson model) {
    values.put("`lessonId`", model.lessonId);
    values.put("`time`", model.time);
    values.put("`address`", model.address);
    values.put("`week`", model.week);
    values.put("`courseId`", model.courseId);
  }

  /**
   * start offsets all five indexes: at start 0 lessonId is index 1 and courseId is index 5,
   * matching the VALUES list of the insert query.
   */
  public final void bindToInsertStatement(DatabaseStatement statement, Lesson model, int start) {
    statement.bindStringOrNull(1 + start, model.lessonId);
    statement.bindStringOrNull(2 + start, model.time);
    statement.bindStringOrNull(3 + start, model.address);
    statement.bindStringOrNull(4 + start, model.week);
    statement.bindStringOrNull(5 + start, model.courseId);
  }

  public final void bindToUpdateStatement(DatabaseStatement statement, Lesson model) {
    statement.bindStringOrNull(1, model.lessonId);
    statement.bindStringOrNull(2, model.time);
    statement.bindStringOrNull(3, model.address);
    statement.bindStringOrNull(4, model.week);
    statement.bindStringOrNull(5, model.courseId);
    // Index 6 is the WHERE key, the model's current lessonId, so the update finds the row by the
    // key the object holds now.
    statement.bindStringOrNull(6, model.lessonId);
  }

  public final void bindToDeleteStatement(DatabaseStatement statement, Lesson model) {
    statement.bindStringOrNull(1, model.lessonId);
  }

  /**
   * Each field is replaced by the named column's value, so the time and week defaults set in
   * Lesson do not survive a load.
   */
  public final void loadFromCursor(FlowCursor cursor, Lesson model) {
    model.lessonId = cursor.getStringOrDefault("lessonId");
    model.time = cursor.getStringOrDefault("time");
    model.address = cursor.getStringOrDefault("address");
    model.week = cursor.getStringOrDefault("week");
    model.courseId = cursor.getStringOrDefault("courseId");
  }

  public final boolean exists(Lesson model, DatabaseWrapper wrapper) {
    return SQLite.selectCountOf()
    .from(Lesson.class).where(getPrimaryConditionClause(model)).hasData(wrapper );
  }

  /**
   * The clause tests lessonId alone, and exists uses it to count matching rows.
   */
  public final OperatorGroup getPrimaryConditionClause(Lesson model) {
    OperatorGroup clause = OperatorGroup.clause();
    clause.and(lessonId.eq(model.lessonId));
    return clause;
  }

  public final String getCompiledStatementQuery() {
    return "INSERT INTO `Lesson`(`lessonId`,`time`,`address`,`week`,`courseId`) VALUES (?,?,?,?,?)";
  }

  public final String getUpdateStatementQuery() {
    return "UPDATE `Lesson` SET `lessonId`=?,`time`=?,`address`=?,`week`=?,`courseId`=? WHERE `lessonId`=?";
  }

  public final String getDeleteStatementQuery() {
    return "DELETE FROM `Lesson` WHERE `lessonId`=?";
  }
}
