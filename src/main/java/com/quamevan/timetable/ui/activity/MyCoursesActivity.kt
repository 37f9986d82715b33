/*
 * Lists the courses of the form named by the "formId" extra, each with its subject in its own
 * colour and its teacher. Tapping a course opens EditCourseActivity ("courseId"); the add button
 * opens AddCourseActivity for this form ("formId"). Any result reloads the list.
 */
package com.quamevan.timetable.ui.activity

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView

import com.jaeger.library.StatusBarUtil
import com.raizlabs.android.dbflow.sql.language.Select
import com.quamevan.timetable.R
import com.quamevan.timetable.database.Course
import com.quamevan.timetable.database.Course_Table
import com.quamevan.timetable.database.Form
import com.quamevan.timetable.database.Form_Table
import com.quamevan.timetable.utility.ContextHelper
import com.umeng.analytics.MobclickAgent

import kotlinx.android.synthetic.main.activity_my_courses.*

class MyCoursesActivity : AppCompatActivity() {

    private lateinit var formId: String
    private lateinit var adapter: CourseAdapter

    // The extra read below must be present, because formId is used later by load() and by the add
    // button.
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_my_courses)
        StatusBarUtil.setTintColor(this, ContextHelper.getColor(R.color.colorPrimary))

        toolbar.title = ""
        setSupportActionBar(toolbar)
        toolbar.setNavigationIcon(R.drawable.icon_back)
        toolbar.setNavigationOnClickListener { finish() }

        // This must be assigned before load() runs at the end of onCreate, since load() queries
        // the courses by this id.
        formId = intent.getStringExtra("formId")
        // If no Form row has this id, querySingle gives null and the title is left empty, but the
        // course list still loads.
        val form = Select().from(Form::class.java).where(Form_Table.formId.eq(formId)).querySingle()
        my_courses_title.text = form?.name ?: ""

        adapter = CourseAdapter(this)
        my_courses_listView.adapter = adapter
        // The ListView shows my_courses_empty instead of rows whenever the adapter holds no
        // courses, for example after load() finds none.
        my_courses_listView.emptyView = my_courses_empty
        my_courses_listView.setOnItemClickListener { _, _, position, _ ->
            val intent = Intent(this, EditCourseActivity::class.java)
            // The position indexes the adapter's current list, which load() replaces after each
            // return, so the course id matches the row that was tapped.
            intent.putExtra("courseId", adapter.getItem(position)!!.courseId)
            startActivityForResult(intent, 0)
        }
        my_courses_add.setOnClickListener {
            val intent = Intent(this, AddCourseActivity::class.java)
            intent.putExtra("formId", formId)
            startActivityForResult(intent, 0)
        }
        load()
    }

    private fun load() {
        // Clearing first makes each load a full replacement, so courses deleted or edited in the
        // child screens do not linger or appear twice.
        adapter.clear()
        adapter.addAll(Select().from(Course::class.java).where(Course_Table.formId.eq(formId)).queryList())
    }

    // The request code and result code are both ignored, so even a cancelled edit or add queries
    // the list again.
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        load()
    }

    override fun onResume() {
        super.onResume()
        MobclickAgent.onResume(this)
    }

    override fun onPause() {
        super.onPause()
        MobclickAgent.onPause(this)
    }

    /**
     * Two-line rows: the subject in the course's colour (color0..color10), then the teacher.
     */
    private class CourseAdapter(context: Context) : ArrayAdapter<Course>(context, android.R.layout.simple_list_item_2, android.R.id.text1) {
        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            // The superclass inflates or reuses simple_list_item_2 and fills text1 from the item's
            // toString; the lines below then overwrite that text.
            val view = super.getView(position, convertView, parent)
            val course = getItem(position)!!
            val subject = view.findViewById<TextView>(android.R.id.text1)
            val teacher = view.findViewById<TextView>(android.R.id.text2)
            subject.text = course.subject
            // The colour is looked up by name, so a course.color of 3 resolves R.color.color3;
            // course.color must match an existing colorN resource.
            subject.setTextColor(ContextHelper.getColor(context.resources.getIdentifier("color" + course.color, "color", context.packageName)))
            teacher.text = if (course.teacher.isNullOrEmpty()) "未填写教师" else course.teacher
            teacher.setTextColor(ContextHelper.getColor(R.color.text))
            return view
        }
    }
}
