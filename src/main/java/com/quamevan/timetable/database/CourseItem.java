package com.quamevan.timetable.database;

import com.google.gson.annotations.SerializedName;
import com.raizlabs.android.dbflow.annotation.Column;
import com.raizlabs.android.dbflow.annotation.PrimaryKey;
import com.raizlabs.android.dbflow.structure.BaseModel;

/**
 * One cell of the timetable: a lesson of a course in one week, on one day, from sectionBegin to
 * sectionEnd. The id stays 0 until the first save, when SQLite assigns it.
 */
public class CourseItem extends BaseModel {

    @PrimaryKey(autoincrement = true)
    @Column
    @SerializedName("id")
    public int id;

    /**
     * 1 (Monday) to 7.
     */
    @Column
    @SerializedName("day")
    public int day;

    /**
     * 1 to 24.
     */
    @Column
    @SerializedName("week")
    public int week;

    @Column
    @SerializedName("section_begin")
    public int sectionBegin;

    @Column
    @SerializedName("section_end")
    public int sectionEnd;

    /**
     * Index of the colour color0..color10, copied from the course.
     */
    @Column
    @SerializedName("color")
    public int color;

    /**
     * sectionEnd - sectionBegin + 1.
     */
    @Column
    @SerializedName("length")
    public int length;

    @Column
    @SerializedName("form_id")
    public String formId;

    @Column
    @SerializedName("course_id")
    public String courseId;

    @Column
    @SerializedName("lesson_id")
    public String lessonId;

    @Column
    @SerializedName("subject")
    public String subject;

    @Column
    @SerializedName("teacher")
    public String teacher;

    @Column
    @SerializedName("address")
    public String address;
}
