/*
 * Presents a titled dialog with a five-row wheel picker over dataList, starting at currentIndex.
 * When confirm is tapped, it reports the chosen index through onClickListener. Every wheel change
 * and every scroll end recolors the adapter's item views, so the text matching the current item is
 * drawn in the primary color and the rest in light grey. The caller must assign the lateinit
 * onClickListener before the confirm button can be pressed.
 */
package com.quamevan.timetable.ui.dialog

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.widget.LinearLayout
import android.widget.TextView

import com.example.mywheelview.widget.views.OnWheelChangedListener
import com.example.mywheelview.widget.views.OnWheelScrollListener
import com.example.mywheelview.widget.views.WheelView
import com.quamevan.timetable.R
import com.quamevan.timetable.ui.adapter.WheelViewAdapter
import com.quamevan.timetable.utility.ContextHelper

import java.util.ArrayList

class WheelViewDialog (context: Context, val dataList:ArrayList<String>,val title:String, val currentIndex:Int) :Dialog(context, R.style.MyDialog){

    /***属性***/
    lateinit var onClickListener: WheelViewDialog.OnClickListener
    /**
     * These views are assigned in onCreate, so reading them before the dialog is shown throws
     * UninitializedPropertyAccessException.
     */
    lateinit var tv_title:TextView
    lateinit var wheelView: WheelView

    /***方法***/
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_wheelview)
        window.setWindowAnimations(R.style.MyDialog)
        wheelView = findViewById(R.id.dialog_wheelview)
        val btnOuter = findViewById<LinearLayout>(R.id.dialog_wheelview_outer)
        val btnInner = findViewById<LinearLayout>(R.id.dialog_wheelview_inner)
        val btnSure = findViewById<LinearLayout>(R.id.dialog_wheelview_btnSure)
        tv_title = findViewById(R.id.dialog_wheelview_title)
        tv_title.text = title

        // Both wheel listeners capture this one adapter, and its itemViews are what
        // setTextViewColor recolors.
        val adapter = WheelViewAdapter(context, dataList, currentIndex)
        wheelView.apply {
            viewAdapter = adapter
            currentItem = currentIndex
            addScrollingListener(object : OnWheelScrollListener {
                override fun onScrollingStarted(wheel: WheelView) {
                }

                override fun onScrollingFinished(wheel: WheelView) {
                    // The highlight is applied once more after scrolling settles, in addition to
                    // the per-step updates from onChanged.
                    val currentItemText = adapter.getItemText(wheel.currentItem) as String
                    setTextViewColor(currentItemText, adapter)
                }
            })
            addChangingListener(object:OnWheelChangedListener{
                override fun onChanged(wheel: WheelView, oldValue: Int, newValue: Int) {
                    // onChanged fires on each index change while the wheel moves, so the highlight
                    // follows the wheel as it scrolls.
                    val currentItemText = adapter.getItemText(wheel.currentItem) as String
                    setTextViewColor(currentItemText, adapter)
                }
            })
            visibleItems =5
        }

        btnSure.setOnClickListener {
            // The callback receives the wheel's index, not the item text, and the dialog closes
            // only after the callback returns.
            onClickListener.onClick(wheelView.currentItem)
            dismiss()
        }
        // Swallow clicks on the dialog body so they don't reach the outer dismiss area
        btnInner.setOnClickListener { }
        btnOuter.setOnClickListener {
            dismiss()
        }
    }

    /**
     * Views are matched by text, not by position, so with dataList ["1","2","1"] and item 0
     * selected, both views showing "1" turn primary; adapter!! throws if null is passed.
     */
    fun setTextViewColor(currentItemText: String, adapter: WheelViewAdapter?) {
        for(view in adapter!!.itemViews) {
            val textView = view as TextView
            val item = textView.text.toString()
            if (currentItemText.equals(item)) {
                textView.setTextColor(ContextHelper.getColor(R.color.colorPrimary))
            } else {
                textView.setTextColor(ContextHelper.getColor(R.color.greyLight))
            }
        }
    }

    /***Interface****/
    interface OnClickListener { fun onClick(currentIndex:Int) }
}
