/*
 * Configuration screen for a weekday-style widget, laid out and wired like the week one. The
 * widget id arrives in the intent extras, a cancelled result is preset, and the confirm button
 * saves the chosen form and draws the widget. Only the confirm path returns RESULT_OK, while a tap
 * on the outer area finishes with the preset cancel. initWidget runs before finish because the
 * configuration activity is what gives a newly placed widget its first views.
 */
package com.quamevan.timetable.widget.configure

import android.app.Activity
import android.appwidget.AppWidgetManager
import android.content.Intent
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.view.View
import android.widget.LinearLayout

import com.quamevan.timetable.R
import com.quamevan.timetable.ui.adapter.ConfigureFormAdapter
import com.quamevan.timetable.utility.Config
import com.quamevan.timetable.utility.Utils

import java.util.Calendar

import kotlinx.android.synthetic.main.activity_configure.*

class WeekdayConfigureActivity: Activity() {
    private lateinit var adapter: ConfigureFormAdapter
    private var appWidgetId = 0
    private var result: Intent? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val extras = intent.extras
        if (extras != null) {
            // An absent key gives INVALID_APPWIDGET_ID. Absent extras leave the id at 0 and result
            // null, so setResult then carries no intent.
            appWidgetId = extras.getInt(
                    AppWidgetManager.EXTRA_APPWIDGET_ID,
                    AppWidgetManager.INVALID_APPWIDGET_ID
            )
            result = Intent()
            result?.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)
            setResult(RESULT_CANCELED, result)
        }
        setContentView(R.layout.activity_configure)
        adapter = ConfigureFormAdapter(this)
        val layoutManager = LinearLayoutManager(this)
        layoutManager.orientation = LinearLayoutManager.VERTICAL
        recyclerView.layoutManager = layoutManager
        recyclerView.adapter = adapter

        val buttonView = findViewById<LinearLayout>(R.id.btnView)
        buttonView.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                initWidget()
                result?.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)
                // result already holds this id from onCreate, so this put overwrites the same
                // extra with the same value.
                setResult(RESULT_OK, result)
                finish()
            }
        })
        val outerView = findViewById<LinearLayout>(R.id.outerView)
        outerView.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                finish()
            }
        })
        // Consumes clicks inside the dialog so they do not reach outerView
        val innerView = findViewById<LinearLayout>(R.id.innerView)
        innerView.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
            }
        })
    }

    private fun initWidget() {
        val config = Config(this)
        val today = Calendar.getInstance().get(Calendar.DATE)
        // A new day that the placed widgets have not drawn yet is drawn for all of them before
        // it is marked as handled.
        if (config.get("date", -1) != today) Utils.updateWidget()
        // Stores today's day of month under the shared key "date", the same key the week widget
        // setup writes.
        config.set("date", today)
        // Widget 7 saves the selected form under "7". adapter.selected must be a valid index into
        // formList.
        config.set(appWidgetId.toString(), adapter.formList[adapter.selected].formId)
        val views = Utils.updateWeekdayWidget(this, appWidgetId)
        val appWidgetManager = AppWidgetManager.getInstance(this)
        // The views built just above are pushed only to this one widget id.
        appWidgetManager.updateAppWidget(appWidgetId, views)
    }
}
