/*
 * Lets the user back up timetables (Form objects listed by BackupAdapter) either as JSON files on
 * external storage or to a server through Retrofit. A local backup stamps each checked form with
 * backupTime, writes it with Gson off the main thread, and shows a progress Snackbar from
 * subscription until the stream ends. A cloud backup needs the stored isLogin flag and exactly one
 * checked form. A confirmation Snackbar then posts the adapter's current form together with the
 * saved username and password. The snackbar field holds only that confirmation, which
 * dispatchTouchEvent dismisses when the user taps outside it.
 */
package com.quamevan.timetable.ui.activity

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Rect
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.support.design.widget.Snackbar
import android.support.v4.app.ActivityCompat
import android.support.v4.content.ContextCompat
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.LinearLayoutManager
import android.view.MotionEvent
import android.widget.Toast

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.jaeger.library.StatusBarUtil
import com.quamevan.timetable.R
import com.quamevan.timetable.database.Form
import com.quamevan.timetable.net.RetrofitHelper
import com.quamevan.timetable.net.ServiceAPI
import com.quamevan.timetable.net.bean.Request
import com.quamevan.timetable.net.bean.Result
import com.quamevan.timetable.ui.adapter.BackupAdapter
import com.quamevan.timetable.ui.dialog.InfoDialog
import com.quamevan.timetable.utility.Config
import com.quamevan.timetable.utility.ContextHelper
import com.quamevan.timetable.utility.Utils
import com.umeng.analytics.MobclickAgent

import io.reactivex.Observable
import io.reactivex.Observer
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

import java.io.File
import java.io.FileWriter
import java.io.IOException
import java.util.concurrent.TimeUnit

import kotlinx.android.synthetic.main.activity_backup.*

import okhttp3.MediaType
import okhttp3.RequestBody

class BackupActivity : AppCompatActivity() {

    //Snackbar 提示
    var snackbar: Snackbar? = null
    //数据源
    lateinit var adapter: BackupAdapter


    /**
     * Wires the toolbar, list and three buttons, asks for storage permission on API 23+, and shows
     * the info dialog each time the activity is created.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_backup)

        StatusBarUtil.setTintColor(this, ContextHelper.getColor(R.color.colorPrimary))

        //设置toolbar
        backup_toolbar.title = ""
        setSupportActionBar(backup_toolbar)
        backup_toolbar.setNavigationIcon(R.drawable.icon_back)
        backup_toolbar.setNavigationOnClickListener { finish() }
        //RecyclerView
        adapter = BackupAdapter(this)
        backup_recyclerView.adapter = adapter
        val manager = LinearLayoutManager(this)
        manager.orientation = LinearLayoutManager.VERTICAL
        backup_recyclerView.layoutManager = manager
        //监听器
        backup_local.setOnClickListener { backupToLocal() }
        // When logged in, more than one checked form gives a toast, exactly one asks for
        // confirmation, and zero does nothing; when not logged in, it opens LoginActivity instead.
        backup_cloud.setOnClickListener {
            //判断是否登录
            val isLogin = Config(this).get("isLogin", false)
            if (isLogin) {
                //判断选中的课表数
                if (adapter.selectedCount > 1) {
                    Toast.makeText(this, "最多备份一个课表", Toast.LENGTH_SHORT).show()
                } else if (adapter.selectedCount == 1) {
                    // Kept in the field so dispatchTouchEvent can dismiss it on an outside tap;
                    // being indefinite, it otherwise stays until its action is pressed.
                    snackbar = Snackbar.make(backup_cloud, "即将覆盖云端备份，是否继续", Snackbar.LENGTH_INDEFINITE)
                            .setAction("确定") { backupToCloud() }
                    snackbar?.show()
                }
            } else {
                startActivity(Intent(this, LoginActivity::class.java))
            }

        }
        backup_recovery.setOnClickListener { startActivity(Intent(this, RecoveryActivity::class.java)) }

        //android 6.0以上检查权限, 用于备份到本地
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            checkAndRequestPermission()
        }

        InfoDialog(this, title = "温馨提示", info = "目前云备份功能仍在测试中，为避免数据丢失，请优先使用本地备份").show()
    }


    /**
     * 备份到本地, 并弹出 Snackbar
     */
    private fun backupToLocal() {
        // This local variable shadows the field, so the progress Snackbar is not dismissed by
        // outside taps.
        var snackbar: Snackbar? = null
        // Null entries from the adapter are dropped before the stream starts.
        val list: List<Form> = adapter.getCheckedForms().filterNotNull()
        // Every emission is shifted by one second. With an empty list, onComplete still runs and
        // reports success with a count of 0.
        Observable.fromIterable(list).delay(1, TimeUnit.SECONDS)
                .doOnNext { form ->
                    form.backupTime = System.currentTimeMillis().toString()
                    //准备文件
                    val fileName = form.name + " " + form.backupTime + ".timetable"
                    // For example, a form named Math with backupTime 123 goes to <external
                    // storage>/TimeTable/form/Math 123.timetable.
                    val filePath = Environment.getExternalStorageDirectory().toString() + File.separator + "TimeTable" + File.separator + "form" + File.separator + fileName
                    val file = File(filePath)
                    // An existing file raises IOException, which ends the stream through onError.
                    // Forms written before it stay on disk, and later ones are not written.
                    if (file.exists()) {
                        throw IOException()
                    } else {
                        // Creates the TimeTable/form folders on first use, before the file itself.
                        val dir = File(file.parent)
                        dir.mkdirs()
                        file.createNewFile()
                    }
                    // use closes the writer even if writing throws.
                    FileWriter(file).use { out ->
                        val json = Gson().toJson(form)
                        out.write(json)
                    }
                }//写入文件
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : Observer<Form> {

                    // Any failure, including the IOException above or a write refused for lack of
                    // permission, lands here.
                    override fun onError(e: Throwable) {
                        snackbar?.dismiss()
                        Toast.makeText(ContextHelper.getContext(), "备份失败，请重试", Toast.LENGTH_SHORT).show()
                    }

                    override fun onSubscribe(d: Disposable) {
                        snackbar = Snackbar.make(backup_toolbar, "正在备份...", Snackbar.LENGTH_INDEFINITE)
                        snackbar?.show()
                    }

                    override fun onNext(t: Form) {
                    }


                    override fun onComplete() {
                        snackbar?.dismiss()
                        // The count is the size of the whole list, reported only after every form
                        // has been written.
                        Toast.makeText(ContextHelper.getContext(), "成功备份" + list.size.toString() + "个课表", Toast.LENGTH_SHORT).show()
                    }

                })
    }


    /**
     * 备份到云端
     */
    fun backupToCloud() {
        var snackbar: Snackbar? = null
        val config = Config(this)
        //获取当前课表
        val currentForm: Form = adapter.getCurrentForm()
        // Stamped before serialization, so the time is sent in the JSON.
        currentForm.backupTime = System.currentTimeMillis().toString()
        //构建请求体
        val username: String = config.get("username", "")
        val password: String = config.get("password", "")
        val request: Request<Form> = Request(username, password, currentForm)

        // serializeNulls keeps null fields of the request in the JSON as explicit nulls instead of
        // omitting them.
        RetrofitHelper().getInstance().create<ServiceAPI.Backup>(ServiceAPI.Backup::class.java)
                .backup(RequestBody.create(MediaType.parse("application/json; charset=utf-8"), GsonBuilder().serializeNulls().create().toJson(request)))
                .delay(1, TimeUnit.SECONDS)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : Observer<Result<Void>> {
                    override fun onSubscribe(d: Disposable) {
                        snackbar = Snackbar.make(backup_toolbar, "正在备份", Snackbar.LENGTH_INDEFINITE)
                        snackbar?.show()
                    }

                    override fun onNext(t: Result<Void>) {
                        // A status of 0 counts as a server-side failure and shows the server's
                        // msg; any other status is taken as success.
                        if (t.status == 0) {
                            Toast.makeText(ContextHelper.getContext(), t.msg, Toast.LENGTH_LONG).show()
                        } else {
                            Toast.makeText(ContextHelper.getContext(), "成功备份到云端", Toast.LENGTH_LONG).show()
                        }
                    }

                    // The progress Snackbar closes only on completion or error, after the result
                    // toast from onNext.
                    override fun onComplete() {
                        snackbar?.dismiss()
                    }

                    override fun onError(e: Throwable) {
                        snackbar?.dismiss()
                        // Transport and HTTP errors are passed to the shared network-error
                        // handler.
                        Utils.showNetworkError(e, true)
                    }

                })
    }


    //权限处理

    private fun checkAndRequestPermission() {
        // If the user has denied the permission before and Android suggests a rationale, only a
        // toast is shown and no request is made. Otherwise, the request uses code 1.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                Toast.makeText(this, "备份需要读写权限，请到应用设置界面授予权限", Toast.LENGTH_SHORT).show()
            } else {
                ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), 1)
            }
        }
    }

    /**
     * Only request code 1 is handled. A denial shows a toast; a grant or an empty result does
     * nothing.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        when (requestCode) {
            1 -> {
                if (grantResults.isNotEmpty()) {
                    if (grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                        Toast.makeText(this, "没有读写权限，无法备份到本地", Toast.LENGTH_SHORT).show()
                    }
                }
            }
        }
    }


    /**
     * 处理 SnackBar 弹出时的用户点击事件: 若点击的是 SnackBar 以外的区域, 则消除 SnackBar
     */
    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        // Only touch-down events are checked, and only against the confirmation Snackbar held in
        // the field.
        if (ev.action == MotionEvent.ACTION_DOWN && snackbar != null) {
            val rect = Rect()
            // getHitRect gives the view's bounds in its parent's coordinates, which are compared
            // with the event's x and y.
            snackbar!!.view.getHitRect(rect)
            if (!rect.contains(ev.x.toInt(), ev.y.toInt())) {
                snackbar!!.dismiss()
            }
        }
        // The event is always passed on, so a tap outside the Snackbar both dismisses it and
        // reaches the view under the finger.
        return super.dispatchTouchEvent(ev)
    }


    override fun onResume() {
        super.onResume()
        // This call is paired with MobclickAgent.onPause in onPause for Umeng session tracking.
        MobclickAgent.onResume(this)
    }

    override fun onPause() {
        super.onPause()
        MobclickAgent.onPause(this)
    }
}
