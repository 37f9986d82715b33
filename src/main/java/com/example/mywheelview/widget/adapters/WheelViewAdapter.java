/*
 * Declares what a wheel widget needs from its data: an item count, a view for each index or for an
 * empty slot, and registration of data-change observers.
 */
package com.example.mywheelview.widget.adapters;

import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;

public interface WheelViewAdapter {

   int getItemsCount();

   View getItem(int index, View convertView, ViewGroup parent);

   View getEmptyItem(View convertView, ViewGroup parent);

   void registerDataSetObserver(DataSetObserver observer);

   void unregisterDataSetObserver(DataSetObserver observer);

}
