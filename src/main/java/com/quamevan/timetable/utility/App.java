/*
 * On process start, gives ContextHelper the application Context, starts DBFlow, and loads the
 * selected timetable id from Config (default "1") into the static formId; the other statics are
 * process-wide state shared by other classes.
 */
package com.quamevan.timetable.utility;

import android.app.Application;

import com.raizlabs.android.dbflow.config.FlowManager;

public class App extends Application{
    public static boolean change_course = true;
    public static boolean change_bg = true;
    public static int toolbar_height = 0;
    public static String formId;
    public static final String ACTION_UPDATE  = "com.quamevan.timetable.UPDATE";
    public static final String ACTION_LAUNCH = "com.quamevan.timetable.LAUNCH";

    @Override
    public void onCreate() {
        super.onCreate();
        ContextHelper.setContext(getApplicationContext());
        FlowManager.init(this);

        formId = new Config(this).get(Config.FORM_ID, "1");
    }
}
