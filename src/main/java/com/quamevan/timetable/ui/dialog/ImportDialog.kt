/*
 * Shows a prompt to import the shared timetable identified by code and, once confirmed, downloads
 * it and writes it to the local database. Tapping the confirm area starts an RxJava chain that
 * fetches the response on an io thread after a one-second delay. A worker thread then saves the
 * form, its courses and their lessons, and expands each lesson into one CourseItem per active
 * week. Results return on the main thread: an error restores the button for another attempt, and
 * completion makes the imported form current. The confirm area's tag records whether the import
 * has finished, which decides whether the next tap imports or dismisses.
 */
package com.quamevan.timetable.ui.dialog

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import com.rey.material.widget.ProgressView
import com.quamevan.timetable.R
import com.quamevan.timetable.database.Course
import com.quamevan.timetable.database.CourseItem
import com.quamevan.timetable.database.Form
import com.quamevan.timetable.database.Lesson
import com.quamevan.timetable.net.NetworkException
import com.quamevan.timetable.net.RetrofitHelper
import com.quamevan.timetable.net.ServiceAPI
import com.quamevan.timetable.utility.App
import com.quamevan.timetable.utility.Config
import com.quamevan.timetable.utility.ContextHelper
import com.quamevan.timetable.utility.Utils
import io.reactivex.Observable
import io.reactivex.Observer
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import java.util.concurrent.TimeUnit

class ImportDialog(context: Context, private val from: String, internal val code: String) : Dialog(context, R.style.MyDialog) {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_import)
        window!!.setWindowAnimations(R.style.MyDialog)

        val layout = findViewById<LinearLayout>(R.id.dialog_import_outer)
        // Tapping the outer area dismisses the dialog; this is switched off while an import runs.
        layout.setOnClickListener { dismiss() }
        val inner = findViewById<LinearLayout>(R.id.dialog_import_inner)
        // An empty listener makes the inner panel consume its own taps, so they do not fall
        // through to the outer dismiss handler.
        inner.setOnClickListener { }
        val fromView = findViewById<TextView>(R.id.dialog_import_from)
        fromView.text = "检测到来自 $from 的课表分享"
        val tvSure = findViewById<TextView>(R.id.dialog_import_tv_sure)
        val bgSure = findViewById<LinearLayout>(R.id.dialog_import_bg_sure)
        // Stays false until an import completes; the click handler below reads it to choose
        // between starting an import and closing.
        bgSure.tag = false
        bgSure.setOnClickListener {
            if (bgSure.tag as Boolean)
                dismiss()
            else {
                val pv = findViewById<ProgressView>(R.id.dialog_import_pv)
                tvSure.visibility = View.GONE
                pv.visibility = View.VISIBLE
                layout.isClickable = false
                val retrofitHelper = RetrofitHelper()
                val service = retrofitHelper.getInstance().create(ServiceAPI.GetShareForm::class.java)
                // Set from the new Form on the worker thread and read on the main thread in
                // onComplete, which changes the current form only when it is non-null.
                var formId: String? = null
                service.getForm(code)
                        .delay(1, TimeUnit.SECONDS)
                        .subscribeOn(Schedulers.io())
                        .observeOn(Schedulers.newThread())
                        .flatMap { it ->
                            val courseList = ArrayList<Course>()
                            // Any status other than 1 stops the chain with the server message,
                            // which goes to onError and skips all saving.
                            if (it.status != 1)
                                throw NetworkException(it.msg)
                            else {
                                val form = Form()
                                formId = form.formId
                                form.copy(it.data)
                                form.save()
                                for (i in it.data.courses.indices) {
                                    val course = Course()
                                    course.copy(it.data.courses[i])
                                    // Rows are linked by id: each course takes form.formId and
                                    // each lesson takes course.courseId, and both are assigned
                                    // after the parent is saved.
                                    course.formId = form.formId
                                    course.save()
                                    val lessonList = ArrayList<Lesson>()
                                    for (j in it.data.courses[i].lessons.indices) {
                                        val lesson = Lesson()
                                        lesson.courseId = course.courseId
                                        lesson.copy(it.data.courses[i].lessons[j])
                                        lesson.save()
                                        lessonList.add(lesson)
                                    }
                                    course.lessons = lessonList
                                    courseList.add(course)
                                }
                                // Courses are emitted one at a time with their saved lessons
                                // attached, so doOnNext can expand each one separately.
                                return@flatMap Observable.fromIterable(courseList)
                            }
                        }
                        .doOnNext { course ->
                            //根据lessons结构生成CourseList并储存
                            for (j in course.lessons.indices) {
                                val weekList = course.lessons[j].week
                                val time = course.lessons[j].time
                                // The time string must be a day token, a space, then a begin-end
                                // section range, so a range of 3-5 gives sectionBegin 3,
                                // sectionEnd 5 and length 3. Missing parts make the indexing or
                                // toInt throw, which ends the chain in onError.
                                val timeSplit = time.split(" ")
                                val day = Utils.WeekToInt(timeSplit[0])
                                val section_begin = timeSplit[1].split("-")[0].toInt()
                                val section_end = timeSplit[1].split("-")[1].toInt()
                                // Week k is read from character k-1, so the week string must hold
                                // at least 24 characters, with '1' marking each week that has this
                                // lesson.
                                for (k in 1..24) {
                                    if (weekList[k - 1] == '1') {
                                        //如果该课程在那周有课，生成
                                        val item = CourseItem()
                                        item.formId = course.formId
                                        item.subject = course.subject
                                        item.teacher = course.teacher
                                        item.color = course.color

                                        item.courseId = course.courseId
                                        item.address = course.lessons[j].address
                                        item.week = k
                                        item.day = day
                                        item.sectionBegin = section_begin
                                        item.sectionEnd = section_end
                                        item.length = section_end - section_begin + 1
                                        item.lessonId = course.lessons[j].lessonId
                                        // One CourseItem row is saved per lesson per active week,
                                        // so a lesson that meets in 16 weeks produces 16 rows.
                                        item.save()
                                    }
                                }
                            }
                        }
                        .observeOn(AndroidSchedulers.mainThread()).subscribe(object : Observer<Course> {
                            override fun onSubscribe(d: Disposable) {

                            }

                            override fun onNext(course: Course) {

                            }

                            // Takes back what the failed import had saved, resets the controls
                            // and shows a new label. The tag is still false, so the next tap runs
                            // the whole import again and saves a fresh form.
                            override fun onError(e: Throwable) {
                                formId?.let { id -> Form().also { it.formId = id }.delete() }
                                Utils.showNetworkError(e, true)
                                pv.visibility = View.GONE
                                tvSure.visibility = View.VISIBLE
                                tvSure.text = "重试"
                                layout.isClickable = true
                            }

                            override fun onComplete() {
                                // Stores the new id in Config and App, flags course data as
                                // changed and refreshes the widget.
                                if (formId != null) {
                                    val config = Config(context)
                                    config.set("formId", formId)
                                    App.formId = formId
                                    App.change_course = true
                                    Utils.updateWidget()
                                }
                                pv.visibility = View.GONE
                                tvSure.visibility = View.VISIBLE
                                tvSure.text = "完成"
                                bgSure.tag = true
                                Toast.makeText(ContextHelper.getContext(), "导入成功", Toast.LENGTH_SHORT).show()
                            }
                        })
            }
        }
    }
}
