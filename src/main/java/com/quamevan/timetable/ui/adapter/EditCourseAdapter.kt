/*
 * Backs a RecyclerView that edits the lessons of one course, one row per lesson showing its weeks,
 * its time and an editable address. Rows report week and time taps to a click listener, write
 * address edits straight into the shared lessons list, and remove themselves through the adapter.
 * Removed lessons are held back until deleteRemovedLessons deletes them. The two check methods
 * parse each lesson's time and mark the first clashing row in red through duplicatedIndex, which
 * onBindViewHolder reads on the next rebind.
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
import android.widget.TextView

import com.raizlabs.android.dbflow.sql.language.OperatorGroup
import com.raizlabs.android.dbflow.sql.language.Select
import com.quamevan.timetable.R
import com.quamevan.timetable.database.CourseItem
import com.quamevan.timetable.database.CourseItem_Table
import com.quamevan.timetable.database.Lesson
import com.quamevan.timetable.utility.ContextHelper
import com.quamevan.timetable.utility.Utils

class EditCourseAdapter(
    private val context: Context,
    val lessons: MutableList<Lesson>,
    val color: Int
) : RecyclerView.Adapter<EditCourseAdapter.ViewHolder>() {
    /**
     * Created on the first removal; it holds lessons taken off screen but not yet deleted.
     */
    private var removedLessons: MutableList<Lesson>? = null
    /**
     * Row shown in red after a check found a clash, or -1 when there is none.
     */
    private var duplicatedIndex: Int = -1
    /**
     * Set by add() and cleared once the new last row binds, so onAdd fires only once per add.
     */
    private var isAdding: Boolean = false
    /**
     * Must be set through setOnClickListener before the first row is created, or lateinit access
     * throws.
     */
    private lateinit var itemClickListener: OnClickListener
    private lateinit var onAddListener: OnAddListener

    override fun getItemCount(): Int {
        return lessons.size
    }

    /**
     * The new lesson copies the address and weeks of the current last lesson. The list needs at
     * least one lesson, since last() throws on an empty list.
     */
    fun add() {
        val lesson = Lesson()
        lesson.address = lessons.last().address
        lesson.week = lessons.last().week
        lessons.add(lesson)
        isAdding = true
        notifyDataSetChanged()
    }

    /**
     * Row 0 is rebound too because onBindViewHolder hides the remove button when only one row is
     * left, and that row is then at position 0.
     */
    fun remove(position: Int) {
        if (removedLessons == null) removedLessons = mutableListOf()
        removedLessons?.add(lessons.removeAt(position))
        notifyItemRemoved(position)
        notifyItemChanged(0)
    }

    /**
     * Removals reach storage only through this call; lessons removed but never saved this way stay
     * stored.
     */
    fun deleteRemovedLessons() {
        if (removedLessons != null) {
            for (lesson in removedLessons!!) {
                lesson.delete()
            }
        }
    }

    /**
     * Must be set before add() is called, since binding the new last row calls onAddListener.
     */
    fun setOnAddListener(listener: OnAddListener) {
        onAddListener = listener
    }

    override fun onCreateViewHolder(parent: ViewGroup?, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(context).inflate(R.layout.item_editcourse, parent, false)
        return ViewHolder(view, itemClickListener)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        if (itemCount == 1)
            holder.btn_remove.visibility = View.GONE
        else
            holder.btn_remove.visibility = View.VISIBLE

        // The colour resource is looked up by name, so a color value of 3 resolves the resource
        // named "color3".
        holder.btn_remove.setTextColor(
            ContextHelper.getColor(
                context.resources.getIdentifier("color$color", "color", context.packageName)
            )
        )
        holder.tv_title.setTextColor(
            ContextHelper.getColor(
                context.resources.getIdentifier("color$color", "color", context.packageName)
            )
        )
        holder.tv_week.text = Utils.WeeksToString(lessons[position].week)
        holder.tv_time.text = lessons[position].time
        holder.et_address.setText(lessons[position].address)
        // onAdd is reported when the appended row first binds, not when add() runs.
        if (position == itemCount - 1 && isAdding) {
            onAddListener.onAdd()
            isAdding = false
        }
        if (position == duplicatedIndex) {
            holder.tv_week.setTextColor(ContextHelper.getColor(R.color.red))
            holder.tv_time.setTextColor(ContextHelper.getColor(R.color.red))
        } else {
            holder.tv_week.setTextColor(ContextHelper.getColor(R.color.text))
            holder.tv_time.setTextColor(ContextHelper.getColor(R.color.text))
        }
    }

    // Finds two lessons in the list on the same day with overlapping sections in a shared week
    fun checkDuplicated(): Boolean {
        // The row marked by the last check is rebound too, so its red goes once its clash has.
        if (duplicatedIndex != -1) notifyItemChanged(duplicatedIndex)
        // Each time is read as "day begin-end" with integer sections, so "Mon 1-2" gives day
        // "Mon", begin 1 and end 2. Any other shape throws while parsing.
        for (i in 0..(itemCount - 1)) {
            val time: String = lessons[i].time
            val parts = time.split(" ")
            val day = parts[0]
            val begin = parts[1].split("-")[0].toInt()
            val end = parts[1].split("-")[1].toInt()
            for (j in i + 1..itemCount - 1) {
                val otherTime: String = lessons[j].time
                val otherParts = otherTime.split(" ")
                val otherDay = otherParts[0]
                val otherBegin = otherParts[1].split("-")[0].toInt()
                val otherEnd = otherParts[1].split("-")[1].toInt()
                // Either end of one range inside the other, or one range containing the other,
                // counts as overlap. For example, "Mon 1-2" against "Mon 2-5" matches because 2 <=
                // 2 and 5 >= 2.
                if (day == otherDay && (otherBegin <= begin && otherEnd >= begin
                            || otherBegin <= end && otherEnd >= end
                            || begin <= otherBegin && end >= otherEnd
                            || begin >= otherBegin && end <= otherEnd)
                ) {
                    // Weeks are a string of '0' and '1' characters where index k-1 stands for week
                    // k. Only the first 24 are compared, and a shared '1' makes it a clash.
                    for (k in 1..24) {
                        if (lessons[i].week?.get(k - 1) == '1' && lessons[j].week?.get(k - 1) == '1') {
                            // Only the earlier lesson i of the clashing pair is marked, and the
                            // search stops at the first clash found.
                            duplicatedIndex = i
                            notifyItemChanged(duplicatedIndex)
                            return true
                        }
                    }
                }
            }
        }
        // Resetting to -1 clears the red highlight on the rebind asked for above.
        duplicatedIndex = -1
        return false
    }

    // Checks the lessons against stored items of other courses in the same form
    fun checkExisted(formId: String, courseId: String): Boolean {
        if (duplicatedIndex != -1) notifyItemChanged(duplicatedIndex)
        for (i in 0 until itemCount) {
            val time: String = lessons[i].time
            val parts = time.split(" ")
            // The day text is turned into the integer the stored items use before querying.
            val day = Utils.WeekToInt(parts[0])
            val begin = parts[1].split("-")[0].toInt()
            val end = parts[1].split("-")[1].toInt()
            // Fetches stored items of the same form but another course, on the same day, whose
            // sections overlap begin..end. The same four overlap cases as checkDuplicated are
            // used, written with between and containment.
            val courseItems = Select().from(CourseItem::class.java).where(
                CourseItem_Table.formId.eq(formId)
            ).and(
                CourseItem_Table.courseId.notEq(courseId)
            ).and(
                CourseItem_Table.day.eq(day)
            ).and(
                OperatorGroup.clause()
                    .or(CourseItem_Table.sectionBegin.between(begin).and(end))
                    .or(CourseItem_Table.sectionEnd.between(begin).and(end))
                    .or(
                        OperatorGroup.clause()
                            .and(CourseItem_Table.sectionBegin.lessThanOrEq(begin))
                            .and(CourseItem_Table.sectionEnd.greaterThanOrEq(end))
                    )
                    .or(
                        OperatorGroup.clause()
                            .and(CourseItem_Table.sectionBegin.greaterThanOrEq(begin))
                            .and(CourseItem_Table.sectionEnd.lessThanOrEq(end))
                    )
            ).queryList()
            for (item in courseItems) {
                // item.week is a 1-based week number used to index this lesson's week string, so
                // week 3 reads character 2.
                if (lessons[i].week[item.week - 1] == '1') {
                    duplicatedIndex = i
                    notifyItemChanged(duplicatedIndex)
                    return true
                }
            }
        }
        duplicatedIndex = -1
        return false
    }

    fun setOnClickListener(listener: OnClickListener) {
        itemClickListener = listener
    }

    interface OnClickListener {
        fun onWeekClick(view: ViewHolder, position: Int)
        fun onTimeClick(view: ViewHolder, position: Int)
    }

    interface OnAddListener {
        fun onAdd()
    }

    /**
     * Inner so it can reach the adapter's lessons list and remove().
     */
    inner class ViewHolder(
        itemView: View,
        private val onClickListener: OnClickListener
    ) : RecyclerView.ViewHolder(itemView) {
        var tv_week: TextView = itemView.findViewById(R.id.tv_week) as TextView
        var tv_time: TextView = itemView.findViewById(R.id.tv_time) as TextView
        var tv_title: TextView = itemView.findViewById(R.id.tv_title) as TextView
        var et_address: EditText = itemView.findViewById(R.id.et_address) as EditText
        var btn_remove: TextView = itemView.findViewById(R.id.btn_remove) as TextView

        init {
            // layoutPosition is read at tap time, so the callback gets the row's current place
            // after earlier removals have shifted it.
            tv_week.setOnClickListener {
                onClickListener.onWeekClick(this, layoutPosition)
            }
            tv_time.setOnClickListener {
                onClickListener.onTimeClick(this, layoutPosition)
            }
            // Each text change writes into the lesson at the row's current position. The setText
            // in onBindViewHolder also fires this, writing the bound address back to the same
            // lesson.
            et_address.addTextChangedListener(object : TextWatcher {
                override fun afterTextChanged(s: Editable?) {
                    lessons[layoutPosition].address = s?.toString()
                }

                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
                }

                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                }
            })
            // Removes through the adapter, which keeps the lesson for deleteRemovedLessons and
            // updates the list display.
            btn_remove.setOnClickListener {
                remove(layoutPosition)
            }
        }
    }
}
