/*
 * Shared by the course tests: stores the first timetable and courses the way AddCourseActivity
 * saves them (the Course, then each Lesson with one CourseItem per chosen week), and picks a
 * lesson's time in TimeDialog as the user does.
 */
package com.quamevan.timetable;

import android.app.Dialog;
import android.view.View;

import com.example.mywheelview.widget.views.WheelView;
import com.quamevan.timetable.database.Course;
import com.quamevan.timetable.database.CourseItem;
import com.quamevan.timetable.database.Form;
import com.quamevan.timetable.database.Lesson;
import com.quamevan.timetable.utility.Utils;

import org.robolectric.shadows.ShadowDialog;

public final class Courses {
    private Courses() {
    }

    /** The first timetable, formId "1", 12 sections. */
    public static Form form() {
        Form form = new Form();
        form.formId = "1";
        form.name = "大一上";
        form.save();
        return form;
    }

    public static Course course(String subject, String teacher) {
        Course course = new Course();
        course.subject = subject;
        course.teacher = teacher;
        course.formId = "1";
        course.save();
        return course;
    }

    /** A lesson on day 1..7, sections begin..end, in the given weeks. */
    public static Lesson lesson(Course course, int day, int begin, int end, String address, int... weeks) {
        Lesson lesson = new Lesson();
        lesson.courseId = course.courseId;
        lesson.time = "周" + Utils.numToDay(day) + " " + begin + "-" + end + " 节";
        lesson.address = address;
        char[] mask = "000000000000000000000000".toCharArray();
        for (int week : weeks) mask[week - 1] = '1';
        lesson.week = new String(mask);
        lesson.save();
        for (int week : weeks) {
            CourseItem item = new CourseItem();
            item.formId = course.formId;
            item.subject = course.subject;
            item.teacher = course.teacher;
            item.address = address;
            item.week = week;
            item.day = day;
            item.sectionBegin = begin;
            item.sectionEnd = end;
            item.length = end - begin + 1;
            item.color = course.color;
            item.courseId = course.courseId;
            item.lessonId = lesson.lessonId;
            item.save();
        }
        return lesson;
    }

    /** Opens a row's TimeDialog from its time view and picks wheel indices: weekday 0..6, sections from 0. */
    public static void pickTime(View timeView, int day, int begin, int end) {
        timeView.performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((WheelView) dialog.findViewById(R.id.dialog_time_day)).setCurrentItem(day);
        ((WheelView) dialog.findViewById(R.id.dialog_time_begin)).setCurrentItem(begin);
        ((WheelView) dialog.findViewById(R.id.dialog_time_end)).setCurrentItem(end);
        dialog.findViewById(R.id.dialog_time_btnSure).performClick();
    }
}
