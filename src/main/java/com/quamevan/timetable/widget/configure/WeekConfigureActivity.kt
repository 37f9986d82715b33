/*
 * Configuration screen for a week-style home screen widget: the user picks a form from a list and
 * confirms, which stores the choice and draws the widget. onCreate reads the widget id from the
 * launching intent and presets a cancelled result. Leaving any way other than the confirm button
 * therefore leaves the widget unconfigured. Confirming runs initWidget, which writes to Config and
 * pushes fresh views through AppWidgetManager before the activity finishes with RESULT_OK.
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

class WeekConfigureActivity: Activity() {
    private lateinit var adapter: ConfigureFormAdapter
    private var appWidgetId = 0
    private var result: Intent? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val extras = intent.extras
        if (extras != null) {
            // A missing id key yields INVALID_APPWIDGET_ID. With no extras at all, the id stays 0
            // and result stays null.
            appWidgetId = extras.getInt(
                    AppWidgetManager.EXTRA_APPWIDGET_ID,
                    AppWidgetManager.INVALID_APPWIDGET_ID
            )
            result = Intent()
            result?.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)
            // Set before any UI exists, so that back or a tap on the outer area counts as a
            // cancel.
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
        // Day of month, 1 to 31, taken from the device's current calendar.
        val today = Calendar.getInstance().get(Calendar.DATE)
        // A new day that the placed widgets have not drawn yet is drawn for all of them before
        // it is marked as handled.
        if (config.get("date", -1) != today) Utils.updateWidget()
        config.set("date", today)
        // The chosen form id is keyed by the widget id as text, so widget 42 is stored under "42".
        // adapter.selected must be a valid index into formList.
        config.set(appWidgetId.toString(), adapter.formList[adapter.selected].formId)
        val views = Utils.updateWeekWidget(this, appWidgetId)
        val appWidgetManager = AppWidgetManager.getInstance(this)
        appWidgetManager.updateAppWidget(appWidgetId, views)
    }

    private fun getWidgetDateId(index: Int): Int {
        // For index 3 this looks up an id named "week_date_3". getIdentifier returns 0 when no
        // such resource exists.
        return resources.getIdentifier("week_date_$index", "id", "com.quamevan.timetable")
    }
}
