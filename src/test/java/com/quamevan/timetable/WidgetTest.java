/*
 * Home-screen widgets: a placed widget is set up through its configure activity for the
 * chosen timetable; the provider's views and the list factory's row show that timetable's courses
 * of the current week in their day columns (next week's in gaps, never over this week's next
 * course); the widgets redraw on the UPDATE broadcast, the time tick (both kinds, whichever
 * provider gets it first) and the scheduled job; a tap on either widget starts MainActivity once,
 * and not at all when that is switched off.
 */
package com.quamevan.timetable;

import android.app.Activity;
import android.app.Application;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.appwidget.AppWidgetHostView;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.RemoteViews;
import android.widget.TextView;

import com.quamevan.timetable.database.CourseItem;
import com.quamevan.timetable.database.Form;
import com.quamevan.timetable.ui.activity.MainActivity;
import com.quamevan.timetable.utility.Config;
import com.quamevan.timetable.utility.Utils;
import com.quamevan.timetable.widget.configure.WeekConfigureActivity;
import com.quamevan.timetable.widget.configure.WeekdayConfigureActivity;
import com.quamevan.timetable.widget.provider.WeekWidgetProvider;
import com.quamevan.timetable.widget.provider.WeekdayWidgetProvider;
import com.quamevan.timetable.widget.service.UpdateJob;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WidgetTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));

    @Test
    public void weekWidgetShowsChosenTimetableAndRedraws() throws Exception {
        Form first = form("1", "大一上");
        Form chosen = form("2", "大一下");
        int week = Utils.getNumOfWeeks();
        item(first, "别表", week, 3, 1, 1);
        item(chosen, "高数", week, 1, 3, 4);
        item(chosen, "迟到", week + 1, 1, 1, 3);   // next week, ends on section 3 where 高数 begins
        item(chosen, "英语", week + 1, 2, 1, 2);   // next week, fits Tuesday's gap
        item(chosen, "体育", week, 7, 1, 1);
        new Config(app).set(Config.WIDGET_SIZE, 16);

        int id = widgets.createWidget(WeekWidgetProvider.class, R.layout.widget_week);
        configure(WeekConfigureActivity.class, id, 1);
        assertEquals("大一下", name(id, R.id.week_name));
        int dayId = widgets.createWidget(WeekdayWidgetProvider.class, R.layout.widget_weekday);
        configure(WeekdayConfigureActivity.class, dayId, 1);
        ViewGroup row = row(Utils.updateWeekWidget(app, id), R.id.week_listView);
        assertEquals(12, ((ViewGroup) row.findViewById(R.id.item_week_day_0)).getChildCount());
        assertEquals("[2:高数]", cells(row, R.id.item_week_day_1));
        assertEquals("[0:英语\n[下一周]]", cells(row, R.id.item_week_day_2));
        assertEquals("[]", cells(row, R.id.item_week_day_3));
        assertEquals("[0:体育]", cells(row, R.id.item_week_day_7));
        TextView box = ((ViewGroup) row.findViewById(R.id.item_week_day_1)).getChildAt(2).findViewById(R.id.widget_box_2);
        assertEquals(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 16, app.getResources().getDisplayMetrics()),
                box.getTextSize(), 0.01);

        // Any change: the UPDATE broadcast of Utils.updateWidget redraws.
        rename(chosen, "大二上");
        Utils.updateWidget();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("大二上", name(id, R.id.week_name));

        // A new day: the time tick registered in onEnabled redraws both kinds, whichever provider
        // gets it first, and so does the job it scheduled.
        Config config = new Config(app);
        rename(chosen, "大二下");
        config.set(Config.DATE, 0);
        app.sendBroadcast(new Intent(Intent.ACTION_TIME_TICK));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("大二下", name(id, R.id.week_name));
        assertEquals("大二下", name(dayId, R.id.weekday_name));
        JobInfo job = app.getSystemService(JobScheduler.class).getAllPendingJobs().get(0);
        assertEquals(UpdateJob.class.getName(), job.getService().getClassName());
        assertTrue(job.isPeriodic());
        rename(chosen, "大三上");
        config.set(Config.DATE, 0);
        Robolectric.buildService(UpdateJob.class).create().get().onStartJob(null);
        assertEquals("大三上", name(id, R.id.week_name));
    }

    @Test
    public void weekdayWidgetShowsMondayToFridayAndTapOpensMainOnce() throws Exception {
        Form form = form("1", "大一上");
        int week = Utils.getNumOfWeeks();
        item(form, "高数", week, 5, 3, 4);
        item(form, "迟到", week + 1, 5, 1, 3);
        item(form, "体育", week, 6, 1, 1);

        int id = widgets.createWidget(WeekdayWidgetProvider.class, R.layout.widget_weekday);
        configure(WeekdayConfigureActivity.class, id, 0);
        assertEquals("大一上", name(id, R.id.weekday_name));
        RemoteViews views = Utils.updateWeekdayWidget(app, id);
        ViewGroup row = row(views, R.id.weekday_listView);
        assertEquals(6, row.getChildCount());
        assertEquals("[2:高数]", cells(row, R.id.item_weekday_day_5));

        // A tap on a course sends the list's template broadcast, which only one provider takes.
        ListView list = views.apply(app, new AppWidgetHostView(app)).findViewById(R.id.weekday_listView);
        tap(list);
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertNull(shadowOf(app).getNextStartedActivity());
        new Config(app).set(Config.ENABLE_WIDGET_LAUNCH, false);
        tap(list);
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    private static void tap(ListView list) throws Exception {
        ((PendingIntent) list.getTag()).send(list.getContext(), 0, new Intent());
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Places the widget as the launcher does: picks the timetable at position and confirms. */
    private static void configure(Class<? extends Activity> type, int id, int position) {
        Intent intent = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
        Activity activity = Robolectric.buildActivity(type, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView forms = activity.findViewById(R.id.recyclerView);
        forms.getChildAt(position).findViewById(R.id.item_switch_form_bg).performClick();
        activity.findViewById(R.id.btnView).performClick();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(id, shadowOf(activity).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
    }

    private String name(int id, int nameId) {
        return ((TextView) widgets.getViewFor(id).findViewById(nameId)).getText().toString();
    }

    /** The list's one row, as the widget host gets it from the list's RemoteViewsService. */
    private ViewGroup row(RemoteViews views, int listId) {
        ListView list = views.apply(app, new AppWidgetHostView(app)).findViewById(listId);
        return (ViewGroup) list.getAdapter().getView(0, null, list);
    }

    /** The non-empty cells of a day column, each as "index:text". */
    private static String cells(ViewGroup row, int dayId) {
        ViewGroup column = row.findViewById(dayId);
        List<String> cells = new ArrayList<>();
        for (int i = 0; i < column.getChildCount(); i++) {
            CharSequence text = ((TextView) ((ViewGroup) column.getChildAt(i)).getChildAt(0)).getText();
            if (text.length() > 0) cells.add(i + ":" + text);
        }
        return cells.toString();
    }

    private static Form form(String formId, String name) {
        Form form = new Form();
        form.formId = formId;
        rename(form, name);
        return form;
    }

    private static void rename(Form form, String name) {
        form.name = name;
        form.save();
    }

    private static void item(Form form, String subject, int week, int day, int begin, int end) {
        CourseItem item = new CourseItem();
        item.formId = form.formId;
        item.courseId = subject;
        item.subject = subject;
        item.week = week;
        item.day = day;
        item.sectionBegin = begin;
        item.sectionEnd = end;
        item.length = end - begin + 1;
        item.color = 3;
        item.save();
    }
}
