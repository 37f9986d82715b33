/*
 * Routes each start to MainActivity once setup is done, otherwise to NewFormActivity with type 2,
 * then finishes itself.
 */
package com.quamevan.timetable.ui.activity

import android.content.Intent
import android.support.v7.app.AppCompatActivity

import com.quamevan.timetable.utility.Config

class StartActivity : AppCompatActivity() {
    override fun onStart() {
        super.onStart()
        val config = Config(this)
        // Both checks must pass. A missing versionCode reads as 0 and a missing firstStart reads
        // as true, so fresh installs go to form creation.
        if (config.get("versionCode", 0) >= 18 && !config.get("firstStart", true)!!) {
            Intent(this, MainActivity::class.java).also {
                intent = it
                startActivity(it)
            }
        } else {
            Intent(this, NewFormActivity::class.java).also {
                intent = it
                it.putExtra("type", 2)
                startActivity(it)
            }
        }
        finish()
    }

}
