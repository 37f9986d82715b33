/*
 * Stand-in for com.jaeger.library.StatusBarUtil, which no registry here serves. Written from the
 * app's calls: setTintColor(Activity, int) paints the status bar with the given colour (the app's
 * minSdk is 21, so Window.setStatusBarColor is always there).
 */
package com.jaeger.library;

import android.app.Activity;
import android.view.Window;
import android.view.WindowManager;

public class StatusBarUtil {

    public static void setTintColor(Activity activity, int color) {
        Window window = activity.getWindow();
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(color);
    }
}
