/*
 * Hosts the school import screen: it sets up a toolbar with a back arrow and places a
 * SchoolFragment in import_frameLayout, which then does the importing. Umeng analytics is paused
 * and resumed together with the activity.
 */
package com.quamevan.timetable.ui.activity

import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import com.jaeger.library.StatusBarUtil
import com.quamevan.timetable.R
import com.quamevan.timetable.ui.fragment.SchoolFragment
import com.quamevan.timetable.utility.ContextHelper
import com.umeng.analytics.MobclickAgent
import kotlinx.android.synthetic.main.activity_import.*

class ImportActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_import)
        StatusBarUtil.setTintColor(this,ContextHelper.getColor(R.color.colorPrimary))
        initial()
    }

    private fun initial(){
        //设置toolBar
        import_toolbar.title = ""
        setSupportActionBar(import_toolbar)
        import_toolbar.setNavigationIcon(R.drawable.icon_back)
        import_toolbar.setNavigationOnClickListener {
            // Back goes through onBackPressed, so the fragment back stack is popped before the
            // activity closes.
            onBackPressed()
        }

        // A recreated activity gets its fragments back from the saved state, so SchoolFragment is
        // added only when the container holds none yet.
        if (supportFragmentManager.findFragmentById(R.id.import_frameLayout) != null) return
        val beginTransaction = supportFragmentManager.beginTransaction()
        beginTransaction.add(R.id.import_frameLayout, SchoolFragment())

        //提交事务
        beginTransaction.commit()
    }

    // Umeng page tracking depends on this onResume pairing with the onPause below.
    override fun onResume() {
        super.onResume()
        MobclickAgent.onResume(this)
    }

    override fun onPause() {
        super.onPause()
        MobclickAgent.onPause(this)
    }
}
