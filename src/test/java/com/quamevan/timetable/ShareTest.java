/*
 * Sharing: MyFormsActivity's share puts the message with the server's share code on
 * the clipboard; MainActivity offers ImportDialog for it once, and the dialog imports the form
 * with its courses, lessons and CourseItems as the current timetable. An unknown code shows the
 * server's message.
 */
package com.quamevan.timetable;

import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.quamevan.timetable.database.Course;
import com.quamevan.timetable.database.CourseItem;
import com.quamevan.timetable.database.Form;
import com.quamevan.timetable.database.Form_Table;
import com.quamevan.timetable.database.Lesson;
import com.quamevan.timetable.ui.activity.MainActivity;
import com.quamevan.timetable.ui.activity.MyFormsActivity;
import com.quamevan.timetable.ui.dialog.ImportDialog;
import com.quamevan.timetable.utility.App;
import com.raizlabs.android.dbflow.sql.language.Select;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ShareTest {

    @Test
    public void shareThenImportFromClipboard() throws Exception {
        TestSupport.server();
        // Seeds form "1" with one course and one lesson on the second day, sections 3-4. Weeks 1
        // to 4 are marked by the leading four 1s of a 24-char string; no CourseItems are saved for
        // it.
        Form form = new Form();
        form.formId = "1";
        form.name = "大一上";
        form.save();
        Course course = new Course();
        course.formId = "1";
        course.subject = "高等数学";
        course.teacher = "王老师";
        course.color = 3;
        course.save();
        Lesson lesson = new Lesson();
        lesson.courseId = course.courseId;
        lesson.time = "周二 3-4 节";
        lesson.address = "教一101";
        lesson.week = "111100000000000000000000";
        lesson.save();

        MyFormsActivity forms = Robolectric.buildActivity(MyFormsActivity.class).setup().get();
        RecyclerView list = forms.findViewById(R.id.myforms_recyclerView);
        TestSupport.waitUntil(() -> list.getChildCount() == 1);
        // The share click fills the clipboard only later, so the test waits for a primary clip.
        list.getChildAt(0).findViewById(R.id.item_myform_share).performClick();
        ClipboardManager clipboard = (ClipboardManager) forms.getSystemService(Context.CLIPBOARD_SERVICE);
        TestSupport.waitUntil(clipboard::hasPrimaryClip);
        String message = clipboard.getPrimaryClip().getItemAt(0).getText().toString();
        // The message itself is the assertion text. It must end in a six-character code of word
        // characters.
        assertTrue(message, message.matches("【轻课表】分享来自 Mika 的课表.*轻口令：\\w{6}"));

        // Starting MainActivity with the share message on the clipboard must show an ImportDialog
        // as the latest dialog.
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof ImportDialog);
        assertEquals("检测到来自 Mika 的课表分享", text(dialog, R.id.dialog_import_from));
        dialog.findViewById(R.id.dialog_import_bg_sure).performClick();
        // Success turns the confirm label into the done text and shows a toast.
        TestSupport.waitUntil(() -> "完成".equals(text(dialog, R.id.dialog_import_tv_sure)));
        assertEquals("导入成功", ShadowToast.getTextOfLatestToast());
        // The import is stored under a new form id, which becomes App.formId.
        assertNotEquals("1", App.formId);
        Form imported = new Select().from(Form.class).where(Form_Table.formId.eq(App.formId)).querySingle();
        assertEquals("大一上", imported.name);
        List<Course> courses = imported.getCourses();
        assertEquals(1, courses.size());
        assertEquals("高等数学", courses.get(0).subject);
        assertEquals(3, courses.get(0).color);
        assertEquals("周二 3-4 节", courses.get(0).getLessons().get(0).time);
        List<CourseItem> items = new Select().from(CourseItem.class).queryList();
        // The seed saved no CourseItems, so all rows here are the import's. There are 4, one per
        // marked week, each on day 2 starting at section 3 with length 2, from "周二 3-4 节".
        assertEquals(4, items.size());
        for (CourseItem item : items) {
            assertEquals(App.formId, item.formId);
            assertTrue(item.day == 2 && item.sectionBegin == 3 && item.length == 2);
        }
        dialog.findViewById(R.id.dialog_import_bg_sure).performClick();

        // The same message is offered once; an unknown code gets the server's message.
        main.pause().resume();
        // Resuming with the same clipboard message shows no new dialog; the latest is still the
        // same instance.
        assertSame(dialog, ShadowDialog.getLatestDialog());
        // Replacing the last six word characters with 000000 gives a new message, which is offered
        // again on resume.
        clipboard.setPrimaryClip(ClipData.newPlainText("share_code", message.replaceAll("\\w{6}$", "000000")));
        main.pause().resume();
        Dialog unknown = ShadowDialog.getLatestDialog();
        unknown.findViewById(R.id.dialog_import_bg_sure).performClick();
        // The failure turns the confirm label into the retry text and toasts the server's message.
        TestSupport.waitUntil(() -> "重试".equals(text(unknown, R.id.dialog_import_tv_sure)));
        assertEquals("口令不存在", ShadowToast.getTextOfLatestToast());
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }
}
