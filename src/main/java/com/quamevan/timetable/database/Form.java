/*
 * A form groups courses and carries Gson names for JSON backup. Each new Form builds its key from
 * the current time plus a random offset. getCourses queries courses by that key when none are
 * held. delete removes the lessons of each course, then the form's course items, then the form row
 * itself.
 */
package com.quamevan.timetable.database;

import com.google.gson.annotations.SerializedName;
import com.raizlabs.android.dbflow.sql.language.Delete;
import com.raizlabs.android.dbflow.sql.language.SQLite;
import com.raizlabs.android.dbflow.structure.BaseModel;

import java.util.List;
import java.util.Random;

public class Form extends BaseModel {
    @SerializedName("form_id")
    public String formId = String.valueOf(System.currentTimeMillis() + new Random().nextInt(10000));
    @SerializedName("section")
    public int section = 12;
    @SerializedName("name")
    public String name;
    @SerializedName("backup_time")
    public String backupTime;
    @SerializedName("courses")
    public List<Course> courses;

    public List<Course> getCourses(){
        // A null or empty list both trigger the query, so a form with no courses queries again on
        // every call.
        if (courses == null || courses.isEmpty()){
            courses = SQLite.select().from(Course.class).where(Course_Table.formId.eq(formId)).queryList();
        }
        return courses;
    }

    /**
     * Copies only the descriptive fields; formId and courses keep this form's own identity.
     */
    public void copy(Form form){
        section = form.section;
        name = form.name;
        backupTime = form.backupTime;
    }

    @Override
    public boolean delete() {
        // Goes through getCourses, so courses that were never loaded are read first.
        for (Course course : getCourses()){
            Delete.table(Lesson.class,Lesson_Table.courseId.eq(course.courseId));
        }
        Delete.table(CourseItem.class, CourseItem_Table.formId.eq(formId));
        return super.delete();
    }

}
