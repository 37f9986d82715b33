/*
 * Shows every saved Form as a list row, loading them once with a DBFlow select and moving the form
 * whose formId equals App.formId to index 0. When enableAddForm is true, one extra row after the
 * forms acts as an add button and reports taps through onAddFormClick instead of changing the
 * selection. Row 0 is drawn in the primary color with its divider hidden, and the row at index
 * selected shows a pointer icon. Because selected starts at 0, the moved current form is marked
 * first.
 */
package com.quamevan.timetable.ui.adapter

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import com.raizlabs.android.dbflow.sql.language.Select
import com.quamevan.timetable.R
import com.quamevan.timetable.database.Form
import com.quamevan.timetable.utility.App
import com.quamevan.timetable.utility.ContextHelper

class SwitchFormAdapter(private val context: Context, private val enableAddForm: Boolean) : RecyclerView.Adapter<SwitchFormAdapter.ViewHolder>() {
    /**
     * Queried only here, at construction, so the rows reflect the table as it was when the adapter
     * was made.
     */
    val formList: MutableList<Form> = Select().from(Form::class.java).queryList()
    /**
     * Index into formList of the row that shows the pointer; 0 is the form moved to the top.
     */
    var selected: Int = 0
    var onAddFormClick: OnAddFormClick? = null

    init {
        //将当前课表提到第一项
        val formId = App.formId
        // The loop breaks right after moving the match, because iterating on after modifying the
        // list would throw ConcurrentModificationException; if no formId matches, the queried
        // order stays.
        for (form in formList) {
            if (form.formId == formId) {
                formList.remove(form)
                formList.add(0, form)
                break
            }
        }
    }

    override fun getItemCount(): Int {
        // Example: 3 forms with the add row enabled give 4 rows, and index 3, equal to
        // formList.size, is the add row.
        return if (enableAddForm) formList.size + 1 else formList.size
    }

    override fun onCreateViewHolder(parent: ViewGroup?, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(context).inflate(R.layout.item_switch_form, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // The add row only gets its label here; the styling branch below is skipped for it because
        // its position equals formList.size.
        if (enableAddForm && position == formList.size) holder.name.text = "添加新的课表"
        if (position != formList.size) {
            holder.name.text = formList[position].name
            if (position == 0) {
                holder.name.setTextColor(ContextHelper.getColor(R.color.white))
                holder.bg.setBackgroundColor(ContextHelper.getColor(R.color.colorPrimary))
                holder.divider.visibility = View.GONE
            } else {
                holder.name.setTextColor(ContextHelper.getColor(R.color.text))
                holder.bg.setBackgroundResource(R.drawable.btn_selector_bottom_circle_white)
                holder.divider.visibility = View.VISIBLE
            }
        }
        // The pointer is blue on white rows and plain on the colored top row so it shows on both;
        // unselected rows clear it because views are recycled.
        if (selected == position && position != 0) holder.pointer.setImageDrawable(ContextHelper.getDrawable(R.drawable.icon_right_blue))
        else if (selected == position && position == 0) {
            holder.pointer.setImageDrawable(ContextHelper.getDrawable(R.drawable.icon_right))
        } else holder.pointer.setImageDrawable(null)

    }

    interface OnAddFormClick {
        fun onClick()
    }


    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val pointer: ImageView
        val name: TextView
        val bg: RelativeLayout
        val divider: View

        init {
            pointer = itemView.findViewById<View>(R.id.item_switch_form_pointer) as ImageView
            name = itemView.findViewById<View>(R.id.item_switch_form_name) as TextView
            bg = itemView.findViewById<View>(R.id.item_switch_form_bg) as RelativeLayout
            divider = itemView.findViewById(R.id.item_switch_form_divider)
            bg.setOnClickListener {
                // Tapping the add row only fires the callback and does not redraw or select it. Any
                // other row redraws all rows, and those rows pick up the new selected value on
                // their next bind.
                if (enableAddForm && layoutPosition == formList.size) {
                    if (onAddFormClick != null)
                        onAddFormClick!!.onClick()
                } else {
                    notifyDataSetChanged()
                    selected = layoutPosition
                }
            }
        }
    }
}
