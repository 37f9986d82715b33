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
 * Widget provider for the week grid. Besides the standard update broadcasts it also handles custom
 * UPDATE and LAUNCH actions, and it reacts to the time tick it registers itself for.
 */
public class WeekWidgetProvider extends AppWidgetProvider {

    private Context mContext;
    // The instance that onEnabled registered for the time tick; onDisabled unregisters it.
    private static WeekWidgetProvider tickReceiver;

    @Override
    public void onEnabled(Context context) {
        // The receiver is registered on the application context because ACTION_TIME_TICK is only
        // delivered to runtime-registered receivers. This instance keeps receiving ticks until
        // onDisabled lets it go or the process ends.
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
        // mContext is overwritten on every callback, so update() always runs against the context
        // of the current broadcast.
        mContext = context;
        update();
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        mContext = context;
        // This throws a NullPointerException if a broadcast arrives with no action, because
        // switching on a null String fails.
        switch (intent.getAction()) {
            case "com.quamevan.timetable.UPDATE":
                update();
                break;
            case "com.quamevan.timetable.LAUNCH":
                Config config = new Config(mContext);
                // Launching the app from the widget defaults to on when the setting has never been
                // stored.
                if (config.get("enableWidgetLaunch", true)) {
                    Intent launchIntent = new Intent(mContext, MainActivity.class);
                    launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    mContext.startActivity(launchIntent);
                }
                break;
            default:
                // This branch is reached by time ticks and by any other action. It redraws only
                // when the day of month differs from the last stored one, so at most once per day
                // change.
                Calendar calendar = Calendar.getInstance();
                int date = calendar.get(Calendar.DATE);
                Config dateConfig = new Config(mContext);
                int prev = dateConfig.get("date", -1);
                if (prev != date) {
                    // Both widget kinds redraw, since the stored date below makes the other
                    // provider and UpdateJob skip this day change.
                    Utils.updateWidget();
                    // The date is stored only after the redraw. The key is shared with the weekday
                    // provider and with UpdateJob, so whichever of them sees the day change first
                    // consumes it, after redrawing both kinds.
                    dateConfig.set("date", date);
                }
                break;
        }
        // The call is forwarded so that AppWidgetProvider still dispatches the standard actions to
        // onUpdate and the other callbacks.
        super.onReceive(mContext, intent);
    }

    /**
     * Rebuilds every placed instance of this widget. notifyAppWidgetViewDataChanged makes the list
     * re-query its RemoteViewsFactory.
     */
    private void update() {
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(mContext);
        ComponentName provider = new ComponentName(mContext, WeekWidgetProvider.class);
        int[] appWidgetIds = appWidgetManager.getAppWidgetIds(provider);
        for (int appWidgetId : appWidgetIds) {
            appWidgetManager.updateAppWidget(appWidgetId, Utils.updateWeekWidget(mContext, appWidgetId));
            appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetId, R.id.week_listView);
        }
    }
}
