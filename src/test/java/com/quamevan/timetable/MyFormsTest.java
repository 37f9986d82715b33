/*
 * Timetables: MyFormsActivity opens a form's courses (MyCoursesActivity), adds one and edits
 * its name and sections (NewFormActivity), switches to it (SwitchFormDialog) and deletes it through
 * the snackbar, falling back to formId "1"; the first form's delete stays dead.
 */
package com.quamevan.timetable;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.example.mywheelview.widget.views.WheelView;
import com.quamevan.timetable.database.Course;
import com.quamevan.timetable.database.Form;
import com.quamevan.timetable.database.Form_Table;
import com.quamevan.timetable.ui.activity.MyCoursesActivity;
import com.quamevan.timetable.ui.activity.MyFormsActivity;
import com.quamevan.timetable.ui.activity.NewFormActivity;
import com.quamevan.timetable.utility.App;
import com.quamevan.timetable.utility.Config;
import com.raizlabs.android.dbflow.sql.language.Select;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * One test walks through opening, adding, editing, switching to and deleting a timetable in
 * MyFormsActivity. It feeds each started intent to a newly built screen and hands each result back
 * with receiveResult. The other test fills twelve forms and scrolls, checking that reused row
 * holders do not keep the first row's dead delete. Both save form "1" first. Both read row views
 * through row, which waits until the holder is laid out.
 */
@RunWith(RobolectricTestRunner.class)
public class MyFormsTest {

    private static Form form(String id, String name) {
        Form form = new Form();
        form.formId = id;
        form.name = name;
        form.save();
        return form;
    }

    /**
     * Returns the view with the given id inside the row at that adapter position, once the
     * RecyclerView has bound that row.
     */
    private static View row(RecyclerView list, int position, int id) throws Exception {
        TestSupport.waitUntil(() -> list.findViewHolderForAdapterPosition(position) != null);
        return list.findViewHolderForAdapterPosition(position).itemView.findViewById(id);
    }

    @Test
    public void openAddEditSwitchAndDeleteForms() throws Exception {
        form("1", "大一上");
        Course course = new Course();
        course.formId = "1";
        course.subject = "高数";
        course.save();

        MyFormsActivity forms = Robolectric.buildActivity(MyFormsActivity.class).setup().get();
        RecyclerView list = forms.findViewById(R.id.myforms_recyclerView);
        // The count reflects the one course saved under form "1".
        assertEquals("课程：1", ((TextView) row(list, 0, R.id.item_myform_course_count)).getText().toString());

        // Open: the form's courses.
        row(list, 0, R.id.item_myform_bg).performClick();
        // The started intent carries the form to MyCoursesActivity, whose list shows the form's
        // course.
        MyCoursesActivity courses = Robolectric.buildActivity(MyCoursesActivity.class,
                shadowOf(forms).getNextStartedActivity()).setup().get();
        ListView courseList = courses.findViewById(R.id.my_courses_listView);
        assertEquals("高数", ((Course) courseList.getAdapter().getItem(0)).subject);

        // Add.
        forms.findViewById(R.id.myforms_addForm).performClick();
        Intent add = shadowOf(forms).getNextStartedActivity();
        NewFormActivity newForm = Robolectric.buildActivity(NewFormActivity.class, add).setup().get();
        ((EditText) newForm.findViewById(R.id.new_form_name)).setText("大一下");
        newForm.findViewById(R.id.new_form_save).performClick();
        // NewFormActivity reports RESULT_OK. The list shows the new form in row 1 only after that
        // result is handed back to MyFormsActivity.
        assertEquals(Activity.RESULT_OK, shadowOf(newForm).getResultCode());
        shadowOf(forms).receiveResult(add, Activity.RESULT_OK, null);
        assertEquals("大一下", ((TextView) row(list, 1, R.id.item_myform_name)).getText().toString());

        // Edit: name and sections.
        row(list, 1, R.id.item_myform_edit).performClick();
        Intent edit = shadowOf(forms).getNextStartedActivity();
        NewFormActivity editForm = Robolectric.buildActivity(NewFormActivity.class, edit).setup().get();
        EditText name = editForm.findViewById(R.id.new_form_name);
        assertEquals("大一下", name.getText().toString());
        name.setText("大二上");
        // Wheel index 9 gives 10 sections, which are stored on the form and shown as 节数：10.
        editForm.findViewById(R.id.new_form_section).performClick();
        ShadowDialog.getLatestDialog().<WheelView>findViewById(R.id.dialog_wheelview).setCurrentItem(9);
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_wheelview_btnSure).performClick();
        editForm.findViewById(R.id.new_form_save).performClick();
        shadowOf(forms).receiveResult(edit, Activity.RESULT_OK, null);
        Form second = new Select().from(Form.class).where(Form_Table.name.eq("大二上")).querySingle();
        assertEquals(10, second.section);
        assertEquals("节数：10", ((TextView) row(list, 1, R.id.item_myform_section)).getText().toString());

        // Switch to it.
        forms.findViewById(R.id.myforms_switch).performClick();
        // The switch dialog lists the forms as well; picking row 1 and confirming makes that form
        // current.
        RecyclerView switchList = ShadowDialog.getLatestDialog().findViewById(R.id.dialog_switch_form_recyclerView);
        row(switchList, 1, R.id.item_switch_form_bg).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_switch_form_btn).performClick();
        assertEquals(second.formId, App.formId);
        // The switch sets both App.formId and the stored "formId" config, so the two agree.
        assertEquals(second.formId, new Config(RuntimeEnvironment.getApplication()).get("formId", ""));

        // The first form cannot be deleted; deleting the current one falls back to "1".
        assertFalse(row(list, 0, R.id.item_myform_delete).isClickable());
        assertTrue(row(list, 1, R.id.item_myform_delete).isClickable());
        row(list, 1, R.id.item_myform_delete).performClick();
        // The snackbar action removes the form. Because it was current, both App.formId and the
        // stored formId fall back to "1".
        forms.getSnackbar().getView().findViewById(android.support.design.R.id.snackbar_action).performClick();
        assertEquals("删除成功", ShadowToast.getTextOfLatestToast());
        assertEquals("1", App.formId);
        assertEquals("1", new Config(RuntimeEnvironment.getApplication()).get("formId", ""));
        assertNull(new Select().from(Form.class).where(Form_Table.formId.eq(second.formId)).querySingle());
        // Only form "1" remains in the list.
        assertEquals(1, list.getAdapter().getItemCount());
    }

    @Test
    public void onlyTheFirstRowHasADeadDelete() throws Exception {
        form("1", "课表0");
        // Twelve forms are saved, "1" and f1 to f11, enough to need scrolling.
        for (int i = 1; i < 12; i++) form("f" + i, "课表" + i);
        MyFormsActivity forms = Robolectric.buildActivity(MyFormsActivity.class).setup().get();
        RecyclerView list = forms.findViewById(R.id.myforms_recyclerView);
        // Waits for the first layout before scrolling.
        row(list, 0, R.id.item_myform_delete);
        // Scrolling down binds the holders that scrolled away (row 0's too) to later forms.
        while (list.findViewHolderForAdapterPosition(11) == null) {
            list.scrollBy(0, 100);
            for (int i = 0; i < list.getChildCount(); i++) {
                View child = list.getChildAt(i);
                // Only rows bound to position 1 or later are checked. A holder reused from row 0
                // must have its delete clickable again once it is bound to a later form.
                if (list.getChildAdapterPosition(child) > 0)
                    assertTrue(child.findViewById(R.id.item_myform_delete).isClickable());
            }
        }
    }
}
