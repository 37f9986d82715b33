/*
 * Shows a modal picker for a lesson's time: one wheel for the weekday (周一..周日) and two for the
 * first and last section, 1 up to the section count of the timetable formId. The wheels start at
 * the given day (1..7) and sections. The last section never goes before the first: moving one
 * wheel past the other drags the other along. Confirming passes the weekday text and the two
 * section numbers as decimal strings to the listener set through setListener, then closes.
 */
package com.quamevan.timetable.ui.dialog

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.widget.LinearLayout
import android.widget.TextView
import com.example.mywheelview.widget.views.OnWheelChangedListener
import com.example.mywheelview.widget.views.WheelView
import com.raizlabs.android.dbflow.sql.language.Select
import com.quamevan.timetable.R
import com.quamevan.timetable.database.Form
import com.quamevan.timetable.database.Form_Table
import com.quamevan.timetable.ui.adapter.WheelViewAdapter
import com.quamevan.timetable.utility.ContextHelper

class TimeDialog(context: Context, val formId: String, val day: Int, val sectionBegin: Int, val sectionEnd: Int)
    : Dialog(context, R.style.MyDialog) {

    private var myListener: MyListener? = null

    /**
     * May be called after show(); the listener is read only when confirm is tapped.
     */
    fun setListener(listener: MyListener) {
        myListener = listener
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_time)
        window!!.setWindowAnimations(R.style.MyDialog)
        val wvDay: WheelView = findViewById(R.id.dialog_time_day)
        val wvBegin: WheelView = findViewById(R.id.dialog_time_begin)
        val wvEnd: WheelView = findViewById(R.id.dialog_time_end)
        val outer: LinearLayout = findViewById(R.id.dialog_time_outer)
        val inner: LinearLayout = findViewById(R.id.dialog_time_inner)
        val btnSure: LinearLayout = findViewById(R.id.dialog_time_btnSure)

        // Section count of the timetable; 12 is a new Form's default.
        val section = Select().from(Form::class.java).where(Form_Table.formId.eq(formId)).querySingle()?.section ?: 12
        val days = listOf("周一", "周二", "周三", "周四", "周五", "周六", "周日")
        val sections = (1..section).map { it.toString() }

        // Wheel indices are 0-based: day 1 and section 1 are index 0.
        val dayIndex = (day - 1).coerceIn(0, days.size - 1)
        val beginIndex = (sectionBegin - 1).coerceIn(0, sections.size - 1)
        val endIndex = (sectionEnd - 1).coerceIn(beginIndex, sections.size - 1)
        val dayAdapter = WheelViewAdapter(context, days, dayIndex)
        val beginAdapter = WheelViewAdapter(context, sections, beginIndex)
        val endAdapter = WheelViewAdapter(context, sections, endIndex)
        wvDay.viewAdapter = dayAdapter
        wvBegin.viewAdapter = beginAdapter
        wvEnd.viewAdapter = endAdapter
        wvDay.currentItem = dayIndex
        wvBegin.currentItem = beginIndex
        wvEnd.currentItem = endIndex

        wvDay.addChangingListener(object : OnWheelChangedListener {
            override fun onChanged(wheel: WheelView, oldValue: Int, newValue: Int) {
                setTextViewColor(newValue, dayAdapter)
            }
        })
        wvBegin.addChangingListener(object : OnWheelChangedListener {
            override fun onChanged(wheel: WheelView, oldValue: Int, newValue: Int) {
                setTextViewColor(newValue, beginAdapter)
                if (wvEnd.currentItem < newValue) wvEnd.currentItem = newValue
            }
        })
        wvEnd.addChangingListener(object : OnWheelChangedListener {
            override fun onChanged(wheel: WheelView, oldValue: Int, newValue: Int) {
                setTextViewColor(newValue, endAdapter)
                if (wvBegin.currentItem > newValue) wvBegin.currentItem = newValue
            }
        })

        btnSure.setOnClickListener {
            myListener?.onClick(days[wvDay.currentItem],
                    beginAdapter.getItemText(wvBegin.currentItem).toString(),
                    endAdapter.getItemText(wvEnd.currentItem).toString())
            dismiss()
        }

        // Swallow clicks inside the dialog so they don't reach the dismissing outer layout
        inner.setOnClickListener { }
        outer.setOnClickListener { dismiss() }
    }

    /**
     * Draws the view of the current item in the primary colour and the others in light grey.
     */
    private fun setTextViewColor(current: Int, adapter: WheelViewAdapter) {
        for ((i, view) in adapter.itemViews.withIndex()) {
            (view as TextView).setTextColor(ContextHelper.getColor(
                    if (i == current) R.color.colorPrimary else R.color.greyLight))
        }
    }

    /**
     * Receives the weekday text ("周一".."周日") and the first and last section as decimal strings.
     */
    interface MyListener {
        fun onClick(day: String, sectionBegin: String, sectionEnd: String)
    }
}
