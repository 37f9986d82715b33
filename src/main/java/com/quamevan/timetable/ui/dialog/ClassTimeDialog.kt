/*
 * Shows a modal picker for a class's start time and length: three wheels pick the hour, the minute
 * in 5-minute steps and a duration from 5 to 120 minutes, while a label shows the resulting
 * start~end range. onCreate seeds the wheels from the given start and duration. Each wheel's
 * change and scroll-finish listeners then recolour that wheel's items and call setText, which
 * reads all three wheels and recomputes the range through getEndTime. Confirming passes the label
 * text and chosen duration to onClickListener.
 */
package com.quamevan.timetable.ui.dialog

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.example.mywheelview.widget.views.OnWheelChangedListener
import com.example.mywheelview.widget.views.OnWheelScrollListener
import com.example.mywheelview.widget.views.WheelView
import com.quamevan.timetable.R
import com.quamevan.timetable.ui.adapter.WheelViewAdapter
import com.quamevan.timetable.utility.ContextHelper

/**
 * beginTime is read as "HH:MM" by position, so it needs two-digit hour and minute fields with a
 * separator at index 2.
 */
class ClassTimeDialog(context: Context, val beginTime: String, val duration: Int) : Dialog(context, R.style.MyDialog) {

    lateinit var wv1: WheelView
    lateinit var wv2: WheelView
    lateinit var wv3: WheelView
    lateinit var tv: TextView
    /**
     * Must be assigned before the confirm button is tapped, or reading this lateinit property
     * throws.
     */
    lateinit var onClickListener: OnClickListener

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_class_time)
        window!!.setWindowAnimations(R.style.MyDialog)
        wv1 = findViewById(R.id.dialog_class_time_wv1)
        wv2 = findViewById(R.id.dialog_class_time_wv2)
        wv3 = findViewById(R.id.dialog_class_time_wv3)
        val outer: LinearLayout = findViewById(R.id.dialog_class_time_outer)
        val inner: LinearLayout = findViewById(R.id.dialog_class_time_inner)
        val btnSure: LinearLayout = findViewById(R.id.dialog_class_time_btnSure)
        tv = findViewById(R.id.dialog_class_time_tv)

        val hours: MutableList<String> = mutableListOf()
        val minutes: MutableList<String> = mutableListOf()
        val durations: MutableList<String> = mutableListOf()
        // Each wheel item's index maps straight to its value: the hour index is the hour, the
        // minute index is minute/5, and the duration index is duration/5 - 1.
        for (i in 0..23) hours.add(String.format("%02d", i))
        for (i in 0..55 step 5) minutes.add(String.format("%02d", i))
        for (i in 5..120 step 5) durations.add(i.toString())

        // Characters 0–1 are the hour and 3–4 the minute; for "08:30" this gives 8 and 30.
        val beginHour = (beginTime.substring(0..1)).toInt()
        val beginMinute = (beginTime.substring(3..4)).toInt()
        val endTime = getEndTime(beginHour, beginMinute, duration)
        val endHour = endTime[0]
        val endMinute = endTime[1]
        tv.text = String.format("%02d:%02d~%02d:%02d", beginHour, beginMinute, endHour, endMinute)
        val hourAdapter = WheelViewAdapter(context, hours, beginHour)
        val minuteAdapter = WheelViewAdapter(context, minutes, beginMinute/5)
        // A 45-minute duration selects index 45/5 - 1 = 8, which is the "45" entry of durations.
        val durationAdapter = WheelViewAdapter(context, durations, duration/5 - 1)
        wv1.viewAdapter = hourAdapter
        wv2.viewAdapter = minuteAdapter
        wv3.viewAdapter = durationAdapter
        wv1.currentItem = beginHour
        wv2.currentItem = beginMinute/5
        wv3.currentItem = duration/5 - 1

        wv1.addScrollingListener(object : OnWheelScrollListener {
            override fun onScrollingFinished(wheel: WheelView) {
                val itemText = hourAdapter.getItemText(wheel.currentItem).toString()
                setTextViewColor(itemText, hourAdapter)
                setText()
            }

            override fun onScrollingStarted(wheel: WheelView) {}
        })
        wv1.addChangingListener(object : OnWheelChangedListener {
            override fun onChanged(wheel: WheelView, oldValue: Int, newValue: Int) {
                // Change and scroll-finish listeners do the same work, so the label and colours
                // follow both taps and flings.
                val itemText = hourAdapter.getItemText(wheel.currentItem) as String
                setTextViewColor(itemText, hourAdapter)
                setText()
            }
        })
        wv2.addScrollingListener(object : OnWheelScrollListener {
            override fun onScrollingFinished(wheel: WheelView) {
                val itemText = minuteAdapter.getItemText(wheel.currentItem).toString()
                setTextViewColor(itemText, minuteAdapter)
                setText()
            }

            override fun onScrollingStarted(wheel: WheelView) {}
        })
        wv2.addChangingListener(object : OnWheelChangedListener {
            override fun onChanged(wheel: WheelView, oldValue: Int, newValue: Int) {
                val itemText = minuteAdapter.getItemText(wheel.currentItem).toString()
                setTextViewColor(itemText, minuteAdapter)
                setText()
            }
        })
        wv3.addScrollingListener(object : OnWheelScrollListener {
            override fun onScrollingFinished(wheel: WheelView) {
                val itemText = durationAdapter.getItemText(wheel.currentItem).toString()
                setTextViewColor(itemText, durationAdapter)
                setText()
            }

            override fun onScrollingStarted(wheel: WheelView) {}
        })
        wv3.addChangingListener(object : OnWheelChangedListener {
            override fun onChanged(wheel: WheelView, oldValue: Int, newValue: Int) {
                val itemText = durationAdapter.getItemText(wheel.currentItem).toString()
                setTextViewColor(itemText, durationAdapter)
                setText()
            }
        })

        btnSure.setOnClickListener {
            val time = tv.text.toString()
            // The duration is read back from the wheel's item text, not from the constructor
            // value, so it reflects the user's choice.
            onClickListener.onClick(time,
                    (wv3.viewAdapter as WheelViewAdapter).getItemText(wv3.currentItem).toString().toInt())
            dismiss()
        }

        // Swallow clicks inside the dialog so they don't reach the dismissing outer layout
        inner.setOnClickListener {  }
        outer.setOnClickListener { dismiss() }
    }

    /**
     * Recomputes the label from the three wheels' current item texts, so it stays correct
     * whichever wheel moved.
     */
    fun setText() {
        val hour = (wv1.viewAdapter as WheelViewAdapter).getItemText(wv1.currentItem).toString().toInt()
        val min = (wv2.viewAdapter as WheelViewAdapter).getItemText(wv2.currentItem).toString().toInt()
        val endTime = getEndTime(hour, min, (wv3.viewAdapter as WheelViewAdapter).getItemText(wv3.currentItem).toString().toInt())
        val endHour = endTime[0]
        val endMinute = endTime[1]
        tv.text = String.format("%02d:%02d~%02d:%02d", hour, min, endHour, endMinute)
    }

    /**
     * Marks the view whose text equals the selected item with the primary colour and greys every
     * other view the adapter holds in itemViews.
     */
    private fun setTextViewColor(currentItemText: String, adapter: WheelViewAdapter?) {
        val arrayList = adapter!!.itemViews
        for (j in 0 until arrayList.size) {
            val wheelItemView = arrayList[j] as TextView
            if (currentItemText == wheelItemView.text.toString())
                wheelItemView.setTextColor(ContextHelper.getColor(R.color.colorPrimary))
            else
                wheelItemView.setTextColor(ContextHelper.getColor(R.color.greyLight))
        }
    }

    /**
     * Returns [endHour, endMinute]. The sum of minutes reaches at most 55 + 120 = 175, and the
     * cases handle every multiple of 5 from 60 upward; sums below 60 need no carry and pass
     * through unchanged.
     */
    private fun getEndTime(beginHour: Int, beginMinute: Int, duration: Int): IntArray {
        var endHour = beginHour
        var endMinute = beginMinute + duration
        when {
            // 10:50 plus 45 gives 95 minutes, which becomes 11:35.
            endMinute in 65..115 -> {
                endHour++
                endMinute -= 60
            }
            // Exact hours carry without a remainder: 09:00 plus 120 gives hour 11, minute 0.
            endMinute == 60 || endMinute == 120 -> {
                endHour += endMinute/60
                endMinute = 0
            }
            endMinute in 125..175 -> {
                endHour += 2
                endMinute -= 120
            }
        }
        // Ends past midnight are clamped, not wrapped: 23:30 plus 60 gives hour 24, which becomes
        // 23:59.
        if (endHour >= 24) {
            endHour = 23
            endMinute = 59
        }
        return intArrayOf(endHour, endMinute)
    }

    /**
     * Receives the "HH:MM~HH:MM" label text and the selected duration in minutes.
     */
    interface OnClickListener {
        fun onClick(time: String, duration: Int)
    }
}
