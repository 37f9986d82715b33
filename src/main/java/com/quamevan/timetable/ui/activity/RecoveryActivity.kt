/*
 * Lets the user pick timetable backups, either from the server or from JSON files in external
 * storage, and write them into the local database. onCreate builds both lists, wires the page
 * switch, swipe-to-delete and the restore button, then starts loadLocal and, when logged in,
 * loadCloud. Each loader fills its RecoveryAdapter on a background thread and attaches it to its
 * list only on completion. currentPage decides which adapter's checked rows the restore button
 * reads, and files must stay index-aligned with localAdapter so that a swipe deletes the matching
 * file. Restoring copies each Form, its Courses and its Lessons as new rows, then expands every
 * lesson into one CourseItem per active week.
 */
package com.quamevan.timetable.ui.activity

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.os.Environment
import android.support.design.widget.Snackbar
import android.support.v4.content.ContextCompat
import android.support.v7.app.AppCompatActivity
import android.view.View
import android.widget.Toast

import com.baoyz.swipemenulistview.SwipeMenuCreator
import com.baoyz.swipemenulistview.SwipeMenuItem
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.jaeger.library.StatusBarUtil
import com.quamevan.timetable.R
import com.quamevan.timetable.database.Course
import com.quamevan.timetable.database.CourseItem
import com.quamevan.timetable.database.Form
import com.quamevan.timetable.database.Lesson
import com.quamevan.timetable.net.RetrofitHelper
import com.quamevan.timetable.net.ServiceAPI
import com.quamevan.timetable.net.bean.Request
import com.quamevan.timetable.net.bean.Result
import com.quamevan.timetable.ui.adapter.RecoveryAdapter
import com.quamevan.timetable.utility.Config
import com.quamevan.timetable.utility.ContextHelper
import com.quamevan.timetable.utility.Utils
import com.umeng.analytics.MobclickAgent

import io.reactivex.Observable
import io.reactivex.Observer
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

import java.io.BufferedReader
import java.io.File
import java.io.FileReader
import java.util.concurrent.TimeUnit

import kotlinx.android.synthetic.main.activity_recovery.*

import okhttp3.MediaType
import okhttp3.RequestBody

class RecoveryActivity : AppCompatActivity() {
    /**
     * Holds 1 while the first child of the view switcher is showing, and restore then reads
     * cloudAdapter; one tap of the switch sets 2, and no other value is ever set.
     */
    var currentPage = 1
    var localAdapter: RecoveryAdapter? = null
    var cloudAdapter: RecoveryAdapter? = null
    /**
     * Holds the backup files in the order loadLocal read them, so index i matches row i of
     * localAdapter; it stays null when the backup folder does not exist.
     */
    private var files: MutableList<File>? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_recovery)

        StatusBarUtil.setTintColor(this, ContextHelper.getColor(R.color.colorPrimary))
        recovery_toolbar.title = ""
        setSupportActionBar(recovery_toolbar)
        recovery_toolbar.setNavigationIcon(R.drawable.icon_back)
        recovery_toolbar.setNavigationOnClickListener { finish() }

        // These left-push animations suit the first forward switch. The switch handler sets
        // right-push after each showNext and left-push after each showPrevious, so every switch
        // uses the set chosen by the one before it.
        recovery_viewSwitcher.setInAnimation(this, R.anim.push_left_in)
        recovery_viewSwitcher.setOutAnimation(this, R.anim.push_left_out)

        cloudAdapter = RecoveryAdapter(this)
        localAdapter = RecoveryAdapter(this)
        loadLocal()

        recovery_listView_cloud.emptyView = recovery_cloud_empty
        recovery_listView_local.emptyView = recovery_local_empty

        // Read once here, so a login made elsewhere does not change this screen until it is
        // created again.
        val isLogin: Boolean = Config(this)["isLogin", false]
        if (isLogin) {
            recovery_listView_cloud.visibility = View.VISIBLE
            recovery_unlogin.visibility = View.GONE
        } else {
            recovery_listView_cloud.visibility = View.GONE
            recovery_unlogin.visibility = View.VISIBLE
            // Hidden so the empty placeholder does not show beside the login prompt.
            recovery_cloud_empty.visibility = View.GONE
        }

        recovery_switch.setOnClickListener {
            when(currentPage) {
                1 -> {
                    currentPage = 2
                    recovery_tag.text = "本地备份"
                    recovery_switch.text = "从云端恢复"
                    recovery_viewSwitcher.showNext()
                    recovery_viewSwitcher.setInAnimation(this, R.anim.push_right_in)
                    recovery_viewSwitcher.setOutAnimation(this, R.anim.push_right_out)
                }
                2 -> {
                    currentPage = 1
                    recovery_tag.text = "网络备份"
                    recovery_switch.text = "从本地恢复"
                    recovery_viewSwitcher.showPrevious()
                    recovery_viewSwitcher.setInAnimation(this, R.anim.push_left_in)
                    recovery_viewSwitcher.setOutAnimation(this, R.anim.push_left_out)
                }
            }
        }

        recovery_backup.setOnClickListener{ startActivity(Intent(this, BackupActivity::class.java)) }
        recovery_cloud_backup.setOnClickListener{ startActivity(Intent(this, BackupActivity::class.java)) }
        recovery_local_backup.setOnClickListener{ startActivity(Intent(this, BackupActivity::class.java)) }
        recovery_login.setOnClickListener{ startActivity(Intent(this, LoginActivity::class.java)) }

        // 侧滑删除
        val creator = SwipeMenuCreator { menu ->
            val item = SwipeMenuItem(applicationContext)
            item.background = ColorDrawable(Color.rgb(0xF9, 0x3F, 0x25))
            item.width = Utils.Dp2Px(80F)
            item.title = "删除"
            item.titleSize = 18
            item.titleColor = Color.WHITE
            menu.addMenuItem(item)
        }
        recovery_listView_local.setMenuCreator(creator)
        recovery_listView_cloud.setMenuCreator(creator)

        // Index 0 is the only menu item, the delete one. The file, its entry in files and the
        // adapter row are removed at the same position, so the three stay aligned; the return
        // value goes back to the swipe list library.
        recovery_listView_local.setOnMenuItemClickListener { position, _, index ->
            if (index == 0){
                files!![position].delete()
                files!!.removeAt(position)
                localAdapter?.remove(position)
                Toast.makeText(this, "删除成功", Toast.LENGTH_SHORT).show()
            }
            false
        }

        recovery_listView_cloud.setOnMenuItemClickListener { position, _, index ->
            if (index == 0){
                // Deletion sends the stored username and password with the row's formId.
                // serializeNulls keeps a missing value in the JSON as an explicit null instead of
                // dropping the key.
                val service = RetrofitHelper().getInstance().create(ServiceAPI.DropBackup::class.java)
                val conf = Config(this)
                val username = conf["username", ""]
                val password = conf["password", ""]
                val formId = cloudAdapter?.getItem(position)?.formId
                val request = Request(username, password, formId)
                val gson = GsonBuilder().serializeNulls().create()
                val json = gson.toJson(request)
                val body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), json)
                var snackbar: Snackbar? = null
                // The one-second delay holds the request back after subscription, so the snackbar
                // from onSubscribe stays up at least that long; position is the one captured when
                // the swipe happened.
                service.drop(body).delay(1, TimeUnit.SECONDS).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(object : Observer<Result<Void>> {
                    override fun onNext(t: Result<Void>) {
                        // A status of 0 means the server refused: its msg is shown and the row
                        // stays.
                        if (t.status == 0) Toast.makeText(ContextHelper.getContext(), t.msg, Toast.LENGTH_LONG).show()
                        else {
                            Toast.makeText(ContextHelper.getContext(), "已删除云端备份", Toast.LENGTH_LONG).show()
                            // Only a backup the server has deleted leaves the list.
                            cloudAdapter?.remove(position)
                        }
                    }

                    override fun onError(e: Throwable) {
                        snackbar?.dismiss()
                        Utils.showNetworkError(e, true)
                    }

                    override fun onComplete() {
                        snackbar?.dismiss()
                    }

                    override fun onSubscribe(d: Disposable) {
                        // onSubscribe runs on the thread that subscribed, the UI thread of this
                        // click listener, before the delay starts, so the snackbar is created
                        // there.
                        snackbar = Snackbar.make(recovery_toolbar, "正在删除...", Snackbar.LENGTH_INDEFINITE)
                        snackbar?.show()
                    }

                })
            }
            false
        }

        recovery_recovery.setOnClickListener {
            // Only the write-storage grant is checked; nothing here asks for it, so without it the
            // restore stops at this toast.
            if (!checkPermission()){
                Toast.makeText(this, "没有读写权限，无法恢复课表", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            val selectedForms = mutableListOf<Form>()
            // 获取勾选的课表
            when(currentPage) {
                1 -> {
                    if (cloudAdapter == null) return@setOnClickListener
                    // checked is indexed by row, one entry for each position from 0 to count - 1.
                    for (i in 0 until cloudAdapter!!.count) {
                        if (cloudAdapter!!.checked[i]) // 选中
                            selectedForms.add(cloudAdapter!!.getItem(i))
                    }
                }
                else -> {
                    if (localAdapter == null) return@setOnClickListener
                    for (i in 0 until localAdapter!!.count) {
                        if (localAdapter!!.checked[i]) // 选中
                            selectedForms.add(localAdapter!!.getItem(i))
                    }
                }
            }
            var snackbar: Snackbar ? = null
            // With nothing checked, the stream only completes and the toast reports 0. Database
            // writes run on a new thread, and the delay keeps the progress snackbar visible for at
            // least a second.
            Observable.fromIterable(selectedForms)
                    .delay(1, TimeUnit.SECONDS)
                    .observeOn(Schedulers.newThread())
                    .flatMap { source ->
                        // save单个课表元信息
                        val form = Form()
                        // A new Form is filled from the backup and saved. Its formId, read after
                        // the save, is given to every restored course below.
                        form.copy(source)
                        form.save()

                        val courses = ArrayList<Course>()
                        for ((j, _) in source.courses.withIndex()) {
                            // save单门课程元信息
                            val course = Course()
                            course.copy(source.courses[j])
                            // Set after copy, so whatever copy left in formId is replaced by the
                            // new form's value.
                            course.formId = form.formId
                            course.save()

                            val lessonList = ArrayList<Lesson>()
                            for ((k, _) in source.courses[j].lessons.withIndex()) {
                                // save单次课程元信息
                                val lesson = Lesson()
                                lesson.courseId = course.courseId
                                lesson.copy(source.courses[j].lessons[k])
                                lesson.save()
                                lessonList.add(lesson)
                            }
                            // The saved lessons replace the source ones, so the next stage reads
                            // their lessonId values.
                            course.lessons = lessonList
                            courses.add(course)
                        }
                        // Emits this form's restored courses; flatMap merges the courses of all
                        // forms into one stream of Course.
                        Observable.fromIterable(courses)
                    }
                    .doOnNext { course ->
                        for ((i, _) in course.lessons.withIndex()) {
                            // 将每名课程的week数据拆分保存在CourseItem中
                            val week = course.lessons[i]?.week?: throw NullPointerException()
                            val timeStr = course.lessons[i]?.time?: throw NullPointerException()
                            // time is read as a day token and a section range separated by a
                            // space. For example, a range of "3-5" gives sectionBegin 3,
                            // sectionEnd 5 and length 3.
                            val t = timeStr.split(" ")
                            val day = Utils.WeekToInt(t[0])
                            val sectionBegin = t[1].split("-")[0].toInt()
                            val sectionEnd = t[1].split("-")[1].toInt()
                            // week is read as a flag string where character j-1 stands for week j,
                            // for weeks 1 to 24. For example, a string starting "0110" followed by
                            // zeros saves items for weeks 2 and 3 only. A string shorter than 24
                            // characters throws and ends in onError.
                            for (j in 1..24) {
                                if (week[j - 1] == '1') {
                                    val courseItem = CourseItem()
                                    courseItem.courseId = course.courseId
                                    courseItem.subject = course.subject
                                    courseItem.teacher = course.teacher
                                    courseItem.color = course.color
                                    courseItem.formId = course.formId

                                    courseItem.address = course.lessons[i]?.address
                                    courseItem.week = j
                                    courseItem.day = day
                                    courseItem.sectionBegin = sectionBegin
                                    courseItem.sectionEnd = sectionEnd
                                    courseItem.length = sectionEnd - sectionBegin + 1
                                    courseItem.lessonId = course.lessons[i]?.lessonId
                                    courseItem.save()
                                }
                            }
                        }
                    }
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(object : Observer<Course> {
                        // The count is the number of forms selected, reported only after every
                        // course has passed doOnNext.
                        override fun onComplete() {
                            snackbar?.dismiss()
                            Toast.makeText(ContextHelper.getContext(), "成功恢复${selectedForms.size}个课表", Toast.LENGTH_SHORT).show()
                        }

                        override fun onSubscribe(d: Disposable) {
                            snackbar = Snackbar.make(recovery_toolbar, "正在恢复...", Snackbar.LENGTH_INDEFINITE)
                            snackbar?.show()
                        }

                        // All the work happens in flatMap and doOnNext, so the emitted courses
                        // need nothing more here.
                        override fun onNext(t: Course) { }

                        override fun onError(e: Throwable) {
                            snackbar?.dismiss()
                            Toast.makeText(ContextHelper.getContext(), "恢复失败", Toast.LENGTH_SHORT).show()
                        }

                    })

        }

        // Repeats the earlier login visibility settings and starts the cloud fetch only after
        // every listener is in place.
        if (isLogin) {
            recovery_unlogin.visibility = View.GONE
            recovery_listView_cloud.visibility = View.VISIBLE
            loadCloud()
        }
    }

    private fun loadCloud() {
        val backupService = RetrofitHelper().getInstance().create(ServiceAPI.Recovery::class.java)
        val config = Config(this)
        // Unlike the delete request, this sends email rather than username; a missing setting goes
        // in as null.
        val param = mapOf(
                "email" to config["email", null],
                "password" to config["password", null]
        )
        // The network call and the doOnNext adds run on an io thread. The adapter is attached on
        // the main thread only after every form has been added, so the list gets the full set at
        // once; on error it is never attached.
        backupService.recover(param).subscribeOn(Schedulers.io())
                .flatMap { result -> Observable.fromIterable(result.data) }
                .doOnNext { form -> cloudAdapter?.add(form) }
                .observeOn(AndroidSchedulers.mainThread()).subscribe(object : Observer<Form> {
                    override fun onComplete() {
                        recovery_listView_cloud?.adapter = cloudAdapter
                    }

                    override fun onNext(t: Form) {

                    }

                    override fun onError(e: Throwable) {
                        Utils.showNetworkError(e, true)
                    }

                    override fun onSubscribe(d: Disposable) {

                    }

                })
    }

    private fun loadLocal() {
        // Backups are read from TimeTable/form under the external storage root, one file per form.
        val saveFolder = Environment.getExternalStorageDirectory().toString() + File.separator + "TimeTable" + File.separator + "form"
        val file = File(saveFolder)
        if (file.exists()) {
            // listFiles gives null when the folder cannot be read (no storage permission yet).
            files = (file.listFiles() ?: arrayOf()).toMutableList()

            // Files are parsed one after another on an io thread. A file that fails to read or
            // parse ends the stream, so later forms are not added and the adapter is never
            // attached.
            Observable.fromIterable<File>(files)
                    .subscribeOn(Schedulers.io())
                    .doOnNext { currentFile ->
                        val text = BufferedReader(FileReader(currentFile)).use { it.readLine() }
                        val currentForm = Gson().fromJson(text, Form::class.java)
                        localAdapter?.add(currentForm)
                    }
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(object : Observer<File> {
                        override fun onComplete() {
                            recovery_listView_local?.adapter = localAdapter
                        }

                        override fun onSubscribe(d: Disposable) {

                        }

                        override fun onNext(t: File) {

                        }

                        override fun onError(e: Throwable) {
                            Toast.makeText(ContextHelper.getContext(), "加载备份文件错误，请删除备份后再试", Toast.LENGTH_SHORT).show()
                        }

                    })
        }
    }

    internal fun checkPermission(): Boolean {
        // Returns true only when WRITE_EXTERNAL_STORAGE is granted at the moment of the call.
        return ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
    }
    override fun onResume() {
        super.onResume()
        // Paired with the call in onPause so the analytics library can track the session on this
        // screen.
        MobclickAgent.onResume(this)
    }

    override fun onPause() {
        super.onPause()
        MobclickAgent.onPause(this)
    }
}
