/*
 * Shows the import screen for one school and imports a student's timetable from it. The screen
 * loads a verify code image, checks the account, password and code fields, and then requests the
 * timetable data. The reply is stored as one Form with its Course and Lesson records, plus one
 * CourseItem per lesson for each week that lesson runs. The verify code request and the import
 * request share one session id, so the code the user types matches the login it is sent with. On
 * success the new form id is stored and the activity closes; on failure whatever was saved is
 * removed so a retry starts clean.
 */
package com.quamevan.timetable.ui.fragment

import android.graphics.BitmapFactory
import android.os.Bundle
import android.support.design.widget.Snackbar
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast

import com.quamevan.timetable.R
import com.quamevan.timetable.database.Course
import com.quamevan.timetable.database.CourseItem
import com.quamevan.timetable.database.Form
import com.quamevan.timetable.database.Lesson
import com.quamevan.timetable.net.NetworkException
import com.quamevan.timetable.net.RetrofitHelper
import com.quamevan.timetable.net.ServiceAPI
import com.quamevan.timetable.net.bean.School
import com.quamevan.timetable.utility.App
import com.quamevan.timetable.utility.Config
import com.quamevan.timetable.utility.ContextHelper
import com.quamevan.timetable.utility.Utils

import io.reactivex.Observable
import io.reactivex.Observer
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

import java.util.concurrent.TimeUnit

import kotlinx.android.synthetic.main.fragment_import.*

import me.yokeyword.swipebackfragment.SwipeBackFragment

import okhttp3.ResponseBody

import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory

class ImportFragment : SwipeBackFragment() {

    /**
     * Read from the fragment arguments in onCreate; it stays null if the fragment was built
     * without them.
     */
    private var school: School? = null
    // Shared by the verify code request and the login request
    private val sessionId = System.currentTimeMillis().toString()
    // The requests in flight; disposed with the view, so that their callbacks never reach views
    // that are gone.
    private val disposables = CompositeDisposable()

    companion object {
        // Puts the school into the arguments bundle rather than a field, so the fragment can be
        // recreated with its school intact.
        fun newInstance(school: School): ImportFragment {
            val args = Bundle()
            args.putParcelable("school", school)
            val fragment = ImportFragment()
            fragment.arguments = args
            return fragment
        }
    }



    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val bundle = arguments
        if (bundle != null) {
            school = bundle.getParcelable("school")
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return attachToSwipeBack(inflater.inflate(R.layout.fragment_import, container, false))
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initial()
    }

    /**
     * Wires up the buttons and fetches the first verify code as soon as the view exists.
     */
    private fun initial() {
        frag_import_school!!.text = school?.name
        frag_import_sure!!.setOnClickListener {
            // Once an import has finished, the label reads "完成" and the button only closes the
            // activity.
            if ("完成" == frag_import_sure!!.text) {
                activity?.finish()
            } else {
                // The fields are checked in order: account, then password, then code. The first
                // empty one gets a Snackbar and nothing is sent.
                if (frag_import_et_account!!.text.isEmpty()) {
                    Snackbar.make(frag_import_sure!!, "请输入学号", Snackbar.LENGTH_SHORT).show()
                } else if (frag_import_et_password!!.text.isEmpty()) {
                    Snackbar.make(frag_import_sure!!, "请输入密码", Snackbar.LENGTH_SHORT).show()
                } else if (frag_import_et_code!!.text.isEmpty()) {
                    Snackbar.make(frag_import_sure!!, "请输入验证码", Snackbar.LENGTH_SHORT).show()
                } else {
                    getCourse(frag_import_et_account!!.text.toString(), frag_import_et_password!!.text.toString(), frag_import_et_code!!.text.toString())
                }
            }
        }
        // Tapping the refresh icon or the code image asks for a new image under the same session
        // id.
        frag_import_refresh.setOnClickListener { loadVerifyCode() }
        frag_import_code.setOnClickListener { loadVerifyCode() }
        loadVerifyCode()
    }

    private fun loadVerifyCode() {
        // Builds a Retrofit instance with no converter, so the reply is read as raw bytes.
        val api = Retrofit.Builder()
                .baseUrl(RetrofitHelper.baseUrl())
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .build()
                .create(ServiceAPI.VerifyCode::class.java)

        api.getCode(school?.url, school?.code, sessionId)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object: Observer<ResponseBody> {
                    // While the request is running, only the progress view is shown.
                    override fun onSubscribe(d: Disposable) {
                        disposables.add(d)
                        frag_import_code.visibility = View.GONE
                        frag_import_refresh.visibility = View.GONE
                        frag_import_pv_code.visibility = View.VISIBLE
                    }

                    override fun onNext(responseBody: ResponseBody) {
                        // The body is the image itself; it is decoded straight into a bitmap.
                        val image = responseBody.bytes()
                        val bitmap = BitmapFactory.decodeByteArray(image, 0, image.size)
                        frag_import_code.setImageBitmap(bitmap)
                    }

                    // On failure, the refresh button is left as the only way to try again.
                    override fun onError(e: Throwable) {
                        Utils.showNetworkError(e, true)
                        frag_import_code.visibility = View.GONE
                        frag_import_pv_code.visibility = View.GONE
                        frag_import_refresh.visibility = View.VISIBLE
                    }

                    override fun onComplete() {
                        frag_import_refresh.visibility = View.GONE
                        frag_import_pv_code.visibility = View.GONE
                        frag_import_code.visibility = View.VISIBLE
                    }
                })
    }

    /**
     * Runs the whole import: form request, database writes, CourseItem expansion, and then the
     * screen update.
     */
    private fun getCourse(uid: String, pwd: String, code: String) {
        val service = RetrofitHelper().getInstance().create<ServiceAPI.Import>(ServiceAPI.Import::class.java)
        val params = mapOf("username" to uid,
                "password" to pwd, "verify_code" to code)
        // Set only once the reply has passed the status check. Both the cleanup on error and the
        // save on success depend on it.
        var formId: String? = null

        // The import runs off the main thread and waits one second before processing. Every save
        // in flatMap and doOnNext happens on a background thread.
        service.getForm(school?.code, sessionId, params)
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.newThread())
                .delay(1, TimeUnit.SECONDS)
                .flatMap { result->
                    if (result.status == 0) {
                        throw NetworkException(result.msg)
                    }
                    val form = Form()
                    // The id is taken from the new Form before copy fills it, and each Course is
                    // then tagged with form.formId.
                    formId = form.formId
                    form.copy(result.data)
                    form.save()
                    val courses = arrayListOf<Course>()
                    for (i in result.data.courses.indices) {
                        val course = Course()
                        course.copy(result.data.courses[i])
                        course.formId = form.formId
                        course.save()
                        val lessons = arrayListOf<Lesson>()
                        // Each course must carry a lesson list; a null list throws and ends up in
                        // onError.
                        for (j in result.data.courses[i]?.lessons!!.indices) {
                            val lesson = Lesson()
                            lesson.courseId = course.courseId
                            lesson.copy(result.data.courses[i]?.lessons!![j])
                            lessons.add(lesson)
                            lesson.save()
                        }
                        course.lessons = lessons
                        courses.add(course)
                    }
                    // The saved courses are emitted one by one so that doOnNext can expand each of
                    // them.
                    Observable.fromIterable(courses)}
                .doOnNext { course ->
                    for (i in course.lessons.indices) {
                        val week = course.lessons[i]?.week
                        // time is "<weekday> <begin>-<end>"
                        val timeParts = course.lessons[i]?.time!!.split(" ")
                        val day = Utils.WeekToInt(timeParts[0])
                        val startSection = timeParts[1].split("-")[0].toInt()
                        val endSection = timeParts[1].split("-")[1].toInt()
                        // week holds one '0'/'1' flag per week
                        (1 .. 24).filter {week!![it - 1] == '1' }
                                .forEach {
                                    val item = CourseItem()
                                    item.courseId = course.courseId
                                    item.subject = course.subject
                                    item.teacher = course.teacher
                                    item.color = course.color
                                    item.formId = course.formId
                                    item.address = course.lessons[i]?.address
                                    item.week = it
                                    item.day = day
                                    item.sectionBegin = startSection
                                    item.sectionEnd = endSection
                                    // Inclusive section count: sections 3 to 4 give a length of 2.
                                    item.length = endSection - startSection + 1
                                    item.lessonId = course.lessons[i]?.lessonId
                                    item.save()
                                }
                    }
                }
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object: Observer<Course> {
                    // The confirm button is hidden while importing, so it cannot be tapped again
                    // mid-request.
                    override fun onSubscribe(d: Disposable) {
                        disposables.add(d)
                        frag_import_pv_sure.visibility = View.VISIBLE
                        frag_import_sure.visibility = View.INVISIBLE
                    }

                    // Nothing to do per course, since doOnNext has already saved everything.
                    override fun onNext(course: Course) { }

                    override fun onError(e: Throwable) {
                        // What the failed import had saved goes, so a retry starts clean.
                        formId?.let { id -> Form().also { it.formId = id }.delete() }
                        // Utils.showNetworkError returns the message shown in the Snackbar.
                        val msg = Utils.showNetworkError(e, false)
                        Snackbar.make(frag_import_sure!!, msg, Snackbar.LENGTH_SHORT).show()
                        // The "重试" label keeps the button on the validate-and-import path, so the
                        // next tap retries.
                        frag_import_sure!!.text = "重试"
                        frag_import_pv_sure.visibility = View.INVISIBLE
                        frag_import_sure.visibility = View.VISIBLE
                    }

                    override fun onComplete() {
                        // Makes the new form the current one, both in Config and in App. It also
                        // flags that courses changed and refreshes the widget.
                        if (formId != null){
                            Config(context).set("formId", formId)
                            App.formId = formId
                            App.change_course = true
                            Utils.updateWidget()
                        }
                        Toast.makeText(ContextHelper.getContext(), "导入成功，请认真核对是否正确", Toast.LENGTH_SHORT).show()
                        frag_import_sure!!.text = "完成"
                        frag_import_pv_sure.visibility = View.INVISIBLE
                        frag_import_sure.visibility = View.VISIBLE
                        activity?.finish()
                    }

                })
    }

    /**
     * Dropping the requests before the view goes stops their callbacks from touching views that no
     * longer exist. clear() keeps the container usable if the view is created again.
     */
    override fun onDestroyView() {
        disposables.clear()
        super.onDestroyView()
    }
}
