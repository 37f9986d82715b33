/*
 * The look: what CustomActivity's switches, radio groups and seek bars store in Config, and
 * how the week view (MainActivity with its CourseFragment pages) draws it when the user comes back;
 * then the background picture (picker, crop to bg.jpg, bg alpha) and the default background.
 */
package com.quamevan.timetable;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.quamevan.timetable.database.CourseItem;
import com.quamevan.timetable.database.Form;
import com.quamevan.timetable.ui.activity.CustomActivity;
import com.quamevan.timetable.ui.activity.MainActivity;
import com.quamevan.timetable.utility.Config;
import com.quamevan.timetable.utility.Utils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLegacyCanvas;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadow.api.Shadow;

import java.io.File;
import java.io.FileOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * Each test starts from form "1" with one 高数 item on Monday, sections 1-2, in the week
 * Utils.getNumOfWeeks gives, so the shown week page has a course cell to inspect. The first test
 * reads the defaults off the week view and flips every control in CustomActivity. It then checks
 * each Config value, resumes the week view and reads the new look. The second test walks the album
 * pick and crop intents, writes the cropped file itself and sets the bg alpha. It checks the week
 * view's picture before and after the default background is chosen. The week view is paused while
 * CustomActivity runs and resumed after, as when the user leaves and comes back.
 */
@RunWith(RobolectricTestRunner.class)
public class LookTest {
    /**
     * Reads back what the controls stored; it is built on the test application in the setup.
     */
    private Config config;

    @Before
    public void firstFormWithOneCourse() {
        Form form = new Form();
        form.formId = "1";
        form.name = "大一上";
        form.save();
        CourseItem item = new CourseItem();
        item.formId = "1";
        item.subject = "高数";
        item.week = Utils.getNumOfWeeks();
        item.day = 1;
        item.sectionBegin = 1;
        item.sectionEnd = 2;
        item.length = 2;
        item.save();
        config = new Config(RuntimeEnvironment.getApplication());
    }

    @Test
    public void controlsAreStoredAndDrawnByTheWeekView() {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        // Defaults: black header, panes, 14sp, alpha 255 - 150, adaptive height.
        assertWeek(main.get(), Color.BLACK, true, 14, 105, Utils.setCtvHeightAdaptive());
        main.pause();

        ActivityController<CustomActivity> controller = Robolectric.buildActivity(CustomActivity.class).setup();
        CustomActivity custom = controller.get();
        click(custom, R.id.set_white, R.id.set_pane, R.id.ctv_size_16, R.id.set_ctv_height,
                R.id.set_widget_enable_top, R.id.set_widget_enable_bottom, R.id.set_widget_launch,
                R.id.rb_widget_style_2, R.id.widget_size_14, R.id.set_widget_alpha);
        // Once adaptive height is off, the height controls show; after the widget-alpha click, its
        // row is hidden.
        assertEquals(View.VISIBLE, custom.findViewById(R.id.ll_ctv_height).getVisibility());
        assertEquals(View.GONE, custom.findViewById(R.id.ll_widget_alpha).getVisibility());
        drag(custom, R.id.sb_ctv_alpha, 200);
        // 200 of 255 is 78.4%, shown as 78%.
        assertEquals("78%", ((TextView) custom.findViewById(R.id.tv_ctv_alpha)).getText().toString());
        drag(custom, R.id.sb_ctv_height, 25);
        // The height bar's progress is not the height itself: progress 25 is shown and stored as
        // 60.
        assertEquals("60", ((TextView) custom.findViewById(R.id.tv_ctv_height)).getText().toString());
        // Each get passes a fallback unlike the expected value, so a passing check means the value
        // was stored, not defaulted.
        assertEquals(true, config.get(Config.HEADER_WHITE, false));
        assertEquals(false, config.get(Config.ENABLE_PANE, true));
        assertEquals(16, config.get(Config.CTV_SIZE, 14));
        assertEquals(200, config.get(Config.CTV_ALPHA, 150));
        assertEquals(false, config.get(Config.CTV_HEIGHT_ADAPTIVE, true));
        assertEquals(60, config.get(Config.CTV_HEIGHT, 45));
        assertEquals(false, config.get(Config.ENABLE_WIDGET_TOP, true));
        assertEquals(false, config.get(Config.ENABLE_WIDGET_BOTTOM, true));
        assertEquals(false, config.get(Config.ENABLE_WIDGET_LAUNCH, true));
        assertEquals(2, config.get(Config.WIDGET_STYLE, 0));
        assertEquals(14, config.get(Config.WIDGET_SIZE, 12));
        assertEquals(0, config.get(Config.WIDGET_ALPHA, 2));
        // CustomActivity is torn down before the week view resumes, as when the user goes back.
        controller.pause().stop().destroy();

        // Back on the week view, the pages are drawn again with the new look.
        main.resume();
        // The new look is a white header, no panes, 16sp text, an alpha of 255 - 200 = 55, and a
        // fixed 60 dp height.
        assertWeek(main.get(), Color.WHITE, false, 16, 55, 60);
    }

    @Test
    public void backgroundPictureIsShownAtItsAlphaUntilTheDefaultIsChosen() throws Exception {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        ImageView bg = main.get().findViewById(R.id.main_bg);
        // There is no picture before one is chosen.
        assertNull(bg.getDrawable());
        main.pause();

        ActivityController<CustomActivity> controller = Robolectric.buildActivity(CustomActivity.class).setup();
        CustomActivity custom = controller.get();
        ShadowActivity screen = shadowOf(custom);
        custom.findViewById(R.id.bg_pick_form_album).performClick();
        // The album click starts a pick for a result. Answering it with an image uri leads
        // straight to a crop request for that same uri.
        Intent pick = screen.getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        screen.receiveResult(pick, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://media/external/images/media/7")));
        Intent crop = screen.getNextStartedActivityForResult().intent;
        assertEquals("com.android.camera.action.CROP", crop.getAction());
        assertEquals(Uri.parse("content://media/external/images/media/7"), crop.getData());
        // The crop app writes the picture where it was told to.
        File file = new File(((Uri) crop.getParcelableExtra("output")).getPath());
        assertEquals(new File(custom.getExternalFilesDir(null), "bg.jpg"), file);
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // Only after the crop returns OK does the screen report success.
        screen.receiveResult(crop, Activity.RESULT_OK, new Intent());
        assertEquals("设置成功", ShadowToast.getTextOfLatestToast());
        drag(custom, R.id.sb_bg_alpha, 100);
        // 100 is stored, unlike the 200 fallback.
        assertEquals(100, config.get(Config.BG_ALPHA, 200));
        controller.pause();

        main.resume();
        // On resume, the week view shows the picture at the stored alpha of 100.
        assertNotNull(bg.getDrawable());
        assertEquals(100, bg.getImageAlpha());
        main.pause();

        controller.resume();
        custom.findViewById(R.id.bg_default).performClick();
        // Choosing the default deletes bg.jpg, and the resumed week view then shows no picture.
        assertFalse(file.exists());
        controller.pause();
        main.resume();
        assertNull(bg.getDrawable());
    }

    private static void click(Activity activity, int... ids) {
        for (int id : ids) activity.findViewById(id).performClick();
    }

    /** Moves a seek bar as a finger does: the value is kept when the finger lifts. */
    private static void drag(Activity activity, int id, int progress) {
        SeekBar bar = activity.findViewById(id);
        SeekBar.OnSeekBarChangeListener listener = shadowOf(bar).getOnSeekBarChangeListener();
        // The listener hears a touch begin, then the progress change, then the lift, so on the
        // lift it reads the new progress.
        listener.onStartTrackingTouch(bar);
        bar.setProgress(progress);
        listener.onStopTrackingTouch(bar);
    }

    /**
     * Checks the shown page: the time column's text colour, a day header's (not today's, which is
     * highlighted), the pane behind an empty cell, and the course cell's text size, colour alpha
     * and height (two sections of heightDp and the 2 px between them).
     */
    private static void assertWeek(MainActivity main, int headerColor, boolean pane, int sizeSp,
                                   int alpha, int heightDp) {
        ViewGroup grid = null;
        // The page with the user-visible hint is the one on screen.
        for (Fragment page : main.getSupportFragmentManager().getFragments()) {
            if (page.getUserVisibleHint()) grid = page.getView().findViewById(R.id.ll_course);
        }
        // Grid child 0 is the time column and child 1 is Monday's column; child 0 of a day column
        // is its header.
        ViewGroup times = (ViewGroup) grid.getChildAt(0);
        ViewGroup monday = (ViewGroup) grid.getChildAt(1);
        // Column 2 is used unless today's number is 2, because today's highlighted header would
        // not carry the plain colour; in that case column 3 is used.
        ViewGroup other = (ViewGroup) grid.getChildAt(Utils.getCurrentDay() == 2 ? 3 : 2);
        assertEquals(headerColor, ((TextView) times.getChildAt(1)).getCurrentTextColor());
        assertEquals(headerColor, ((TextView) other.getChildAt(0)).getCurrentTextColor());
        View empty = other.getChildAt(1);
        if (pane) assertEquals(R.drawable.bg_course, shadowOf(empty.getBackground()).getCreatedFromResId());
        else assertNull(empty.getBackground());

        TextView course = (TextView) monday.getChildAt(1);
        assertEquals("高数", course.getText().toString());
        assertEquals(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sizeSp,
                course.getResources().getDisplayMetrics()), course.getTextSize(), 0.01f);
        // A two-section cell is two section heights plus the 2 px gap: for 60 dp, 2 × Dp2Px(60) +
        // 2.
        assertEquals(Utils.Dp2Px(heightDp) * 2 + 2, course.getMinHeight());
        // Drawing the cell onto a bitmap canvas records its rounded background, whose paint
        // carries the alpha.
        Canvas canvas = new Canvas(Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888));
        course.draw(canvas);
        ShadowLegacyCanvas drawn = Shadow.extract(canvas);
        assertEquals(alpha, drawn.getLastDrawnRoundRect().paint.getAlpha());
    }
}
