/*
 * Loads one course by the id passed in the intent and fills the header, colour radio group,
 * subject and teacher fields and a lesson list from it; the user edits each lesson's time and
 * weeks through dialogs. The adapter holds the lessons and keeps edits in memory, and nothing
 * reaches the database until the commit menu item passes three checks and addCourse runs.
 * addCourse and deleteCourse both work on a new thread with a 300 ms delay and show an indefinite
 * progress snackbar. When done they refresh the widget, set App.change_course, return a result
 * code (3 after saving, 2 after deleting) and finish.
 */
package com.quamevan.timetable.ui.activity

import android.graphics.Rect
import android.os.Bundle
import android.support.design.widget.Snackbar
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.AppCompatRadioButton
import android.support.v7.widget.LinearLayoutManager
import android.view.Menu
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.widget.Toast

import com.jaeger.library.StatusBarUtil
import com.raizlabs.android.dbflow.sql.language.Delete
import com.raizlabs.android.dbflow.sql.language.Select
import com.quamevan.timetable.R
import com.quamevan.timetable.database.Course
import com.quamevan.timetable.database.CourseItem
import com.quamevan.timetable.database.CourseItem_Table
import com.quamevan.timetable.database.Course_Table
import com.quamevan.timetable.ui.adapter.EditCourseAdapter
import com.quamevan.timetable.ui.dialog.TimeDialog
import com.quamevan.timetable.ui.dialog.WeekDialog
import com.quamevan.timetable.utility.App
import com.quamevan.timetable.utility.ContextHelper
import com.quamevan.timetable.utility.Utils
import com.umeng.analytics.MobclickAgent

import io.reactivex.Observable
import io.reactivex.Observer
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

import java.util.concurrent.Callable
import java.util.concurrent.TimeUnit

import kotlinx.android.synthetic.main.activity_editcourse.*

class EditCourseActivity : AppCompatActivity() {

    // Key read from the "courseId" intent extra; every query and the CourseItem rebuild filter on
    // it.
    private lateinit var courseId: String
    // Loaded once in onCreate for the initial field values, formId and colour; addCourse queries
    // the row again rather than using this copy.
    private lateinit var course: Course

    private lateinit var adapter: EditCourseAdapter

    // Resolved from the course's colour number to the resource named "color" plus that number, so
    // colour 3 uses R.color.color3.
    private var color: Int = 0
    // Holds only the delete-confirmation snackbar, which dispatchTouchEvent dismisses; the
    // progress snackbars are separate locals.
    private var snackbar: Snackbar? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_editcourse)

        StatusBarUtil.setTintColor(this, ContextHelper.getColor(R.color.colorPrimary))

        courseId = intent.getStringExtra("courseId")
        // querySingle()!! throws when no row matches, so the caller must pass the id of an
        // existing course.
        course = Select().from(Course::class.java).where(Course_Table.courseId.eq(courseId)).querySingle()!!
        color = ContextHelper.getColor(resources.getIdentifier("color"+course.color,"color",packageName))
        StatusBarUtil.setTintColor(this, color)

        setSupportActionBar(toolbar)
        toolbar.setNavigationIcon(R.drawable.icon_back)
        toolbar.setNavigationOnClickListener {
            finish()
        }

        //监听AppBarLayout上下滑动事件
        appbar.addOnOffsetChangedListener { appBarLayout, offset->
            //滑动标题变化
            if (-offset == headLayout.height - toolbar.height) {
                // The offset is negative while the bar collapses, so the title appears only when
                // the bar has scrolled up by exactly the header height minus the toolbar height,
                // meaning it is fully collapsed.
                collapsing.title = "编辑课程"
                collapsing.setCollapsedTitleTextColor(ContextHelper.getColor(R.color.white))
            } else collapsing.title = ""
        }

        addTime.setTextColor(color)
        addTime.setOnClickListener {// 增加时间
            // The adapter appends a lesson and fires onAdd, which scrolls to the bottom;
            // collapsing the app bar gives the list more room.
            adapter.add()
            appbar.setExpanded(false,true)
        }
        appbar.setBackgroundColor(color)

        //颜色选择
        // The radio button id is built the same way, "rbColor" plus the number; addCourse later
        // reads the checked button's text as an Int, so each button's text must be its colour
        // number.
        rgColor.check(resources.getIdentifier("rbColor"+course.color,"id",packageName))
        tvColorChoice.setTextColor(color)

        // 标题
        tv_head.text = course.subject
        //课程名称
        etSubject.setPrimaryColor(color)
        etTeacher.setPrimaryColor(color)
        etSubject.setText(course.subject)
        etTeacher.setText(course.teacher)

        // 列表属性
        val layoutManager = LinearLayoutManager(this)
        layoutManager.orientation = LinearLayoutManager.VERTICAL
        recyclerView.layoutManager = layoutManager

        // 列表数据
        adapter = EditCourseAdapter(this,course.lessons,course.color)
        // post() defers the scroll until the RecyclerView has laid out the new row, so fullScroll
        // reaches the real bottom.
        adapter.setOnAddListener(object : EditCourseAdapter.OnAddListener{
            override fun onAdd() {
                // 添加后滚动到最底部
                recyclerView.post(Runnable { nestedScrollView.fullScroll(View.FOCUS_DOWN) })
            }
        })
        recyclerView.adapter = adapter

        // 列表点击事件
        adapter.setOnClickListener(object : EditCourseAdapter.OnClickListener{
            // The row text has the form "<day> 3-4 节": splitting on spaces gives the day in v[0]
            // and "3-4" in v[1], so secBegin is 3 and secEnd is 4, and the trailing word in v[2]
            // is ignored.
            override fun onTimeClick(view: EditCourseAdapter.ViewHolder, position: Int) {
                // 原时间
                val v = view.tv_time.text.split(" ")
                val day = Utils.WeekToInt(v[0])
                val secBegin = v[1].split("-")[0].toInt()
                val secEnd = v[1].split("-")[1].toInt()
                //调用自定义dialog
                val timeDialog = TimeDialog(this@EditCourseActivity,course.formId,day,secBegin,secEnd)
                timeDialog.show()
                timeDialog.setListener(object : TimeDialog.MyListener{
                    override fun onClick(day: String, secBegin: String, secEnd: String) {
                        // The view and the cached lesson get the same format that was parsed
                        // above, so later clicks and addCourse can parse it again.
                        view.tv_time.text = "$day $secBegin-$secEnd 节"
                        adapter.lessons[position].time = "$day $secBegin-$secEnd 节" //时间缓存
                        // 已修改的字体设为主题色
                        view.tv_week.setTextColor(ContextHelper.getColor(R.color.colorPrimary))
                        view.tv_time.setTextColor(ContextHelper.getColor(R.color.colorPrimary))
                    }
                })
            }

            override fun onWeekClick(view: EditCourseAdapter.ViewHolder, position: Int) {
                //调用自定义dialog
                val weekDialog = WeekDialog(this@EditCourseActivity,adapter.lessons[position].week)
                weekDialog.show()
                weekDialog.setListener(object : WeekDialog.MyListener{
                    override fun onClick(weeks: String) {
                        // The week string holds one '1' or '0' character per week; addCourse reads
                        // its first 24 characters.
                        adapter.lessons[position].week = weeks //周次缓存
                        val weeksStr = Utils.WeeksToString(weeks)
                        view.tv_week.text = weeksStr
                        // 已修改的字体设为主题色
                        view.tv_week.setTextColor(ContextHelper.getColor(R.color.colorPrimary))
                        view.tv_time.setTextColor(ContextHelper.getColor(R.color.colorPrimary))
                    }
                })
            }
        })
    }

    // 工具栏菜单初始化
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.editcourse_menu,menu)
        return true
    }

    // 菜单点击事件
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Each failed check returns false right away, so later checks and the save do not run.
        when(item.itemId){
            R.id.btn_toolbar_commit -> { //提交按钮操作
                // 添加前先检查各项输入、防冲突

                // 课程名称
                val text = etSubject.getText()
                // An empty subject stops the commit before any database work.
                if(text.length == 0){
                    Toast.makeText(this,"课程名称还未输入",Toast.LENGTH_SHORT).show()
                    return false
                }

                // 检查时间冲突
                if(adapter.checkDuplicated()){
                    // checkDuplicated compares the lessons in this list with each other.
                    Toast.makeText(this,"时间段重叠,请修改",Toast.LENGTH_SHORT).show()
                    return false
                }

                // 检查时间段是否已存在
                if(adapter.checkExisted(course.formId,courseId)){
                    // checkExisted is given the form id and this course id, and tests the lessons
                    // against times already stored.
                    Toast.makeText(this,"存在与其他课程重叠的时间段,请修改",Toast.LENGTH_SHORT).show()
                    return false
                }

                // 都没有的话就直接添加
                addCourse()
            }
            // Deletion waits for the user to tap the snackbar action; an indefinite snackbar stays
            // until it is tapped or dismissed.
            R.id.btn_toolbar_delete -> { //删除按钮操作
                //弹出删除snackbar,提示确定按钮才能真删除
                snackbar =
                        Snackbar.make(toolbar,"删除 ${course.subject} 所有课程",Snackbar.LENGTH_INDEFINITE)
                        .setActionTextColor(ContextHelper.getColor(R.color.colorPrimary))
                        .setAction("确定",object : View.OnClickListener{
                            override fun onClick(v: View) {
                                //删除操作
                                deleteCourse()
                            }
                        })
                snackbar?.show()
            }
        }
        // Both branches fall through to the superclass, which handles all other items.
        return super.onOptionsItemSelected(item)
    }

    //删除课程
    private fun deleteCourse(){
        // This local snackbar hides the field, so the progress message never replaces the
        // confirmation held in the field.
        var snackbar: Snackbar? = null
        Observable.fromCallable(object : Callable<Unit>{
            override fun call() {
                // The course is queried again on the worker thread and deleted only if it still
                // exists; a missing row finishes without error.
                val course = Select()
                        .from(Course::class.java)
                        .where(Course_Table.courseId.eq(courseId))
                        .querySingle()
                if(course != null)
                    course.delete()
            }
        })
        .delay(300, TimeUnit.MILLISECONDS)
        .subscribeOn(Schedulers.newThread())
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe(object : Observer<Unit>{
            // Runs on the main thread after the callable completes, 300 ms delay included.
            override fun onComplete() {
                snackbar?.dismiss()
                Utils.updateWidget()
                App.change_course = true
                // Result code 2 lets the caller tell a deletion apart from a save (3).
                setResult(2)
                finish()
            }

            override fun onSubscribe(d: Disposable) {
                snackbar =
                        Snackbar.make(toolbar,"正在删除...",Snackbar.LENGTH_INDEFINITE)
                snackbar?.show()
            }
            // On failure only the progress snackbar goes away; the activity stays open and returns
            // no result.
            override fun onError(e: Throwable) {
                snackbar?.dismiss()
            }
            override fun onNext(t: Unit) {}
        })
    }

    // 提交课程修改
    private fun addCourse(){
        var snackbar: Snackbar? = null
        //背景线程处理
        Observable.fromCallable(object : Callable<Unit>{
            // All of this course's CourseItem rows are removed first and rebuilt from the lessons,
            // so weeks or times dropped in the editor leave no rows behind.
            override fun call() {

                // 删除所有旧时间重开
                Delete.table(CourseItem::class.java, CourseItem_Table.courseId.eq(courseId))

                // 更新课程名、老师、color信息
                val nowCourse = Select()
                        .from(Course::class.java)
                        .where(Course_Table.courseId.eq(courseId))
                        .querySingle()!!

                // The edit fields and radio group are read on the worker thread while the callable
                // runs.
                nowCourse.subject = etSubject.text.toString()
                nowCourse.teacher = etTeacher.text.toString()
                // The checked button's text, such as "3", becomes the stored colour number.
                nowCourse.color = findViewById<AppCompatRadioButton>(rgColor.checkedRadioButtonId).text.toString().toInt()
                nowCourse.update()

                // 处理所有lesson主键外键
                val count = adapter.itemCount
                // Each lesson gets this course's id, is updated or saved, and then has one
                // CourseItem written per active week.
                for(position in 0..count-1){
                    // 设置各lesson的courseId为当前course的courseId
                    adapter.lessons[position].courseId = nowCourse.courseId
                    // 已存在的lesson更新，否则保存
                    if(adapter.lessons[position].exists()){
                        adapter.lessons[position].update()
                    }else{
                        adapter.lessons[position].save()
                    }

                    // 删除已移除的lessons
                    adapter.deleteRemovedLessons()

                    // 添加CourseItem事务
                    //添加时间
                    val tagTime = adapter.lessons[position].time
                    // Same format as in onTimeClick: "<day> 1-2 节" gives a day number, secBegin 1
                    // and secEnd 2.
                    val tagTimes = tagTime.split(" ")
                    val day = Utils.WeekToInt(tagTimes[0])
                    val secBegin = tagTimes[1].split("-")[0].toInt()
                    val secEnd = tagTimes[1].split("-")[1].toInt()

                    // courseItem 遍历存储
                    for(i in 1..24){
                        // Character i-1 stands for week i, so a week string starting "101" writes
                        // items for weeks 1 and 3; the string needs at least 24 characters.
                        if(adapter.lessons[position].week[i-1] == '1'){
                            // 存储本周为课程item
                            val courseItem = CourseItem()

                            courseItem.formId = nowCourse.formId

                            courseItem.subject = nowCourse.subject
                            courseItem.teacher = nowCourse.teacher
                            courseItem.address = adapter.lessons[position].address

                            courseItem.week = i
                            courseItem.day = day
                            courseItem.sectionBegin = secBegin
                            courseItem.sectionEnd = secEnd
                            // Length counts both end sections, so sections 3 to 4 give 2.
                            courseItem.length = secEnd - secBegin + 1
                            courseItem.color = nowCourse.color
                            //外键
                            courseItem.courseId = nowCourse.courseId
                            // lessonId ties each item to the lesson it came from, and courseId
                            // ties it to the course.
                            courseItem.lessonId = adapter.lessons[position].lessonId

                            courseItem.save()
                        }
                    }
                }
            }
        })
        .delay(300, TimeUnit.MILLISECONDS)
        .subscribeOn(Schedulers.newThread()) // 背景线程处理数据
        .observeOn(AndroidSchedulers.mainThread()) // UI线程实现界面操作
        .subscribe(object : Observer<Unit>{
            override fun onComplete() {
                snackbar?.dismiss()
                Utils.updateWidget()
                App.change_course = true

                // Result code 3 reports a saved edit to the caller.
                setResult(3)
                finish()
            }
            override fun onSubscribe(d: Disposable) {
                snackbar =
                        Snackbar.make(toolbar,"正在提交...",Snackbar.LENGTH_INDEFINITE)
                snackbar?.show()
            }
            override fun onError(e: Throwable) {
                snackbar?.dismiss()
            }
            override fun onNext(t: Unit) {}
        })
    }

    // 点击snackbar以外的区域时关闭snackbar
    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        // Only the first touch of a gesture is checked, so a tap outside the confirmation snackbar
        // dismisses it.
        if (ev.action == MotionEvent.ACTION_DOWN) {
            if (snackbar != null) {
                val r = Rect()
                snackbar!!.view.getHitRect(r)

                if (!r.contains(ev.x.toInt(), ev.y.toInt())) {
                    snackbar!!.dismiss()
                }
            }
        }
        // The event is always passed on, so the tap that dismisses the snackbar still reaches the
        // view under it.
        return super.dispatchTouchEvent(ev)
    }

    override fun onResume() {
        super.onResume()
        // The analytics agent gets matching resume and pause calls so it can measure time spent on
        // this screen.
        MobclickAgent.onResume(this)
    }

    override fun onPause() {
        super.onPause()
        MobclickAgent.onPause(this)
    }
}
