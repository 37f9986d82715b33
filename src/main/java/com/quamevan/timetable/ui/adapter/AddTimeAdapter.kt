/*
 * Edits a list of lessons, each shown as a row with week, time and address, starting from one
 * blank lesson. add() appends a lesson that copies the last one's address and week, then sets a
 * flag. The next bind of the last row fires the add listener once and clears that flag. Week and
 * time taps go to the click listener, while address edits and removals change lessons directly.
 * Both listeners are lateinit, so they must be set before rows are created or added.
 */
package com.quamevan.timetable.ui.adapter

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import com.quamevan.timetable.R
import com.quamevan.timetable.database.Lesson
import com.quamevan.timetable.utility.Utils

class AddTimeAdapter(private val context: Context) : RecyclerView.Adapter<AddTimeAdapter.ViewHolder>()
{
	/**
	 * Starts with one entry, and the remove button is hidden while only one row is left, so last()
	 * in add() has an entry to read.
	 */
	val lessons: MutableList<Lesson> = mutableListOf(Lesson())
	private lateinit var itemClickListener: OnClickListener
	private lateinit var onAddListener: OnAddListener
	/**
	 * Set by add() and cleared on the first bind of the last row after it.
	 */
	private var isAdding = false

	override fun getItemCount(): Int = lessons.size

	fun add()
	{
		val lesson = Lesson()
		lesson.address = lessons.last().address
		lesson.week = lessons.last().week
		lessons.add(lesson)
		isAdding = true
		notifyDataSetChanged()
	}

	fun setOnAddListener(listener: OnAddListener)
	{
		onAddListener = listener
	}

	override fun onCreateViewHolder(parent: ViewGroup?, viewType: Int): ViewHolder =
		ViewHolder(LayoutInflater.from(context).inflate(R.layout.item_addtime, parent, false), itemClickListener)

	override fun onBindViewHolder(holder: ViewHolder?, position: Int)
	{
		//删除按钮
		if (itemCount == 1) holder?.btn_remove?.visibility = View.GONE
		else holder?.btn_remove?.visibility = View.VISIBLE

		holder?.tv_week?.text = Utils.WeeksToString(lessons[position].week)
		holder?.tv_time?.text = lessons[position].time
		holder?.et_address?.setText(lessons[position].address)

		//添加事件
		if (position == itemCount - 1 && isAdding)
		{
			// Runs when notifyDataSetChanged rebinds the new last row, so the listener sees that
			// row in place.
			onAddListener.onAdd()
			isAdding = false
		}
	}

	fun setOnClickListener(listener: OnClickListener)
	{
		itemClickListener = listener
	}

	interface OnClickListener
	{
		fun onWeekClick(view: ViewHolder, position: Int)
		fun onTimeClick(view: ViewHolder, position: Int)
	}

	interface OnAddListener
	{
		fun onAdd()
	}

	inner class ViewHolder(itemView: View, var onClickListener: OnClickListener) : RecyclerView.ViewHolder(itemView)
	{
		var tv_week: TextView = itemView.findViewById(R.id.tv_week)
		var tv_time: TextView = itemView.findViewById(R.id.tv_time)
		var et_address: EditText = itemView.findViewById(R.id.et_address)
		var btn_remove: ImageView = itemView.findViewById(R.id.btn_remove)

		init
		{
			tv_week.setOnClickListener { onClickListener.onWeekClick(this, layoutPosition) }

			tv_time.setOnClickListener { onClickListener.onTimeClick(this, layoutPosition) }

			et_address.addTextChangedListener(object : TextWatcher
			{
				override fun afterTextChanged(s: Editable?)
				{
					// Writes the text back into the lesson at this row, so lessons holds the typed
					// addresses without a separate save step.
					lessons[layoutPosition].address = s?.toString()
				}

				override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int)
				{
				}

				override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int)
				{
				}
			})

			btn_remove.setOnClickListener {
				lessons.removeAt(layoutPosition)
				notifyItemRemoved(layoutPosition)
				// Rebinds row 0 so that, once a single row is left, its remove button is hidden;
				// e.g. with two rows, removing one leaves itemCount 1 and row 0 hides its button.
				notifyItemChanged(0)
			}
		}
	}
}
