/*
 * Shows the details of one lesson: its course's subject and teacher, and the lesson's address,
 * time (weekday and sections, as stored in Lesson.time) and weeks (the 24-week mask rendered by
 * Utils.WeeksToString). The lesson is loaded by lessonId and its course by the lesson's courseId;
 * a row that no longer exists leaves its fields empty. Tapping the button or outside closes it.
 */
package com.quamevan.timetable.ui.dialog

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.widget.LinearLayout
import android.widget.TextView
import com.raizlabs.android.dbflow.sql.language.Select
import com.quamevan.timetable.R
import com.quamevan.timetable.database.Course
import com.quamevan.timetable.database.Course_Table
import com.quamevan.timetable.database.Lesson
import com.quamevan.timetable.database.Lesson_Table
import com.quamevan.timetable.utility.Utils

class CourseInfoDialog(context: Context, val lessonId: String) : Dialog(context, R.style.MyDialog) {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_course_info)
        window!!.setWindowAnimations(R.style.MyDialog)
        val outer: LinearLayout = findViewById(R.id.dialog_course_info_outer)
        val inner: LinearLayout = findViewById(R.id.dialog_course_info_inner)
        val btnSure: LinearLayout = findViewById(R.id.dialog_course_info_btnSure)

        val lesson = Select().from(Lesson::class.java).where(Lesson_Table.lessonId.eq(lessonId)).querySingle()
        val course = lesson?.courseId?.let {
            Select().from(Course::class.java).where(Course_Table.courseId.eq(it)).querySingle()
        }

        findViewById<TextView>(R.id.dialog_course_info_subject).text = course?.subject ?: ""
        findViewById<TextView>(R.id.dialog_course_info_teacher).text = course?.teacher ?: ""
        findViewById<TextView>(R.id.dialog_course_info_address).text = lesson?.address ?: ""
        findViewById<TextView>(R.id.dialog_course_info_time).text = lesson?.time ?: ""
        findViewById<TextView>(R.id.dialog_course_info_weeks).text =
                lesson?.week?.let { Utils.WeeksToString(it) } ?: ""

        btnSure.setOnClickListener { dismiss() }
        // Swallow clicks inside the dialog so they don't reach the dismissing outer layout
        inner.setOnClickListener { }
        outer.setOnClickListener { dismiss() }
    }
}
