/*
 * Settings: SettingActivity's switches stored and obeyed by the week view, current week and
 * section count through WheelViewDialog, feedback (FeedbackActivity), class times
 * (ClassTimeActivity with ClassTimeDialog) and the import of the old database and old backup file.
 */
package com.quamevan.timetable;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.example.mywheelview.widget.views.WheelView;
import com.quamevan.timetable.database.Course;
import com.quamevan.timetable.database.CourseItem;
import com.quamevan.timetable.database.CourseItem_Table;
import com.quamevan.timetable.database.Course_Table;
import com.quamevan.timetable.database.Form;
import com.quamevan.timetable.database.Form_Table;
import com.quamevan.timetable.database.Lesson;
import com.quamevan.timetable.database.Lesson_Table;
import com.quamevan.timetable.ui.activity.ClassTimeActivity;
import com.quamevan.timetable.ui.activity.FeedbackActivity;
import com.quamevan.timetable.ui.activity.MainActivity;
import com.quamevan.timetable.ui.activity.SettingActivity;
import com.quamevan.timetable.utility.Config;
import com.quamevan.timetable.utility.Utils;
import com.raizlabs.android.dbflow.sql.language.Select;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Each test seeds form "1" through firstForm before building any screen, so the settings and week
 * views have a current form to read and change.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /**
     * Saves form "1" with the given section count. The section count limits which courses survive
     * a later change of sections, and it sets the number of class-time rows.
     */
    private static Form firstForm(int section) {
        Form form = new Form();
        form.formId = "1";
        form.name = "大一上";
        form.section = section;
        form.save();
        return form;
    }

    /**
     * Saves a course and one CourseItem in week 1 on day 1, spanning sections begin to end.
     * courseId is read after course.save(), so the item links to the saved course. length is end -
     * begin + 1; for example, 11 to 12 gives 2.
     */
    private static void course(String subject, int begin, int end) {
        Course course = new Course();
        course.formId = "1";
        course.subject = subject;
        course.save();
        CourseItem item = new CourseItem();
        item.formId = "1";
        item.courseId = course.courseId;
        item.subject = subject;
        item.week = 1;
        item.day = 1;
        item.sectionBegin = begin;
        item.sectionEnd = end;
        item.length = end - begin + 1;
        item.save();
    }

    /**
     * Sets the wheel with the given id in the latest dialog to a zero-based index, so index 4
     * picks the fifth entry.
     */
    private static void pick(int wheel, int index) {
        ShadowDialog.getLatestDialog().<WheelView>findViewById(wheel).setCurrentItem(index);
    }

    @Test
    public void switchesWeekSectionsAndFeedback() throws Exception {
        // Twelve sections, with one course in sections 1-2 and one in 11-12, so cutting to ten
        // below must remove exactly the second.
        firstForm(12);
        course("高数", 1, 2);
        course("物理", 11, 12);
        SettingActivity setting = Robolectric.buildActivity(SettingActivity.class).setup().get();
        Config config = new Config(setting);

        // Weekend on; skipping the weekend is then refused; next week off.
        setting.findViewById(R.id.set_enableWeekend).performClick();
        assertTrue(config.get("enableWeekend", false));
        // The default passed here is 14, so reading 13 proves that turning the weekend on stored
        // ctvSize.
        assertEquals(13, config.get("ctvSize", 14));
        setting.findViewById(R.id.set_enableFuture).performClick();
        TestSupport.waitUntil(() -> "周末开启状态下不能跳过".equals(ShadowToast.getTextOfLatestToast()));
        // The default here is true, so reading false shows the refusal stored false rather than
        // leaving the key unset.
        assertFalse(config.get("enableFuture", true));
        setting.findViewById(R.id.set_enableNextWeek).performClick();
        assertFalse(config.get("enableNextWeek", true));

        // The week view draws the time column and seven days.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The visible page's ll_course must hold 8 children: the time column plus seven days,
        // because the weekend is on.
        TestSupport.waitUntil(() -> {
            for (Fragment page : main.getSupportFragmentManager().getFragments()) {
                if (page.getUserVisibleHint() && page.getView() != null
                        && ((ViewGroup) page.getView().findViewById(R.id.ll_course)).getChildCount() == 8) return true;
            }
            return false;
        });

        // Weekend off, then skipping it is stored.
        setting.findViewById(R.id.set_enableWeekend).performClick();
        // The order matters: the weekend is switched off first, so this tap on the skip switch is
        // accepted and stored.
        setting.findViewById(R.id.set_enableFuture).performClick();
        assertFalse(config.get("enableWeekend", true));
        assertTrue(config.get("enableFuture", false));

        // Current week 5.
        setting.findViewById(R.id.set_firstweek).performClick();
        // Index 4 is week 5, which Utils.getNumOfWeeks and the label must then report.
        pick(R.id.dialog_wheelview, 4);
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_wheelview_btnSure).performClick();
        assertEquals(5, Utils.getNumOfWeeks());
        assertEquals("第 5 周", ((TextView) setting.findViewById(R.id.show_firstweek)).getText().toString());

        // Ten sections: the course in sections 11-12 goes, the one in 1-2 stays.
        setting.findViewById(R.id.set_section).performClick();
        // Index 9 is ten sections. The confirm deletes courses beyond that count together with
        // their CourseItems.
        pick(R.id.dialog_wheelview, 9);
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_wheelview_btnSure).performClick();
        assertEquals("设置成功，超出节数课程已删除", ShadowToast.getTextOfLatestToast());
        assertEquals(10, new Select().from(Form.class).where(Form_Table.formId.eq("1")).querySingle().section);
        assertNull(new Select().from(Course.class).where(Course_Table.subject.eq("物理")).querySingle());
        assertTrue(new Select().from(CourseItem.class).where(CourseItem_Table.subject.eq("物理")).queryList().isEmpty());
        assertNotNull(new Select().from(Course.class).where(Course_Table.subject.eq("高数")).querySingle());

        // Feedback: empty text refused, no mail app refused, else handed to the mail app.
        setting.findViewById(R.id.feedback).performClick();
        // FeedbackActivity is built from the intent SettingActivity started, so any extras it
        // carries reach the new screen.
        FeedbackActivity feedback = Robolectric.buildActivity(FeedbackActivity.class,
                shadowOf(setting).getNextStartedActivity()).setup().get();
        // Sending with the content still empty must be refused with a toast.
        feedback.findViewById(R.id.feedback_send).performClick();
        assertEquals("反馈内容不能为空", ShadowToast.getTextOfLatestToast());
        ((EditText) feedback.findViewById(R.id.feedback_content)).setText("周末列太窄");
        feedback.findViewById(R.id.feedback_send).performClick();
        // No activity handles the mail intent yet, so sending with text is refused.
        assertEquals("没有找到邮件应用", ShadowToast.getTextOfLatestToast());
        // Registers an activity that answers ACTION_SENDTO with the mailto scheme and the default
        // category. After this the same tap resolves and starts that activity, which
        // getNextStartedActivity captures.
        ShadowPackageManager pm = shadowOf(feedback.getPackageManager());
        ComponentName mail = new ComponentName("mail.app", "mail.app.Compose");
        pm.addActivityIfNotPresent(mail);
        IntentFilter filter = new IntentFilter(Intent.ACTION_SENDTO);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("mailto");
        pm.addIntentFilterForActivity(mail, filter);
        feedback.findViewById(R.id.feedback_send).performClick();
        Intent sent = shadowOf(feedback).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, sent.getAction());
        assertEquals("周末列太窄", sent.getStringExtra(Intent.EXTRA_TEXT));
    }

    /**
     * ROWS and TIMES are indexed alike: row i's clickable layout and the label showing its time.
     */
    private static final int[] ROWS = {R.id.class_time_rl_1, R.id.class_time_rl_2, R.id.class_time_rl_3};
    private static final int[] TIMES = {R.id.class_time_tv_1, R.id.class_time_tv_2, R.id.class_time_tv_3};

    /**
     * Opens row's dialog and sets the hour wheel to hour and the minute wheel to minuteIndex. The
     * third wheel is fixed at index 8, then the dialog is confirmed and the row's label returned.
     * From the results below, minute index 0 gives :00, 10 gives :50 and 11 gives :55. Index 8 on
     * the third wheel gives 45-minute classes, for example 08:55 to 09:40.
     */
    private static String setTime(Activity screen, int row, int hour, int minuteIndex) {
        screen.findViewById(ROWS[row]).performClick();
        pick(R.id.dialog_class_time_wv1, hour);
        pick(R.id.dialog_class_time_wv2, minuteIndex);
        pick(R.id.dialog_class_time_wv3, 8);
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_class_time_btnSure).performClick();
        return ((TextView) screen.findViewById(TIMES[row])).getText().toString();
    }

    @Test
    public void classTimes() {
        // Three sections, so the screen shows exactly the three rows in ROWS.
        firstForm(3);
        SettingActivity setting = Robolectric.buildActivity(SettingActivity.class).setup().get();
        setting.findViewById(R.id.set_class_time).performClick();
        Intent open = shadowOf(setting).getNextStartedActivity();
        ClassTimeActivity times = Robolectric.buildActivity(ClassTimeActivity.class, open).setup().get();
        Config config = new Config(times);

        assertEquals("08:00~08:45", setTime(times, 0, 8, 0));
        // Row 2 still starts at 08:30: refused.
        shadowOf(times).clickMenuItem(R.id.btn_toolbar_addCourse);
        assertEquals("1-2节时间重叠", ShadowToast.getTextOfLatestToast());
        // classTime_1 is still unset, so the refused save wrote nothing, not even row 0's new
        // time.
        assertNull(config.get("classTime_1", null));
        assertEquals("08:55~09:40", setTime(times, 1, 8, 11));
        assertEquals("09:50~10:35", setTime(times, 2, 9, 10));
        // The rows now run 08:00~08:45, 08:55~09:40 and 09:50~10:35, each starting after the one
        // before ends. This save is accepted, stored and finishes the screen.
        shadowOf(times).clickMenuItem(R.id.btn_toolbar_addCourse);
        assertEquals("设置成功", ShadowToast.getTextOfLatestToast());
        assertEquals("08:55~09:40", config.get("classTime_2", ""));
        assertEquals("09:50~10:35", config.get("classTime_3", ""));
        assertTrue(times.isFinishing());

        // Summer time shows and keeps its own times; break time and the time column are stored.
        times = Robolectric.buildActivity(ClassTimeActivity.class, open).setup().get();
        assertEquals("08:00~08:45", ((TextView) times.findViewById(TIMES[0])).getText().toString());
        // The summer switch stores isSummer and changes row 0's label to 08:30~09:10.
        times.findViewById(R.id.summerTimeView).performClick();
        assertTrue(config.get("isSummer", false));
        assertEquals("08:30~09:10", ((TextView) times.findViewById(TIMES[0])).getText().toString());
        assertEquals("已切换到夏令时", ShadowToast.getTextOfLatestToast());
        times.findViewById(R.id.breakTimeView).performClick();
        times.findViewById(R.id.showTimeView).performClick();
        // The tap on breakTimeView turns showBreakTime from its false default to true. The tap on
        // showTimeView turns enableClassTime from its true default to false.
        assertTrue(config.get("showBreakTime", false));
        assertFalse(config.get("enableClassTime", true));
    }

    /** The old app's course table, one row per course; null for a missing column. */
    private static void oldDatabase(File file, String subject, String... lessons) {
        // Creates parent directories first, because the backup path below lies under external
        // storage.
        file.getParentFile().mkdirs();
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(file, null);
        db.execSQL("create table if not exists course(subject text, teacher text, color integer, count integer,"
                + " day_1 text, address_1 text, weeks_1 text, day_2 text, address_2 text, weeks_2 text)");
        ContentValues row = new ContentValues();
        row.put("subject", subject);
        row.put("teacher", "王老师");
        row.put("color", 3);
        // lessons come in pairs of day text and weeks text, so count is half its length. For
        // example, "周一 1-2", weeks, null, weeks gives count 2 with day_2 null. The table has
        // columns for two lessons only.
        row.put("count", lessons.length / 2);
        for (int i = 0; i < lessons.length / 2; i++) {
            row.put("day_" + (i + 1), lessons[2 * i]);
            row.put("address_" + (i + 1), "A101");
            row.put("weeks_" + (i + 1), lessons[2 * i + 1]);
        }
        db.insert("course", null, row);
        db.close();
    }

    /**
     * Same depth-first search as in the import tests, comparing the text's toString with equals.
     */
    private static boolean shows(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) return true;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                if (shows(((ViewGroup) view).getChildAt(i), text)) return true;
        }
        return false;
    }

    /** Taps the import row and waits until its progress bar has gone (the import ended). */
    private static void importFrom(SettingActivity setting, int rowId) throws Exception {
        // A one-element array lets the anonymous listener set the flag. The |= keeps it true once
        // the progress view has been seen leaving.
        boolean[] ended = {false};
        ((ViewGroup) setting.findViewById(android.R.id.content)).setOnHierarchyChangeListener(
                new ViewGroup.OnHierarchyChangeListener() {
                    public void onChildViewAdded(View parent, View child) {
                    }

                    public void onChildViewRemoved(View parent, View child) {
                        // A removed child that contains the progress text marks the import's end.
                        ended[0] |= shows(child, "正在导入...");
                    }
                });
        // The listener is installed before the tap, so a quick removal of the progress view is not
        // missed.
        setting.findViewById(rowId).performClick();
        TestSupport.waitUntil(() -> ended[0]);
    }

    @Test
    public void importOldDatabaseAndBackup() throws Exception {
        firstForm(12);
        SettingActivity setting = Robolectric.buildActivity(SettingActivity.class).setup().get();
        View decor = setting.getWindow().getDecorView();
        setting.findViewById(R.id.importOldData).performClick();
        // With no old database and no old backup present, each tap only shows a message.
        TestSupport.waitUntil(() -> shows(decor, "没有检测到旧版数据库"));
        setting.findViewById(R.id.importOldBackup).performClick();
        TestSupport.waitUntil(() -> shows(decor, "没有检测到旧版备份"));

        // Weeks 1 and 3 are marked by bytes of value 1.
        String weeks = "\1\0\1" + new String(new char[21]);
        // Written at the app's own database path for "Database.db", which importOldData reads.
        oldDatabase(setting.getDatabasePath("Database.db"), "线性代数", "周三 3-4", weeks);
        // Without the storage grant the tap only asks for it.
        setting.findViewById(R.id.importOldData).performClick();
        // The tap only requests WRITE_EXTERNAL_STORAGE; the grant below lets the next tap import.
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                shadowOf(setting).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        importFrom(setting, R.id.importOldData);
        assertEquals("导入成功,已添加到 旧版课表 中", ShadowToast.getTextOfLatestToast());
        Course course = new Select().from(Course.class).where(Course_Table.subject.eq("线性代数")).querySingle();
        assertEquals("王老师", course.teacher);
        Form form = new Select().from(Form.class).where(Form_Table.formId.eq(course.formId)).querySingle();
        assertEquals("旧版课表", form.name);
        // The imported form gets 16 sections, whatever the seeded form's 12.
        assertEquals(16, form.section);
        Lesson lesson = new Select().from(Lesson.class).where(Lesson_Table.courseId.eq(course.courseId)).querySingle();
        // The bytes 1, 0, 1 followed by zeros become "101" and 21 '0' characters.
        assertEquals("101000000000000000000000", lesson.week);
        List<CourseItem> items = new Select().from(CourseItem.class)
                .where(CourseItem_Table.courseId.eq(course.courseId)).queryList();
        // Weeks 1 and 3 give two CourseItems. The second in query order must be week 3 and end at
        // section 4, from "3-4".
        assertEquals(2, items.size());
        assertEquals(3, items.get(1).week);
        assertEquals(4, items.get(1).sectionEnd);

        // The old backup file; its second lesson has no time, so the import fails there, says so,
        // and takes back what it had saved.
        oldDatabase(new File(Environment.getExternalStorageDirectory(), "TimeTable/Database.db"),
                "英语", "周一 1-2", weeks, null, weeks);
        importFrom(setting, R.id.importOldBackup);
        assertEquals("导入失败", ShadowToast.getTextOfLatestToast());
        // Rollback check: no 英语 course, still only one old-timetable form, and the CourseItem
        // total is the 2 from the first import.
        assertNull(new Select().from(Course.class).where(Course_Table.subject.eq("英语")).querySingle());
        assertEquals(1, new Select().from(Form.class).where(Form_Table.name.eq("旧版课表")).queryList().size());
        assertEquals(2, new Select().from(CourseItem.class).queryList().size());
    }
}
