/*
 * The update check: SettingActivity's check_update row opens UpdateDialog, which says the
 * app is up to date when the server's versionCode equals the installed one (24), and shows the
 * new version and its log when the installed one is older; without a server it says so.
 */
package com.quamevan.timetable;

import android.app.Dialog;
import android.view.View;
import android.widget.TextView;

import com.quamevan.timetable.ui.activity.SettingActivity;
import com.quamevan.timetable.ui.dialog.UpdateDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.net.ServerSocket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class UpdateCheckTest {

    @Test
    public void upToDateThenNewVersionWhenInstalledIsOlder() throws Exception {
        TestSupport.server();
        SettingActivity setting = Robolectric.buildActivity(SettingActivity.class).setup().get();
        Dialog dialog = check(setting);
        assertEquals("当前已是最新版本", text(dialog, R.id.updateDialog_info));
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.updateDialog_complete).getVisibility());
        assertEquals(View.GONE, dialog.findViewById(R.id.updateDialog_scrollView).getVisibility());
        dialog.findViewById(R.id.updateDialog_btnSure).performClick();
        assertTrue(!dialog.isShowing());

        shadowOf(setting.getPackageManager()).getInternalMutablePackageInfo(setting.getPackageName()).versionCode = 23;
        dialog = check(setting);
        assertEquals("检查到新的版本", text(dialog, R.id.updateDialog_info));
        assertEquals("版本号: 4.0.6", text(dialog, R.id.updateDialog_version));
        assertTrue(text(dialog, R.id.updateDialog_log).startsWith("1. "));
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.updateDialog_scrollView).getVisibility());

        // No server listening: the dialog says so.
        int port;
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        System.setProperty("timetable.server", "http://127.0.0.1:" + port + "/timetable/");
        assertEquals("请检查网络设置", text(check(setting), R.id.updateDialog_info));
        TestSupport.server();
    }

    /** Taps the check_update row and waits until the dialog has the server's answer. */
    private Dialog check(SettingActivity setting) throws Exception {
        setting.findViewById(R.id.check_update).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof UpdateDialog && dialog.isShowing());
        TestSupport.waitUntil(() -> dialog.findViewById(R.id.updateDialog_pv).getVisibility() == View.GONE);
        return dialog;
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }
}
