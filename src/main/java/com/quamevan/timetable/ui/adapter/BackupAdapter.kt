package com.quamevan.timetable.ui.adapter

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.TextView
import com.raizlabs.android.dbflow.sql.language.Select
import com.quamevan.timetable.R
import com.quamevan.timetable.database.Form

class BackupAdapter(private val context: Context) : RecyclerView.Adapter<BackupAdapter.ViewHolder>()
{
	var selected: Int? = null
	var selectedCount = 0
	/**
	 * Queried once at construction; checked is sized from this list.
	 */
	var formList: List<Form?> = Select().from(Form::class.java).queryList()
	// Check state of each form, by position
	val checked = BooleanArray(formList.size) { false }

	override fun onCreateViewHolder(parent: ViewGroup?, viewType: Int): BackupAdapter.ViewHolder =
		ViewHolder(LayoutInflater.from(context).inflate(R.layout.item_backup, parent, false))

	override fun getItemCount(): Int = formList.size

	fun getCurrentForm(): Form
	{
		// Throws unless a row is checked.
		return formList[selected!!]!!
	}

	fun getCheckedForms(): List<Form?>
	{
		// Returns checked forms in list order.
		return (0 until itemCount).filter { checked[it] }.map { formList[it] }
	}

	override fun onBindViewHolder(holder: ViewHolder?, position: Int)
	{
		holder!!
		holder.name.text = formList[position]?.name
		holder.section.text = "节数：${formList[position]?.section}"
		holder.courseCount.text = "课程：${formList[position]?.courses?.size}"
		// A reused row shows this form's own check state.
		holder.checkBox.isChecked = checked[position]
	}

	inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)
	{
		var name: TextView = itemView.findViewById(R.id.item_backup_name)
		var section: TextView = itemView.findViewById(R.id.item_backup_section)
		var courseCount: TextView = itemView.findViewById(R.id.item_backup_courseCount)
		var checkBox: CheckBox = itemView.findViewById(R.id.item_backup_checkBox)
		var bg: LinearLayout = itemView.findViewById(R.id.item_backup_bg)

		init
		{
			// Tapping the row toggles the checkbox, which runs the listener below.
			bg.setOnClickListener { checkBox.toggle() }

			checkBox.setOnCheckedChangeListener { _, isChecked ->
				checked[this.layoutPosition] = isChecked
				// selected tracks the first checked row, so with one row checked it is that row.
				selected = checked.indexOfFirst { it }.takeIf { it >= 0 }
				// Counted from checked, so a rebind that sets the same state changes nothing.
				selectedCount = checked.count { it }
			}
		}
	}
}
