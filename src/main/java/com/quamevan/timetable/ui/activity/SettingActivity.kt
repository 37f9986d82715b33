/*
 * Settings screen that saves display preferences through Config, edits the current week and the
 * current form's section count through wheel dialogs, and imports courses from an older SQLite
 * database file. Switch listeners save each change at once and check each other, so weekend
 * display and skipping ahead cannot both stay on. Importing runs off the main thread.
 * importOldData reads every row of the old course table into one new Form, then writes a Course,
 * its Lessons and one CourseItem for each marked week.
 */
package com.quamevan.timetable.ui.activity

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.database.sqlite.SQLiteDatabase
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.support.design.widget.Snackbar
import android.support.v4.app.ActivityCompat
import android.support.v4.content.ContextCompat
import android.support.v7.app.AppCompatActivity
import android.view.View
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
import com.quamevan.timetable.database.Lesson
import com.quamevan.timetable.ui.dialog.UpdateDialog
import com.quamevan.timetable.ui.dialog.WheelViewDialog
import com.quamevan.timetable.utility.App
import com.quamevan.timetable.utility.Config
import com.quamevan.timetable.utility.ContextHelper
import com.quamevan.timetable.utility.Utils
import com.umeng.analytics.MobclickAgent

import io.reactivex.Observable
import io.reactivex.Observer
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

import kotlinx.android.synthetic.main.activity_setting.*

import java.io.File
import java.util.concurrent.TimeUnit

class SettingActivity : AppCompatActivity(), View.OnClickListener {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_setting)
        StatusBarUtil.setTintColor(this, ContextHelper.getColor(R.color.colorPrimary))

        initial()
    }

    private fun initial() {
        toolbar.title = ""
        setSupportActionBar(toolbar)
        toolbar.setNavigationIcon(R.drawable.icon_back)
        toolbar.setNavigationOnClickListener {
            finish()
        }

        set_section.setOnClickListener(this)
        check_update.setOnClickListener(this)
        feedback.setOnClickListener(this)
        set_enableWeekend.setOnClickListener(this)
        set_enableNextWeek.setOnClickListener(this)
        set_firstweek.setOnClickListener(this)
        set_class_time.setOnClickListener(this)
        set_enableFuture.setOnClickListener(this)
        importOldData.setOnClickListener(this)
        importOldBackup.setOnClickListener(this)

        // The form is looked up here only to display its section count; if no form matches, the
        // label shows the text "null".
        val form = Select().from(Form::class.java).where(Form_Table.formId.eq(App.formId)).querySingle()
        val config = Config(this)


        show_firstweek.text = "第 ${Utils.getNumOfWeeks()} 周"
        show_section.text = form?.section.toString()
        //周末
        sw_weekend.isChecked = config.get("enableWeekend", false)!!
        //下周
        sw_nextweek.isChecked = config.get("enableNextWeek", true)!!
        //跳过周末
        sw_future.isChecked = config.get("enableFuture", false)!!

        // Turning weekend on lowers the stored ctvSize from 14 to 13 and forces skip-weekend off.
        // That assignment fires sw_future's listener with false, which stores enableFuture =
        // false.
        sw_weekend.setOnCheckedChangeListener { sw, isChecked ->
            if (isChecked) {
                config.set("ctvSize", 13)
                sw_future.isChecked = false
            } else {
                config.set("ctvSize", 14)
            }

            config.set("enableWeekend", isChecked)
            App.change_course = true
        }
        sw_nextweek.setOnCheckedChangeListener { sw, isChecked ->
            config.set("enableNextWeek", isChecked)
        }
        // Enabling skip while weekend is on is undone 300 ms later instead of being stored. The
        // revert re-enters this listener with false and so stores enableFuture = false.
        sw_future.setOnCheckedChangeListener { sw, isChecked ->
            if (sw_weekend.isChecked && isChecked) {
                sw_future.postDelayed({
                    sw_future.isChecked = false
                    Toast.makeText(this, "周末开启状态下不能跳过", Toast.LENGTH_SHORT).show()
                }, 300)
            } else {
                config.set("enableFuture", isChecked)
            }
        }
    }

    /**
     * Row clicks for switches call toggle(), which goes through the same checked-change listeners
     * as tapping the switch itself.
     */
    override fun onClick(view: View) {
        when (view.id) {
            R.id.check_update -> {
                UpdateDialog(this).show()
            }
            R.id.feedback -> {
                intent = Intent(this, FeedbackActivity::class.java)
                startActivity(intent)
            }
            R.id.set_enableWeekend -> {
                sw_weekend.toggle()
            }
            R.id.set_enableNextWeek -> {
                sw_nextweek.toggle()
            }
            R.id.set_firstweek -> {
                firstWeekDialogShow()
            }
            R.id.set_section -> {
                sectionDialogShow()
            }
            R.id.set_class_time -> {
                intent = Intent(this, ClassTimeActivity::class.java)
                startActivity(intent)
            }
            R.id.set_enableFuture -> {
                sw_future.toggle()
            }

            // Both import rows follow the same flow. If the file is absent, a Snackbar is shown
            // and nothing else happens. On API 23+ the import runs only when storage permission is
            // already granted; otherwise this tap only asks for it, and the user must tap again.
            R.id.importOldData -> {
                if (!getDatabasePath("Database.db").exists()) {
                    Snackbar.make(toolbar, "没有检测到旧版数据库", Snackbar.LENGTH_SHORT).show()
                    return
                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (checkPermission()) {
                        importDatabase(getDatabasePath("Database.db").path)
                    } else {
                        requestPermission()
                    }
                } else {
                    importDatabase(getDatabasePath("Database.db").path)
                }

            }
            R.id.importOldBackup -> {
                // The backup is expected at TimeTable/Database.db under the external storage root.
                var path = Environment.getExternalStorageDirectory().toString() + File.separator + "TimeTable" + File.separator + "Database.db"
                if (!File(path).exists()) {
                    Snackbar.make(toolbar, "没有检测到旧版备份", Snackbar.LENGTH_SHORT).show()
                    return
                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (checkPermission()) {
                        importDatabase(path)
                    } else {
                        requestPermission()
                    }
                } else {
                    importDatabase(path)
                }
            }
        }
    }


    private fun firstWeekDialogShow() {

        // The wheel offers weeks 1 to 24 and its indexes start at zero. So current week 3 opens at
        // index 2, and picking index 4 stores week 5.
        var list = ArrayList<String>()
        for (i in 1..24)
            list.add("第 $i 周")

        val dialog = WheelViewDialog(this, list, "设置周数",
                Utils.getNumOfWeeks() - 1)
        dialog.onClickListener = object : WheelViewDialog.OnClickListener {
            override fun onClick(currentIndex: Int) {
                Utils.setNumOfWeeks(currentIndex + 1)
                show_firstweek.text = "第 ${currentIndex + 1} 周"
                Toast.makeText(this@SettingActivity, "设置成功", Toast.LENGTH_SHORT).show()
                Utils.updateWidget()
                App.change_course = true
            }
        }

        dialog.show()
    }

    private fun sectionDialogShow() {

        var list = ArrayList<String>()
        for (i in 1..16)
            list.add("$i 节")
        val form = Select().from(Form::class.java).where(Form_Table.formId.eq(App.formId)).querySingle()

        // The form must be non-null here, or this line throws. A section count of 12 opens the
        // wheel at index 11.
        val dialog = WheelViewDialog(this, list, "设置节数", form!!.section - 1)
        dialog.onClickListener = object : WheelViewDialog.OnClickListener {
            override fun onClick(currentIndex: Int) {

                val section = currentIndex + 1
                Utils.setSection(section)
                var isDeleted = false

                // Items ending after the new last section no longer fit. With section 10, an item
                // spanning 9-11 (sectionEnd 11) is selected, and its parent Course is deleted
                // along with it.
                val courseItems = Select().from(CourseItem::class.java)
                        .where(CourseItem_Table.formId.eq(App.formId)).and(CourseItem_Table.sectionEnd.greaterThan(section)).queryList()

                // 删除超出新节数的课程项及其课程
                courseItems.forEach {
                    val course = Select().from(Course::class.java).where(Course_Table.courseId.eq(it.courseId)).querySingle()
                    course?.delete()
                    it.delete()
                    isDeleted = true
                }
                form.section = section
                show_section.text = "$section"

                if (isDeleted) {
                    Toast.makeText(this@SettingActivity, "设置成功，超出节数课程已删除", Toast.LENGTH_SHORT).show()
                } else {
                    Toast.makeText(this@SettingActivity, "设置成功", Toast.LENGTH_SHORT).show()
                }

                Utils.updateWidget()
                App.change_course = true
            }
        }

        dialog.show()
    }

    private fun importDatabase(path: String) {
        var snackbar: Snackbar? = null
        // fromCallable runs the whole import as one blocking call and then emits true. Any
        // exception from importOldData goes to onError instead.
        val observable = Observable.fromCallable {
            importOldData(path)
            true
        }

        // The one-second delay and the newThread scheduler keep the SQLite reads off the UI
        // thread. observeOn brings the callbacks back to the main thread for the Toast and
        // Snackbar.
        observable.delay(1, TimeUnit.SECONDS).subscribeOn(Schedulers.newThread()).observeOn(AndroidSchedulers.mainThread()).subscribe(object : Observer<Boolean> {
            override fun onComplete() {
                Toast.makeText(ContextHelper.getContext(), "导入成功,已添加到 旧版课表 中", Toast.LENGTH_SHORT).show()
                snackbar?.dismiss()
            }

            override fun onSubscribe(d: Disposable) {
                // The progress bar stays until onComplete or onError dismisses it.
                snackbar = Snackbar.make(toolbar, "正在导入...", Snackbar.LENGTH_INDEFINITE)
                snackbar?.show()
            }

            override fun onNext(t: Boolean) {

            }

            // A failure hides the progress Snackbar and says so; importOldData has already taken
            // back the rows it saved.
            override fun onError(e: Throwable) {
                snackbar?.dismiss()
                Toast.makeText(ContextHelper.getContext(), "导入失败", Toast.LENGTH_SHORT).show()
            }
        })
    }

    private fun importOldData(path: String) {
        // The old file is opened read-only. Each row of its course table holds one course, with
        // count numbered column groups day_i, address_i and weeks_i.
        val db = SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.OPEN_READONLY)
        val cursor = db.rawQuery("select * from course", null)
        // One new form receives every imported course. Its section count is fixed at 16, the
        // highest the section wheel offers.
        val form = Form()
        form.section = 16
        form.name = "旧版课表"
        form.save()

        try {
            while (cursor.moveToNext()) {
                val course = Course()
                course.formId = form.formId
                course.subject = cursor.getString(cursor.getColumnIndex("subject"))
                course.teacher = cursor.getString(cursor.getColumnIndex("teacher"))
                course.color = cursor.getInt(cursor.getColumnIndex("color"))
                // The course is saved first; its courseId is then copied into each Lesson and
                // CourseItem.
                course.save()

                val count = cursor.getInt(cursor.getColumnIndex("count"))
                var list = ArrayList<Lesson>()
                for (i in 1..count) {
                    val lesson = Lesson()
                    lesson.courseId = course.courseId
                    lesson.time = cursor.getString(cursor.getColumnIndex("day_${i}"))
                    lesson.address = cursor.getString(cursor.getColumnIndex("address_${i}"))
                    lesson.week = oldWeekToNewWeek(cursor.getString(cursor.getColumnIndex("weeks_${i}")))
                    lesson.save()
                    list.add(lesson)
                }
                course.lessons = list
                for (i in 0 until count) {
                    val week = course.lessons[i]?.week
                    // Lesson time is expected as "<day> <begin>-<end>". For a day token followed
                    // by "3-4", begin is 3, end is 4 and length is 2. A missing part throws, and
                    // the whole import is taken back.
                    val list = course.lessons[i]!!.time!!.split(" ")
                    val day = Utils.WeekToInt(list[0])
                    val sectionArray = list[1].split("-")
                    val section_begin = sectionArray[0].toInt()
                    val section_end = sectionArray[1].toInt()

                    // Expands the 24-character week mask into one CourseItem per marked week. A mask
                    // of "0110" followed by zeros yields items for weeks 2 and 3, all sharing day,
                    // sections and lessonId.
                    for (j in 1..24) {
                        if (week!![j - 1] == '1') {
                            val courseItem = CourseItem()

                            courseItem.formId = course.formId
                            courseItem.subject = course.subject
                            courseItem.teacher = course.teacher
                            courseItem.color = course.color
                            courseItem.courseId = course.courseId
                            courseItem.address = course.lessons[i]?.address
                            courseItem.week = j
                            courseItem.day = day
                            courseItem.sectionBegin = section_begin
                            courseItem.sectionEnd = section_end
                            courseItem.length = section_end - section_begin + 1
                            courseItem.lessonId = course.lessons[i]?.lessonId
                            courseItem.save()
                        }
                    }
                }
            }
            form.save()
        } catch (e: Exception) {
            // A failed import takes back what it had saved, so no half timetable is left.
            form.delete()
            throw e
        } finally {
            cursor.close()
            db.close()
        }
    }

    /**
     * Converts the raw weeks column into a 24-character mask. Position i is '1' only when byte i
     * of the string's UTF-8 encoding equals the value 1, so input whose first bytes are 1 then 0
     * starts with "10". Input shorter than 24 bytes throws, and null returns null.
     */
    private fun oldWeekToNewWeek(oldWeek: String?): String? {
        if (oldWeek == null) return null
        var new: String = ""
        val bytes = oldWeek.toByteArray()
        for (i in 0..23)
            new += if (bytes[i].toInt() == 1) "1" else "0"
        return new
    }

    private fun checkPermission(): Boolean {
        // Only WRITE_EXTERNAL_STORAGE is checked; the same grant gates both import rows.
        val result = ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
        return result == PackageManager.PERMISSION_GRANTED
    }

    private fun requestPermission() {
        // Request code 1 identifies this request in the permission result callback.
        ActivityCompat.requestPermissions(this,
                arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), 1)
    }


    override fun onResume() {
        super.onResume()
        MobclickAgent.onResume(this)          //统计时长
    }

    override fun onPause() {
        super.onPause()
        MobclickAgent.onPause(this)
        // Refreshes the widget whenever the screen is left, which covers switch changes that do
        // not call updateWidget themselves.
        Utils.updateWidget()
    }
}
