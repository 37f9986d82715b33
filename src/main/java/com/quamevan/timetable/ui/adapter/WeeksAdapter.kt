/*
 * Draws a fixed set of 24 week numbers as round badges, where position p shows week p + 1. The
 * badge for selectedWeek is filled with the accent color, the badge for numOfWeek is filled white
 * with primary-colored text, and every other badge is a white outline with white text;
 * selectedWeek wins when both match. Taps go to itemClickListener with the 0-based layoutPosition.
 */
package com.quamevan.timetable.ui.adapter

import android.content.Context
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.LayerDrawable
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.quamevan.timetable.R
import com.quamevan.timetable.utility.ContextHelper
import com.quamevan.timetable.utility.Utils

class WeeksAdapter(private val context: Context) : RecyclerView.Adapter<WeeksAdapter.ViewHolder>() {
    /**
     * Must be assigned before the first onCreateViewHolder, or creating a holder throws because
     * this lateinit value is read there.
     */
    lateinit var itemClickListener: OnItemClickListener
    var numOfWeek = 1
    /**
     * The default 0 matches no badge, since p + 1 is at least 1; assigning a value rebinds all
     * rows.
     */
    var selectedWeek = 0
        set(selectedWeek) {
            field = selectedWeek
            notifyDataSetChanged()
        }

    override fun onCreateViewHolder(parent: ViewGroup?, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(context).inflate(R.layout.item_select_week, parent, false)
        return ViewHolder(view, itemClickListener)
    }

    override fun onBindViewHolder(holder: ViewHolder?, position: Int) {
        holder as ViewHolder
        holder.tv_num.text = (position + 1).toString()
        // Example: position 4 shows 5, and if selectedWeek is 5 it gets white text on an accent
        // fill.
        if (position + 1 == selectedWeek) holder.tv_num.setTextColor(ContextHelper.getColor(R.color.white))
        else if (position + 1 == numOfWeek) holder.tv_num.setTextColor(ContextHelper.getColor(R.color.colorPrimary))
        else holder.tv_num.setTextColor(ContextHelper.getColor(R.color.white))
        holder.tv_num.background = getBackground(position)
    }

    /**
     * A new drawable is built on each bind, using the same selectedWeek-then-numOfWeek order as
     * the text color; the outline is 1dp converted to pixels.
     */
    fun getBackground(position: Int): LayerDrawable {
        val drawable = GradientDrawable().apply {
            shape = GradientDrawable.OVAL
            if (position + 1 == selectedWeek) setColor(ContextHelper.getColor(R.color.colorAccent))
            else if (position + 1 == numOfWeek) setColor(ContextHelper.getColor(R.color.white))
            else setStroke(Utils.Dp2Px(1f), ContextHelper.getColor(R.color.white))
        }
        //Drawable数组shape背景对象
        val layers = arrayOf<Drawable>(drawable)
        //图层Drawable
        return LayerDrawable(layers)
    }

    override fun getItemCount(): Int {
        // Fixed count, independent of numOfWeek.
        return 24
    }

    inner class ViewHolder(itemView: View, val onItemClickListener: OnItemClickListener) : RecyclerView.ViewHolder(itemView) {
        var tv_num: TextView = itemView.findViewById(R.id.item_select_week_num)

        init {
            itemView.setOnClickListener { onItemClickListener.onItemClick(itemView, layoutPosition) }
        }
    }

    interface OnItemClickListener {
        fun onItemClick(view: View, position: Int)
    }
}
