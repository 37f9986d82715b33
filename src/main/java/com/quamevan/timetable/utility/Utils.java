/*
 * Static helpers shared by the screens and the home-screen widgets. Screen metrics and dp/px
 * conversions read the system Resources. The week helpers store a user-set week number with its
 * timestamp in Config and later derive the current teaching week from calendar week numbers.
 * WeeksToString renders a 24-character week mask as text. setSection and setCtvHeightAdaptive tie
 * the current Form's section count to a stored cell height, and the two widget builders assemble
 * RemoteViews from Config settings and the Form chosen for each widget id. Most helpers need
 * ContextHelper to hold a Context, which App.onCreate sets.
 */
package com.quamevan.timetable.utility;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.util.TypedValue;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.google.gson.JsonSyntaxException;
import com.raizlabs.android.dbflow.sql.language.Select;
import com.quamevan.timetable.R;
import com.quamevan.timetable.database.Form;
import com.quamevan.timetable.database.Form_Table;
import com.quamevan.timetable.net.NetworkException;
import com.quamevan.timetable.ui.activity.MainActivity;
import com.quamevan.timetable.widget.service.WeekService;
import com.quamevan.timetable.widget.service.WeekdayService;

import java.io.EOFException;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;

import retrofit2.HttpException;

public class Utils {
    /**
     * Looks up the platform dimen by name at run time. getIdentifier returns 0 when the name is
     * not found, and the result then stays 0.
     */
    public static int getStatusBarHeight() {
        int result = 0;
        int resourceId = Resources.getSystem().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = Resources.getSystem().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    public static int getScreenWidth() {
        return Resources.getSystem().getDisplayMetrics().widthPixels;
    }

    public static int getScreenHeight() {
        return Resources.getSystem().getDisplayMetrics().heightPixels;
    }

    /**
     * Pixels below the status bar, for example 1920 − 72 = 1848.
     */
    public static int getContextHeight() {
        return getScreenHeight() - getStatusBarHeight();
    }

    /**
     * Maps the Chinese weekday labels to 1 (Monday) through 7 (Sunday). Any other string falls
     * back to 1, and a null argument throws NullPointerException in the string switch.
     */
    public static int WeekToInt(String weekday) {
        switch (weekday) {
            case "周一":
                return 1;
            case "周二":
                return 2;
            case "周三":
                return 3;
            case "周四":
                return 4;
            case "周五":
                return 5;
            case "周六":
                return 6;
            case "周日":
                return 7;
            default:
                return 1;
        }
    }

    /**
     * Inverse of WeekToInt for 1..7, returning only the day character; any num outside 1..7 throws
     * ArrayIndexOutOfBoundsException.
     */
    public static String numToDay(int num) {
        String[] days = {"一", "二", "三", "四", "五", "六", "日"};
        return days[num - 1];
    }

    public static int Dp2Px(float dpValue) {
        final float scale = Resources.getSystem().getDisplayMetrics().density;
        // Adding 0.5 before truncating rounds positive values to the nearest pixel: 2.5dp at
        // density 1.5 gives 3.75 + 0.5 = 4.25, which becomes 4.
        return (int) (dpValue * scale + 0.5f);
    }

    public static int Px2Dp(float pxValue) {
        final float scale = Resources.getSystem().getDisplayMetrics().density;
        return (int) (pxValue / scale + 0.5f);
    }

    public static void setNumOfWeeks(int weeks) {
        // The time is captured first so that both writes describe the same moment.
        long time = System.currentTimeMillis();
        new Config(ContextHelper.getContext()).set(Config.SET_WEEK, weeks);
        new Config(ContextHelper.getContext()).set(Config.SET_TIME, time);
    }

    public static int getNumOfWeeks() {
        int numOfWeeks = 1;
        int weekNow = 1;
        int setWeek = new Config(ContextHelper.getContext()).get(Config.SET_WEEK, 1);
        // With nothing stored, the defaults are week 1 and roughly the present moment, so the
        // result below works out to 1.
        long setTime = new Config(ContextHelper.getContext()).get(Config.SET_TIME, System.currentTimeMillis());

        Calendar now = Calendar.getInstance();
        // Both calendars use Monday as the first day and require at least three days in week 1, so
        // their WEEK_OF_YEAR values are numbered the same way and can be subtracted.
        now.setMinimalDaysInFirstWeek(3);
        now.setFirstDayOfWeek(Calendar.MONDAY);
        weekNow = now.get(Calendar.WEEK_OF_YEAR);
        int yearNow = getWeekYear(now);
        long nowMillis = now.getTime().getTime();

        Date date = new Date();
        date.setTime(setTime);
        Calendar dateSet = Calendar.getInstance();
        dateSet.setTime(date);
        dateSet.setMinimalDaysInFirstWeek(3);
        dateSet.setFirstDayOfWeek(Calendar.MONDAY);
        int yearSet = getWeekYear(dateSet);
        int weekSet = dateSet.get(Calendar.WEEK_OF_YEAR);


        if (nowMillis > setTime) {
            if (yearNow == yearSet) {
                // Same year: adds the calendar weeks crossed. For example, week 3 stored in
                // calendar week 10, with calendar week 14 now, gives 3 + (14 − 10) = 7.
                numOfWeeks = setWeek + (weekNow - weekSet);
            } else {
                // Different years: takes the weeks left in the stored year plus the weeks elapsed
                // this year. Tracing week 5 stored in week 50 of a 52-week year, with week 2 now,
                // gives 5 + (52 − 50 + 2) = 9.
                int maxWeekNumOfSetYear = getMaxWeekNumOfYear(yearSet);
                numOfWeeks = setWeek + (maxWeekNumOfSetYear - weekSet + weekNow);
            }
        } else {
            // A stored time that is not earlier than now always yields week 1.
            numOfWeeks = 1;
        }
        // Beyond week 24, this getter also writes to Config: it stores week 1 with the current
        // time, so later calls count from this moment.
        if (numOfWeeks > 24) {
            setNumOfWeeks(1);
            numOfWeeks = 1;
        }
        return numOfWeeks;
    }

    /**
     * Dates in the last days of December can belong to week 1 of the next year, but 27 December
     * cannot under the Monday and three-day rules of getNumOfWeeks, which this calendar uses too.
     */
    private static int getMaxWeekNumOfYear(int year) {
        Calendar c = new GregorianCalendar();
        c.setMinimalDaysInFirstWeek(3);
        c.setFirstDayOfWeek(Calendar.MONDAY);
        c.set(year, Calendar.DECEMBER, 27, 23, 59, 59);
        return c.get(Calendar.WEEK_OF_YEAR);
    }

    /**
     * The year that the calendar's WEEK_OF_YEAR belongs to: late December can be week 1 of the
     * next year and early January the last week of the previous one.
     */
    private static int getWeekYear(Calendar c) {
        int week = c.get(Calendar.WEEK_OF_YEAR);
        int month = c.get(Calendar.MONTH);
        if (month == Calendar.DECEMBER && week == 1) return c.get(Calendar.YEAR) + 1;
        if (month == Calendar.JANUARY && week > 50) return c.get(Calendar.YEAR) - 1;
        return c.get(Calendar.YEAR);
    }

    public static int getCurrentDay() {
        Calendar calendar = Calendar.getInstance();
        // Calendar numbers Sunday 1 through Saturday 7, so subtracting 1 gives Monday 1 through
        // Saturday 6 and Sunday 0; Sunday is then remapped to 7 to match WeekToInt.
        int currentDay = calendar.get(Calendar.DAY_OF_WEEK) - 1;
        if (currentDay <= 0) currentDay = 7;
        return currentDay;
    }

    public static String getDateAfter(int after) {
        Calendar c = Calendar.getInstance();
        // A lenient Calendar rolls a day past the end of the month into the next month: 30 January
        // plus 5 formats as "02-04".
        c.set(Calendar.DATE, c.get(Calendar.DATE) + after);
        SimpleDateFormat format = new SimpleDateFormat("MM-dd");
        return format.format(c.getTime());
    }

    /**
     * weeksBinary must have at least 24 characters, with index 0 standing for week 1. Only '1'
     * marks a week; any other character counts as absent. The first two branches test whether
     * every odd (even) week from first to last is marked, using (last − first) / 2 + 1 == count;
     * the third tests whether the marked weeks are evenly spaced, using (first + last) × count
     * == 2 × sum.
     */
    public static String WeeksToString(String weeksBinary) {
        String weeksString;
        char[] weekChars = weeksBinary.toCharArray();
        Boolean foundFirst = false;
        int firstBit = 1;
        int lastBit = 2;
        int weekCount = 0, oddCount = 0, evenCount = 0;
        float weekSum = 0;
        for (int i = 0; i <= 23; i++) {
            if (weekChars[i] == '1') {
                if ((i + 1) % 2 == 0) {
                    evenCount++;
                } else {
                    oddCount++;
                }
                weekCount++;
                if (!foundFirst) {
                    foundFirst = true;
                    firstBit = i + 1;
                }
                weekSum += i + 1;
                lastBit = i + 1;
            }
        }
        // Odd weeks only, at least two of them, none missing: 1,3,5,7 gives count 4 and
        // (7 − 1) / 2 + 1 = 4, so the text is "1 - 7 单周"; 1,5,9 gives 3 against 5.
        if (evenCount == 0 && oddCount > 1 && (lastBit - firstBit) / 2 + 1 == weekCount) {
            weeksString = firstBit + " - " + lastBit + " 单周";
        } else if (oddCount == 0 && evenCount > 1 && (lastBit - firstBit) / 2 + 1 == weekCount) {
            weeksString = firstBit + " - " + lastBit + " 双周";
        } else if ((((firstBit + lastBit) * weekCount == (2 * weekSum))) && ((lastBit - firstBit + 1) == weekCount)) {
            weeksString = firstBit + " - " + lastBit + " 周";
        } else {
            // Otherwise lists runs. Weeks 1–3 and 6 build ",1-3,6 周", and the leading comma is
            // then dropped.
            StringBuilder runs = new StringBuilder();


            Boolean inRun = false;
            // Stops at index 22 because each step peeks at i + 1; week 24 is closed or appended
            // after the loop.
            for (int i = 0; i < 23; i++) {
                // Inside a run, the run is closed with its last week when the next character is
                // not '1'.
                if (inRun) {
                    if (weeksBinary.charAt(i + 1) == '0') {
                        runs.append(i + 1);
                        inRun = false;
                    }
                } else {
                    if (weeksBinary.charAt(i) == '1') {
                        runs.append("," + (i + 1));
                        if (weeksBinary.charAt(i + 1) == '1') {
                            inRun = true;
                            runs.append("-");
                        }
                    }
                }
            }

            // Closes an open run with 24 or adds 24 as a separate entry, then appends the suffix.
            if (weeksBinary.charAt(23) == '1') {
                if (inRun) {
                    runs.append("24 周");
                } else {
                    runs.append(",24 周");
                }
            } else {
                runs.append(" 周");
            }
            // Drops the leading comma. With an all-zero mask it drops the space instead, leaving
            // "周".
            runs.deleteCharAt(0);
            weeksString = runs.toString();
        }
        return weeksString;
    }

    public static void updateWidget() {
        // The broadcast names no component, so any receiver registered for this action gets it.
        Intent intent = new Intent(App.ACTION_UPDATE);
        ContextHelper.getContext().sendBroadcast(intent);
        App.change_course = true;
    }


    /**
     * Requires a Form row with App.formId, since the query result is dereferenced directly. The
     * height is recomputed right after, so the stored cell height matches the new section count.
     */
    public static void setSection(int section) {
        Form form =
                new Select().from(Form.class).where(Form_Table.formId.eq(App.formId)).querySingle();
        form.section = section;
        form.update();

        setCtvHeightAdaptive();
    }

    /**
     * Splits the usable screen height among sections and stores the result in dp. Example at
     * density 3: 1920 screen − 72 status = 1848; then 1848 − 168 toolbar − 2 × 12 − 2 − 120 =
     * 1534; 1534 / 12 = 127px, which is 42dp. section must be positive, or the division throws
     * ArithmeticException.
     */
    public static int setCtvHeightAdaptive() {
        Config config = new Config(ContextHelper.getContext());

        int section =
                new Select().from(Form.class).where(Form_Table.formId.eq(App.formId)).querySingle().section;

        int toolbarHeight = App.toolbar_height;
        // Falls back to 56dp while App.toolbar_height still holds its initial 0.
        if (toolbarHeight == 0) toolbarHeight = Dp2Px(56);

        int ctvHeight = Px2Dp((getContextHeight() - toolbarHeight - 2 * section - 2 - Dp2Px(40)) / section);
        config.set(Config.CTV_HEIGHT, ctvHeight);
        return ctvHeight;
    }


    /**
     * The first matching instanceof decides the message, and any other type keeps the generic
     * text. The toast is skipped when ContextHelper holds no Context; the message is returned
     * either way.
     */
    public static String showNetworkError(Throwable e, boolean toast) {
        System.err.println(e);
        String message = "未知错误，请反馈给开发者";

        if (e instanceof ConnectException) {
            message = "请检查网络设置";
        } else if (e instanceof EOFException) {
            message = "服务器未响应";
        } else if (e instanceof HttpException) {
            message = "服务器地址不存在";
        } else if (e instanceof NetworkException) {
            message = e.getMessage();
        } else if (e instanceof SocketTimeoutException) {
            message = "连接超时，请重试";
        } else if (e instanceof JsonSyntaxException) {
            message = "解析错误，请反馈给开发者";
        }

        if (toast && ContextHelper.getContext() != null) {
            Toast.makeText(ContextHelper.getContext(), message, Toast.LENGTH_SHORT).show();
        }

        return message;
    }


    /**
     * Builds the day widget. The form id is looked up under the widget id as the key, falling back
     * to App.formId. It goes into the data URI, so each widget's adapter intent differs under
     * Intent.filterEquals and gets its own list factory.
     */
    public static RemoteViews updateWeekdayWidget(Context context, int widgetId) {
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_weekday);
        Config config = new Config(context);

        Intent listIntent = new Intent(context, WeekdayService.class);
        String formId = config.get(String.valueOf(widgetId), App.formId);
        listIntent.setData(Uri.fromParts("content", formId, null));
        views.setRemoteAdapter(R.id.weekday_listView, listIntent);

        // noinspection ResourceType -> the same size
        int widgetStyle = config.get(Config.WIDGET_STYLE, 0);
        // Indexed by WIDGET_STYLE from 0 to 3. Style 3 passes resource 0, which removes the
        // background, and a stored value outside 0..3 throws ArrayIndexOutOfBoundsException.
        int[] widgetBackgrounds = {
                R.drawable.bg_widget_top,
                R.drawable.bg_widget_top_white,
                R.drawable.bg_widget_top_transparent,
                0
        };
        views.setInt(R.id.weekday_top, "setBackgroundResource",
                widgetBackgrounds[widgetStyle]);

        widgetBackgrounds = new int[] {
                R.drawable.bg_widget_bottom,
                R.drawable.bg_widget_bottom_white,
                R.drawable.bg_widget_bottom_transparent,
                0
        };
        views.setInt(R.id.weekday_bottom, "setBackgroundResource",
                widgetBackgrounds[widgetStyle]);

        widgetBackgrounds = new int[] {
                R.drawable.bg_widget,
                R.drawable.bg_widget,
                R.drawable.bg_widget_transparent,
                0
        };
        views.setInt(R.id.weekday_layout, "setBackgroundResource",
                widgetBackgrounds[widgetStyle]);

        if (config.get(Config.ENABLE_WIDGET_TOP, true)) {
            views.setInt(R.id.weekday_top, "setVisibility", View.VISIBLE);
        } else {
            views.setInt(R.id.weekday_top, "setVisibility", View.GONE);
        }

        if (config.get(Config.ENABLE_WIDGET_BOTTOM, true)) {
            views.setInt(R.id.weekday_bottom, "setVisibility", View.VISIBLE);
        } else {
            views.setInt(R.id.weekday_bottom, "setVisibility", View.GONE);
        }

        // The five date cells are resolved from their name pattern at run time, and all of them
        // take the WIDGET_SIZE text size in sp.
        for (int i = 1; i <= 5; i++) {
            int resID = ContextHelper.getId("weekday_date_" + i );
            views.setTextViewTextSize(resID, TypedValue.COMPLEX_UNIT_SP,
                    config.get(Config.WIDGET_SIZE, 12));
        }

        views.setTextViewTextSize(R.id.weekday_date, TypedValue.COMPLEX_UNIT_SP,
                config.get(Config.WIDGET_SIZE, 12));
        views.setTextViewTextSize(R.id.weekday_name, TypedValue.COMPLEX_UNIT_SP,
                config.get(Config.WIDGET_SIZE, 12));
        views.setTextViewTextSize(R.id.weekday_week, TypedValue.COMPLEX_UNIT_SP,
                config.get(Config.WIDGET_SIZE, 12));

        SimpleDateFormat formatter = new SimpleDateFormat("MM 月 dd 日 EEEE", Locale.CHINA);
        views.setTextViewText(R.id.weekday_date, formatter.format(Calendar.getInstance().getTime()));

        // Requires a Form row for this widget's form id, because its name is read without a check.
        Form requestedForm =
                new Select().from(Form.class).where(Form_Table.formId.eq(formId)).querySingle();
        String timetableName = requestedForm.name;
        views.setTextViewText(R.id.weekday_name, timetableName);
        views.setTextViewText(R.id.weekday_week, "第 " + Utils.getNumOfWeeks() + " 周");

        if (config.get(Config.ENABLE_WIDGET_LAUNCH, true)) {
            Intent launchIntent = new Intent(context, MainActivity.class);
            PendingIntent openPendingIntent =
                    PendingIntent.getActivity(context, 0, launchIntent, 0);
            views.setOnClickPendingIntent(R.id.weekday_layout, openPendingIntent);
        } else {
            // Passing null clears any launch handler set by an earlier build of this widget.
            views.setOnClickPendingIntent(R.id.weekday_layout, null);
        }

        // Fill-in template for list items, carrying the widget id. The widget id as request code
        // gives every widget a PendingIntent of its own, so a build of one widget does not replace
        // the extras of another.
        Intent clickIntent = new Intent();
        clickIntent.setAction(App.ACTION_LAUNCH);
        clickIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        PendingIntent pendingIntent =
                PendingIntent.getBroadcast(context, widgetId, clickIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        views.setPendingIntentTemplate(R.id.weekday_listView, pendingIntent);

        return views;
    }


    /**
     * Same construction as updateWeekdayWidget, but with the week layout, the week_* view ids and
     * WeekService as the list adapter; a change to one usually has to be mirrored in the other.
     */
    public static RemoteViews updateWeekWidget(Context context, int widgetId) {
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_week);
        Config config = new Config(context);

        Intent listIntent = new Intent(context, WeekService.class);
        String formId = config.get(String.valueOf(widgetId), App.formId);
        listIntent.setData(Uri.fromParts("content", formId, null));
        views.setRemoteAdapter(R.id.week_listView, listIntent);

        // noinspection ResourceType -> the same size
        int widgetStyle = config.get(Config.WIDGET_STYLE, 0);
        int[] widgetBackgrounds = {
                R.drawable.bg_widget_top,
                R.drawable.bg_widget_top_white,
                R.drawable.bg_widget_top_transparent,
                0
        };
        views.setInt(R.id.week_top, "setBackgroundResource",
                widgetBackgrounds[widgetStyle]);

        widgetBackgrounds = new int[] {
                R.drawable.bg_widget_bottom,
                R.drawable.bg_widget_bottom_white,
                R.drawable.bg_widget_bottom_transparent,
                0
        };
        views.setInt(R.id.week_bottom, "setBackgroundResource",
                widgetBackgrounds[widgetStyle]);

        widgetBackgrounds = new int[] {
                R.drawable.bg_widget,
                R.drawable.bg_widget,
                R.drawable.bg_widget_transparent,
                0
        };
        views.setInt(R.id.week_layout, "setBackgroundResource",
                widgetBackgrounds[widgetStyle]);

        if (config.get(Config.ENABLE_WIDGET_TOP, true)) {
            views.setInt(R.id.week_top, "setVisibility", View.VISIBLE);
        } else {
            views.setInt(R.id.week_top, "setVisibility", View.GONE);
        }

        if (config.get(Config.ENABLE_WIDGET_BOTTOM, true)) {
            views.setInt(R.id.week_bottom, "setVisibility", View.VISIBLE);
        } else {
            views.setInt(R.id.week_bottom, "setVisibility", View.GONE);
        }

        // The same five-cell size loop, using the week_date_ name pattern.
        for (int i = 1; i <= 5; i++) {
            int resID = ContextHelper.getId("week_date_" + i );
            views.setTextViewTextSize(resID, TypedValue.COMPLEX_UNIT_SP,
                    config.get(Config.WIDGET_SIZE, 12));
        }

        views.setTextViewTextSize(R.id.week_date, TypedValue.COMPLEX_UNIT_SP,
                config.get(Config.WIDGET_SIZE, 12));
        views.setTextViewTextSize(R.id.week_name, TypedValue.COMPLEX_UNIT_SP,
                config.get(Config.WIDGET_SIZE, 12));
        views.setTextViewTextSize(R.id.week_week, TypedValue.COMPLEX_UNIT_SP,
                config.get(Config.WIDGET_SIZE, 12));

        SimpleDateFormat formatter = new SimpleDateFormat("MM 月 dd 日 EEEE", Locale.CHINA);
        views.setTextViewText(R.id.week_date, formatter.format(Calendar.getInstance().getTime()));

        Form requestedForm =
                new Select().from(Form.class).where(Form_Table.formId.eq(formId)).querySingle();
        String timetableName = requestedForm.name;
        views.setTextViewText(R.id.week_name, timetableName);
        views.setTextViewText(R.id.week_week, "第 " + Utils.getNumOfWeeks() + " 周");

        // Same launch rule as the day widget: when the setting is off, the click handler is
        // cleared.
        if (config.get(Config.ENABLE_WIDGET_LAUNCH, true)) {
            Intent launchIntent = new Intent(context, MainActivity.class);
            PendingIntent openPendingIntent =
                    PendingIntent.getActivity(context, 0, launchIntent, 0);
            views.setOnClickPendingIntent(R.id.week_layout, openPendingIntent);
        } else {
            views.setOnClickPendingIntent(R.id.week_layout, null);
        }

        Intent clickIntent = new Intent();
        clickIntent.setAction(App.ACTION_LAUNCH);
        clickIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        // Same request code rule as the day widget's template: one PendingIntent per widget id.
        PendingIntent pendingIntent =
                PendingIntent.getBroadcast(context, widgetId, clickIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        views.setPendingIntentTemplate(R.id.week_listView, pendingIntent);

        return views;
    }
}
