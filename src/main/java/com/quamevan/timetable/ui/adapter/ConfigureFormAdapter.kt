/*
 * Lists every Form read from the database once, at construction, and marks one as selected with a
 * blue right arrow. Tapping a row's background stores its position in selected and rebinds all
 * rows. The old row then loses the arrow and the new one gets it.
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
import com.quamevan.timetable.utility.ContextHelper

class ConfigureFormAdapter(private val context: Context) : RecyclerView.Adapter<ConfigureFormAdapter.ViewHolder>()
{
	/**
	 * Position in formList of the marked row, which defaults to 0, the first form.
	 */
	var selected: Int = 0
	val formList: List<Form> = Select().from(Form::class.java).queryList()

	override fun getItemCount(): Int = formList.size

	override fun onCreateViewHolder(parent: ViewGroup?, viewType: Int): ViewHolder
			= ViewHolder(LayoutInflater.from(context).inflate(R.layout.item_switch_form, parent, false))

	override fun onBindViewHolder(holder: ViewHolder, position: Int)
	{
		holder.name.text = formList[position].name
		holder.name.setTextColor(ContextHelper.getColor(R.color.text))

		if (selected == position)
		{
			holder.pointer.setImageDrawable(ContextHelper.getDrawable(R.drawable.icon_right_blue))
		}
		else
		{
			// Clears the arrow so a reused row does not keep it from its old position.
			holder.pointer.setImageDrawable(null)
		}
	}

	inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)
	{
		val pointer: ImageView = itemView.findViewById(R.id.item_switch_form_pointer)
		val name: TextView = itemView.findViewById(R.id.item_switch_form_name)
		val bg: RelativeLayout = itemView.findViewById(R.id.item_switch_form_bg)
		val divider: View = itemView.findViewById(R.id.item_switch_form_divider)

		init
		{
			bg.setOnClickListener {
				selected = this.layoutPosition
				// Rebinds every row, since both the old and the new selected rows need redrawing.
				notifyDataSetChanged()
			}
		}
	}
}
