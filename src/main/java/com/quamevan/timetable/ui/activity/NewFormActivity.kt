/*
 * Sets the name and the section count (1..16, picked with WheelViewDialog) of a timetable form.
 * Extra "type" 2 (first start) saves the first form under formId "1", makes it current, writes the
 * "firstStart" and "versionCode" values StartActivity checks, and opens MainActivity; "type" 1
 * saves a new form and returns RESULT_OK; "formId" without a type edits that form and returns
 * RESULT_OK, deleting its courses that no longer fit when the section count shrinks.
 */
package com.quamevan.timetable.ui.activity

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.widget.Toast

import com.jaeger.library.StatusBarUtil
import com.raizlabs.android.dbflow.sql.language.Select
import com.quamevan.timetable.R
import com.quamevan.timetable.database.Course
import com.quamevan.timetable.database.CourseItem
import com.quamevan.timetable.database.CourseItem_Table
import com.quamevan.timetable.database.Course_Table
import com.quamevan.timetable.database.Form
import com.quamevan.timetable.database.Form_Table
import com.quamevan.timetable.ui.dialog.WheelViewDialog
import com.quamevan.timetable.utility.App
import com.quamevan.timetable.utility.Config
import com.quamevan.timetable.utility.ContextHelper
import com.quamevan.timetable.utility.Utils
import com.umeng.analytics.MobclickAgent

import kotlinx.android.synthetic.main.activity_new_form.*

class NewFormActivity : AppCompatActivity() {

    // 2 first start, 1 new form, 0 edit of the form named by the "formId" extra.
    private var type = 0
    // The form being written: a new Form for types 1 and 2, the stored row when editing.
    private lateinit var form: Form
    private var section = 12

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_new_form)
        StatusBarUtil.setTintColor(this, ContextHelper.getColor(R.color.colorPrimary))

        toolbar.title = ""
        setSupportActionBar(toolbar)

        type = intent.getIntExtra("type", 0)
        // The first form always has formId "1"; a row already stored under that id is reused.
        val formId = if (type == 2) "1" else intent.getStringExtra("formId")
        val stored = if (type != 1 && formId != null)
            Select().from(Form::class.java).where(Form_Table.formId.eq(formId)).querySingle() else null
        if (type == 0 && stored == null) {
            finish()
            return
        }
        form = stored ?: Form()
        if (type == 2) form.formId = "1"
        section = form.section

        // On first start there is no screen to go back to.
        if (type != 2) {
            toolbar.setNavigationIcon(R.drawable.icon_back)
            toolbar.setNavigationOnClickListener { finish() }
        }
        new_form_title.text = if (type == 0) "编辑课表" else "新建课表"
        if (form.name != null) new_form_name.setText(form.name)
        new_form_section_value.text = "$section 节"

        new_form_section.setOnClickListener {
            val list = ArrayList<String>()
            for (i in 1..16)
                list.add("$i 节")
            val dialog = WheelViewDialog(this, list, "设置节数", section - 1)
            dialog.onClickListener = object : WheelViewDialog.OnClickListener {
                override fun onClick(currentIndex: Int) {
                    section = currentIndex + 1
                    new_form_section_value.text = "$section 节"
                }
            }
            dialog.show()
        }
        new_form_save.setOnClickListener { save() }
    }

    private fun save() {
        val name = new_form_name.text.toString().trim()
        if (name.isEmpty()) {
            Toast.makeText(this, "课表名称还未输入", Toast.LENGTH_SHORT).show()
            return
        }
        val oldSection = form.section
        form.name = name
        form.section = section
        when (type) {
            2 -> {
                form.save()
                val config = Config(this)
                config.set(Config.FORM_ID, form.formId)
                App.formId = form.formId
                config.set(Config.FIRST_START, false)
                config.set(Config.VERSION_CODE, ContextHelper.getVersionCode())
                App.change_course = true
                startActivity(Intent(this, MainActivity::class.java))
            }
            1 -> {
                form.save()
                setResult(Activity.RESULT_OK)
            }
            else -> {
                form.update()
                // Courses ending after the last section no longer fit, as in SettingActivity.
                if (section < oldSection) {
                    val courseItems = Select().from(CourseItem::class.java)
                            .where(CourseItem_Table.formId.eq(form.formId)).and(CourseItem_Table.sectionEnd.greaterThan(section)).queryList()
                    courseItems.forEach {
                        val course = Select().from(Course::class.java).where(Course_Table.courseId.eq(it.courseId)).querySingle()
                        course?.delete()
                        it.delete()
                    }
                    if (courseItems.isNotEmpty())
                        Toast.makeText(this, "超出节数课程已删除", Toast.LENGTH_SHORT).show()
                }
                // Widgets show the form's name; updateWidget also sets App.change_course.
                Utils.updateWidget()
                setResult(Activity.RESULT_OK)
            }
        }
        finish()
    }

    override fun onResume() {
        super.onResume()
        MobclickAgent.onResume(this)
    }

    override fun onPause() {
        super.onPause()
        MobclickAgent.onPause(this)
    }
}
