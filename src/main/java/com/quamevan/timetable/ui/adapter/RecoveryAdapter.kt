/*
 * Lists forms for recovery with a checkbox on each row. Each row's checked state is kept in
 * checked, a list whose indices match the adapter's items. add appends false for a new item and
 * remove drops the matching flag, so items must go through these overrides for the indices to stay
 * aligned. getView fills in the name, the section and course counts and the backup date, then
 * restores the checkbox from checked.
 */
package com.quamevan.timetable.ui.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.CheckBox
import android.widget.RelativeLayout
import android.widget.TextView
import com.quamevan.timetable.R
import com.quamevan.timetable.database.Form
import java.text.SimpleDateFormat
import java.util.Date

class RecoveryAdapter(mContext:Context) : ArrayAdapter<Form>(mContext, R.layout.item_recovery) {
    var checked:MutableList<Boolean>

    override fun remove(`object`: Form?) {
        // The index is looked up before super.remove, because afterwards getPosition would no
        // longer find the item. A form that is not in the adapter gives -1, and removeAt then
        // throws.
        checked.removeAt(getPosition(`object`))
        super.remove(`object`)
    }

    fun remove(position: Int) {
        remove(getItem(position))
    }

    override fun add(form: Form?) {
        super.add(form)
        checked.add(false)
    }

    init {
        checked=mutableListOf()
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View? {
        var view=convertView
        val viewHolder:ViewHolder
        if(convertView==null){
            view=LayoutInflater.from(context).inflate(R.layout.item_recovery, parent, false)
            viewHolder= ViewHolder(view)
            view.tag=viewHolder
        }else{
            viewHolder=view?.tag as ViewHolder
        }
        val item=getItem(position)
        viewHolder.name.text=item.name
        viewHolder.section.text="节数："+item.section
        viewHolder.courseCount.text="课程："+item.courses.size
        val format=SimpleDateFormat("yyyy-MM-dd")
        // backupTime is treated as milliseconds since the epoch and formatted in the default time
        // zone, so 0 shows as 1970-01-01 under UTC.
        viewHolder.date.text=format.format(Date(item.backupTime.toLong()))
        // Toggling the checkbox fires the change listener set below, so a tap on the row
        // background also updates checked[position].
        viewHolder.bg.setOnClickListener { viewHolder.checkBox.toggle() }
        // Detach the listener of a recycled row before restoring this row's state
        viewHolder.checkBox.setOnCheckedChangeListener(null)
        viewHolder.checkBox.isChecked=checked[position]
        viewHolder.checkBox.setOnCheckedChangeListener { buttonView, isChecked ->
            checked[position]=isChecked
        }
        return view
    }

    inner class ViewHolder(view: View){
        var name:TextView
        var section: TextView
        var courseCount: TextView
        var date: TextView
        var checkBox:CheckBox
        var bg:RelativeLayout
        init {
            name=view.findViewById(R.id.item_recovery_name) as TextView
            section=view.findViewById(R.id.item_recovery_section) as TextView
            courseCount=view.findViewById(R.id.item_recovery_courseCount) as TextView
            date=view.findViewById(R.id.item_recovery_date) as TextView
            checkBox=view.findViewById(R.id.item_recovery_checkBox) as CheckBox
            bg=view.findViewById(R.id.item_recovery_bg) as RelativeLayout
        }
    }



}
