/*
 * Displays a titled message with a single button; tapping the button runs the optional listener
 * and then closes the dialog.
 */
package com.quamevan.timetable.ui.dialog

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.widget.LinearLayout
import android.widget.TextView
import com.quamevan.timetable.R

class InfoDialog(context: Context?, val title: String, val info: String) : Dialog(context, R.style.MyDialog) {
    /**
     * Assign before the button is tapped; when it is null, the button only dismisses.
     */
    var listener: OnClickListener? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_info)
        window.setWindowAnimations(R.style.MyDialog)
        val infoView = findViewById<TextView>(R.id.infoView)
        infoView.text = info
        val titleView = findViewById<TextView>(R.id.titleView)
        titleView.text = title
        val btnView = findViewById<LinearLayout>(R.id.btnView)
        btnView.setOnClickListener {
           if(listener!=null) listener!!.onClick()
            dismiss()
        }
    }
    /**
     * Callback with no arguments, invoked just before the dialog is dismissed.
     */
    interface OnClickListener{
        fun onClick()
    }
}
