/*
 * Holds one lesson row: a generated key, default time and week text, an address and the key of the
 * course it belongs to. copy moves the editable fields from one lesson to another.
 */
package com.quamevan.timetable.database;

import com.google.gson.annotations.SerializedName;
import com.raizlabs.android.dbflow.annotation.Column;
import com.raizlabs.android.dbflow.annotation.ForeignKey;
import com.raizlabs.android.dbflow.annotation.PrimaryKey;
import com.raizlabs.android.dbflow.structure.BaseModel;

import java.util.Random;

public class Lesson extends BaseModel {

    /**
     * The key is the current millis plus a random 0 to 9999, as text: at 1000 ms with a draw of 42
     * it is "1042".
     */
    @PrimaryKey
    @Column
    @SerializedName("lesson_id")
    public String lessonId=String.valueOf(System.currentTimeMillis() + new Random().nextInt(10000));

    @Column
    @SerializedName("time")
    public String time="周一 1-1 节";

    @Column
    @SerializedName("address")
    public String address;

    @Column
    @SerializedName("week")
    public String week = "111111111111111110000000";

    @ForeignKey(tableClass = Course.class,saveForeignKeyModel = true,deleteForeignKeyModel = false)
    @Column
    @SerializedName("course_id")
    public String courseId;

    public void copy(Lesson lesson){
        this.time=lesson.time;
        this.address=lesson.address;
        this.week=lesson.week;
    }
}
