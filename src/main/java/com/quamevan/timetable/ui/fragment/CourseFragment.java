/*
 * Draws one week of a class timetable as a grid of columns built in code: a left column of section
 * numbers and times, then one column per weekday, five or seven as configured. Rendering is lazy.
 * onCreateView marks the views ready and setUserVisibleHint marks the page shown, and each calls
 * lazyLoad. display() runs only once both flags are set, after which isInit is cleared, so the
 * grid is built once per created view. display() reads layout options from Config and loads the
 * current form; for each day it queries that week's courses ordered by start section and walks the
 * sections with a cursor, stretching a cell over a course's length and filling free slots with
 * next-week courses. Tapping a course opens its info dialog, and a long press opens the editor
 * through the host MainActivity.
 */
package com.quamevan.timetable.ui.fragment;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.raizlabs.android.dbflow.sql.language.OrderBy;
import com.raizlabs.android.dbflow.sql.language.Select;
import com.quamevan.timetable.R;
import com.quamevan.timetable.database.CourseItem;
import com.quamevan.timetable.database.CourseItem_Table;
import com.quamevan.timetable.database.Form;
import com.quamevan.timetable.database.Form_Table;
import com.quamevan.timetable.ui.activity.EditCourseActivity;
import com.quamevan.timetable.ui.activity.MainActivity;
import com.quamevan.timetable.ui.dialog.CourseInfoDialog;
import com.quamevan.timetable.ui.view.ColorfulTextView;
import com.quamevan.timetable.utility.App;
import com.quamevan.timetable.utility.Config;
import com.quamevan.timetable.utility.ContextHelper;
import com.quamevan.timetable.utility.Utils;

import java.util.List;

public class CourseFragment extends Fragment {

    /**
     * The week shown by this page; 0 means display() takes the week currently selected in
     * MainActivity.
     */
    private int current_week;
    private TextView tv_loading;
    private View mView;
    private Context mContext;
    private boolean isVisible = false;//标志位，标志页面是否可见
    private boolean isInit = false;//标志位，控件是否初始化完成
    /**
     * Course colour slots indexed by CourseItem.color, so stored colours must be 0 to 10; slot 10
     * is also used for next-week courses.
     */
    private int[] colorArrays = new int[]{
            R.color.color0, R.color.color1, R.color.color2,
            R.color.color3, R.color.color4, R.color.color5,
            R.color.color6, R.color.color7, R.color.color8,
            R.color.color9, R.color.color10};
    private Config config;

    /**
     * 新建 fragment 调用的方法
     *
     * @param current_week fragment 所属周
     */
    public static CourseFragment newInstance(int current_week) {
        // The week is passed through arguments so it is still available when the system recreates
        // the fragment.
        Bundle args = new Bundle();
        args.putInt("current_week", current_week);
        CourseFragment fragment = new CourseFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With no arguments current_week stays 0, and display() falls back to MainActivity's
        // selected week.
        Bundle bundle = getArguments();
        if (bundle != null) {
            current_week = bundle.getInt("current_week");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.fragment_course, container, false);
        tv_loading = (TextView) mView.findViewById(R.id.tv_loading);
        // This context is later cast to MainActivity, so the fragment must be hosted by one.
        mContext = getActivity();

        isInit = true;//标志位，控件初始化完成

        lazyLoad();//调用懒加载方法

        return mView;
    }

    /**
     * 初始化课程
     */
    private void display() {
        tv_loading.setVisibility(View.GONE);
        // Created here, before any getClassTime call, because that method reads it.
        config = new Config(mContext);

        // A Form row with App.formId must exist, since form.section is read below without a check.
        Form form = new Select().from(Form.class)
                .where(Form_Table.formId.eq(App.formId))
                .querySingle();

        boolean showWeekend = config.get("enableWeekend", false);
        boolean showNextWeekCourse = config.get("enableNextWeek", true);
        boolean showPane = config.get("enablePane", true);
        boolean showClassTime = config.get("enableClassTime", true);
        boolean headerWhite = config.get("headerWhite", false);//表头文字是否为白色

        int num_of_weeks = Utils.getNumOfWeeks();
        int current_day = Utils.getCurrentDay();
        if (current_week == 0) {//未传入周数时，取 MainActivity 中选中的周
            current_week = ((MainActivity) mContext).getSelected_week();
        }

        // The stored value is inverted: the default 150 gives alpha 105 out of 255.
        int alpha = 255 - config.get("ctvAlpha", 150);

        // When ctvAdaptive is on, the fixed ctvHeight is replaced by Utils.setCtvHeightAdaptive(),
        // and both are converted from dp to pixels.
        int heightValue = Utils.Dp2Px(config.get("ctvHeight", 45));
        boolean adaptive = config.get("ctvAdaptive", true);
        if (adaptive) {
            heightValue = Utils.Dp2Px(Utils.setCtvHeightAdaptive());
        }
        int textSizeValue = config.get("ctvSize", 14);

        LinearLayout container = (LinearLayout) mView.findViewById(R.id.ll_course);
        // Cleared first so a repeat display() does not stack a second grid.
        container.removeAllViews();

        // form comes from querySingle; sections are numbered 1..section_num, and row 0 is the
        // header.
        final int section_num = form.section;

        for (int i = 0; i <= (showWeekend ? 7 : 5); ++i) {//显示星期六、日？
            LinearLayout linearLayout = new LinearLayout(mContext);
            linearLayout.setOrientation(LinearLayout.VERTICAL);

            if (i == 0) {//第一列（时间列）
                for (int j = 0; j <= section_num; j++) {
                    TextView ctv = new TextView(mContext);
                    ctv.setLayoutParams(new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.WRAP_CONTENT,
                            LinearLayout.LayoutParams.WRAP_CONTENT));
                    ((LinearLayout.LayoutParams) ctv.getLayoutParams()).setMargins(1, 1, 1, 1);//外边距设为一个Px
                    ctv.setGravity(Gravity.CENTER);
                    // The text is the section number, a newline and the time, so the time begins
                    // at index 2 for one-digit sections and at index 3 from section 10; for
                    // "10\n08:30" the second span covers 3 to 8.
                    SpannableStringBuilder builder = new SpannableStringBuilder(j + "\n" + getClassTime(j));
                    // 第二行的时间文字缩小显示
                    builder.setSpan(new AbsoluteSizeSpan(Utils.Dp2Px(textSizeValue - 2)),
                            2, 2 + getClassTime(j).length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    if (j >= 10) {
                        builder.setSpan(new AbsoluteSizeSpan(Utils.Dp2Px(textSizeValue - 2)),
                                3, 3 + getClassTime(j).length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }
                    // Without times the column is 20 dp wide instead of 40 dp.
                    if (showClassTime) {
                        ctv.setText(builder);
                        ctv.setWidth(Utils.Dp2Px(40));
                    } else {
                        ctv.setText(String.valueOf(j));
                        ctv.setWidth(Utils.Dp2Px(20));
                    }
                    ctv.setHeight(heightValue);
                    // Row 0 lines up with the 40 dp day headers in the other columns and shows no
                    // text.
                    if (j == 0) {
                        ctv.setHeight(Utils.Dp2Px(40));
                        ctv.setText(null);
                    }
                    if (headerWhite) {
                        ctv.setTextColor(Color.WHITE);
                    } else {
                        ctv.setTextColor(Color.BLACK);
                    }
                    linearLayout.addView(ctv);
                }
            } else {//处理其他列
                // Weight 1 splits the remaining width evenly among the day columns, while the time
                // column keeps its own width.
                linearLayout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
                // Ordering by sectionBegin lets the pos cursor below meet courses in the same
                // order as the rows.
                final List<CourseItem> current_day_courses = new Select()
                        .from(CourseItem.class)
                        .where(CourseItem_Table.formId.eq(App.formId))
                        .and(CourseItem_Table.week.eq(current_week))
                        .and(CourseItem_Table.day.eq(i))
                        .orderBy(OrderBy.fromString("sectionBegin"))
                        .queryList();
                // Index of the next course in current_day_courses that is not yet placed.
                int pos = 0;
                for (int j = 0; j <= section_num; ++j) {//j为课程大节号
                    ColorfulTextView ctv = new ColorfulTextView(mContext, null);

                    ctv.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                            LinearLayout.LayoutParams.WRAP_CONTENT));
                    ((LinearLayout.LayoutParams) ctv.getLayoutParams()).setMargins(1, 1, 1, 1);
                    ctv.setGravity(Gravity.CENTER);
                    ctv.setTextColor(ContextHelper.getColor(R.color.white));
                    if (showPane) {
                        ctv.setBackground(ContextHelper.getDrawable(R.drawable.bg_course));
                    }
                    ctv.setHeight(heightValue);
                    ctv.setTextSize(textSizeValue);

                    if (j == 0) {//标题行
                        ctv.setHeight(Utils.Dp2Px(40));
                        ctv.setBackground(null);//设为透明

                        // The offset passed to Utils.getDateAfter works out to i - current_day
                        // when current_week equals num_of_weeks: on day 3, column 1 gets -2 and
                        // column 3 gets 0. Each week further away shifts it by 7.
                        SpannableStringBuilder builder = new SpannableStringBuilder("周" + Utils.numToDay(i) + "\n" + Utils.getDateAfter(7 - current_day + (current_week - num_of_weeks - 1) * 7 + i));
                        // Spans 3 to 8 assume the day name and newline end at index 3 and the date
                        // is five characters long.
                        builder.setSpan(new AbsoluteSizeSpan(Utils.Dp2Px(textSizeValue - 2)), 3, 8, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        if (headerWhite) {
                            ctv.setTextColor(Color.WHITE);
                        } else {
                            builder.setSpan(new ForegroundColorSpan(ContextHelper.getColor(R.color.text)), 3, 8, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                            ctv.setTextColor(Color.BLACK);
                        }
                        if (current_day == i && current_week == num_of_weeks) { //高亮显示今日
                            builder.setSpan(new ForegroundColorSpan(ContextHelper.getColor(R.color.colorPrimary)), 3, 8, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                            ctv.setTextColor(ContextHelper.getColor(R.color.colorPrimary));
                        }

                        ctv.setText(builder);
                        ctv.setBackground(null);//去除边框
                    }

                    // A course is drawn only when the cursor's course starts at this row; the day
                    // check always holds because the query already filters by day.
                    if (pos < current_day_courses.size() && i == current_day_courses.get(pos).day && j == current_day_courses.get(pos).sectionBegin) {//课程存在显示课程。
                        final CourseItem item = current_day_courses.get(pos);
                        // One cell spans the course's rows plus the 1 px top and bottom margins
                        // between them: a 2-section course at 100 px per row gets 100*2 + 1*2 =
                        // 202 px.
                        ctv.setHeight((heightValue) * item.length + (item.length - 1) * 2);
                        // Null and empty addresses both show the subject alone.
                        if (item.address == null) {
                            ctv.setText(item.subject);
                        } else if (item.address.isEmpty()) {
                            ctv.setText(item.subject);
                        } else {
                            ctv.setText(item.subject + "\n@" + item.address);
                        }
                        ctv.setColor(colorArrays[item.color], alpha);

                        ctv.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                showCourseInfoDialog(item.lessonId);
                            }
                        });

                        ctv.setOnLongClickListener(new View.OnLongClickListener() {
                            @Override
                            public boolean onLongClick(View v) {
                                // Started through the activity, so MainActivity, not this
                                // fragment, receives the result for request code 0.
                                MainActivity activity = (MainActivity) mContext;
                                Intent intent = new Intent(mContext, EditCourseActivity.class);
                                intent.putExtra("courseId", item.courseId);
                                activity.startActivityForResult(intent, 0);
                                return true;
                            }
                        });

                        // Skips the rows the course covers: with sectionBegin 3 and length 2, j
                        // becomes 4 and the loop's ++j moves on to 5.
                        j = j + item.length - 1;
                        pos++;
                    } else if (showNextWeekCourse) {// 检查下一周是否有课
                        // Limits next-week courses to ones ending before the next course this week
                        // begins, or by the last section, so they do not overlap it.
                        int to = pos < current_day_courses.size() ? current_day_courses.get(pos).sectionBegin - 1 : section_num;
                        // Only next-week courses that start exactly at this row and end by 'to'
                        // qualify, and only the first of them is shown.
                        final List<CourseItem> next_day_courses = new Select()
                                .from(CourseItem.class)
                                .where(CourseItem_Table.formId.eq(App.formId))
                                .and(CourseItem_Table.week.eq(current_week + 1))
                                .and(CourseItem_Table.day.eq(i))
                                .and(CourseItem_Table.sectionBegin.eq(j))
                                .and(CourseItem_Table.sectionEnd.lessThanOrEq(to))
                                .queryList();

                        if (!next_day_courses.isEmpty()) {
                            final CourseItem item = next_day_courses.get(0);
                            // Same row-spanning height as a current-week course.
                            ctv.setHeight((heightValue) * item.length + (item.length - 1) * 2);
                            ctv.setText(item.subject + "\n[下一周]");
                            ctv.setColor(colorArrays[10], alpha);

                            ctv.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    showCourseInfoDialog(item.lessonId);
                                }
                            });

                            ctv.setOnLongClickListener(new View.OnLongClickListener() {
                                @Override
                                public boolean onLongClick(View v) {
                                    MainActivity activity = (MainActivity) mContext;
                                    Intent intent = new Intent(mContext, EditCourseActivity.class);
                                    intent.putExtra("courseId", item.courseId);
                                    activity.startActivityForResult(intent, 0);
                                    return true;
                                }
                            });

                            // pos is not advanced, because this course comes from the next week
                            // and is not in current_day_courses.
                            j = j + item.length - 1;
                        }
                    }
                    linearLayout.addView(ctv);
                }
            }
            container.addView(linearLayout);
        }
    }

    /***
     * 获得每节课的开始时间（显示课间时间时为结束时间）
     *
     * @param section 哪节课
     * @return 格式化的时间，如 08:30
     */
    private String getClassTime(int section) {
        // Stored times must look like the default "08:30~09:10": characters 0 to 5 give the start
        // and 6 to 11 the end, which is used when showBreakTime is on. isSummer switches to the
        // summerTime_ keys.
        if (config.get("isSummer", false)) {
            String temp = config.get("summerTime_" + section, "08:30~09:10");
            return config.get("showBreakTime", false) ? temp.substring(6, 11) : temp.substring(0, 5);
        } else {
            String temp = config.get("classTime_" + section, "08:30~09:10");
            return config.get("showBreakTime", false) ? temp.substring(6, 11) : temp.substring(0, 5);
        }
    }

    private void showCourseInfoDialog(String lessonId) {
        new CourseInfoDialog(mContext, lessonId).show();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (getUserVisibleHint()) {
            isVisible = true;
            lazyLoad();
        } else {
            isVisible = false;
        }
    }

    /**
     * 数据懒加载
     */
    public void lazyLoad() {
        if (!isInit || !isVisible) {
            return;
        }

        display();

        // Clearing isInit after drawing stops later visibility changes from rebuilding the grid
        // until onCreateView runs again.
        isInit = false;
    }

}
