/*
 * First start: StartActivity routes a fresh install to NewFormActivity (type 2), which
 * saves the first timetable as formId "1" and opens MainActivity; the next start goes straight
 * to MainActivity.
 */
package com.quamevan.timetable;

import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.quamevan.timetable.database.Form;
import com.quamevan.timetable.database.Form_Table;
import com.quamevan.timetable.ui.activity.MainActivity;
import com.quamevan.timetable.ui.activity.NewFormActivity;
import com.quamevan.timetable.ui.activity.StartActivity;
import com.raizlabs.android.dbflow.sql.language.Select;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * StartActivity opens NewFormActivity with type 2 when no form exists. There, an empty name is
 * refused; a named save writes form "1" and opens MainActivity. A second StartActivity then opens
 * MainActivity directly.
 */
@RunWith(RobolectricTestRunner.class)
public class FirstStartTest {
    @Test
    public void firstStartMakesFormOneThenGoesStraightToMain() {
        StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
        Intent next = shadowOf(start).getNextStartedActivity();
        assertEquals(NewFormActivity.class.getName(), next.getComponent().getClassName());
        // getIntExtra's 0 fallback means a 2 can only come from the extra itself.
        assertEquals(2, next.getIntExtra("type", 0));

        NewFormActivity newForm = Robolectric.buildActivity(NewFormActivity.class, next).setup().get();
        // An empty name is refused.
        newForm.findViewById(R.id.new_form_save).performClick();
        assertEquals("课表名称还未输入", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(newForm).getNextStartedActivity());

        ((EditText) newForm.findViewById(R.id.new_form_name)).setText("大一上");
        newForm.findViewById(R.id.new_form_save).performClick();
        // The saved form is found under formId "1" with the typed name.
        Form form = new Select().from(Form.class).where(Form_Table.formId.eq("1")).querySingle();
        assertNotNull(form);
        assertEquals("大一上", form.name);
        assertEquals(MainActivity.class.getName(),
                shadowOf(newForm).getNextStartedActivity().getComponent().getClassName());

        // With form "1" saved, a new StartActivity skips NewFormActivity.
        StartActivity again = Robolectric.buildActivity(StartActivity.class).setup().get();
        assertEquals(MainActivity.class.getName(),
                shadowOf(again).getNextStartedActivity().getComponent().getClassName());
        // MainActivity is then built over that form and has its view pager.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertNotNull(main.findViewById(R.id.main_viewPager));
    }
}
