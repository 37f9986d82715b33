/*
 * Redraws both timetable widget kinds at most once per calendar day from an hourly job that the
 * providers schedule when they are enabled. Each run compares today's day of month with the "date"
 * value in Config, which both providers also read and write, and only on a mismatch rebuilds every
 * weekday and week widget before storing the new day.
 */
package com.quamevan.timetable.widget.service;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.os.Build;
import android.support.annotation.RequiresApi;

import com.quamevan.timetable.R;
import com.quamevan.timetable.utility.Config;
import com.quamevan.timetable.utility.Utils;
import com.quamevan.timetable.widget.provider.WeekWidgetProvider;
import com.quamevan.timetable.widget.provider.WeekdayWidgetProvider;

import java.util.Calendar;

@RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
public class UpdateJob extends JobService {
    private static final int JOB_ID = 1;

    /**
     * Runs the job every hour from now on, so a day change is drawn even when no time tick
     * reaches the providers; scheduling it again replaces the job with the same id.
     */
    public static void schedule(Context context) {
        JobScheduler scheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        // The period is 60 * 60 * 1000 = 3,600,000 ms, and setPersisted(false) means the job is
        // not kept across a device reboot.
        scheduler.schedule(new JobInfo.Builder(JOB_ID, new ComponentName(context, UpdateJob.class))
                .setPeriodic(60 * 60 * 1000).setPersisted(false).build());
    }

    @Override
    public boolean onStartJob(JobParameters jobParameters) {
        Calendar calendar = Calendar.getInstance();
        int date = calendar.get(Calendar.DATE);
        Config config = new Config(this);
        // With the default of -1 the first run always redraws, because Calendar.DATE is never
        // below 1.
        int prev = config.get("date", -1);
        if (prev != date) {
            update();
            // Storing after update() marks the day as handled only once both kinds have been
            // rebuilt.
            config.set("date", date);
        }
        // The work is done by now, so nothing is left pending for jobFinished.
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters jobParameters) {
        // Returning true asks the scheduler to run the job again if it is stopped early.
        return true;
    }

    private void update() {
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(this);
        ComponentName weekdayProvider = new ComponentName(this, WeekdayWidgetProvider.class);
        int[] weekdayIds = appWidgetManager.getAppWidgetIds(weekdayProvider);
        for (int appWidgetId : weekdayIds) {
            appWidgetManager.updateAppWidget(appWidgetId, Utils.updateWeekdayWidget(this, appWidgetId));
            // Marking the list data as changed makes the host ask the collection's factory for its
            // row again.
            appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetId, R.id.weekday_listView);
        }
        ComponentName weekProvider = new ComponentName(this, WeekWidgetProvider.class);
        int[] weekIds = appWidgetManager.getAppWidgetIds(weekProvider);
        for (int appWidgetId : weekIds) {
            appWidgetManager.updateAppWidget(appWidgetId, Utils.updateWeekWidget(this, appWidgetId));
            appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetId, R.id.week_listView);
        }
    }
}
