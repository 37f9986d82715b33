/*
 * Import from a school: ImportActivity lists the server's schools; a type-0 school's
 * ImportFragment shows the captcha and imports a student's timetable with account, password and
 * captcha; a type-1 school's WebViewFragment hands the page's HTML to its JS bridge, which imports
 * it through the server. Each import becomes the current timetable. A recreated screen keeps one
 * school list, and a screen that is gone gets no late answer of its requests.
 */
package com.quamevan.timetable;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.quamevan.timetable.database.Course;
import com.quamevan.timetable.database.CourseItem;
import com.quamevan.timetable.database.CourseItem_Table;
import com.quamevan.timetable.database.Course_Table;
import com.quamevan.timetable.database.Form;
import com.quamevan.timetable.database.Form_Table;
import com.quamevan.timetable.ui.activity.ImportActivity;
import com.quamevan.timetable.ui.fragment.WebViewFragment;
import com.quamevan.timetable.utility.App;
import com.quamevan.timetable.utility.Config;
import com.raizlabs.android.dbflow.sql.language.Select;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.TestScheduler;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import stub.server.StubServer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SchoolImportTest {

    @Test
    public void importByAccountAndCaptchaBecomesCurrent() throws Exception {
        StubServer server = TestSupport.server();
        // Position 0 must be the school whose row opens the captcha form. openSchool returns only
        // once a second fragment has been added on top of the school list.
        ImportActivity activity = openSchool(0, "示例大学");
        View captcha = activity.findViewById(R.id.frag_import_code);
        // The fields are filled only after the captcha view is visible. The captcha text then
        // taken from the stub server's lastCaptcha("demo_u") is the one this fragment fetched, so
        // it matches what the server checks.
        TestSupport.waitUntil(() -> captcha.getVisibility() == View.VISIBLE);
        ((EditText) activity.findViewById(R.id.frag_import_et_account)).setText("2017001");
        ((EditText) activity.findViewById(R.id.frag_import_et_password)).setText("wrong");
        ((EditText) activity.findViewById(R.id.frag_import_et_code)).setText(server.lastCaptcha("demo_u"));
        // The same button is clicked twice. The first try uses a wrong password; the second
        // changes only the password and reuses the account and captcha already typed.
        TextView sure = activity.findViewById(R.id.frag_import_sure);
        sure.performClick();
        // The server's message comes back on a Snackbar and the button offers a retry.
        TestSupport.waitUntil(() -> shows(activity.getWindow().getDecorView(), "学号或密码错误"));
        assertEquals("重试", sure.getText().toString());

        ((EditText) activity.findViewById(R.id.frag_import_et_password)).setText("123456");
        // Success is not shown in a view here: the test waits for the activity to finish and then
        // checks the toast.
        sure.performClick();
        TestSupport.waitUntil(activity::isFinishing);
        assertEquals("导入成功，请认真核对是否正确", ShadowToast.getTextOfLatestToast());
        // Expected rows for this school are 4 Course rows and 16 * 3 + 8 + 8 = 64 CourseItem rows,
        // all stored under the form id now held in Config.
        assertImportedIsCurrent(activity, "示例大学", 4, 16 * 3 + 8 + 8);
    }

    @Test
    public void importByWebPageHtmlBecomesCurrent() throws Exception {
        StubServer server = TestSupport.server();
        // Position 1 must be the school whose row opens WebViewFragment rather than the captcha
        // form.
        ImportActivity activity = openSchool(1, "示例学院");
        WebView webView = activity.findViewById(R.id.webView);
        ShadowWebView shadow = shadowOf(webView);
        String url = shadow.getLastLoadedUrl();
        // The page URL is the stub server's base URL plus the school path. Because of this, page()
        // below can fetch the same HTML over HTTP.
        assertEquals(server.baseUrl() + "school/demo_c/", url);
        // The page has loaded (Robolectric's WebView loads nothing): the FAB now injects the script.
        shadow.getWebChromeClient().onProgressChanged(webView, 100);
        activity.findViewById(R.id.btnView).performClick();
        // The injected URL calls getForm on the object registered as HTMLOUT, passing the whole
        // document's HTML.
        assertEquals("javascript:HTMLOUT.getForm(document.documentElement.outerHTML);", shadow.getLastLoadedUrl());

        // What the page hands the bridge: the login page holds no timetable, the student's page does.
        WebViewFragment.MyJavaScriptInterface bridge =
                (WebViewFragment.MyJavaScriptInterface) shadow.getJavascriptInterface("HTMLOUT");
        // Robolectric runs no JavaScript, so the test calls the bridge directly with HTML fetched
        // by page(). The bare URL serves the login page, which must produce the no-timetable toast
        // and leave the activity open.
        bridge.getForm(page(url));
        TestSupport.waitUntil(() -> "未检测到课表".equals(ShadowToast.getTextOfLatestToast()));
        // Adding username and password as query parameters makes the stub server serve the
        // student's page. Importing that page finishes the activity.
        bridge.getForm(page(url + "?username=2017002&password=654321"));
        TestSupport.waitUntil(activity::isFinishing);
        assertEquals("导入成功，请认真核对是否正确", ShadowToast.getTextOfLatestToast());
        // Expected rows here are 4 courses and 16 * 3 + 8 = 56 CourseItems.
        assertImportedIsCurrent(activity, "示例学院", 4, 16 * 3 + 8);
    }

    @Test
    public void recreatedOrLeftScreensDropTheirRequests() throws Exception {
        TestSupport.server();
        // A TestScheduler runs its queued work only when it is advanced, so each request stays
        // pending until release(held) is called. This lets every step below change the screen
        // before the answer comes. The finally block's RxJavaPlugins.reset() clears the plugin
        // hooks so later tests do not inherit the held scheduler.
        TestScheduler held = TestSupport.holdBackground();
        try {
            // Rotation while the school list loads: one SchoolFragment is restored, and the
            // destroyed one's answer does not reach its view.
            ActivityController<ImportActivity> controller = Robolectric.buildActivity(ImportActivity.class).setup().recreate();
            ImportActivity activity = controller.get();
            // Exactly one fragment after recreate. A count of two would mean the school list
            // fragment was added again rather than only restored.
            assertEquals(1, activity.getSupportFragmentManager().getFragments().size());
            // Only now may the list request answer, so the three rows must appear in the recreated
            // activity's RecyclerView.
            TestSupport.release(held);
            RecyclerView schools = activity.findViewById(R.id.school_recyclerView);
            TestSupport.waitUntil(() -> schools.getChildCount() == 3);

            // Back from a school before its captcha arrives.
            schools.getChildAt(0).performClick();
            // Runs the click's fragment transaction at once, so the import fragment's views can be
            // found on the next line.
            activity.getSupportFragmentManager().executePendingTransactions();
            // This view is still visible because the captcha request is held; backing out now
            // leaves that request unanswered.
            assertEquals(View.VISIBLE, activity.findViewById(R.id.frag_import_pv_code).getVisibility());
            activity.getSupportFragmentManager().popBackStackImmediate();
            // The captcha answer is released only after the fragment has been popped. The test
            // fails if delivering it throws, and the fragment count must be back to the one list
            // fragment.
            TestSupport.release(held);
            assertEquals(1, activity.getSupportFragmentManager().getFragments().size());

            // Leaving the screen while a web page's timetable is being imported.
            schools.getChildAt(1).performClick();
            activity.getSupportFragmentManager().executePendingTransactions();
            ShadowWebView web = shadowOf((WebView) activity.findViewById(R.id.webView));
            ((WebViewFragment.MyJavaScriptInterface) web.getJavascriptInterface("HTMLOUT"))
                    .getForm(page(web.getLastLoadedUrl() + "?username=2017002&password=654321"));
            // The HTML import request is still held when the activity is destroyed. Releasing it
            // afterwards must not reach the destroyed screen, or this test throws.
            controller.pause().stop().destroy();
            TestSupport.release(held);
        } finally {
            RxJavaPlugins.reset();
        }
    }

    /**
     * Fetches the URL synchronously with a new OkHttpClient and returns the body text. The
     * try-with-resources closes the response.
     */
    private static String page(String url) throws Exception {
        try (Response page = new OkHttpClient().newCall(new Request.Builder().url(url).build()).execute()) {
            return page.body().string();
        }
    }

    /**
     * Builds a fresh ImportActivity and waits for the three-school list. It checks the third row's
     * label and that the row at position carries the expected name. It then clicks that row and
     * waits for the fragment count to reach two.
     */
    private static ImportActivity openSchool(int position, String name) throws Exception {
        ImportActivity activity = Robolectric.buildActivity(ImportActivity.class).setup().get();
        RecyclerView schools = activity.findViewById(R.id.school_recyclerView);
        TestSupport.waitUntil(() -> schools.getChildCount() == 3);
        assertEquals("示例职业学院 [待适配]",
                ((TextView) schools.getChildAt(2).findViewById(R.id.item_school_name)).getText().toString());
        View row = schools.getChildAt(position);
        assertEquals(name, ((TextView) row.findViewById(R.id.item_school_name)).getText().toString());
        row.performClick();
        TestSupport.waitUntil(() -> activity.getSupportFragmentManager().getFragments().size() == 2);
        return activity;
    }

    /**
     * Config's FORM_ID (default "1") must equal App.formId. The form under that id must carry the
     * expected name and own exactly the given numbers of Course and CourseItem rows.
     */
    private static void assertImportedIsCurrent(ImportActivity activity, String name, int courses, int items) {
        String formId = new Config(activity).get(Config.FORM_ID, "1");
        assertEquals(formId, App.formId);
        Form form = new Select().from(Form.class).where(Form_Table.formId.eq(formId)).querySingle();
        assertEquals(name, form.name);
        assertEquals(courses, new Select().from(Course.class).where(Course_Table.formId.eq(formId)).queryList().size());
        assertEquals(items, new Select().from(CourseItem.class).where(CourseItem_Table.formId.eq(formId)).queryList().size());
    }

    /**
     * Depth-first search of the view tree for a TextView whose text equals the given string.
     * contentEquals compares characters against the CharSequence, so styled text still matches.
     */
    private static boolean shows(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return true;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (shows(((ViewGroup) view).getChildAt(i), text)) return true;
            }
        }
        return false;
    }
}
