/*
 * Shows the login screen by placing a LoginFragment in login_frameLayout, which handles the login
 * itself, and pairs Umeng analytics with the activity's resume and pause.
 */
package com.quamevan.timetable.ui.activity

import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import com.jaeger.library.StatusBarUtil
import com.quamevan.timetable.R
import com.quamevan.timetable.ui.fragment.LoginFragment
import com.quamevan.timetable.utility.ContextHelper
import com.umeng.analytics.MobclickAgent

class LoginActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)
        StatusBarUtil.setTintColor(this,ContextHelper.getColor(R.color.colorPrimary))
        initial()
    }

    /**
     * Adds the fragment without putting it on the back stack, so Back closes the activity rather
     * than removing the fragment first. A recreated activity gets it back from the saved state.
     */
    fun initial(){
        if (supportFragmentManager.findFragmentById(R.id.login_frameLayout) != null) return
        val loginFragment = LoginFragment()
        supportFragmentManager.beginTransaction().add(R.id.login_frameLayout,loginFragment).commit()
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
