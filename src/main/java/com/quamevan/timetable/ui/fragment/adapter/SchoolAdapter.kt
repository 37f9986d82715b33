/*
 * Shows a list of schools in a RecyclerView, one text row per entry, and forwards row taps to a
 * single listener. The listener must be registered through setOnItemClickListener before the first
 * holder is created, because onCreateViewHolder reads the lateinit field and each holder keeps its
 * own reference. Registering a new listener later does not reach holders that already exist.
 */
package com.quamevan.timetable.ui.fragment.adapter

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.quamevan.timetable.R
import com.quamevan.timetable.net.bean.School

class SchoolAdapter(private val context: Context?, private val schools: List<School>)
    : RecyclerView.Adapter<SchoolAdapter.ViewHolder>() {

    inner class ViewHolder(itemView: View, val listener: OnItemClickListener): RecyclerView.ViewHolder(itemView) {
        var name: TextView = itemView.findViewById<View>(R.id.item_school_name) as TextView
        init {
            itemView.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    // layoutPosition is read when the tap happens, so the index is the row's
                    // current place in the laid-out list.
                    listener.onItemClick(itemView, layoutPosition)
                }
            })
        }
    }

    private lateinit var itemClickListener: OnItemClickListener

    interface OnItemClickListener {
        fun onItemClick(view: View, position: Int)
    }

    override fun onCreateViewHolder(parent: ViewGroup?, viewType: Int): ViewHolder
        = ViewHolder(LayoutInflater.from(context).inflate(R.layout.item_school, parent, false), itemClickListener)

    override fun getItemCount(): Int = schools.size

    override fun onBindViewHolder(holder: ViewHolder?, position: Int) {
        val name = (holder as ViewHolder).name
        // Entries whose type is -1 get a fixed marker appended to their name, and any other type
        // shows the bare name.
        if (schools[position].type == -1) {
            name.text = schools[position].name + " [待适配]"
        } else {
            name.text = schools[position].name
        }
    }

    fun setOnItemClickListener(listener: OnItemClickListener) {
        this.itemClickListener = listener
    }
}
