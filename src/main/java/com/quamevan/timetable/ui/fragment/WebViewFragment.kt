/*
 * Shows a school's timetable site in a WebView and imports the timetable from it. The School
 * passed in through the arguments supplies the start URL, the help text, an optional frame
 * expression and the code sent to the server. Once the page has loaded, the import button injects
 * script that hands HTML back through the HTMLOUT bridge to getForm. getForm posts it to the
 * server, saves the returned form, courses and lessons, and expands each lesson into one
 * CourseItem per active week. On success it makes the new form current and closes the host
 * activity.
 */
package com.quamevan.timetable.ui.fragment

import android.annotation.SuppressLint
import android.os.Build
import android.os.Bundle
import android.support.design.widget.FloatingActionButton
import android.support.design.widget.Snackbar
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.ConsoleMessage
import android.webkit.JavascriptInterface
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ProgressBar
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
import com.quamevan.timetable.ui.dialog.InfoDialog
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

@SuppressLint("WrongConstant")
/*
这个fragment用来实现WebView导入功能
传进来的参数是一个parcelable对象，里面包含了学校的信息，在onCreate时赋值
通过MyJavaScriptInterface和Kotlin端的交互只有一个getForm函数
 */
class WebViewFragment : Fragment(){
    /*
    newInstance 用来把School对象通过arguments传给fragment
    */
    companion object {
        fun newInstance(school: School): WebViewFragment {
            val fragment = WebViewFragment()
            val args = Bundle()
            // The key "school" must match the one onCreate reads, or school stays null.
            args.putParcelable("school",school)
            fragment.arguments = args
            return fragment
        }
    }

    /**
     * Null until onCreate runs; initial reads it for the help text, start URL, frame expression
     * and school code.
     */
    private var school: School? = null
    // The import requests in flight; disposed with the view, so that their callbacks never reach a
    // fragment that is gone.
    private val disposables = CompositeDisposable()
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            school = it.getParcelable("school")
        }
    }
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_webview, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initial()
    }

    override fun onDestroyView() {
        disposables.clear()
        super.onDestroyView()
    }
    /*
    a code block with complicated webView operate
     */
    @SuppressLint("SetJavaScriptEnabled")
    fun initial() {
        /*
        点开看导入教程
         */
        view!!.findViewById<FloatingActionButton>(R.id.howView).setOnClickListener{
            // Throws if school or its info is null.
            InfoDialog(context,"导入方式",school?.info!!).show()
        }
        val webSettings = view!!.findViewById<WebView>(R.id.webView).settings
        webSettings.javaScriptEnabled = true // 允许使用JavaScript脚本
        webSettings.javaScriptCanOpenWindowsAutomatically = true
        webSettings.loadsImagesAutomatically = true // 自动加载图片
        webSettings.useWideViewPort = true//将图片调整到适合WebView的大小
        webSettings.loadWithOverviewMode = true// 缩放至屏幕的大小
        webSettings.builtInZoomControls = true
        webSettings.displayZoomControls = false
        webSettings.domStorageEnabled = true

        // The page calls back through the name HTMLOUT, which the injected script below relies on.
        view!!.findViewById<WebView>(R.id.webView).addJavascriptInterface(
            MyJavaScriptInterface(),"HTMLOUT")

        view!!.findViewById<WebView>(R.id.webView).webChromeClient = object : WebChromeClient(){
            override fun onProgressChanged(view: WebView?, newProgress: Int) {
                // The progress bar stays visible until loading reaches 100, and the import button
                // checks that visibility to refuse imports while a page is still loading.
                if (newProgress == 100){
                    this@WebViewFragment.view!!.findViewById<ProgressBar>(R.id.progressView)?.visibility = View.GONE
                } else{
                    this@WebViewFragment.view!!.findViewById<ProgressBar>(R.id.progressView)?.visibility = View.VISIBLE
                    this@WebViewFragment.view!!.findViewById<ProgressBar>(R.id.progressView)?.progress = newProgress
                }
            }

            override fun onConsoleMessage(consoleMessage: ConsoleMessage?): Boolean {
                val message = consoleMessage?.message()
                // Any uncaught TypeError printed by the page brings up this hint, not only one
                // raised by the injected getForm call.
                if (message?.contains("Uncaught TypeError")==true){
                    Snackbar.make(view!!.findViewById(R.id.btnView),
                        "未检测到课表，请前往正确的页面",Snackbar.LENGTH_SHORT)
                        .show()
                }
                return super.onConsoleMessage(consoleMessage)
            }
        }
        view!!.findViewById<WebView>(R.id.webView).webViewClient = object : WebViewClient(){
            /*
            shouldOverrideUrlLoading是为了重定向
             */
            override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
                // Every link is loaded in this same WebView instead of leaving the app.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    view?.loadUrl(request?.url.toString())
                } else {
                    view?.loadUrl(request?.toString())
                }
                // The page is already loading above, so the WebView must not load it a second time.
                return true
            }
        }
        // Nothing loads if school or its url is null.
        view!!.findViewById<WebView>(R.id.webView).loadUrl(school?.url)
        view!!.findViewById<FloatingActionButton>(R.id.btnView).setOnClickListener {
            if (view!!.findViewById<ProgressBar>(R.id.progressView)?.visibility == View.VISIBLE ){
                Snackbar.make(view!!.findViewById(R.id.btnView),
                    "请等待页面加载完毕",Snackbar.LENGTH_SHORT)
                    .show()
            } else {
                //这里的getForm是用来通信的关键
                var injectJS = "javascript:HTMLOUT.getForm(document.documentElement.outerHTML);"
                    //导入frame架构的webView
                if (!school?.frame.isNullOrBlank()){
                    // The frame value is pasted in as a JavaScript expression, so it must evaluate
                    // in the page to the HTML string that getForm receives.
                    injectJS = "javascript:HTMLOUT.getForm(${school?.frame});"
                }
                view!!.findViewById<WebView>(R.id.webView).loadUrl(injectJS)
            }
        }
    }
    /*
    内部类MyJavaScriptInterface接收页面html，提交到服务器解析后存入数据库
     */
    inner class MyJavaScriptInterface {
        @JavascriptInterface
        fun getForm(html: String) {
            var snackbar : Snackbar? = null
            var formId : String? = null
            // The request runs on the io scheduler, the database writes after the one-second delay
            // on a fresh thread, and the callbacks on the main thread.
            RetrofitHelper().getInstance().create(ServiceAPI.ImportByHtml::class.java)
                .getForm(school?.code,html)
                .delay(1,TimeUnit.SECONDS)
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.newThread())
                .flatMap {
                    // A status of 0 turns the server's message into an error, so nothing is saved
                    // and onError runs.
                    if (it.status == 0) throw NetworkException(it.msg)
                    //把数据存入数据库
                    val form = Form()
                    // Kept outside the stream so that onError can delete this form and onComplete
                    // can make it current.
                    formId = form.formId
                    form.copy(it.data)
                    form.save()
                    val courses = ArrayList<Course>()
                    for (i in it.data.courses.indices){
                        val course = Course()
                        course.copy(it.data.courses[i])
                        // Each course and its lessons are tied to the saved form and course by id
                        // before saving.
                        course.formId = form.formId
                        course.save()
                        val lessons = ArrayList<Lesson>()
                        // A course whose lessons list is null throws here, which ends the import
                        // through onError.
                        for (j in 0 until it.data.courses[i]?.lessons?.size!!){
                            val lesson = Lesson()
                            lesson.courseId = course.courseId
                            lesson.copy(it.data.courses[i]?.lessons!![j])
                            lessons.add(lesson)
                            lesson.save()
                        }
                        course.lessons = lessons
                        courses.add(course)
                    }
                    // Emits the saved courses one at a time, so that doOnNext expands each of
                    // them.
                    Observable.fromIterable(courses)
                }
                .doOnNext{
                    for (i in it.lessons.indices){
                        val weeks  = it.lessons[i]?.week
                        // The time is split on spaces: the first part is the day, passed to
                        // Utils.WeekToInt, and the second is a section range. For example "3-4"
                        // gives sectionBegin 3, sectionEnd 4 and length 2.
                        val times = it.lessons[i]?.time?.split(" ")!!
                        val day = Utils.WeekToInt(times[0])
                        val sectionBegin = times[1].split("-")[0].toInt()
                        val sectionEnd = times[1].split("-")[1].toInt()
                        // The week string holds one character per week, starting at week 1, and
                        // must have at least 24 characters. A '1' at index k-1 yields an item for
                        // week k, so "0110…" gives items for weeks 2 and 3.
                        for (k in 1..24){
                            if (weeks!![k-1] =='1') {
                                val item = CourseItem()
                                item.courseId = it.courseId
                                item.subject = it.subject
                                item.teacher = it.teacher
                                item.color = it.color
                                item.formId = it.formId
                                item.address = it.lessons[i]?.address
                                item.week = k
                                item.day = day
                                item.sectionBegin = sectionBegin
                                item.sectionEnd = sectionEnd
                                item.length = sectionEnd - sectionBegin + 1
                                item.lessonId = it.lessons[i]?.lessonId
                                item.save()
                            }
                        }
                    }
                }
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : Observer<Course> {
                        // Adding the disposable ties the request to the view, and the indefinite
                        // snackbar stays up until one of the final callbacks dismisses it.
                        override fun onSubscribe(d: Disposable) {
                            disposables.add(d)
                            snackbar = Snackbar.make(view!!.findViewById(R.id.btnView),
                            "正在导入...",Snackbar.LENGTH_INDEFINITE)
                            snackbar?.show()
                        }

                        // The work per course is done in doOnNext, so there is nothing to do here.
                        override fun onNext(t: Course) {}

                        override fun onError(e: Throwable) {
                            snackbar?.dismiss()
                            // What the failed import had saved goes, so another try starts clean.
                            formId?.let { id -> Form().also { it.formId = id }.delete() }
                            Utils.showNetworkError(e,true)

                        }

                        override fun onComplete() {
                            // Saving the id in Config and App makes the imported form current, and
                            // change_course flags that the course data changed before the widget
                            // refreshes.
                            if (formId != null) {
                                Config(context).set("formId",formId)
                                App.formId = formId
                                App.change_course = true
                                Utils.updateWidget()
                            }
                            snackbar?.dismiss()
                            Toast.makeText(ContextHelper.getContext(),
                                "导入成功，请认真核对是否正确",Toast.LENGTH_SHORT)
                                .show()
                            // Closing the host activity ends the import screen once the success
                            // toast has been shown.
                            this@WebViewFragment.activity?.finish()
                        }
                    })
        }
    }
}
