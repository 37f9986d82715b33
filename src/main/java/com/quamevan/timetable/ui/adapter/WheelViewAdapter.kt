/*
 * Feeds a WheelView from a list of strings. It makes one centred TextView per item up front and
 * hands out the same view for an index every time; the item at currentIndex starts in the primary
 * colour and the others in light grey. The dialogs reach those views through itemViews and recolour
 * them as the wheel turns.
 */
package com.quamevan.timetable.ui.adapter

import android.content.Context
import android.database.DataSetObservable
import android.database.DataSetObserver
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.quamevan.timetable.R
import com.quamevan.timetable.utility.ContextHelper
import com.quamevan.timetable.utility.Utils

class WheelViewAdapter(private val context: Context, private val list: List<String>, currentIndex: Int)
    : com.example.mywheelview.widget.adapters.WheelViewAdapter {

    /**
     * The item views in list order: itemViews[i] shows list[i].
     */
    val itemViews: MutableList<View> = mutableListOf()
    private val observable = DataSetObservable()

    init {
        for ((i, text) in list.withIndex()) {
            val textView = TextView(context)
            textView.text = text
            textView.gravity = Gravity.CENTER
            textView.setSingleLine()
            textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f)
            textView.setPadding(0, Utils.Dp2Px(8f), 0, Utils.Dp2Px(8f))
            textView.setTextColor(ContextHelper.getColor(
                    if (i == currentIndex) R.color.colorPrimary else R.color.greyLight))
            itemViews.add(textView)
        }
    }

    fun getItemText(index: Int): CharSequence = list[index]

    override fun getItemsCount(): Int = list.size

    override fun getItem(index: Int, convertView: View?, parent: ViewGroup?): View = itemViews[index]

    override fun getEmptyItem(convertView: View?, parent: ViewGroup?): View = convertView ?: TextView(context)

    override fun registerDataSetObserver(observer: DataSetObserver) {
        observable.registerObserver(observer)
    }

    override fun unregisterDataSetObserver(observer: DataSetObserver) {
        observable.unregisterObserver(observer)
    }
}
