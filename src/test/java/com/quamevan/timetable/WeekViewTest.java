/*
 * The week view: MainActivity pages CourseFragment per week. Courses sit in their day
 * column from their first section, next week's courses fill the gaps, the week picker switches
 * pages, today's header is highlighted, weekend columns follow the setting, a tap opens
 * CourseInfoDialog, and a long-press opens EditCourseActivity, after which the page is redrawn.
 */
package com.quamevan.timetable;

import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quamevan.timetable.database.Course;
import com.quamevan.timetable.ui.activity.EditCourseActivity;
import com.quamevan.timetable.ui.activity.MainActivity;
import com.quamevan.timetable.ui.dialog.CourseInfoDialog;
import com.quamevan.timetable.utility.Config;
import com.quamevan.timetable.utility.ContextHelper;
import com.quamevan.timetable.utility.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WeekViewTest {
    @Test
    public void weekViewDrawsCoursesAndOpensThem() throws Exception {
        Courses.form();
        Course math = Courses.course("高数", "张老师");
        Courses.lesson(math, 2, 3, 4, "A101", 1, 2);
        Courses.lesson(Courses.course("英语", "李老师"), 1, 1, 2, "B202", 2);
        // Week 3's 物理 would overlap 高数 in week 2's gap, so it is not drawn there.
        Courses.lesson(Courses.course("物理", "赵老师"), 2, 1, 3, "C303", 3);

        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        TestSupport.waitUntil(() -> grid(main, 1) != null);
        // Week 1: Monday..Friday only; 高数 in Tuesday's row 3 (after the header and rows 1-2),
        // two sections tall; next week's 英语 fills Monday's first rows.
        assertEquals(6, grid(main, 1).getChildCount());
        assertEquals("高数\n@A101", cell(main, 1, 2, 3).getText().toString());
        assertEquals(12, column(main, 1, 2).getChildCount());
        assertEquals("英语\n[下一周]", cell(main, 1, 1, 1).getText().toString());

        // The week picker moves to week 2, where 英语 is this week's.
        main.findViewById(R.id.main_title).performClick();
        RecyclerView weeks = main.findViewById(R.id.main_weeks);
        TestSupport.waitUntil(() -> weeks.findViewHolderForAdapterPosition(1) != null);
        weeks.findViewHolderForAdapterPosition(1).itemView.performClick();
        TestSupport.waitUntil(() -> grid(main, 2) != null);
        assertEquals("大一上 第2周", ((TextView) main.findViewById(R.id.main_title)).getText().toString());
        assertEquals("英语\n@B202", cell(main, 2, 1, 1).getText().toString());
        assertEquals("", cell(main, 2, 2, 1).getText().toString());
        assertEquals("高数\n@A101", cell(main, 2, 2, 3).getText().toString());

        // A tap shows the course.
        cell(main, 2, 2, 3).performClick();
        CourseInfoDialog info = (CourseInfoDialog) ShadowDialog.getLatestDialog();
        assertEquals("高数", text(info.findViewById(R.id.dialog_course_info_subject)));
        assertEquals("张老师", text(info.findViewById(R.id.dialog_course_info_teacher)));
        assertEquals("A101", text(info.findViewById(R.id.dialog_course_info_address)));
        assertEquals("周二 3-4 节", text(info.findViewById(R.id.dialog_course_info_time)));
        assertEquals("1 - 2 周", text(info.findViewById(R.id.dialog_course_info_weeks)));
        info.dismiss();

        // A finger held past the long-press time edits it without opening the course as well;
        // the page shows the change when the edit returns.
        press(cell(main, 2, 2, 3));
        assertFalse(ShadowDialog.getLatestDialog() instanceof CourseInfoDialog && ShadowDialog.getLatestDialog().isShowing());
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(EditCourseActivity.class.getName(), started.intent.getComponent().getClassName());
        assertEquals(math.courseId, started.intent.getStringExtra("courseId"));
        assertEquals(0, started.requestCode);
        controller.pause().stop();
        EditCourseActivity edit = Robolectric.buildActivity(EditCourseActivity.class, started.intent).setup().get();
        ((EditText) edit.findViewById(R.id.etSubject)).setText("线代");
        shadowOf(edit).clickMenuItem(R.id.btn_toolbar_commit);
        TestSupport.waitUntil(edit::isFinishing);
        shadowOf(main).receiveResult(started.intent, shadowOf(edit).getResultCode(), null);
        controller.restart().resume();
        TestSupport.waitUntil(() -> grid(main, 2) != null && cell(main, 2, 2, 3).getText().toString().startsWith("线代"));

        // With weekends shown and next week's courses hidden: seven day columns, no filler, and
        // today's header (this is week 1) in the primary colour.
        new Config(main).set(Config.ENABLE_WEEKEND, true);
        new Config(main).set(Config.ENABLE_NEXTWEEK, false);
        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestSupport.waitUntil(() -> grid(again, 1) != null);
        assertEquals(8, grid(again, 1).getChildCount());
        assertEquals("", cell(again, 1, 1, 1).getText().toString());
        int today = Utils.getCurrentDay();
        int primary = ContextHelper.getColor(R.color.colorPrimary);
        assertEquals(primary, cell(again, 1, today, 0).getCurrentTextColor());
        assertNotEquals(primary, cell(again, 1, today % 7 + 1, 0).getCurrentTextColor());
    }

    /** Touches the view, holds it past the long-press timeout and lifts, as a finger does. */
    private static void press(View view) {
        long down = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 1, 1, 0));
        ShadowLooper.idleMainLooper(ViewConfiguration.getLongPressTimeout() + 200, TimeUnit.MILLISECONDS);
        long up = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(down, up, MotionEvent.ACTION_UP, 1, 1, 0));
        ShadowLooper.idleMainLooper();
    }

    /** The drawn grid of the week's page, or null while it is not drawn. */
    private static LinearLayout grid(MainActivity main, int week) {
        for (Fragment fragment : main.getSupportFragmentManager().getFragments()) {
            if (fragment.getArguments().getInt("current_week") == week && fragment.getView() != null) {
                LinearLayout grid = fragment.getView().findViewById(R.id.ll_course);
                if (grid.getChildCount() > 0) return grid;
            }
        }
        return null;
    }

    private static LinearLayout column(MainActivity main, int week, int day) {
        return (LinearLayout) grid(main, week).getChildAt(day);
    }

    private static TextView cell(MainActivity main, int week, int day, int row) {
        return (TextView) column(main, week, day).getChildAt(row);
    }

    private static String text(TextView view) {
        return view.getText().toString();
    }
}
