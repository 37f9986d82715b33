/*
 * Lists every stored timetable form and lets the user open, edit, delete, share or add one.
 * onCreate loads all Form rows from the database into formList, hands them to MyFormAdapter, and
 * routes the adapter's item callbacks to other screens, a confirm-to-delete snackbar, or a network
 * call that fetches a share code. Every screen it launches uses request code 0, and
 * onActivityResult reloads the whole list afterwards. The snackbar field is shared with
 * dispatchTouchEvent so that a tap outside it closes it.
 */
package com.quamevan.timetable.ui.activity

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.graphics.Rect
import android.os.Bundle
import android.support.design.widget.Snackbar
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.MotionEvent
import android.view.View
import android.widget.Toast

import com.google.gson.Gson
import com.jaeger.library.StatusBarUtil
import com.raizlabs.android.dbflow.sql.language.Select
import com.quamevan.timetable.R
import com.quamevan.timetable.database.Form
import com.quamevan.timetable.net.RetrofitHelper
import com.quamevan.timetable.net.ServiceAPI
import com.quamevan.timetable.net.bean.Result
import com.quamevan.timetable.ui.adapter.MyFormAdapter
import com.quamevan.timetable.ui.dialog.SwitchFormDialog
import com.quamevan.timetable.utility.App
import com.quamevan.timetable.utility.Config
import com.quamevan.timetable.utility.ContextHelper
import com.quamevan.timetable.utility.Utils
import com.shamanland.fab.ShowHideOnScroll
import com.umeng.analytics.MobclickAgent

import io.reactivex.Observer
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

import kotlinx.android.synthetic.main.activity_myform.*

import okhttp3.MediaType
import okhttp3.RequestBody

import java.util.concurrent.TimeUnit

class MyFormsActivity : AppCompatActivity() {

    /**
     * Holds the delete-confirmation or share-done snackbar so that dispatchTouchEvent can close
     * it; the share progress snackbar is never stored here.
     */
    var snackbar: Snackbar? = null
    lateinit var adapter: MyFormAdapter
    /**
     * The adapter reads this list, so positions from the adapter callbacks index into it; it is
     * replaced whenever the list is reloaded.
     */
    lateinit var formList: MutableList<Form>
    // The share request in flight; disposed when the screen is destroyed so that its callbacks no
    // longer touch this activity.
    private var shareDisposable: Disposable? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_myform)
        StatusBarUtil.setTintColor(this, ContextHelper.getColor(R.color.colorPrimary))
        myforms_toolbar.title = ""
        setSupportActionBar(myforms_toolbar)

        myforms_toolbar.setNavigationIcon(R.drawable.icon_back)
        myforms_toolbar.setNavigationOnClickListener { finish() }
        myforms_switch.setOnClickListener { SwitchFormDialog(this@MyFormsActivity, false).show() }
        myforms_addForm.setOnClickListener {
            var intent = Intent(this@MyFormsActivity, NewFormActivity::class.java)
            // Type 1 is passed when creating a form; the edit path below passes only formId and no
            // type.
            intent.putExtra("type", 1)
            startActivityForResult(intent, 0)
        }


        // RecyclerView init
        var layoutManager = LinearLayoutManager(this@MyFormsActivity)
        layoutManager.orientation = RecyclerView.VERTICAL
        myforms_recyclerView.layoutManager = layoutManager

        // get data
        formList = Select().from(Form::class.java).queryList()

        // adapter init
        adapter = MyFormAdapter(this@MyFormsActivity, formList)
        adapter.setOnItemClickListener(object : MyFormAdapter.OnItemClickListener {
            override fun onItemClick(view: View, position: Int) {
                // Opens the form's courses with type 0, keyed by the form's formId.
                intent = Intent(this@MyFormsActivity, MyCoursesActivity::class.java)
                intent.putExtra("formId", formList[position].formId)
                intent.putExtra("type", 0)
                startActivityForResult(intent, 0)
            }

            override fun onEditClick(view: View, position: Int) {
                var intent = Intent(this@MyFormsActivity, NewFormActivity::class.java)
                intent.putExtra("formId", formList[position].formId)
                startActivityForResult(intent, 0)
            }

            override fun onDeleteClick(view: View, position: Int) {
                // The position is captured now, so the confirm action removes whatever entry sits
                // at that index when it is tapped.
                snackbar = Snackbar.make(view, "删除 ${formList[position].name} 整张课表", Snackbar.LENGTH_INDEFINITE)
                        .setActionTextColor(ContextHelper.getColor(R.color.colorPrimary))
                        .setAction("确定") {
                            // If the active form is deleted, the app falls back to formId "1",
                            // saves that through Config, and sets change_course so the switch is
                            // picked up elsewhere.
                            if (formList[position].formId == App.formId) {
                                App.formId = "1"
                                App.change_course = true
                                Config(this@MyFormsActivity).set("formId", App.formId)
                            }
                            // The database row is deleted first, then the in-memory entry, and the
                            // adapter is refreshed last so the list and the table stay in step.
                            formList[position].delete()
                            formList.removeAt(position)
                            adapter.update(formList)
                            Toast.makeText(this@MyFormsActivity, "删除成功", Toast.LENGTH_SHORT).show()
                        }
                snackbar!!.show()
            }

            override fun onShareClick(view: View, position: Int) {
                // Sends the whole form serialized as JSON to the share-code service, waits one
                // second after the reply, runs the request on the IO scheduler and delivers the
                // callbacks on the main thread.
                RetrofitHelper().getInstance().create(ServiceAPI.GetShareCode::class.java)
                        .getCode(RequestBody.create(MediaType.parse("application/json; charset=utf-8"), Gson().toJson(formList[position])))
                        .delay(1, TimeUnit.SECONDS)
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(object : Observer<Result<String>> {
                            override fun onComplete() {
                                // Runs after onNext, so the code is already on the clipboard by
                                // the time this confirmation appears.
                                snackbar = Snackbar.make(view, "分享口令已复制到剪贴板，请发送给你的朋友", Snackbar.LENGTH_INDEFINITE)
                                snackbar?.setAction("好的") { snackbar?.dismiss() }
                                snackbar?.show()
                            }

                            override fun onSubscribe(d: Disposable) {
                                shareDisposable = d
                                // The progress snackbar is not kept in the field, so a later
                                // success or error snackbar replaces it on screen.
                                Snackbar.make(view, "正在生成口令...", Snackbar.LENGTH_INDEFINITE).show()
                            }

                            override fun onNext(t: Result<String>) {
                                var myClipboard = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager;
                                // The returned code in t.data is inserted at the end of the
                                // shareable message, which names the logged-in user as sender;
                                // with nobody logged in it keeps the old name, so that MainActivity
                                // still finds a sender in it.
                                var myClip = ClipData.newPlainText("share_code", "【轻课表】分享来自 ${Config(this@MyFormsActivity)[Config.USERNAME, "Mika"]} 的课表，5分钟内复制本消息打开轻课表即可轻松完成导入！轻口令：${t.data}")
                                myClipboard.primaryClip = myClip
                            }

                            override fun onError(e: Throwable) {
                                // Request failures show a short message built by
                                // Utils.showNetworkError, and onComplete is then not called.
                                Snackbar.make(view, Utils.showNetworkError(e, false), Snackbar.LENGTH_SHORT).show()
                            }
                        })
            }
        })

        myforms_recyclerView.adapter = adapter
        // Hides and shows the add button as the list scrolls.
        myforms_recyclerView.setOnTouchListener(ShowHideOnScroll(myforms_addForm!!))
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Reloads on every result, whatever the request code or result code, since any launched
        // screen may have added, edited or switched forms.
        formList = Select().from(Form::class.java).queryList()
        adapter.update(formList)
    }


    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        // Only a touch-down is checked, so a drag that starts inside the snackbar does not close
        // it.
        if (ev.action == MotionEvent.ACTION_DOWN && snackbar != null) {
            val r = Rect()
            snackbar!!.view.getGlobalVisibleRect(r)
            // A touch outside the snackbar's visible screen rectangle closes it, and the event
            // still goes on to the views below.
            if (!r.contains(ev.x.toInt(), ev.y.toInt())) {
                snackbar!!.dismiss()
            }
        }

        return super.dispatchTouchEvent(ev)
    }

    override fun onResume() {
        super.onResume()
        // Starts the analytics session; onPause ends it.
        MobclickAgent.onResume(this)
    }

    override fun onPause() {
        super.onPause()
        MobclickAgent.onPause(this)
    }

    override fun onDestroy() {
        super.onDestroy()
        shareDisposable?.dispose()
    }
}
