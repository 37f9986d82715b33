/*
 * Lists the saved forms in a RecyclerView through SwitchFormAdapter and makes the chosen one
 * current when the button is tapped. The choice is written to Config and App, course data is
 * flagged as changed and the widget is refreshed. If the host is a MainActivity, it is refreshed
 * by calling its onResume directly.
 */
package com.quamevan.timetable.ui.dialog

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.widget.LinearLayout
import com.quamevan.timetable.R
import com.quamevan.timetable.database.Form
import com.quamevan.timetable.ui.activity.MainActivity
import com.quamevan.timetable.ui.adapter.SwitchFormAdapter
import com.quamevan.timetable.utility.App
import com.quamevan.timetable.utility.Config
import com.quamevan.timetable.utility.Utils

class SwitchFormDialog(context: Context, val enableAddForm: Boolean) : Dialog(context, R.style.MyDialog) {
    val mContext = context
    var onAddFormClick: SwitchFormAdapter.OnAddFormClick? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_switch_form)
        window.setWindowAnimations(R.style.MyDialog)
        val recyclerView = findViewById<RecyclerView>(R.id.dialog_switch_form_recyclerView)
        val btn = findViewById<LinearLayout>(R.id.dialog_switch_form_btn)
        val outer = findViewById<LinearLayout>(R.id.dialog_switch_form_outer)
        val inner = findViewById<LinearLayout>(R.id.dialog_switch_form_inner)
        val adapter = SwitchFormAdapter(context, enableAddForm)
        // The callback is copied to the adapter only here, so it must be assigned before the
        // dialog is first shown.
        adapter.onAddFormClick=onAddFormClick
        val linearLayoutManager = LinearLayoutManager(context)
        linearLayoutManager.orientation = LinearLayoutManager.VERTICAL
        recyclerView.layoutManager=linearLayoutManager
        recyclerView.adapter = adapter
        btn.setOnClickListener {
            val config= Config(context)
            val formList = adapter.formList
            val selected = adapter.selected
            // selected must point to an entry of formList that is a Form, otherwise the cast
            // throws.
            config.set("formId", (formList[selected] as Form).formId)
            App.formId=(formList[selected] as Form).formId
            App.change_course=true
            Utils.updateWidget()
            if(mContext is MainActivity){
                (mContext as MainActivity).onResume()
            }
            dismiss()
        }
        // Taps outside the inner panel close the dialog without switching forms; the empty inner
        // listener keeps taps on the panel from reaching this handler.
        outer.setOnClickListener {
            dismiss()
        }
        inner.setOnClickListener {  }
    }
}
