/*
 * Shows each timetable form as a RecyclerView card with its name, section count, course count and
 * a background color taken from a fixed palette. update swaps in a new list and redraws every row.
 * Taps on a card's background, edit, delete and share views go to the one OnItemClickListener,
 * along with the row's position. Each ViewHolder receives that listener when it is created, so
 * setOnItemClickListener must be called before the RecyclerView first creates rows.
 */
package com.quamevan.timetable.ui.adapter

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import android.widget.TextView
import com.quamevan.timetable.R
import com.quamevan.timetable.database.Form
import com.quamevan.timetable.utility.ContextHelper

class MyFormAdapter(context: Context, formList: List<Form>) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    private var formList: List<Form> = formList
    private val context: Context = context
    /**
     * Colors are picked by position modulo the array size. Position 13 gets color2, and the
     * palette repeats every 11 rows.
     */
    private val colorArrays = intArrayOf(R.color.color0, R.color.color1, R.color.color2, R.color.color3, R.color.color4,
            R.color.color5, R.color.color6, R.color.color7, R.color.color8, R.color.color9, R.color.color10)

    /**
     * Keeps the given list reference rather than copying it. notifyDataSetChanged rebinds every
     * visible row, since no per-item change is reported.
     */
    fun update(formList:List<Form>){
        this.formList=formList
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup?, viewType: Int): RecyclerView.ViewHolder {
        // itemClickListener is lateinit, so reading it here throws
        // UninitializedPropertyAccessException if no listener has been set yet.
        return ViewHolder(LayoutInflater.from(context).inflate(R.layout.item_myform, parent, false),itemClickListener)
    }

    override fun getItemCount(): Int {
        return formList.size
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder?, position: Int) {
        val holder=holder as ViewHolder
        val name=holder.name
        val delete=holder.delete
        val tv_section=holder.tv_section
        val tv_course_count=holder.tv_course_count
        val bg=holder.bg
        val divider_left=holder.divider_left
        val divider_right=holder.divider_right
        // The first form cannot be deleted
        if(position==0){
            delete.isClickable=false
            delete.setTextColor(ContextHelper.getColor(R.color.greyLight))
        }else{
            delete.isClickable=true
            delete.setTextColor(ContextHelper.getColor(R.color.text))
        }
        name.text=formList[position].name
        // Shows a label prefix followed by the form's section count; the next line does the same
        // with the number of courses.
        tv_section.text="节数："+formList[position].section
        tv_course_count.text="课程："+formList[position].courses.size
        bg.setBackgroundColor(ContextHelper.getColor(colorArrays[position%colorArrays.size]))
        //把分割线的颜色和背景颜色一样
        divider_left.setBackgroundColor(ContextHelper.getColor(colorArrays[position%colorArrays.size]))
        divider_right.setBackgroundColor(ContextHelper.getColor(colorArrays[position%colorArrays.size]))
    }

    inner class ViewHolder(itemView: View,listener:OnItemClickListener) : RecyclerView.ViewHolder(itemView) {
        var name:TextView
        var delete:TextView
        var edit:TextView
        var share: TextView
        var divider_left:View
        var divider_right: View
        var bg:RelativeLayout
        var tv_section: TextView
        var tv_course_count: TextView
        val onItemClickListener=listener
        init {
            name=itemView.findViewById(R.id.item_myform_name) as TextView
            delete=itemView.findViewById(R.id.item_myform_delete) as TextView
            edit=itemView.findViewById(R.id.item_myform_edit) as TextView
            share=itemView.findViewById(R.id.item_myform_share) as TextView
            divider_left=itemView.findViewById(R.id.item_myform_divider_left)
            divider_right=itemView.findViewById(R.id.item_myform_divider_right)
            bg=itemView.findViewById(R.id.item_myform_bg) as RelativeLayout
            tv_section=itemView.findViewById(R.id.item_myform_section) as TextView
            tv_course_count=itemView.findViewById(R.id.item_myform_course_count) as TextView
            bg.setOnClickListener {
                // layoutPosition is read at click time, so the callback gets the row's current
                // position rather than the one it had when bound.
                onItemClickListener.onItemClick(itemView,layoutPosition)
            }
            edit.setOnClickListener {
                onItemClickListener.onEditClick(itemView,layoutPosition)
            }
            delete.setOnClickListener {
                onItemClickListener.onDeleteClick(itemView,layoutPosition)
            }
            share.setOnClickListener {
                onItemClickListener.onShareClick(itemView,layoutPosition)
            }
        }
    }

    private lateinit var itemClickListener:OnItemClickListener
    fun setOnItemClickListener(listener:OnItemClickListener){
        itemClickListener=listener
    }
    interface OnItemClickListener{
        fun onDeleteClick(view:View,position:Int)
        fun onEditClick(view:View,position:Int)
        fun onItemClick(view:View,position:Int)
        fun onShareClick(view: View,position: Int)
    }
}
