/*
 * Maps Form objects to the Form table: static properties name the three columns, the creation
 * query makes formId the primary key, and the bind methods fill the insert, update and delete
 * statements, whose placeholder order must match the SQL strings at the end. Reading a row goes
 * through loadFromCursor, which copies the columns into a model and then calls getCourses. Each
 * save, insert, update and delete first writes the Form row and then, when getCourses returns a
 * list, applies the same operation to that list through the Course adapter.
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

public final class Form_Table extends ModelAdapter<Form> {

  public static final Property<String> formId = new Property<String>(Form.class, "formId");

  public static final Property<Integer> section = new Property<Integer>(Form.class, "section");

  public static final Property<String> name = new Property<String>(Form.class, "name");

  /**
   * The order here matches the column order in the creation, insert and update queries, so a new
   * column has to be added to all of them in the same place.
   */
  public static final IProperty[] ALL_COLUMN_PROPERTIES = new IProperty[]{formId,section,name};

  public Form_Table(DatabaseDefinition databaseDefinition) {
    super(databaseDefinition);
  }

  public final Class<Form> getModelClass() {
    return Form.class;
  }

  public final Property getProperty(String columnName) {
    // quoteIfNeeded wraps a bare name in backticks, so "formId" and "`formId`" both reach the same
    // case, while any other name throws.
    columnName = QueryBuilder.quoteIfNeeded(columnName);
    switch(columnName) {
      case "`formId`":
        return formId;
      case "`section`":
        return section;
      case "`name`":
        return name;
      default:
        throw new IllegalArgumentException("Invalid column name passed. Ensure you are calling the correct table's column");
    }
  }

  public final IProperty[] getAllColumnProperties() {
    return ALL_COLUMN_PROPERTIES;
  }

  public final String getTableName() {
    return "`Form`";
  }

  public final String getCreationQuery() {
    return "CREATE TABLE IF NOT EXISTS `Form`(`formId` TEXT, `section` INTEGER, `name` TEXT, PRIMARY KEY(`formId`))";
  }

  public final Form newInstance() {
    return new Form();
  }

  public final void bindToInsertValues(ContentValues values, Form model) {
    values.put("`formId`", model.formId);
    values.put("`section`", model.section);
    values.put("`name`", model.name);
  }

  /**
   * Placeholders 1 to 3 of the insert query take formId, section and name, and start shifts them:
   * with start 0 formId goes to index 1, and with start 3 it goes to index 4.
   */
  public final void bindToInsertStatement(DatabaseStatement statement, Form model, int start) {
    statement.bindStringOrNull(1 + start, model.formId);
    statement.bindLong(2 + start, model.section);
    statement.bindStringOrNull(3 + start, model.name);
  }

  public final void bindToUpdateStatement(DatabaseStatement statement, Form model) {
    statement.bindStringOrNull(1, model.formId);
    statement.bindLong(2, model.section);
    statement.bindStringOrNull(3, model.name);
    // Index 4 fills the WHERE clause with the model's current formId, so the row updated is the
    // one whose key equals that value, not any key the object held before.
    statement.bindStringOrNull(4, model.formId);
  }

  public final void bindToDeleteStatement(DatabaseStatement statement, Form model) {
    statement.bindStringOrNull(1, model.formId);
  }

  public final void loadFromCursor(FlowCursor cursor, Form model) {
    model.formId = cursor.getStringOrDefault("formId");
    model.section = cursor.getIntOrDefault("section");
    model.name = cursor.getStringOrDefault("name");
    // Called after the three columns are set, so it sees the loaded formId.
    model.getCourses();
  }

  public final boolean exists(Form model, DatabaseWrapper wrapper) {
    return SQLite.selectCountOf()
    .from(Form.class).where(getPrimaryConditionClause(model)).hasData(wrapper );
  }

  public final OperatorGroup getPrimaryConditionClause(Form model) {
    OperatorGroup clause = OperatorGroup.clause();
    clause.and(formId.eq(model.formId));
    return clause;
  }

  public final boolean delete(Form model) {
    // The form row is removed before its courses, and ret reports only that first delete. Clearing
    // courses afterwards stops the model from holding the deleted list.
    boolean ret = super.delete(model);
    if (model.getCourses() != null) {
      FlowManager.getModelAdapter(Course.class).deleteAll(model.getCourses());
    }
    model.courses = null;
    return ret;
  }

  public final boolean delete(Form model, DatabaseWrapper wrapper) {
    // Same steps as the delete above, but both deletes run on the given wrapper.
    boolean ret = super.delete(model, wrapper);
    if (model.getCourses() != null) {
      FlowManager.getModelAdapter(Course.class).deleteAll(model.getCourses(), wrapper);
    }
    model.courses = null;
    return ret;
  }

  public final boolean save(Form model) {
    // The result reflects only the form row; the course writes that follow do not change it.
    boolean ret = super.save(model);
    if (model.getCourses() != null) {
      FlowManager.getModelAdapter(Course.class).saveAll(model.getCourses());
    }
    return ret;
  }

  public final long insert(Form model) {
    // ret is the result of inserting the form row alone, and course inserts run only when
    // getCourses is non-null.
    long ret = super.insert(model);
    if (model.getCourses() != null) {
      FlowManager.getModelAdapter(Course.class).insertAll(model.getCourses());
    }
    return ret;
  }

  public final boolean update(Form model) {
    boolean ret = super.update(model);
    if (model.getCourses() != null) {
      FlowManager.getModelAdapter(Course.class).updateAll(model.getCourses());
    }
    return ret;
  }

  public final boolean save(Form model, DatabaseWrapper wrapper) {
    boolean ret = super.save(model, wrapper);
    if (model.getCourses() != null) {
      FlowManager.getModelAdapter(Course.class).saveAll(model.getCourses(), wrapper);
    }
    return ret;
  }

  public final long insert(Form model, DatabaseWrapper wrapper) {
    long ret = super.insert(model, wrapper);
    if (model.getCourses() != null) {
      FlowManager.getModelAdapter(Course.class).insertAll(model.getCourses(), wrapper);
    }
    return ret;
  }

  public final boolean update(Form model, DatabaseWrapper wrapper) {
    boolean ret = super.update(model, wrapper);
    if (model.getCourses() != null) {
      FlowManager.getModelAdapter(Course.class).updateAll(model.getCourses(), wrapper);
    }
    return ret;
  }

  public final String getCompiledStatementQuery() {
    return "INSERT INTO `Form`(`formId`,`section`,`name`) VALUES (?,?,?)";
  }

  public final String getUpdateStatementQuery() {
    // The fourth placeholder is the key in the WHERE clause, which bindToUpdateStatement fills
    // from formId a second time.
    return "UPDATE `Form` SET `formId`=?,`section`=?,`name`=? WHERE `formId`=?";
  }

  public final String getDeleteStatementQuery() {
    return "DELETE FROM `Form` WHERE `formId`=?";
  }
}
