/*
 * The database as App opens it (FlowManager.init): a timetable's courses and lessons saved and read
 * back, course items numbered by SQLite, the clash query of AddCourseActivity.checkExisted and the
 * ordered day query of CourseFragment and the widgets, and the deletes of Course and Delete.table.
 */
package com.quamevan.timetable;

import android.content.Intent;

import com.quamevan.timetable.database.Course;
import com.quamevan.timetable.database.CourseItem;
import com.quamevan.timetable.database.CourseItem_Table;
import com.quamevan.timetable.database.Course_Table;
import com.quamevan.timetable.database.Form;
import com.quamevan.timetable.database.Form_Table;
import com.quamevan.timetable.database.Lesson;
import com.quamevan.timetable.database.Lesson_Table;
import com.quamevan.timetable.ui.activity.AddCourseActivity;
import com.quamevan.timetable.ui.adapter.AddTimeAdapter;
import com.raizlabs.android.dbflow.sql.language.Delete;
import com.raizlabs.android.dbflow.sql.language.OrderBy;
import com.raizlabs.android.dbflow.sql.language.Select;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

/**
 * Two tests build rows directly through four helpers that each set a few columns and save one row:
 * form, course (always teacher 张老师 and colour 4), lesson, and item, which returns the id the save
 * assigned. The first test reads a timetable back through Form.getCourses and Course.getLessons,
 * then checks that each delete removes only the rows it names. The second reaches
 * AddCourseActivity's private adapter and checkExisted by reflection, so the activity's own query
 * is run against items saved one at a time. It then saves all of those items for a day query
 * ordered by sectionBegin. Forms are saved before the courses that name them.
 */
@RunWith(RobolectricTestRunner.class)
public class DatabaseTest {

    @Test
    public void timetableReadsBackAndCourseDeleteTakesItsRows() {
        form("1", "大一上");
        form("2", "大一下");
        Course math = course("1", "c1", "高数");
        Course english = course("1", "c2", "英语");
        lesson(math, "l1", "周一 1-2 节");
        lesson(math, "l2", "周五 3-4 节");
        lesson(english, "l3", "周二 1-2 节");
        // Collecting the ids in a set shows that the four saves got four different ids, and that
        // none of them is 0.
        Set<Integer> ids = new HashSet<>();
        ids.add(item("1", math, 1, 1, 1, 2));
        ids.add(item("1", math, 2, 1, 1, 2));
        ids.add(item("1", english, 1, 2, 1, 2));
        ids.add(item("2", english, 1, 2, 1, 2));
        assertEquals(4, ids.size());
        assertFalse(ids.contains(0));

        Form form = new Select().from(Form.class).where(Form_Table.formId.eq("1")).querySingle();
        assertEquals("大一上", form.name);
        // The test never sets section, so the 12 comes from Form itself.
        assertEquals(12, form.section);
        Course read = null;
        // The test does not rely on the order getCourses returns, so it picks the course out by
        // its id.
        for (Course course : form.getCourses()) if (course.courseId.equals("c1")) read = course;
        assertEquals(2, form.getCourses().size());
        assertEquals("高数", read.subject);
        assertEquals("张老师", read.teacher);
        assertEquals(4, read.color);
        // Sorted as strings, 周一 comes before 周五, so the two lesson times compare equal whatever
        // order getLessons returns.
        assertEquals("[周一 1-2 节, 周五 3-4 节]", times(read.getLessons()));

        // Course.delete takes its lessons and course items, and nothing of the other course.
        read.delete();
        assertNull(new Select().from(Course.class).where(Course_Table.courseId.eq("c1")).querySingle());
        assertEquals(0, new Select().from(Lesson.class).where(Lesson_Table.courseId.eq("c1")).queryList().size());
        assertEquals(0, new Select().from(CourseItem.class).where(CourseItem_Table.courseId.eq("c1")).queryList().size());
        // Only 英语's rows are left: its one lesson, and its two items in forms "1" and "2".
        assertEquals(1, new Select().from(Lesson.class).queryList().size());
        assertEquals(2, new Select().from(CourseItem.class).queryList().size());

        // Delete.table removes the rows its condition names only.
        Delete.table(CourseItem.class, CourseItem_Table.formId.eq("2"));
        // After form "2"'s items are removed, only the 英语 item of form "1" survives.
        List<CourseItem> left = new Select().from(CourseItem.class).queryList();
        assertEquals(1, left.size());
        assertEquals("1", left.get(0).formId);
    }

    @Test
    public void clashAndDayQueriesReturnTheRightRows() throws Exception {
        form("1", "大一上");
        Course course = course("1", "c1", "高数");
        // AddCourseActivity's own clash query, for a lesson on Monday, sections 2-4, in week 1.
        AddCourseActivity add = Robolectric.buildActivity(AddCourseActivity.class,
                new Intent().putExtra("formId", "1")).setup().get();
        // adapter and checkExisted are private, so they are reached with setAccessible.
        Field adapter = AddCourseActivity.class.getDeclaredField("adapter");
        adapter.setAccessible(true);
        // The lesson at position 0 of the new activity's adapter is given Monday, sections 2-4, in
        // week 1. checkExisted compares this lesson against the saved items.
        Lesson lesson = ((AddTimeAdapter) adapter.get(add)).getLessons().get(0);
        lesson.time = "周一 2-4 节";
        lesson.week = "100000000000000000000000";
        Method checkExisted = AddCourseActivity.class.getDeclaredMethod("checkExisted");
        checkExisted.setAccessible(true);
        // {form, week, day, begin, end}: begins inside, ends inside, covers, lies inside clash;
        // before, after, another day, another timetable, another week do not.
        String[][] cases = {{"1", "1", "1", "3", "5"}, {"1", "1", "1", "1", "2"}, {"1", "1", "1", "1", "6"},
                {"1", "1", "1", "3", "3"}, {"1", "1", "1", "1", "1"}, {"1", "1", "1", "5", "6"},
                {"1", "1", "2", "2", "4"}, {"2", "1", "1", "2", "4"}, {"1", "2", "1", "2", "4"}};
        // Each case saves one item and expects a clash for the first four cases only. It then
        // deletes course c1's items, so no case sees another case's row. For example, {1,1,1,3,5}
        // starts at 3, inside 2-4, while {1,1,1,5,6} starts after 4. The assertion message is the
        // section range.
        for (int i = 0; i < cases.length; i++) {
            String[] c = cases[i];
            item(c[0], course, Integer.parseInt(c[1]), Integer.parseInt(c[2]), Integer.parseInt(c[3]), Integer.parseInt(c[4]));
            assertEquals(c[3] + "-" + c[4], i < 4, checkExisted.invoke(add));
            Delete.table(CourseItem.class, CourseItem_Table.courseId.eq("c1"));
        }
        // All nine items are saved again, this time together, for the day query.
        for (String[] c : cases) {
            item(c[0], course, Integer.parseInt(c[1]), Integer.parseInt(c[2]), Integer.parseInt(c[3]), Integer.parseInt(c[4]));
        }

        // One day of one week, in section order.
        List<CourseItem> monday = new Select().from(CourseItem.class)
                .where(CourseItem_Table.formId.eq("1"))
                .and(CourseItem_Table.week.eq(1))
                .and(CourseItem_Table.day.eq(1))
                .orderBy(OrderBy.fromString("sectionBegin"))
                .queryList();
        // Week 1, day 1 of form "1" matches the first six cases, whose begins 3, 1, 1, 3, 1, 5 the
        // ordering sorts. The other-day, other-timetable and other-week cases are left out.
        List<Integer> begins = new ArrayList<>();
        for (CourseItem item : monday) begins.add(item.sectionBegin);
        assertEquals("[1, 1, 1, 3, 3, 5]", begins.toString());
    }

    /**
     * Sorts the times so the result does not depend on query order.
     */
    private static String times(List<Lesson> lessons) {
        List<String> times = new ArrayList<>();
        for (Lesson lesson : lessons) times.add(lesson.time);
        Collections.sort(times);
        return times.toString();
    }

    private static void form(String formId, String name) {
        Form form = new Form();
        form.formId = formId;
        form.name = name;
        form.save();
    }

    private static Course course(String formId, String courseId, String subject) {
        Course course = new Course();
        course.courseId = courseId;
        course.formId = formId;
        course.subject = subject;
        course.teacher = "张老师";
        course.color = 4;
        course.save();
        return course;
    }

    private static void lesson(Course course, String lessonId, String time) {
        Lesson lesson = new Lesson();
        lesson.lessonId = lessonId;
        lesson.courseId = course.courseId;
        lesson.time = time;
        lesson.save();
    }

    /** Saved as AddCourseActivity saves it; returns the id SQLite gave it. */
    private static int item(String formId, Course course, int week, int day, int begin, int end) {
        // length counts both ends, so sections 1 to 2 give 2. The id is read after save because
        // that is when the row gets it.
        CourseItem item = new CourseItem();
        item.formId = formId;
        item.courseId = course.courseId;
        item.subject = course.subject;
        item.week = week;
        item.day = day;
        item.sectionBegin = begin;
        item.sectionEnd = end;
        item.length = end - begin + 1;
        item.save();
        return item.id;
    }
}
