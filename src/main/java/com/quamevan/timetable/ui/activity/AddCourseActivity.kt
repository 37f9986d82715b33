/*
 * Creates a course in the timetable given by the intent's formId. The user enters a subject and
 * teacher and edits a list of lessons held by AddTimeAdapter, each with a time string and a
 * 24-character week mask. The time and week dialogs write back into adapter.lessons and rerun
 * checkDuplicated, which records its verdict in isDuplicated. The toolbar save action checks the
 * name, reruns checkDuplicated and checks any clashes with stored CourseItem rows. addCourse then
 * saves the Course, each Lesson and one CourseItem per selected week off the main thread, and
 * closes with result 1.
 */
package com.quamevan.timetable.ui.activity

import android.os.Bundle
import android.support.design.widget.Snackbar
import android.support.v4.widget.NestedScrollView
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.LinearLayoutManager
import android.text.TextUtils
import android.view.Menu
import android.view.MenuItem
import android.widget.Toast

import com.jaeger.library.StatusBarUtil
import com.raizlabs.android.dbflow.sql.language.OperatorGroup
import com.raizlabs.android.dbflow.sql.language.Select
import com.quamevan.timetable.R
import com.quamevan.timetable.database.Course
import com.quamevan.timetable.database.CourseItem
import com.quamevan.timetable.database.CourseItem_Table
import com.quamevan.timetable.ui.adapter.AddTimeAdapter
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

import java.util.concurrent.TimeUnit

import kotlinx.android.synthetic.main.activity_addcourse.*

class AddCourseActivity : AppCompatActivity() {

    // Result of the last checkDuplicated run. The save action reruns the check, since removing a
    // lesson row can clear a clash without any dialog.
    private var isDuplicated: Boolean = false
    // Id of the timetable being added to. It is stamped on the Course and every CourseItem and
    // scopes checkExisted's query.
    private lateinit var formId :String
    private lateinit var adapter: AddTimeAdapter
    // True while a save runs, so a second tap on save does not store the course twice.
    private var isAdding = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_addcourse)

        StatusBarUtil.setTintColor(this, ContextHelper.getColor(R.color.colorPrimary))

        initial()
    }

    private fun initial() {
        //设置Toolbar
        toolbar.title = ""
        setSupportActionBar(toolbar)
        toolbar.setNavigationIcon(R.drawable.icon_back)
        toolbar.setNavigationOnClickListener { finish() }

        // The caller must supply formId, since every save and check below depends on it.
        formId = intent.getStringExtra("formId")

        val manager = LinearLayoutManager(this)
        manager.orientation = LinearLayoutManager.VERTICAL
        // stackFromEnd lays rows out from the bottom, which pairs with the scroll-to-bottom in
        // onAdd below.
        manager.stackFromEnd = true
        recyclerView.layoutManager = manager
        adapter = AddTimeAdapter(this)
        recyclerView.adapter = adapter

        adapter.setOnClickListener(object :AddTimeAdapter.OnClickListener{
            override fun onTimeClick(view: AddTimeAdapter.ViewHolder, position:Int) {
                //显示时间选择窗
                //view.tv_time.text 内容格式为:周一 1-2
                val list = view.tv_time.text.split(" ")
                // Parses row text of the form "周一 1-2 节". Splitting on spaces gives the weekday
                // and "1-2", and splitting that on '-' gives begin 1 and end 2. The trailing 节 is
                // ignored.
                val day = Utils.WeekToInt(list[0])
                val sectionBegin = list[1].split("-")[0].toInt()
                val sectionEnd = list[1].split("-")[1].toInt()
                val timeDialog = TimeDialog(this@AddCourseActivity,formId,day,sectionBegin,sectionEnd)
                timeDialog.show()
                timeDialog.setListener(object :TimeDialog.MyListener{
                    override fun onClick(day: String, sectionBegin: String, sectionEnd: String) {
                        // Writes the same format to both the row and the lesson, so the later
                        // parses in checkDuplicated, checkExisted and addCourse keep working.
                        view.tv_time.text = "$day $sectionBegin-$sectionEnd 节"
                        adapter.lessons[position].time = "$day $sectionBegin-$sectionEnd 节"

                        // The text colour is reset to normal first, and red overrides it only when
                        // the new time clashes with another lesson.
                        view.tv_time.setTextColor(ContextHelper.getColor(R.color.colorPrimary))
                        //检测是否存在重叠时间
                        if (checkDuplicated()) {
                            Toast.makeText(this@AddCourseActivity, "存在重叠的时间，请修改", Toast.LENGTH_SHORT)
                                    .show()
                            view.tv_time.setTextColor(ContextHelper.getColor(R.color.red))
                        }
                    }
                })
            }

            override fun onWeekClick(view: AddTimeAdapter.ViewHolder, position: Int) {
                // The dialog starts from the lesson's current week mask.
                val weekDialog = WeekDialog(this@AddCourseActivity,adapter.lessons[position].week)
                weekDialog.show()
                weekDialog.setListener(object :WeekDialog.MyListener{
                    override fun onClick(week: String) {
                        adapter.lessons[position].week = week
                        var tempText = Utils.WeeksToString(week)
                        // An empty summary from WeeksToString falls back to 已选择, so the row never
                        // shows blank text.
                        tempText = if (TextUtils.isEmpty(tempText)) "已选择" else tempText
                        view.tv_week.text = tempText

                        if (checkDuplicated()){
                            Toast.makeText(this@AddCourseActivity,"存在重叠的时间，请修改",Toast.LENGTH_SHORT).show()
                            view.tv_week.setTextColor(ContextHelper.getColor(R.color.red))
                        }else{
                            view.tv_week.setTextColor(ContextHelper.getColor(R.color.colorPrimary))
                        }
                    }

                })
            }
        })

        // The adapter creates the new lesson row, and the OnAddListener below scrolls the page
        // down to show it.
        btnAddTime.setOnClickListener { adapter.add() }

        adapter.setOnAddListener(object :AddTimeAdapter.OnAddListener{
            override fun onAdd() {
                //nestedScrollView自动滚动到底部
                nestedScrollView.fullScroll(NestedScrollView.FOCUS_DOWN)
            }
        })

    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {

        // Checks run in order: the name, clashes between its lessons, then clashes with stored
        // courses, which needs a database query. Any failure returns false without saving.
        if (item.itemId == R.id.btn_toolbar_addCourse && !isAdding) {
            //检测信息合法性
            if (etSubject.text.toString().isEmpty()) {
                Toast.makeText(this, "课程名称还未输入", Toast.LENGTH_SHORT).show()
                return false
            }
            if (checkDuplicated()) {
                Toast.makeText(this, "存在重叠的时间,请修改", Toast.LENGTH_SHORT).show()
                return false
            }
            if (checkExisted()) {
                Toast.makeText(this, "存在重叠的课程,请删除后再添加", Toast.LENGTH_SHORT).show()
                return false
            }
            // addCourse only starts the background save, so this method returns at once and the
            // activity finishes later from onComplete.
            addCourse()
        }
        return super.onOptionsItemSelected(item)
    }

    private fun addCourse() {
        var snackBar: Snackbar? = null
        isAdding = true
        val course = Course()
        // The whole save runs on a new thread. The Course is saved first so its courseId is read
        // after save, and each Lesson is saved before its items so lessonId is read after its save
        // too.
        Observable.fromCallable {
            // 存储Course
            course.also {
                it.subject = etSubject.text.toString()
                it.teacher = etTeacher.text.toString()
                it.formId = formId
                it.save()
            }

            //存储CourseItem
            for (position in 0 until adapter.itemCount) {
                adapter.lessons[position].courseId = course.courseId
                //存储lesson
                adapter.lessons[position].save()
                //获取当前的时间字符串
                var list =adapter.lessons[position].time.split(" ")
                val day = Utils.WeekToInt(list[0])
                val sectionBegin = list[1].split("-")[0].toInt()
                val sectionEnd = list[1].split("-")[1].toInt()

                // Character k-1 of the mask is '1' when week k is chosen, so the mask needs at
                // least 24 characters. Example: a lesson on weeks 1-3 at 周一 3-4 节 yields three
                // CourseItems with weeks 1, 2 and 3, sectionBegin 3, sectionEnd 4 and length 4-3+1
                // = 2.
                for (i in 1..24) {
                    if (adapter.lessons[position].week[i - 1] == '1') {
                        //新建courseItem
                        val courseItem = CourseItem()
                        courseItem.formId = formId
                        courseItem.subject = course.subject
                        courseItem.teacher = course.teacher
                        courseItem.address = adapter.lessons[position].address
                        courseItem.week = i
                        courseItem.day = day
                        courseItem.sectionBegin = sectionBegin
                        courseItem.sectionEnd = sectionEnd
                        courseItem.length = sectionEnd - sectionBegin + 1
                        courseItem.color = course.color
                        courseItem.courseId = course.courseId
                        courseItem.lessonId = adapter.lessons[position].lessonId
                        courseItem.save()
                    }
                }
            }
        }.delay(300, TimeUnit.MILLISECONDS)
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : Observer<Unit> {
                    // Runs on the main thread after the save and the 300 ms delay. It sets
                    // App.change_course and result code 1 before finishing, so the caller can tell
                    // the timetable changed.
                    override fun onComplete() {
                        //更新Widget
                        Utils.updateWidget()
                        App.change_course = true
                        setResult(1)
                        finish()
                    }

                    // Shown as soon as subscribe is called, before the save starts. It stays until
                    // the activity finishes or onError dismisses it.
                    override fun onSubscribe(d: Disposable) {
                        snackBar = Snackbar.make(toolbar, "正在添加...", Snackbar.LENGTH_INDEFINITE)
                        snackBar?.show()
                    }

                    override fun onNext(t: Unit) {}
                    // On failure the snackbar is removed, what was saved is taken back, the user
                    // is told and the screen stays open for another try.
                    override fun onError(e: Throwable) {
                        snackBar?.dismiss()
                        course.delete()
                        Toast.makeText(ContextHelper.getContext(), "添加失败，请重试", Toast.LENGTH_SHORT).show()
                        isAdding = false
                    }
                })
    }

    /*
    * 检测这次课程安排是否存在时间的重叠
    * */
    fun checkDuplicated(): Boolean {
        //双重循环判断
        isDuplicated = false
        // Compares every pair i<j once. Two lessons clash when they have the same weekday text,
        // their section ranges overlap and some week is set in both masks.
        for (i in 0 until adapter.itemCount) {
            val list = adapter.lessons[i].time.split(" ")
            val day = list[0]
            val timeStart = list[1].split("-")[0].toInt()
            val timeEnd = list[1].split("-")[1].toInt()
            //双重循环
            for (j in i + 1 until adapter.itemCount) {
                val list1 = adapter.lessons[j].time.split(" ")
                val day1 = list1[0]
                val timeStart1 = list1[1].split("-")[0].toInt()
                val timeEnd1 = list1[1].split("-")[1].toInt()

                //相同的日期，且timeStart1<=timeStart<=timeEnd1 或者 timeStart1<=timeEnd<=timeEnd1
                if (day == day1 && ((timeStart1 <= timeStart && timeEnd1 >= timeStart) || (timeStart1 <= timeEnd && timeEnd1 >= timeEnd)
                        || (timeStart <= timeStart1&&timeEnd>=timeEnd1) || (timeStart>=timeStart1&&timeEnd<=timeEnd1))) {
                    //判断周数
                    for (k in 1..24) {
                        // Reached only when the ranges overlap. For example, 1-2 and 2-3 on 周一
                        // overlap because 2 lies in 2..3, while 1-2 and 3-4 pass none of the four
                        // range tests.
                        if (adapter.lessons[i].week[k - 1] == '1') {
                            //如果存在同时安排
                            if (adapter.lessons[j].week[k - 1] == '1') {
                                // Stops at the first clash. When no pair clashes, isDuplicated
                                // stays false because it was reset at the start.
                                isDuplicated = true
                                return true
                            }
                        }
                    }
                }
            }
        }
        return false
    }

    /*
    * 检测是否存在已安排的课时
    * */
    private fun checkExisted(): Boolean {
        // For each lesson, finds stored items in the same form and weekday whose sections
        // intersect its range, using the same four begin/end tests as checkDuplicated.
        for (i in 0 until adapter.itemCount) {
            val list = adapter.lessons[i].time.split(" ")
            // Unlike checkDuplicated, the day is converted with WeekToInt because the query
            // compares it with the stored integer day.
            val day = Utils.WeekToInt(list[0])
            val sectionBegin = list[1].split("-")[0].toInt()
            val sectionEnd = list[1].split("-")[1].toInt()
            //进行查询是否已安排过
            val existingItems = Select().from(CourseItem::class.java).where(CourseItem_Table.formId.eq(formId))
                    .and(CourseItem_Table.day.eq(day))
                    .and(OperatorGroup.clause()
                            //开始时间段在这个区间内
                            .or(CourseItem_Table.sectionBegin.between(sectionBegin).and(sectionEnd))
                            //结束时间段在这个区间内
                            .or(CourseItem_Table.sectionEnd.between(sectionBegin).and(sectionEnd))
                            //包含了这个时间段
                            .or(OperatorGroup.clause().and(CourseItem_Table.sectionBegin.lessThanOrEq(sectionBegin)).and(CourseItem_Table.sectionEnd.greaterThanOrEq(sectionEnd)))
                            //被包含在这个区间里
                            .or(OperatorGroup.clause().and(CourseItem_Table.sectionBegin.greaterThanOrEq(sectionBegin)).and(CourseItem_Table.sectionEnd.lessThanOrEq(sectionEnd)))
                    ).queryList()

            for (courseItem in existingItems) {
                // Each stored item covers a single week, so the lesson clashes only if its mask
                // has '1' at that week's index. For example, an item with week 5 checks character
                // 4.
                if (adapter.lessons[i].week[courseItem.week - 1] == '1') {
                    return true
                }
            }
        }
        return false
    }

    // Inflates the menu holding the save action handled in onOptionsItemSelected.
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.addcourse_menu, menu)
        return true
    }

    override fun onResume() {
        super.onResume()
        // Reports this page's resume to MobclickAgent, paired with the pause report in onPause.
        MobclickAgent.onResume(this)
    }

    override fun onPause() {
        super.onPause()
        MobclickAgent.onPause(this)
    }
}
