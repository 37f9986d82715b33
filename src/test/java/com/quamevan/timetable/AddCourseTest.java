/*
 * Adding a course: AddCourseActivity, opened from MainActivity's menu or MyCoursesActivity's
 * add button, takes a subject, a teacher and lessons set through TimeDialog and WeekDialog, and
 * saves the Course, its Lessons and one CourseItem per chosen week. An empty subject, two clashing
 * lessons and a clash with a stored course are refused; removing the clashing lesson lets it save.
 */
package com.quamevan.timetable;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;
import android.widget.ListView;

import com.quamevan.timetable.database.Course;
import com.quamevan.timetable.database.CourseItem;
import com.quamevan.timetable.database.CourseItem_Table;
import com.quamevan.timetable.database.Course_Table;
import com.quamevan.timetable.database.Lesson;
import com.quamevan.timetable.database.Lesson_Table;
import com.quamevan.timetable.ui.activity.AddCourseActivity;
import com.quamevan.timetable.ui.activity.MainActivity;
import com.quamevan.timetable.ui.activity.MyCoursesActivity;
import com.quamevan.timetable.ui.adapter.AddTimeAdapter;
import com.raizlabs.android.dbflow.sql.language.OrderBy;
import com.raizlabs.android.dbflow.sql.language.Select;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AddCourseTest {
    /**
     * Set once the activity is built; save, row, time and weeks all act on it, so they may only
     * run after that.
     */
    private AddCourseActivity add;

    @Test
    public void addCourseSavesLessonsAndItemsAndRefusesClashes() throws Exception {
        // This prepares a stored 英语 course, and the second added lesson meets it on 周三 1-2 in week
        // 1.
        Courses.form();
        Courses.lesson(Courses.course("英语", "李老师"), 3, 1, 2, "B202", 1);

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(main).clickMenuItem(R.id.main_addCourse);
        // Started from the menu with a result expected, so the activity opened gets formId "1" and
        // request code 1.
        ShadowActivity.IntentForResult fromMain = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(AddCourseActivity.class.getName(), fromMain.intent.getComponent().getClassName());
        assertEquals("1", fromMain.intent.getStringExtra("formId"));
        assertEquals(1, fromMain.requestCode);

        MyCoursesActivity courses = Robolectric.buildActivity(MyCoursesActivity.class,
                new Intent().putExtra("formId", "1")).setup().get();
        courses.findViewById(R.id.my_courses_add).performClick();
        Intent intent = shadowOf(courses).getNextStartedActivity();
        assertEquals(AddCourseActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("1", intent.getStringExtra("formId"));

        // Built from the intent that MyCoursesActivity started, so the new course belongs to
        // formId "1".
        add = Robolectric.buildActivity(AddCourseActivity.class, intent).setup().get();
        // With nothing entered yet, the first refusal is the empty subject.
        save("课程名称还未输入");
        ((EditText) add.findViewById(R.id.etSubject)).setText("高数");
        ((EditText) add.findViewById(R.id.etTeacher)).setText("张老师");
        // The picker indices are zero-based: day 1 is 周二, and sections 2 to 3 are 第3-4节; likewise
        // time(1, 2, 0, 1) gives 周三 1-2 节.
        time(0, 1, 2, 3);                       // 周二 3-4 节
        weeks(0, R.id.rl_odd);
        row(0).getEt_address().setText("A101");

        // A second lesson copies the address and weeks; on 周三 1-2 it meets the stored 英语 in week 1.
        add.findViewById(R.id.btnAddTime).performClick();
        // The new row copied row 0's odd weeks, and week 1 is odd, so it clashes with the stored
        // 英语 and saving is refused.
        time(1, 2, 0, 1);                       // 周三 1-2 节
        save("存在重叠的课程,请删除后再添加");
        // Switching this row to even weeks leaves no shared week with 英语, removing that clash.
        weeks(1, R.id.rl_even);

        // A third lesson clashing with the second is refused, and saves once it is removed.
        add.findViewById(R.id.btnAddTime).performClick();
        // 周三 2-3 shares section 2 with row 1's 1-2, so the clash toast appears as soon as the time
        // is picked.
        time(2, 2, 1, 2);                       // 周三 2-3 节
        assertEquals("存在重叠的时间，请修改", ShadowToast.getTextOfLatestToast());
        // The save-time refusal differs from the pick-time toast only in its comma, so the two are
        // checked separately.
        save("存在重叠的时间,请修改");
        // Removing row 2 leaves only the two non-clashing lessons, so the next save succeeds.
        row(2).getBtn_remove().performClick();
        shadowOf(add).clickMenuItem(R.id.btn_toolbar_addCourse);
        TestSupport.waitUntil(add::isFinishing);
        // A result code of 1 is what MyCoursesActivity's receiveResult below is fed.
        assertEquals(1, shadowOf(add).getResultCode());

        Course course = new Select().from(Course.class).where(Course_Table.subject.eq("高数")).querySingle();
        assertEquals("张老师", course.teacher);
        assertEquals("1", course.formId);
        List<Lesson> lessons = new Select().from(Lesson.class).where(Lesson_Table.courseId.eq(course.courseId))
                .orderBy(OrderBy.fromString("time")).queryList();
        assertEquals(2, lessons.size());
        assertEquals("周三 1-2 节", lessons.get(0).time);
        assertEquals("周二 3-4 节", lessons.get(1).time);
        assertEquals("A101", lessons.get(1).address);
        List<CourseItem> items = new Select().from(CourseItem.class)
                .where(CourseItem_Table.courseId.eq(course.courseId)).queryList();
        // One item per week per lesson: 12 odd weeks for Tuesday plus 12 even weeks for Wednesday
        // make 24.
        assertEquals(24, items.size());
        for (CourseItem item : items) {
            // Each item is told apart by its lessonId; Tuesday is day 2 on odd weeks from section
            // 3, Wednesday is day 3 on even weeks from section 1, and both last 2 sections.
            boolean tuesday = item.lessonId.equals(lessons.get(1).lessonId);
            assertEquals(tuesday ? 1 : 0, item.week % 2);
            assertEquals(tuesday ? 2 : 3, item.day);
            assertEquals(tuesday ? 3 : 1, item.sectionBegin);
            assertEquals(2, item.length);
            // The Wednesday row copied A101 from row 0 when it was added, so every item has that
            // address.
            assertEquals("A101", item.address);
        }

        // MyCoursesActivity lists the new course when it returns.
        shadowOf(courses).receiveResult(intent, 1, null);
        assertEquals(2, ((ListView) courses.findViewById(R.id.my_courses_listView)).getAdapter().getCount());
    }

    /**
     * Clicks save and expects the given refusal with the activity still open.
     */
    private void save(String refusal) {
        shadowOf(add).clickMenuItem(R.id.btn_toolbar_addCourse);
        assertEquals(refusal, ShadowToast.getTextOfLatestToast());
        assertFalse(add.isFinishing());
    }

    private AddTimeAdapter.ViewHolder row(int position) throws Exception {
        RecyclerView list = add.findViewById(R.id.recyclerView);
        // A row only has a ViewHolder once the RecyclerView has laid it out, so the test waits for
        // it.
        TestSupport.waitUntil(() -> list.findViewHolderForAdapterPosition(position) != null);
        return (AddTimeAdapter.ViewHolder) list.findViewHolderForAdapterPosition(position);
    }

    private void time(int position, int day, int begin, int end) throws Exception {
        Courses.pickTime(row(position).getTv_time(), day, begin, end);
    }

    /** Picks the odd or even weeks in the row's WeekDialog. */
    private void weeks(int position, int choice) throws Exception {
        row(position).getTv_week().performClick();
        // The latest dialog is the WeekDialog just opened by the click; choice picks odd or even,
        // and dialog_week_sure applies it.
        ShadowDialog.getLatestDialog().findViewById(choice).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_week_sure).performClick();
    }
}
