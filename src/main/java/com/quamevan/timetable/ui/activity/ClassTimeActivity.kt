/*
 * Lets the user edit the start and end times of each lesson in the current timetable and toggles
 * summer time, break-time display and class-time display. The timetable form is loaded once from
 * the database by App.formId, and its section count decides how many rows are shown, found by
 * resource names such as class_time_rl_3 and class_time_tv_3. Times are kept in two parallel sets
 * of Config keys, summerTime_i and classTime_i, and isSummer picks which set is read and written.
 * Edits live only in the TextViews until the toolbar button passes the overlap check and writes
 * them back. Each saved change sets App.change_course.
 */
package com.quamevan.timetable.ui.activity

import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import com.jaeger.library.StatusBarUtil
import com.raizlabs.android.dbflow.sql.language.Select
import com.rey.material.widget.Switch
import com.quamevan.timetable.R
import com.quamevan.timetable.database.Form
import com.quamevan.timetable.database.Form_Table
import com.quamevan.timetable.ui.dialog.ClassTimeDialog
import com.quamevan.timetable.utility.App
import com.quamevan.timetable.utility.Config
import com.quamevan.timetable.utility.ContextHelper
import com.quamevan.timetable.utility.Utils
import com.umeng.analytics.MobclickAgent
import kotlinx.android.synthetic.main.activity_class_time.*

class ClassTimeActivity : AppCompatActivity() {

    // Queried while the activity is constructed, so App.formId must already hold the current form;
    // the section count it gives is also the number of rows the layout must provide ids for.
    private val form = Select().from(Form::class.java).where(Form_Table.formId.eq(App.formId)).querySingle()
    private val config = Config(ContextHelper.getContext())
    // Mirrors the saved isSummer flag and the switch state, and decides which key set is used both
    // for display and for saving.
    private var isSummer = false
    // Shared by all rows: it is handed to every dialog and replaced by the duration picked there,
    // so the next row opens with the last choice (40 until one is made).
    var lastDuration = 40

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_class_time)
        StatusBarUtil.setTintColor(this,ContextHelper.getColor(R.color.colorPrimary))
        initial()
    }

    private fun initial() {
        //设置toolBar
        class_time_toolbar.title = ""
        setSupportActionBar(class_time_toolbar)
        class_time_toolbar.setNavigationIcon(R.drawable.icon_back)
        class_time_toolbar.setNavigationOnClickListener {
            finish()
        }

        // Rows 1..section are looked up by composed id names, so each number must exist in
        // activity_class_time or findViewById returns nothing for it.
        isSummer = config.get("isSummer",false)
        for(i in 1..form!!.section) {
            val rowId = resources.getIdentifier("class_time_rl_$i","id",packageName)
            val timeTextId = resources.getIdentifier("class_time_tv_$i","id",packageName)
            val row_view = findViewById<RelativeLayout>(rowId)
            val textView = findViewById<TextView>(timeTextId)
            // Text is expected as "HH:MM~HH:MM" and falls back to "08:30~09:10" when no value has
            // been stored for this row.
            if (isSummer) {
                textView.text = config.get("summerTime_$i","08:30~09:10")
            } else {
                textView.text = config.get("classTime_$i","08:30~09:10")
            }
            // Rows beyond the form's section count are left with their layout visibility.
            row_view.visibility = View.VISIBLE
            row_view.setOnClickListener {
                // slice(0..4) passes only the start time, e.g. "08:30" from "08:30~09:10"; the
                // returned text replaces the whole row but is not stored until the toolbar button
                // is pressed.
                val classTimeDialog = ClassTimeDialog(this,textView.text.toString().slice(0..4),lastDuration)
                classTimeDialog.onClickListener = object : ClassTimeDialog.OnClickListener {
                    override fun onClick(time: String, duration: Int) {
                        textView.text = time
                        lastDuration = duration
                    }
                }
                classTimeDialog.show()
            }
        }

        //设置summerTimeView点击事件
        summerTimeSwitchView.isChecked = isSummer
        // Tapping the whole row flips the switch, which fires the listener below.
        summerTimeView.setOnClickListener {
            summerTimeSwitchView.toggle()
        }
        // The new mode is stored at once, unlike edited times, and every visible row is reloaded
        // from the other key set, so unsaved edits in the old mode are replaced.
        summerTimeSwitchView.setOnCheckedChangeListener { _, isChecked -> isSummer = isChecked; config.set("isSummer", isChecked)
            for(i in 1..form!!.section) {
                val timeTextId = resources.getIdentifier("class_time_tv_$i","id",packageName)
                val textView = findViewById<TextView>(timeTextId)
                if (isSummer) {
                    textView.text = config.get("summerTime_$i","08:30~09:10")
                } else {
                    textView.text = config.get("classTime_$i","08:30~09:10")
                }
            }
            if(isChecked){
                textView.text = "设置夏令时"
                Toast.makeText(this,"已切换到夏令时",Toast.LENGTH_SHORT).show()
            }else {
                textView.text = "设置时间"
                Toast.makeText(this,"已切换到正常时间",Toast.LENGTH_SHORT).show()
            }
            App.change_course = true
        }

        //设置breakTimeView点击事件
        breakTimeSwitchView.isChecked = config.get("showBreakTime", false)
        breakTimeView.setOnClickListener {
            breakTimeSwitchView.toggle()
        }
        breakTimeSwitchView.setOnCheckedChangeListener { _, isChecked -> config.set("showBreakTime", isChecked);App.change_course = true }

        //设置showTimeView点击事件
        showTimeSwitchView.isChecked = config.get("enableClassTime", true)
        showTimeView.setOnClickListener {
            showTimeSwitchView.toggle()
        }
        showTimeSwitchView.setOnCheckedChangeListener { _, isChecked -> config.set("enableClassTime", isChecked);App.change_course = true }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // 给toolbar设置菜单文件
        menuInflater.inflate(R.menu.addcourse_menu, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        //toolbar点击事件
        if (item.itemId == R.id.btn_toolbar_addCourse) {
            // Pairs each row with the next one, so rows 1..section-1 are checked here; nothing is
            // saved until every pair has passed.
            for(i in 1 until form!!.section) {
                val row1TextView = findViewById<TextView>(resources.getIdentifier("class_time_tv_$i","id",packageName))
                val row2TextView = findViewById<TextView>(resources.getIdentifier("class_time_tv_${i+1}","id",packageName))
                // Fixed offsets in "HH:MM~HH:MM": 0-2 start hour, 3-5 start minute, 6-8 end hour,
                // 9-11 end minute.
                val row1EndHour = row1TextView.text.toString().substring(6,8).toInt()
                val row1EndMinute = row1TextView.text.toString().substring(9,11).toInt()
                val row2StartHour = row2TextView.text.toString().substring(0,2).toInt()
                val row2StartMinute = row2TextView.text.toString().substring(3,5).toInt()
                // Example: row i "08:30~09:10" and row i+1 "09:05~09:45" give equal hours 9 and 5
                // < 10, so the pair overlaps; a start exactly at 09:10 passes.
                if(row1EndHour == row2StartHour && row2StartMinute < row1EndMinute){
                    Toast.makeText(this,"$i-${i+1}节时间重叠",Toast.LENGTH_SHORT).show()
                    return false
                }
                // A later start hour always passes whatever the minutes, e.g. end 09:50 and next
                // start 10:00.
                if(row2StartHour < row1EndHour){
                    Toast.makeText(this,"$i-${i+1}节时间重叠",Toast.LENGTH_SHORT).show()
                    return false
                }
            }
            // Every pair has passed, so all rows are written, the last one included.
            for(i in 1..form!!.section) {
                val timeTextView = findViewById<TextView>(resources.getIdentifier("class_time_tv_$i","id",packageName))
                if (isSummer) {
                    config.set("summerTime_$i",timeTextView.text.toString())
                } else {
                    config.set("classTime_$i",timeTextView.text.toString())
                }
            }
            Toast.makeText(this,"设置成功",Toast.LENGTH_SHORT).show()
            App.change_course = true
            finish()
        }
        return super.onOptionsItemSelected(item)
    }
    override fun onPause() {
        super.onPause()
        // Runs every time the screen leaves the foreground, so the widget is refreshed whether or
        // not anything was saved.
        Utils.updateWidget()
        // Umeng page tracking needs onPause and onResume to be called in pairs.
        MobclickAgent.onPause(this)
    }

    override fun onResume() {
        super.onResume()
        MobclickAgent.onResume(this)
    }
}
