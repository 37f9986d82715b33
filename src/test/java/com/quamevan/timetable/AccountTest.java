/*
 * The account: RegisterFragment registers with the mailed code (an empty code and a wrong
 * code are refused), LoginFragment logs in and writes the account to Config (a wrong
 * password is refused), and the forgotten-password page sets a new password that then logs in. A
 * recreated screen keeps one login page, and a page left mid-request gets no late answer.
 */
package com.quamevan.timetable;

import android.widget.EditText;
import android.widget.ViewSwitcher;

import com.quamevan.timetable.ui.activity.LoginActivity;
import com.quamevan.timetable.utility.Config;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.TestScheduler;
import stub.server.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class AccountTest {
    /**
     * Set only by the first test and read there through lastCode; the second test starts a server
     * without keeping it.
     */
    private StubServer server;

    @Test
    public void registerLogInAndResetPassword() throws Exception {
        // The returned StubServer is kept so that lastCode can later fetch the code it issued for
        // an address.
        server = TestSupport.server();
        // The nanoTime suffix keeps this address apart from any other address used against the
        // same server.
        String email = "user" + System.nanoTime() + "@example.com";

        // codePage returns with the ViewSwitcher on its second child, where a code has already
        // been requested for the address, so confirm can submit at once.
        LoginActivity register = codePage(R.id.frag_login_register, email);
        // An empty code is refused with "请输入验证码", and the page stays open so the same activity is
        // reused.
        confirm(register, "", "secret1");
        assertEquals("请输入验证码", ShadowToast.getTextOfLatestToast());
        // "12345" is not the issued code, so the server's refusal shows "验证码错误" and the activity
        // still does not finish.
        confirm(register, "12345", "secret1");
        assertEquals("验证码错误", ShadowToast.getTextOfLatestToast());
        // Only the code that the server last issued for this address completes registration, after
        // which the activity finishes.
        confirm(register, server.lastCode(email), "secret1");
        // Waiting on isFinishing rather than asserting at once lets the registration request
        // complete before the toast is read.
        TestSupport.waitUntil(register::isFinishing);
        assertEquals("注册成功", ShadowToast.getTextOfLatestToast());

        // Each logIn call builds a fresh LoginActivity, so the refused attempt leaves nothing
        // behind for the next one.
        assertEquals("密码错误", logIn(email, "wrong"));
        assertEquals("登录成功", logIn(email, "secret1"));
        // Config is read through any context; the keys checked here are those written by the
        // successful login, and the username stored is the email itself.
        Config config = new Config(register);
        assertTrue(config.get("isLogin", false));
        assertEquals(email, config.get("email", ""));
        assertEquals(email, config.get("username", ""));

        // The forgotten-password link reaches the same code page, which requests a new code, so
        // lastCode now returns that newer one.
        LoginActivity forgot = codePage(R.id.frag_login_forget, email);
        confirm(forgot, server.lastCode(email), "secret2");
        TestSupport.waitUntil(forgot::isFinishing);
        assertEquals("修改密码成功", ShadowToast.getTextOfLatestToast());
        // After the reset the old password is refused and only the new one logs in.
        assertEquals("密码错误", logIn(email, "secret1"));
        assertEquals("登录成功", logIn(email, "secret2"));
        // The stored password is the one from the latest successful login, so it now holds
        // secret2.
        assertEquals("secret2", config.get("password", ""));
    }

    @Test
    public void recreatedOrLeftPagesDropTheirRequests() throws Exception {
        // The server is started but not kept; the register button's request below still needs it
        // to exist.
        TestSupport.server();
        // recreate() tears the activity down and rebuilds it from saved state; exactly one
        // fragment afterwards shows the login page was restored and not added a second time.
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().recreate().get();
        assertEquals(1, activity.getSupportFragmentManager().getFragments().size());

        // Back to the login page while the code is being sent.
        TestScheduler held = TestSupport.holdBackground();
        // While held, background work queued by the click waits until release, which gives a
        // window to leave the page mid-request.
        try {
            activity.findViewById(R.id.frag_login_register).performClick();
            // executePendingTransactions makes the register fragment's views exist before
            // findViewById looks them up.
            activity.getSupportFragmentManager().executePendingTransactions();
            ((EditText) activity.findViewById(R.id.register_et_email)).setText("user" + System.nanoTime() + "@example.com");
            // Clearing earlier toasts means any toast seen after release can only come from the
            // dropped request.
            ShadowToast.reset();
            activity.findViewById(R.id.register_btn).performClick();
            // popBackStackImmediate removes the register page before the held request has
            // answered.
            activity.getSupportFragmentManager().popBackStackImmediate();
            // Releasing now delivers the answer after the page is gone, and no toast is the proof
            // that the page dropped it.
            TestSupport.release(held);
            assertNull(ShadowToast.getTextOfLatestToast());
        } finally {
            // Resetting RxJavaPlugins in finally clears the scheduler hooks even when an assertion
            // fails, so the held scheduler cannot reach later tests.
            RxJavaPlugins.reset();
        }
    }

    /** Opens the register or forgotten-password page and sends the code to email. */
    private LoginActivity codePage(int link, String email) throws Exception {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        activity.findViewById(link).performClick();
        // The page change on the click is not immediate, so the test waits until the register
        // button exists before filling the email.
        TestSupport.waitUntil(() -> activity.findViewById(R.id.register_btn) != null);
        ((EditText) activity.findViewById(R.id.register_et_email)).setText(email);
        activity.findViewById(R.id.register_btn).performClick();
        ViewSwitcher pages = activity.findViewById(R.id.register_viewSwitcher);
        // Child 1 of the switcher is the code and password page, which shows only once the code
        // request has answered.
        TestSupport.waitUntil(() -> pages.getDisplayedChild() == 1);
        return activity;
    }

    /**
     * The same register_btn that sent the code now submits code and password, because the switcher
     * is on its second page.
     */
    private void confirm(LoginActivity activity, String code, String password) throws Exception {
        // Resetting first stops the wait below from being met by the toast of an earlier attempt.
        ShadowToast.reset();
        ((EditText) activity.findViewById(R.id.register_et_code)).setText(code);
        ((EditText) activity.findViewById(R.id.register_et_password)).setText(password);
        activity.findViewById(R.id.register_btn).performClick();
        // Any toast ends the wait, whether success or refusal, and the caller checks the text.
        TestSupport.waitUntil(() -> ShadowToast.getTextOfLatestToast() != null);
    }

    /** Logs in on a fresh LoginActivity and returns the toast it shows. */
    private String logIn(String email, String password) throws Exception {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ShadowToast.reset();
        ((EditText) activity.findViewById(R.id.frag_login_et_email)).setText(email);
        ((EditText) activity.findViewById(R.id.frag_login_et_password)).setText(password);
        activity.findViewById(R.id.frag_login_btn).performClick();
        // The login answer arrives asynchronously, so the method waits for a toast before
        // returning its text.
        TestSupport.waitUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        return ShadowToast.getTextOfLatestToast();
    }
}
