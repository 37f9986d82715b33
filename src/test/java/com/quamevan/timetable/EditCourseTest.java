/*
 * Editing and deleting a course: EditCourseActivity, opened with "courseId", changes the
 * colour, subject, teacher and each lesson's time (TimeDialog), weeks (WeekDialog) and address,
 * adds and removes lessons, and on save (result 3) rewrites the Course, its Lessons and its
 * CourseItems; an empty subject and clashes are refused. Delete (result 2) takes the course off
 * the week view.
 */
package com.quamevan.timetable;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.quamevan.timetable.database.Course;
import com.quamevan.timetable.database.CourseItem;
import com.quamevan.timetable.database.CourseItem_Table;
import com.quamevan.timetable.database.Course_Table;
import com.quamevan.timetable.database.Lesson;
import com.quamevan.timetable.database.Lesson_Table;
import com.quamevan.timetable.ui.activity.EditCourseActivity;
import com.quamevan.timetable.ui.activity.MainActivity;
import com.quamevan.timetable.ui.adapter.EditCourseAdapter;
import com.raizlabs.android.dbflow.sql.language.OrderBy;
import com.raizlabs.android.dbflow.sql.language.Select;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * Builds the first timetable with 高数 (Monday 1-2 in weeks 1 and 2, Wednesday 3-4 in week 1) and 英语
 * (Friday 1-2 in week 1), then drives the screens as a user does. The first test edits 高数 in
 * EditCourseActivity and meets each refusal in turn. It then saves and reads the Course, Lessons
 * and CourseItems back. The second test starts the edit from a long click on the week view's cell,
 * deletes through the snackbar, and hands result 2 back to MainActivity. The helpers save, row and
 * time all act on the edit field, so each test sets it before calling them.
 */
@RunWith(RobolectricTestRunner.class)
public class EditCourseTest {
    /**
     * Each test sets this to the activity under test before any helper uses it.
     */
    private EditCourseActivity edit;

    @Test
    public void editRewritesCourseLessonsAndItems() throws Exception {
        Courses.form();
        Course math = Courses.course("高数", "张老师");
        Lesson monday = Courses.lesson(math, 1, 1, 2, "A101", 1, 2);
        Lesson wednesday = Courses.lesson(math, 3, 3, 4, "A102", 1);
        Courses.lesson(Courses.course("英语", "李老师"), 5, 1, 2, "B202", 1);

        edit = Robolectric.buildActivity(EditCourseActivity.class,
                new Intent().putExtra("courseId", math.courseId)).setup().get();
        EditText subject = edit.findViewById(R.id.etSubject);
        assertEquals("高数", subject.getText().toString());
        assertEquals(R.id.rbColor0, ((RadioGroup) edit.findViewById(R.id.rgColor)).getCheckedRadioButtonId());
        // Row 1 is the Wednesday lesson, shown with its saved time text.
        assertEquals("周三 3-4 节", row(1).getTv_time().getText().toString());

        // The refusals are checked in order: empty subject, then overlap within the course, then a
        // clash with another course. Each is cleared before the next save.
        subject.setText("");
        save("课程名称还未输入");
        subject.setText("线代");
        // Wheel indices 0, 1, 2 mean Monday, sections 2-3, which overlap row 0's Monday 1-2 at
        // section 2.
        time(1, 0, 1, 2);                       // 周一 2-3 节, over the first lesson
        save("时间段重叠,请修改");
        // Index 4 is Friday and indices 0-1 are sections 1-2. Row 1 still has week 1 only, which
        // is the week in which 英语 holds Friday 1-2.
        time(1, 4, 0, 1);                       // 周五 1-2 节, where 英语 is in week 1
        save("存在与其他课程重叠的时间段,请修改");
        // Choosing even weeks in WeekDialog moves row 1 off week 1, which clears the clash with
        // 英语.
        row(1).getTv_week().performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.rl_even).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_week_sure).performClick();

        edit.findViewById(R.id.rbColor3).performClick();
        ((EditText) edit.findViewById(R.id.etTeacher)).setText("王老师");
        row(1).getEt_address().setText("B303");
        // The added lesson copies the last one's address and weeks; the first is removed.
        edit.findViewById(R.id.addTime).performClick();
        time(2, 3, 4, 5);                       // 周四 5-6 节
        row(0).getBtn_remove().performClick();
        shadowOf(edit).clickMenuItem(R.id.btn_toolbar_commit);
        // The test waits for the save to finish instead of assuming it is done when the menu click
        // returns.
        TestSupport.waitUntil(edit::isFinishing);
        assertEquals(3, shadowOf(edit).getResultCode());

        Course course = new Select().from(Course.class).where(Course_Table.courseId.eq(math.courseId)).querySingle();
        assertEquals("线代", course.subject);
        assertEquals("王老师", course.teacher);
        assertEquals(3, course.color);
        // Ordered by time text, 周五 sorts before 周四. So the edited Wednesday row comes first, still
        // under its own lessonId.
        List<Lesson> lessons = new Select().from(Lesson.class).where(Lesson_Table.courseId.eq(math.courseId))
                .orderBy(OrderBy.fromString("time")).queryList();
        assertEquals(2, lessons.size());
        assertEquals(wednesday.lessonId, lessons.get(0).lessonId);
        assertEquals("周五 1-2 节", lessons.get(0).time);
        assertEquals("周四 5-6 节", lessons.get(1).time);
        for (Lesson lesson : lessons) {
            assertEquals("010101010101010101010101", lesson.week);
            assertEquals("B303", lesson.address);
        }
        assertNull(new Select().from(Lesson.class).where(Lesson_Table.lessonId.eq(monday.lessonId)).querySingle());
        List<CourseItem> items = new Select().from(CourseItem.class)
                .where(CourseItem_Table.courseId.eq(math.courseId)).queryList();
        // Two lessons in the 12 even weeks out of 24 give 24 items.
        assertEquals(24, items.size());
        for (CourseItem item : items) {
            assertEquals(0, item.week % 2);
            // day is one more than the picked weekday index. Friday (index 4) gives 5 for the
            // edited lesson, and Thursday (index 3) gives 4 for the added one.
            assertEquals(item.lessonId.equals(wednesday.lessonId) ? 5 : 4, item.day);
            assertEquals("线代", item.subject);
            assertEquals(3, item.color);
            assertEquals("B303", item.address);
        }
    }

    @Test
    public void deleteTakesCourseOffWeekView() throws Exception {
        Courses.form();
        Course math = Courses.course("高数", "张老师");
        Courses.lesson(math, 1, 1, 2, "A101", 1);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        TestSupport.waitUntil(() -> firstCell(main) != null);
        // The cell shows the subject and the address on two lines.
        assertEquals("高数\n@A101", firstCell(main).getText().toString());

        // The long click starts EditCourseActivity for a result. The week view is paused and
        // stopped, as when it is covered, and the edit screen is built from that same intent.
        firstCell(main).performLongClick();
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        controller.pause().stop();
        edit = Robolectric.buildActivity(EditCourseActivity.class, started.intent).setup().get();
        shadowOf(edit).clickMenuItem(R.id.btn_toolbar_delete);
        // The delete menu only asks, through a snackbar; nothing finishes until the snackbar's
        // action is clicked.
        assertFalse(edit.isFinishing());
        TestSupport.waitUntil(() -> edit.findViewById(R.id.snackbar_action) != null);
        edit.findViewById(R.id.snackbar_action).performClick();
        TestSupport.waitUntil(edit::isFinishing);
        assertEquals(2, shadowOf(edit).getResultCode());
        assertNull(new Select().from(Course.class).where(Course_Table.courseId.eq(math.courseId)).querySingle());
        assertEquals(0, new Select().from(CourseItem.class).where(CourseItem_Table.courseId.eq(math.courseId)).queryList().size());

        // Handing result 2 back and restarting the week view must redraw Monday's first cell as
        // empty.
        shadowOf(main).receiveResult(started.intent, 2, null);
        controller.restart().resume();
        TestSupport.waitUntil(() -> firstCell(main) != null && firstCell(main).getText().length() == 0);
    }

    /** Monday's first section in week 1, or null while the page is not drawn. */
    private static TextView firstCell(MainActivity main) {
        // Only the week-1 page that has a view is searched. Grid column 1 is Monday, and its child
        // 1 is the first section. A grid with one child or none is not filled yet, so null is
        // returned.
        for (Fragment fragment : main.getSupportFragmentManager().getFragments()) {
            if (fragment.getArguments().getInt("current_week") == 1 && fragment.getView() != null) {
                LinearLayout grid = fragment.getView().findViewById(R.id.ll_course);
                if (grid.getChildCount() > 1) return (TextView) ((LinearLayout) grid.getChildAt(1)).getChildAt(1);
            }
        }
        return null;
    }

    /**
     * A refused save shows the given toast and leaves the screen open.
     */
    private void save(String refusal) {
        shadowOf(edit).clickMenuItem(R.id.btn_toolbar_commit);
        assertEquals(refusal, ShadowToast.getTextOfLatestToast());
        assertFalse(edit.isFinishing());
    }

    private EditCourseAdapter.ViewHolder row(int position) throws Exception {
        RecyclerView list = edit.findViewById(R.id.recyclerView);
        // A holder exists only once the list has laid that row out, so row waits for it.
        TestSupport.waitUntil(() -> list.findViewHolderForAdapterPosition(position) != null);
        return (EditCourseAdapter.ViewHolder) list.findViewHolderForAdapterPosition(position);
    }

    /**
     * Takes wheel indices, not day and section numbers: weekday 0 is Monday, and section index 0
     * is the first section.
     */
    private void time(int position, int day, int begin, int end) throws Exception {
        Courses.pickTime(row(position).getTv_time(), day, begin, end);
    }
}
