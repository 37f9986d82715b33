/*
 * Supplies the single row of the weekday widget's list, a grid of one section-number column plus
 * five day columns for one form. getViewAt chooses the week from Utils and Config, reads the
 * form's section count, then walks days 1 to 5 section by section, adding a box for each course,
 * each next-week filler that fits a gap, or each free section. Layouts, view ids and backgrounds
 * are looked up by name through ContextHelper, and Config supplies text size, alpha and the week
 * switches.
 */
package com.quamevan.timetable.widget.service;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.util.TypedValue;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import com.raizlabs.android.dbflow.sql.language.OrderBy;
import com.raizlabs.android.dbflow.sql.language.Select;
import com.quamevan.timetable.R;
import com.quamevan.timetable.database.CourseItem;
import com.quamevan.timetable.database.CourseItem_Table;
import com.quamevan.timetable.database.Form;
import com.quamevan.timetable.database.Form_Table;
import com.quamevan.timetable.utility.Config;
import com.quamevan.timetable.utility.ContextHelper;
import com.quamevan.timetable.utility.Utils;

import java.lang.reflect.Constructor;
import java.util.List;

public class WeekdayService extends RemoteViewsService {

    @Override
    public RemoteViewsFactory onGetViewFactory(Intent intent) {
        // The form id is the scheme-specific part of the intent's data URI, so every widget's
        // intent must carry one.
        return new WeekdayFactory(getApplicationContext(), intent.getData().getSchemeSpecificPart());
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returns the binder from RemoteViewsService, through which the host reaches the factory.
        return super.onBind(intent);
    }

    /**
     * Keeps just the application context and form id; all reading happens in getViewAt, so each
     * request sees current data.
     */
    class WeekdayFactory implements RemoteViewsFactory {

        private Context mContext;
        private String formId;

        public WeekdayFactory(Context mContext, String formId) {
            this.mContext = mContext;
            this.formId = formId;
        }

        @Override
        public void onCreate() {

        }

        /**
         * Left empty because getViewAt runs its own queries whenever the host asks for the row
         * after a data change.
         */
        @Override
        public void onDataSetChanged() {

        }

        @Override
        public void onDestroy() {

        }

        @Override
        public int getCount() {
            // One row holds the entire grid, so the position passed to getViewAt is not used.
            return 1;
        }

        @Override
        public RemoteViews getViewAt(int position) {
            RemoteViews remoteViews = new RemoteViews(mContext.getPackageName(),
                    R.layout.item_weekday);
            // 清空所有课程格子
            remoteViews.removeAllViews(R.id.item_weekday_day_0);
            remoteViews.removeAllViews(R.id.item_weekday_day_1);
            remoteViews.removeAllViews(R.id.item_weekday_day_2);
            remoteViews.removeAllViews(R.id.item_weekday_day_3);
            remoteViews.removeAllViews(R.id.item_weekday_day_4);
            remoteViews.removeAllViews(R.id.item_weekday_day_5);

            Config config = new Config(mContext);
            // 获取当前周数
            int week = Utils.getNumOfWeeks();

            // 周末且启用 enableFuture 时直接显示下一周（周数不超过23时才加一）
            int currentDay = Utils.getCurrentDay();
            // Example: with enableFuture on and a day above 5, week 10 becomes 11, but week 24 is
            // not raised.
            if (currentDay > 5 && week <= 23 && config.get("enableFuture", false)) {
                week++;
            }
            Form dbForm = new Select().from(Form.class).where(Form_Table.formId.eq(formId)).querySingle();
            // With no matching form the cleared layout is returned without sections, boxes or a
            // click fill-in intent.
            if (dbForm == null) {
                return remoteViews;
            }
            // 读取每天的节数
            int sectionNum = dbForm.section;

            // 读取 widgetAlpha
            int widgetAlpha = config.get("widgetAlpha", 2);

            // 读取 enableNextWeek
            boolean enableNextWeek = config.get("enableNextWeek", true);

            // 对每一天
            for (int i = 0; i <= 5; i++) {
                // 从数据库读取当天的课程列表
                List<CourseItem> courseItems = new Select()
                        .from(CourseItem.class)
                        .where(CourseItem_Table.formId.eq(formId))
                        .and(CourseItem_Table.week.eq(week))
                        .and(CourseItem_Table.day.eq(i))
                        .orderBy(OrderBy.fromString("sectionBegin"))
                        .queryList();
                // The first column shows the numbers 1 to sectionNum in widget_box_0 boxes instead
                // of courses.
                if (i == 0) {
                    // 第一列添加节数标记
                    for (int sectionCount = 1; sectionCount <= sectionNum; sectionCount++) {
                        RemoteViews weekday = new RemoteViews(mContext.getPackageName(), R.layout.widget_box_0);
                        remoteViews.addView(R.id.item_weekday_day_0, weekday);
                        weekday.setTextViewText(R.id.widget_box_0, "" + sectionCount);
                    }
                } else {
                    // 如果当前节无课，添加一个空格子
                    int pos = 0;
                    // Example: sectionNum 3 and one course at section 1 with length 3. j=1
                    // matches, adds widget_box_3 and sets j to 3; the loop step makes j 4 and
                    // ends, leaving one box for the whole day.
                    for (int j = 1; j <= sectionNum; j++) {
                        // A course is placed only when j reaches its sectionBegin, and pos then
                        // moves to the next course in query order.
                        if (pos < courseItems.size() && i == courseItems.get(pos).day && j == courseItems.get(pos).sectionBegin) {
                            CourseItem item = courseItems.get(pos);

                            // 获取连堂节数
                            int length = item.length;
                            // 填充
                            RemoteViews weekday = getRemoteViews("widget_box_" + length);
                            // Both the layout and its text view are named widget_box_<length>, so
                            // a one-section course uses widget_box_1.
                            remoteViews.addView(getWidgetDayId(i), weekday);
                            weekday.setTextViewTextSize(getWidgetBoxId(length), TypedValue.COMPLEX_UNIT_SP, config.get("widgetSize", 12));

                            // The subject alone is shown when the address is null or empty;
                            // otherwise "@" and the address follow on a new line.
                            if (item.address == null)
                                weekday.setTextViewText(getWidgetBoxId(length), item.subject);
                            else if (item.address.isEmpty())
                                weekday.setTextViewText(getWidgetBoxId(length), item.subject);
                            else
                                weekday.setTextViewText(getWidgetBoxId(length), item.subject + "\n@" + item.address);

                            // A widgetAlpha of 5 skips setting any background, leaving the
                            // layout's own.
                            if (widgetAlpha == 5) {
                                //透明时不必做适配
                            } else {
                                // The background is the drawable bg_color<color>_<alpha>, e.g.
                                // color 7 at alpha 2 gives bg_color7_2.
                                weekday.setInt(getWidgetBoxId(length), "setBackgroundResource", getBg(item.color, widgetAlpha));
                            }

                            // j skips the remaining length - 1 sections of this course; the loop
                            // step then moves to the first section after it.
                            j = j + item.length - 1;
                            pos++;
                        } else {
                            if (enableNextWeek) {
                                // A next-week filler must start at j and end before the next
                                // current-week start, or by sectionNum.
                                int end = pos < courseItems.size() ? courseItems.get(pos).sectionBegin - 1 : sectionNum;
                                // Example: the next current-week course starts at section 6, so
                                // end is 5; a next-week course at j=4 ending at 5 qualifies, one
                                // ending at 6 does not.
                                List<CourseItem> nextWeekItems = new Select()
                                        .from(CourseItem.class)
                                        .where(CourseItem_Table.formId.eq(formId))
                                        .and(CourseItem_Table.week.eq(week + 1))
                                        .and(CourseItem_Table.day.eq(i))
                                        .and(CourseItem_Table.sectionBegin.eq(j))
                                        .and(CourseItem_Table.sectionEnd.lessThanOrEq(end))
                                        .queryList();

                                if (nextWeekItems.isEmpty()) {
                                    // 添加一个空格子
                                    RemoteViews weekday = new RemoteViews(mContext.getPackageName(), R.layout.widget_box_1);
                                    remoteViews.addView(getWidgetDayId(i), weekday);
                                } else {
                                    // When more than one next-week course qualifies, the first in
                                    // the result is used.
                                    CourseItem item = nextWeekItems.get(0);

                                    // 获取连堂节数
                                    int length = item.length;
                                    // 填充
                                    RemoteViews weekday = getRemoteViews("widget_box_" + length);
                                    remoteViews.addView(getWidgetDayId(i), weekday);
                                    weekday.setTextViewTextSize(getWidgetBoxId(length), TypedValue.COMPLEX_UNIT_SP, config.get("widgetSize", 12));

                                    weekday.setTextViewText(getWidgetBoxId(length), item.subject + "\n[下一周]");

                                    if (widgetAlpha == 5) {
                                        //透明时不必做适配
                                    } else {
                                        // Fillers from next week use color index 10 rather than
                                        // their own color, keeping the chosen alpha.
                                        weekday.setInt(getWidgetBoxId(length), "setBackgroundResource", getBg(10, widgetAlpha));
                                    }

                                    // pos stays put because the current-week list was not
                                    // consumed.
                                    j = j + item.length - 1;
                                }
                            } else {
                                // When enableNextWeek is off, no next-week lookup is made and each
                                // free section gets its own single box.
                                RemoteViews weekday = new RemoteViews(mContext.getPackageName(), R.layout.widget_box_1);
                                remoteViews.addView(getWidgetDayId(i), weekday);
                            }
                        }
                    }
                }
            }
            //点击主页面格子启动应用相关信息
            Bundle bundle = new Bundle();
            Intent fillInIntent = new Intent();
            fillInIntent.putExtras(bundle);
            // A tap in item_weekday_layout merges this empty intent into the collection's pending
            // intent template.
            remoteViews.setOnClickFillInIntent(R.id.item_weekday_layout, fillInIntent);
            return remoteViews;
        }

        private int getWidgetDayId(int i) {
            // Maps a day index to the column id named item_weekday_day_0 to item_weekday_day_5.
            return ContextHelper.getId("item_weekday_day_" + i);
        }

        private int getBg(int color, int alpha) {
            return ContextHelper.getDrawable("bg_color" + color + '_' + alpha);
        }

        private int getWidgetBoxId(int length) {
            return ContextHelper.getId("widget_box_" + length);
        }

        /**
         * 反射获取RemoteViews
         */
        private RemoteViews getRemoteViews(String layoutName) {
            RemoteViews remoteViews = null;
            try {
                // Builds RemoteViews through its (String, int) constructor found by reflection,
                // with the package name and the layout id for the given name; on any exception the
                // trace is printed and null comes back.
                Class<?> c = Class.forName(RemoteViews.class.getName());
                Constructor<?> constructor = c.getConstructor(String.class, int.class);
                remoteViews = (RemoteViews) constructor.newInstance(mContext.getPackageName(), ContextHelper.getLayout(layoutName));
            } catch (Exception e) {
                e.printStackTrace();
            }
            return remoteViews;
        }

        @Override
        public RemoteViews getLoadingView() {
            // Returning null leaves the framework's default loading view in place.
            return null;
        }

        @Override
        public int getViewTypeCount() {
            return 1;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public boolean hasStableIds() {
            // The id is the position, and with one row it never changes.
            return true;
        }
    }
}
