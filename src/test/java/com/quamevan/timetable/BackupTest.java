/*
 * Local backup and recovery: BackupActivity writes the checked timetables as files under
 * TimeTable/form/ on the external storage, RecoveryActivity lists them on its local page, restores
 * the checked ones as new timetables (courses, lessons, one CourseItem per week) and deletes a file
 * through a row's swipe menu. Also the refusals without storage permission or with a broken file,
 * and which timetable a cloud backup takes as the user checks and unchecks rows, also when rows are
 * reused for other timetables while scrolling.
 */
package com.quamevan.timetable;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.quamevan.timetable.database.Course;
import com.quamevan.timetable.database.CourseItem;
import com.quamevan.timetable.database.CourseItem_Table;
import com.quamevan.timetable.database.Course_Table;
import com.quamevan.timetable.database.Form;
import com.quamevan.timetable.database.Form_Table;
import com.quamevan.timetable.database.Lesson;
import com.quamevan.timetable.ui.activity.BackupActivity;
import com.quamevan.timetable.ui.activity.LoginActivity;
import com.quamevan.timetable.ui.activity.RecoveryActivity;
import com.quamevan.timetable.utility.Config;
import com.raizlabs.android.dbflow.sql.language.Select;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileWriter;
import java.util.Arrays;
import java.util.List;

import static com.quamevan.timetable.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BackupTest {
    /**
     * The same folder that BackupActivity writes and RecoveryActivity lists, under Robolectric's
     * external storage.
     */
    private final File dir = new File(Environment.getExternalStorageDirectory(), "TimeTable/form");

    @Test
    public void checkedTimetablesAreBackedUpThenRestoredAndSwipeDeleted() throws Exception {
        // Granted up front, so the backup writes files instead of asking for the permission.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        saveForm("1", "大一上", "高数");
        saveForm("2", "大一下", "线代");
        saveForm("3", "大二上", "英语");

        BackupActivity backup = Robolectric.buildActivity(BackupActivity.class).setup().get();
        ViewGroup rows = backup.findViewById(R.id.backup_recyclerView);
        // Clicking a row's background toggles its check; 大一上 and 大一下 are checked, and 大二上 is left
        // unchecked.
        rowWith(rows, "大一上").findViewById(R.id.item_backup_bg).performClick();
        rowWith(rows, "大一下").findViewById(R.id.item_backup_bg).performClick();
        backup.findViewById(R.id.backup_local).performClick();
        // The backup finishes asynchronously, so the test waits for the count toast, which names
        // the two checked timetables.
        waitUntil(() -> "成功备份2个课表".equals(ShadowToast.getTextOfLatestToast()));
        String[] files = dir.list();
        // Sorting gives a fixed order: 上 (U+4E0A) sorts before 下 (U+4E0B), so files[0] is the 大一上
        // backup.
        Arrays.sort(files);
        assertEquals(2, files.length);
        // A file name is the timetable name, a space, digits, then .timetable.
        assertTrue(files[0], files[0].matches("大一上 \\d+\\.timetable"));
        assertTrue(files[1], files[1].matches("大一下 \\d+\\.timetable"));

        RecoveryActivity recovery = Robolectric.buildActivity(RecoveryActivity.class).setup().get();
        // The switch shows the local list, where one row appears per backup file.
        recovery.findViewById(R.id.recovery_switch).performClick();
        ListView list = recovery.findViewById(R.id.recovery_listView_local);
        waitUntil(() -> list.getChildCount() == 2);
        rowWith(list, "大一上").findViewById(R.id.item_recovery_bg).performClick();
        recovery.findViewById(R.id.recovery_recovery).performClick();
        waitUntil(() -> "成功恢复1个课表".equals(ShadowToast.getTextOfLatestToast()));

        // Restoring adds a new Form under the same name, so two forms named 大一上 exist afterwards.
        List<Form> forms = new Select().from(Form.class).where(Form_Table.name.eq("大一上")).queryList();
        assertEquals(2, forms.size());
        // The original has formId "1", so the other one is the restored copy whatever id it was
        // given.
        Form restored = forms.get(0).formId.equals("1") ? forms.get(1) : forms.get(0);
        assertEquals(12, restored.section);
        Course course = new Select().from(Course.class).where(Course_Table.formId.eq(restored.formId)).querySingle();
        assertEquals("高数", course.subject);
        Lesson lesson = course.getLessons().get(0);
        assertEquals("周二 3-4 节", lesson.time);
        assertEquals("A101", lesson.address);
        List<CourseItem> items = new Select().from(CourseItem.class)
                .where(CourseItem_Table.formId.eq(restored.formId)).queryList();
        // Week string 111000… marks weeks 1 to 3, giving three items.
        assertEquals(3, items.size());
        // Index 2 is taken as week 3, which relies on the items being read back in the order they
        // were written.
        CourseItem item = items.get(2);
        assertEquals(course.courseId, item.courseId);
        assertEquals(lesson.lessonId, item.lessonId);
        assertEquals("A101", item.address);
        // 周二 gives day 2, and "3-4 节" gives sectionBegin 3 and length 2.
        assertEquals(2, item.day);
        assertEquals(3, item.sectionBegin);
        assertEquals(2, item.length);
        assertEquals(3, item.week);

        // The row's swipe menu deletes that backup file.
        find(rowWith(list, "大一下"), "删除").performClick();
        assertEquals("删除成功", ShadowToast.getTextOfLatestToast());
        // Only the 大一上 file remains in the folder, and the list shrinks to match.
        assertEquals(Arrays.asList(files[0]), Arrays.asList(dir.list()));
        assertEquals(1, list.getAdapter().getCount());
    }

    @Test
    public void withoutPermissionOrWithABrokenFileTheScreensSaySo() throws Exception {
        // A backup folder that cannot be listed (a file stands in its place) shows no local backups.
        dir.getParentFile().mkdirs();
        // FileWriter creates an empty regular file at the folder's path, and File.list() returns
        // null for a non-directory.
        new FileWriter(dir).close();
        ListView none = Robolectric.buildActivity(RecoveryActivity.class).setup().get().findViewById(R.id.recovery_listView_local);
        waitUntil(() -> none.getAdapter() != null);
        assertEquals(0, none.getAdapter().getCount());
        assertTrue(dir.delete());

        dir.mkdirs();
        try (FileWriter out = new FileWriter(new File(dir, "坏 1.timetable"))) {
            // The content cannot be read as a timetable, so loading the list fails with the toast
            // waited for below.
            out.write("不是课表");
        }
        RecoveryActivity recovery = Robolectric.buildActivity(RecoveryActivity.class).setup().get();
        waitUntil(() -> "加载备份文件错误，请删除备份后再试".equals(ShadowToast.getTextOfLatestToast()));
        // This test never grants the storage permission, so restoring is refused.
        recovery.findViewById(R.id.recovery_recovery).performClick();
        assertEquals("没有读写权限，无法恢复课表", ShadowToast.getTextOfLatestToast());

        // BackupActivity asks for the permission, and the user refuses.
        BackupActivity backup = Robolectric.buildActivity(BackupActivity.class).setup().get();
        ShadowActivity.PermissionsRequest asked = shadowOf(backup).getLastRequestedPermission();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, asked.requestedPermissions[0]);
        // The denial is delivered by calling the callback directly with the code BackupActivity
        // asked under.
        backup.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("没有读写权限，无法备份到本地", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void cloudBackupTakesTheOneCheckedTimetable() {
        saveForm("1", "大一上", "高数");
        saveForm("2", "大一下", "线代");
        BackupActivity backup = Robolectric.buildActivity(BackupActivity.class).setup().get();
        ViewGroup rows = backup.findViewById(R.id.backup_recyclerView);
        // Not logged in: the login screen opens.
        backup.findViewById(R.id.backup_cloud).performClick();
        assertEquals(LoginActivity.class.getName(),
                shadowOf(backup).getNextStartedActivity().getComponent().getClassName());

        // Setting Config.ISLOGIN directly stands for a login without a server.
        new Config(backup).set(Config.ISLOGIN, true);
        rowWith(rows, "大一上").findViewById(R.id.item_backup_bg).performClick();
        rowWith(rows, "大一下").findViewById(R.id.item_backup_bg).performClick();
        backup.findViewById(R.id.backup_cloud).performClick();
        // Two checked rows are refused, since the cloud backup takes a single timetable.
        assertEquals("最多备份一个课表", ShadowToast.getTextOfLatestToast());
        // Unchecking 大一下 leaves 大一上 as the only check, so the cloud button now shows its snackbar.
        rowWith(rows, "大一下").findViewById(R.id.item_backup_bg).performClick();
        backup.findViewById(R.id.backup_cloud).performClick();
        assertNotNull(backup.getSnackbar());
        assertEquals("大一上", backup.getAdapter().getCurrentForm().name);
    }

    @Test
    public void checksStayWithTheirTimetablesWhenRowsAreReused() throws Exception {
        // Twelve timetables make the list longer than the screen, so scrolling recycles rows.
        for (int i = 1; i <= 12; i++) saveForm(String.valueOf(i), "课表" + i, "高数");
        BackupActivity backup = Robolectric.buildActivity(BackupActivity.class).setup().get();
        RecyclerView rows = backup.findViewById(R.id.backup_recyclerView);
        rowWith(rows, "课表1").findViewById(R.id.item_backup_bg).performClick();
        // Scrolling down hands the rows of the first timetables to later ones.
        while (find(rows, "课表12") == null) {
            rows.scrollBy(0, 50);
            for (int i = 0; i < rows.getChildCount(); i++) {
                View row = rows.getChildAt(i);
                // A row's box must be checked exactly when it shows 课表1, so a row reused from 课表1
                // for another timetable must lose its check.
                assertEquals(find(row, "课表1") != null, ((CheckBox) row.findViewById(R.id.item_backup_checkBox)).isChecked());
            }
        }
        // Scrolling changes no selection: one check remains, and it is still 课表1.
        assertEquals(1, backup.getAdapter().getSelectedCount());
        assertEquals("课表1", backup.getAdapter().getCurrentForm().name);
    }

    /** A timetable with one course and its lesson on Tuesdays, sections 3-4, weeks 1-3. */
    private static void saveForm(String formId, String name, String subject) {
        Form form = new Form();
        form.formId = formId;
        form.name = name;
        form.save();
        Course course = new Course();
        course.courseId = "c" + formId;
        course.formId = formId;
        course.subject = subject;
        course.save();
        Lesson lesson = new Lesson();
        lesson.lessonId = "l" + formId;
        lesson.courseId = course.courseId;
        lesson.time = "周二 3-4 节";
        lesson.address = "A101";
        lesson.week = "111000000000000000000000";
        lesson.save();
    }

    /** The shown row (a child of the list) that holds the text. */
    private static View rowWith(ViewGroup list, String text) {
        // Idling the main looper first runs pending layout and adapter updates, so the children
        // reflect the current data.
        shadowOf(Looper.getMainLooper()).idle();
        // Only rows currently attached are searched, so a row scrolled out of view is not found.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (find(list.getChildAt(i), text) != null) return list.getChildAt(i);
        }
        throw new AssertionError("no row " + text);
    }

    private static View find(View view, String text) {
        // A depth-first search that returns the first TextView with exactly this text, or null if
        // none matches.
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }
}
