/*
 * Shows a dialog that, two seconds after it is created, fetches the latest release info from the
 * server and fills its views with the result. The request runs on an IO thread and the observer
 * callbacks run on the main thread, so they can change views directly. onNext compares the
 * server's version code with the installed one and shows either the release notes or a completion
 * icon. onComplete or onError then hides the progress spinner. Tapping the outer area or the
 * confirm button dismisses the dialog.
 */
package com.quamevan.timetable.ui.dialog

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

import com.rey.material.widget.ProgressView
import com.quamevan.timetable.R
import com.quamevan.timetable.net.ServiceAPI
import com.quamevan.timetable.utility.ContextHelper
import com.quamevan.timetable.utility.Utils

import io.reactivex.Observer
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

import okhttp3.ResponseBody

import org.json.JSONObject

import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory

class UpdateDialog(context:Context) :Dialog(context,R.style.MyDialog){

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_update)
        window.setWindowAnimations(R.style.MyDialog)
        // Taps on the outer area dismiss the dialog, and the empty inner listener stops taps on
        // the body from reaching it.
        findViewById<LinearLayout>(R.id.updateDialog_outer).setOnClickListener {
            dismiss()
        }
        // Swallow clicks on the dialog body so they don't reach the outer dismiss area
        findViewById<LinearLayout>(R.id.updateDialog_inner).setOnClickListener {  }

        findViewById<LinearLayout>(R.id.updateDialog_btnSure).setOnClickListener {
            dismiss()
        }
        // Handler() binds to the looper of the thread running onCreate, so checkUpdate is started
        // on the main thread 2000 ms later, and subscribeOn then moves the network call off it.
        Handler().postDelayed({
            checkUpdate()
        }, 2000)
    }

    /**************方法--start**************/
    private fun checkUpdate() {
        // A new Retrofit instance is built on each check, and no converter factory is added, so
        // the reply arrives as a raw ResponseBody that is parsed by hand in onNext.
        Retrofit.Builder()
                .baseUrl(com.quamevan.timetable.net.RetrofitHelper.baseUrl())
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .build()
                .create(ServiceAPI.Update::class.java)
                .update()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : Observer<ResponseBody> {
                    override fun onComplete() {
                        // This runs only after onNext has finished, so the spinner stays visible
                        // until the result has been written into the views.
                        findViewById<ProgressView>(R.id.updateDialog_pv)?.visibility = View.GONE
                    }

                    override fun onSubscribe(d: Disposable) {}

                    override fun onNext(value: ResponseBody) {
                        // The body must be a JSON object with versionCode, versionName and log
                        // keys, and versionCode is read as a string and converted with toInt.
                        val result = JSONObject(value.string())
                        val versionCodeServer = result.getString("versionCode")
                        val versionNameServer = result.getString("versionName")
                        val logServer = result.getString("log")

                        // If the server says "12" and the installed code is 11, the notes are
                        // shown with the version name and log; if both are 11, equal counts as up
                        // to date and the complete icon is shown instead.
                        if (versionCodeServer.toInt() > ContextHelper.getVersionCode()) {
                            findViewById<ScrollView>(R.id.updateDialog_scrollView)?.visibility = View.VISIBLE
                            findViewById<TextView>(R.id.updateDialog_info)?.text = "检查到新的版本"
                            findViewById<TextView>(R.id.updateDialog_version)?.text = "版本号: $versionNameServer"
                            findViewById<TextView>(R.id.updateDialog_log)?.text = logServer
                        } else {
                            findViewById<ScrollView>(R.id.updateDialog_scrollView)?.visibility = View.GONE
                            findViewById<TextView>(R.id.updateDialog_info)?.text = "当前已是最新版本"
                            findViewById<ImageView>(R.id.updateDialog_complete)?.visibility = View.VISIBLE
                        }
                        // This runs in both branches, so the confirm button gets its label only
                        // once a result has arrived.
                        findViewById<TextView>(R.id.updateDialog_tvSure).text = "确定"
                    }

                    override fun onError(e: Throwable) {
                        // The spinner is hidden here too, because RxJava does not call onComplete
                        // after onError.
                        val infoText = Utils.showNetworkError(e, true)
                        findViewById<TextView>(R.id.updateDialog_info)?.text = infoText
                        findViewById<ProgressView>(R.id.updateDialog_pv)?.visibility = View.GONE
                    }

                })
    }
    /**************方法--end**************/
}
