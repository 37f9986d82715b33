package com.quamevan.timetable.database;

import com.google.gson.annotations.SerializedName;
import com.raizlabs.android.dbflow.annotation.Column;
import com.raizlabs.android.dbflow.annotation.ForeignKey;
import com.raizlabs.android.dbflow.annotation.PrimaryKey;
import com.raizlabs.android.dbflow.sql.language.Delete;
import com.raizlabs.android.dbflow.sql.language.SQLite;
import com.raizlabs.android.dbflow.structure.BaseModel;

import java.util.List;
import java.util.Random;

/**
 * A course of a form (formId); it owns its lessons by courseId, and deleting it also removes its
 * lessons and course items.
 */
public class Course extends BaseModel {

    @PrimaryKey
    @Column
    @SerializedName("course_id")
    public String courseId = String.valueOf(System.currentTimeMillis() + new Random().nextInt(10000));

    /**
     * Index of the colour color0..color10.
     */
    @Column
    @SerializedName("color")
    public int color = 0;

    @ForeignKey(tableClass = Form.class, saveForeignKeyModel = false, deleteForeignKeyModel = false)
    @Column
    @SerializedName("form_id")
    public String formId;

    @Column
    @SerializedName("subject")
    public String subject;

    @Column
    @SerializedName("teacher")
    public String teacher;

    @SerializedName("lessons")
    public List<Lesson> lessons;

    public List<Lesson> getLessons() {
        if (lessons == null) {
            lessons = SQLite.select().from(Lesson.class).where(Lesson_Table.courseId.eq(courseId)).queryList();
        }
        return lessons;
    }

    /**
     * Copies only the content fields; courseId, formId and lessons keep their values on this object.
     */
    public void copy(Course course) {
        subject = course.subject;
        teacher = course.teacher;
        color = course.color;
    }

    @Override
    public boolean delete() {
        Delete.table(CourseItem.class, CourseItem_Table.courseId.eq(courseId));
        return super.delete();
    }
}
