/*
 * The cloud: a logged-in user backs up the ticked timetable (BackupActivity),
 * RecoveryActivity lists it from the server, restores it as a new timetable with its courses,
 * lessons and CourseItems, and deletes the cloud backup through the row's swipe menu.
 */
package com.quamevan.timetable;

import android.Manifest;
import android.app.Application;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.quamevan.timetable.database.Course;
import com.quamevan.timetable.database.CourseItem;
import com.quamevan.timetable.database.CourseItem_Table;
import com.quamevan.timetable.database.Course_Table;
import com.quamevan.timetable.database.Form;
import com.quamevan.timetable.database.Form_Table;
import com.quamevan.timetable.database.Lesson;
import com.quamevan.timetable.database.Lesson_Table;
import com.quamevan.timetable.ui.activity.BackupActivity;
import com.quamevan.timetable.ui.activity.LoginActivity;
import com.quamevan.timetable.ui.activity.RecoveryActivity;
import com.raizlabs.android.dbflow.sql.language.Select;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import stub.server.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CloudBackupTest {

    @Test
    public void backupListRestoreAndDropInTheCloud() throws Exception {
        // The server backs both the login and every cloud request in this test.
        StubServer server = TestSupport.server();
        // No ids are set by hand; form.formId is read after save, which fills it in.
        Form form = saveForm();
        // The account is created through the server's API so that only the login goes through the
        // UI, leaving Config logged in.
        logIn(server, "cloud@example.com", "secret");

        BackupActivity backup = Robolectric.buildActivity(BackupActivity.class).setup().get();
        RecyclerView forms = backup.findViewById(R.id.backup_recyclerView);
        // The single row is checked, which meets the cloud backup's one-timetable rule.
        forms.getChildAt(0).findViewById(R.id.item_backup_bg).performClick();
        backup.findViewById(R.id.backup_cloud).performClick();
        // The cloud button only shows a snackbar, and its action is what starts the upload.
        backup.getSnackbar().getView().findViewById(R.id.snackbar_action).performClick();
        TestSupport.waitUntil(() -> "成功备份到云端".equals(ShadowToast.getTextOfLatestToast()));

        // Granted before RecoveryActivity is built; the cast gives shadowOf the application shadow
        // that can grant permissions.
        shadowOf((Application) RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        RecoveryActivity recovery = Robolectric.buildActivity(RecoveryActivity.class).setup().get();
        ListView cloud = recovery.findViewById(R.id.recovery_listView_cloud);
        // The cloud list fills asynchronously, so the test waits for an adapter holding the one
        // uploaded backup.
        TestSupport.waitUntil(() -> cloud.getAdapter() != null && cloud.getChildCount() == 1);
        View row = cloud.getChildAt(0);
        assertEquals("大一上", ((TextView) row.findViewById(R.id.item_recovery_name)).getText().toString());
        assertEquals("课程：1", ((TextView) row.findViewById(R.id.item_recovery_courseCount)).getText().toString());

        row.findViewById(R.id.item_recovery_bg).performClick();
        recovery.findViewById(R.id.recovery_recovery).performClick();
        TestSupport.waitUntil(() -> "成功恢复1个课表".equals(ShadowToast.getTextOfLatestToast()));
        // Exactly one form other than the original must exist, so querySingle returns the restored
        // copy.
        Form restored = new Select().from(Form.class).where(Form_Table.formId.notEq(form.formId)).querySingle();
        assertEquals("大一上", restored.name);
        List<Course> courses = new Select().from(Course.class).where(Course_Table.formId.eq(restored.formId)).queryList();
        assertEquals(1, courses.size());
        assertEquals("高等数学", courses.get(0).subject);
        Lesson lesson = new Select().from(Lesson.class).where(Lesson_Table.courseId.eq(courses.get(0).courseId)).querySingle();
        assertEquals("周二 3-4 节", lesson.time);
        List<CourseItem> items = new Select().from(CourseItem.class).where(CourseItem_Table.formId.eq(restored.formId)).queryList();
        // Week string 1111… marks weeks 1 to 4, giving four items, each on day 2 and carrying the
        // lesson's address.
        assertEquals(4, items.size());
        assertEquals(2, items.get(0).day);
        assertEquals("教一101", items.get(0).address);

        // Delete sits in the row's swipe menu and is found by its text.
        menuButton(cloud.getChildAt(0), "删除").performClick();
        TestSupport.waitUntil(() -> "已删除云端备份".equals(ShadowToast.getTextOfLatestToast()));
        // A fresh activity loads the cloud list again, so an empty adapter shows the backup is
        // gone from the server.
        RecoveryActivity again = Robolectric.buildActivity(RecoveryActivity.class).setup().get();
        ListView empty = again.findViewById(R.id.recovery_listView_cloud);
        TestSupport.waitUntil(() -> empty.getAdapter() != null);
        assertEquals(0, empty.getAdapter().getCount());
    }

    @Test
    public void cloudBackupNeedsLoginAndOneTickedForm() throws Exception {
        TestSupport.server();
        saveForm();
        // Two forms give two rows to check, which the cloud backup refuses.
        saveForm();
        BackupActivity backup = Robolectric.buildActivity(BackupActivity.class).setup().get();
        backup.findViewById(R.id.backup_cloud).performClick();
        assertEquals(LoginActivity.class.getName(),
                shadowOf(backup).getNextStartedActivity().getComponent().getClassName());

        // Logging in after the activity was built still counts, since the check happens at the
        // click.
        logIn(TestSupport.server(), "two@example.com", "secret");
        RecyclerView forms = backup.findViewById(R.id.backup_recyclerView);
        forms.getChildAt(0).findViewById(R.id.item_backup_bg).performClick();
        forms.getChildAt(1).findViewById(R.id.item_backup_bg).performClick();
        backup.findViewById(R.id.backup_cloud).performClick();
        // Refused before any snackbar is made, so getSnackbar stays null.
        assertEquals("最多备份一个课表", ShadowToast.getTextOfLatestToast());
        assertNull(backup.getSnackbar());
    }

    /** A timetable with one course on Tuesdays 3-4, weeks 1-4, saved as the app saves it. */
    private static Form saveForm() {
        Form form = new Form();
        form.name = "大一上";
        form.save();
        Course course = new Course();
        course.subject = "高等数学";
        course.teacher = "王老师";
        course.formId = form.formId;
        course.save();
        Lesson lesson = new Lesson();
        lesson.courseId = course.courseId;
        lesson.time = "周二 3-4 节";
        lesson.address = "教一101";
        lesson.week = "111100000000000000000000";
        lesson.save();
        return form;
    }

    /** Registers through the server's API, then logs in on LoginActivity. */
    private static void logIn(StubServer server, String email, String password) throws Exception {
        // Registering asks the server for a code, and verify uses lastCode with the password to
        // complete the account.
        post(server, "user/register", new FormBody.Builder().add("op", "0").add("email", email).build());
        post(server, "user/verify", new FormBody.Builder().add("op", "0").add("email", email)
                .add("code", server.lastCode(email)).add("password", password).build());
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.frag_login_et_email)).setText(email);
        ((EditText) login.findViewById(R.id.frag_login_et_password)).setText(password);
        login.findViewById(R.id.frag_login_btn).performClick();
        // LoginActivity finishes only after a successful login, so this wait marks the user as
        // logged in.
        TestSupport.waitUntil(login::isFinishing);
    }

    private static void post(StubServer server, String path, FormBody body) throws Exception {
        // execute() runs the call synchronously, and close() releases the response; its body is
        // not checked.
        new OkHttpClient().newCall(new Request.Builder().url(server.baseUrl() + path).post(body).build()).execute().close();
    }

    private static View menuButton(View view, String title) {
        // A depth-first search that returns the first TextView with exactly this title, or null if
        // none matches.
        if (view instanceof TextView && title.equals(((TextView) view).getText().toString())) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = menuButton(((ViewGroup) view).getChildAt(i), title);
                if (found != null) return found;
            }
        }
        return null;
    }
}
