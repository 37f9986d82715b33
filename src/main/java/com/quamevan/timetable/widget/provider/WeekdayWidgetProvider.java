package com.quamevan.timetable.widget.provider;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.quamevan.timetable.R;
import com.quamevan.timetable.ui.activity.MainActivity;
import com.quamevan.timetable.utility.Config;
import com.quamevan.timetable.utility.Utils;
import com.quamevan.timetable.widget.service.UpdateJob;

import java.util.Calendar;

/**
 * Widget provider for the weekday grid. It mirrors WeekWidgetProvider but targets the weekday
 * layout and list.
 */
public class WeekdayWidgetProvider extends AppWidgetProvider {

    private Context mContext;
    // The instance that onEnabled registered for the time tick; onDisabled unregisters it.
    private static WeekdayWidgetProvider tickReceiver;

    @Override
    public void onEnabled(Context context) {
        // ACTION_TIME_TICK can only be received by a runtime registration. The application context
        // keeps this receiver alive beyond this callback.
        tickReceiver = this;
        context.getApplicationContext().registerReceiver(this, new IntentFilter(Intent.ACTION_TIME_TICK));
        UpdateJob.schedule(context);
    }

    /**
     * The last widget of this kind is gone, so the time tick receiver registered in onEnabled is
     * let go.
     */
    @Override
    public void onDisabled(Context context) {
        if (tickReceiver != null) {
            context.getApplicationContext().unregisterReceiver(tickReceiver);
            tickReceiver = null;
        }
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // mContext is refreshed on each callback, so update() uses the context of the broadcast
        // currently being handled.
        mContext = context;
        update();
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        mContext = context;
        // A broadcast with a null action would throw here, since a switch on a null String throws
        // a NullPointerException.
        switch (intent.getAction()) {
            case "com.quamevan.timetable.UPDATE":
                update();
                break;
            case "com.quamevan.timetable.LAUNCH":
                Config config = new Config(mContext);
                // Launching the app defaults to enabled when the setting is absent.
                if (config.get("enableWidgetLaunch", true)) {
                    Intent launchIntent = new Intent(mContext, MainActivity.class);
                    launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    mContext.startActivity(launchIntent);
                }
                break;
            // Time ticks and unknown actions land here. A redraw happens only when the day of
            // month differs from the stored value.
            default:
                Calendar calendar = Calendar.getInstance();
                int date = calendar.get(Calendar.DATE);
                Config dateConfig = new Config(mContext);
                int prev = dateConfig.get("date", -1);
                if (prev != date) {
                    // Both widget kinds redraw, since the stored date below makes the other
                    // provider and UpdateJob skip this day change.
                    Utils.updateWidget();
                    // The "date" key is shared with the week provider and UpdateJob. Only the
                    // first of them to notice a new day redraws, both kinds; the others then see a
                    // matching value and skip.
                    dateConfig.set("date", date);
                }
                break;
        }
        // This keeps the standard AppWidgetProvider dispatch working, including the call to
        // onUpdate.
        super.onReceive(mContext, intent);
    }

    private void update() {
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(mContext);
        ComponentName provider = new ComponentName(mContext, WeekdayWidgetProvider.class);
        int[] appWidgetIds = appWidgetManager.getAppWidgetIds(provider);
        for (int appWidgetId : appWidgetIds) {
            appWidgetManager.updateAppWidget(appWidgetId, Utils.updateWeekdayWidget(mContext, appWidgetId));
            appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetId, R.id.weekday_listView);
        }
    }
}
