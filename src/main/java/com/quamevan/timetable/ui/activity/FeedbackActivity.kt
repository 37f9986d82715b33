/*
 * Takes a feedback text and hands it to a mail app (ACTION_SENDTO with a mailto: address left for
 * the user, subject "反馈"). Empty text is refused with a Toast, as is a device with no mail app.
 */
package com.quamevan.timetable.ui.activity

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.widget.Toast

import com.jaeger.library.StatusBarUtil
import com.quamevan.timetable.R
import com.quamevan.timetable.utility.ContextHelper
import com.umeng.analytics.MobclickAgent

import kotlinx.android.synthetic.main.activity_feedback.*

class FeedbackActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_feedback)
        StatusBarUtil.setTintColor(this, ContextHelper.getColor(R.color.colorPrimary))

        toolbar.title = ""
        setSupportActionBar(toolbar)
        toolbar.setNavigationIcon(R.drawable.icon_back)
        toolbar.setNavigationOnClickListener { finish() }

        feedback_send.setOnClickListener { send() }
    }

    private fun send() {
        val text = feedback_content.text.toString().trim()
        if (text.isEmpty()) {
            Toast.makeText(this, "反馈内容不能为空", Toast.LENGTH_SHORT).show()
            return
        }
        // Subject and body go both in the mailto: URI and as extras, since mail apps read one or
        // the other.
        val intent = Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:?subject=" + Uri.encode("反馈") + "&body=" + Uri.encode(text)))
        intent.putExtra(Intent.EXTRA_SUBJECT, "反馈")
        intent.putExtra(Intent.EXTRA_TEXT, text)
        if (intent.resolveActivity(packageManager) != null) {
            startActivity(intent)
        } else {
            Toast.makeText(this, "没有找到邮件应用", Toast.LENGTH_SHORT).show()
        }
    }

    override fun onResume() {
        super.onResume()
        MobclickAgent.onResume(this)
    }

    override fun onPause() {
        super.onPause()
        MobclickAgent.onPause(this)
    }
}
