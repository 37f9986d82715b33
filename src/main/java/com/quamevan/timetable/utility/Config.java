/*
 * Wraps one private SharedPreferences file named "preferences" and defines the key names the app
 * stores in it. Each instance opens the file and one Editor in its constructor. The get overloads
 * read a value with a default chosen by the caller. Every set, delete and clearAll call puts its
 * change through that Editor and commits it synchronously before returning, so nothing stays
 * pending between calls. An instance holds no other state, so callers such as Utils create a fresh
 * Config for each read or write.
 */
package com.quamevan.timetable.utility;

import android.content.Context;
import android.content.SharedPreferences;

public class Config {
    public static final String ENABLE_FUTURE = "enableFuture";
    public static final String ENABLE_PANE = "enablePane";
    public static final String ENABLE_WEEKEND = "enableWeekend";

    public static final String ENABLE_WIDGET_TOP = "enableWidgetTop";
    public static final String ENABLE_WIDGET_BOTTOM = "enableWidgetBottom";
    public static final String ENABLE_WIDGET_LAUNCH = "enableWidgetLaunch";

    public static final String ENABLE_CLASSTIME = "enableClassTime";
    public static final String ENABLE_NEXTWEEK = "enableNextWeek";
    public static final String SHOW_BREAKTIME = "showBreakTime";
    public static final String WIDGET_SIZE = "widgetSize";
    public static final String WIDGET_STYLE = "widgetStyle";

    public static final String HEADER_WHITE = "headerWhite";
    /**
     * Week number the user declared; Utils.setNumOfWeeks writes it together with SET_TIME, and
     * getNumOfWeeks counts forward from the pair.
     */
    public static final String SET_WEEK = "setWeek";
    /**
     * Milliseconds since the epoch at which SET_WEEK was stored, written as a long, so it must be
     * read with a long default.
     */
    public static final String SET_TIME = "setTime";
    /**
     * Utils.setCtvHeightAdaptive writes a per-section height in dp here.
     */
    public static final String CTV_HEIGHT = "ctvHeight";
    public static final String CTV_HEIGHT_ADAPTIVE = "ctvAdaptive";
    public static final String VERSION_CODE = "versionCode";

    public static final String CTV_SIZE = "ctvSize";
    public static final String CTV_ALPHA = "ctvAlpha";
    public static final String BG_ALPHA = "bgAlpha";
    public static final String WIDGET_ALPHA = "widgetAlpha";

    /**
     * Read once in App.onCreate with default "1". Widgets look up their own form id under their
     * numeric widget id as the key, not under this one.
     */
    public static final String FORM_ID = "formId";
    public static final String WELCOME = "welcome";

    public static final String EMAIL = "email";
    public static final String USERNAME = "username";
    public static final String PASSWORD = "password";
    public static final String ISLOGIN = "isLogin";

    /**
     * Sixteen numbered keys, 1 to 16, with a parallel SUMMERTIME set below; callers build or pick
     * the key by its number.
     */
    public static final String CLASSTIME_1 = "classTime_1";
    public static final String CLASSTIME_2 = "classTime_2";
    public static final String CLASSTIME_3 = "classTime_3";
    public static final String CLASSTIME_4 = "classTime_4";
    public static final String CLASSTIME_5 = "classTime_5";
    public static final String CLASSTIME_6 = "classTime_6";
    public static final String CLASSTIME_7 = "classTime_7";
    public static final String CLASSTIME_8 = "classTime_8";
    public static final String CLASSTIME_9 = "classTime_9";
    public static final String CLASSTIME_10 = "classTime_10";
    public static final String CLASSTIME_11 = "classTime_11";
    public static final String CLASSTIME_12 = "classTime_12";
    public static final String CLASSTIME_13 = "classTime_13";
    public static final String CLASSTIME_14 = "classTime_14";
    public static final String CLASSTIME_15 = "classTime_15";
    public static final String CLASSTIME_16 = "classTime_16";

    public static final String SUMMERTIME_1 = "summerTime_1";
    public static final String SUMMERTIME_2 = "summerTime_2";
    public static final String SUMMERTIME_3 = "summerTime_3";
    public static final String SUMMERTIME_4 = "summerTime_4";
    public static final String SUMMERTIME_5 = "summerTime_5";
    public static final String SUMMERTIME_6 = "summerTime_6";
    public static final String SUMMERTIME_7 = "summerTime_7";
    public static final String SUMMERTIME_8 = "summerTime_8";
    public static final String SUMMERTIME_9 = "summerTime_9";
    public static final String SUMMERTIME_10 = "summerTime_10";
    public static final String SUMMERTIME_11 = "summerTime_11";
    public static final String SUMMERTIME_12 = "summerTime_12";
    public static final String SUMMERTIME_13 = "summerTime_13";
    public static final String SUMMERTIME_14 = "summerTime_14";
    public static final String SUMMERTIME_15 = "summerTime_15";
    public static final String SUMMERTIME_16 = "summerTime_16";

    public static final String FIRST_START = "firstStart";
    public static final String ISSUMMER = "isSummer";
    public static final String DATE = "date";

    private SharedPreferences pref;
    /**
     * One Editor is reused for the whole life of the instance; every setter commits straight after
     * its put.
     */
    private SharedPreferences.Editor editor;

    public Config(Context context){
        pref = context.getSharedPreferences("preferences", Context.MODE_PRIVATE);
        editor = pref.edit();
    }

    /**
     * The overload is chosen by the static type of the default: "1" selects String, 1 int, 1L
     * long, 1f float. SharedPreferences throws ClassCastException if the stored value has a
     * different type.
     */
    public String get(String key, String defaultValue) {
        return pref.getString(key, defaultValue);
    }

    public int get(String key, int defaultValue) {
        return pref.getInt(key, defaultValue);
    }

    public float get(String key, float defaultValue) {
        return pref.getFloat(key, defaultValue);
    }

    public long get(String key, long defaultValue) {
        return pref.getLong(key, defaultValue);
    }

    /**
     * Returns a boxed Boolean, which Java unboxes when it is used in a condition.
     */
    public Boolean get(String key, boolean defaultValue) {
        return pref.getBoolean(key, defaultValue);
    }

    /**
     * commit writes to disk on the calling thread before returning.
     */
    public void set(String key, String value) {
        editor.putString(key, value);
        editor.commit();
    }

    public void set(String key, int value) {
        editor.putInt(key, value);
        editor.commit();
    }

    public void set(String key, long value) {
        editor.putLong(key, value);
        editor.commit();
    }

    public void set(String key, float value) {
        editor.putFloat(key, value);
        editor.commit();
    }

    public void set(String key, boolean value) {
        editor.putBoolean(key, value);
        editor.commit();
    }

    /**
     * Removing a key that is absent leaves the file unchanged, but commit still runs.
     */
    public void delete(String key){
        editor.remove(key);
        editor.commit();
    }

    /**
     * Erases every key in the file, including login fields, timetable ids and week settings.
     */
    public void clearAll(){
        editor.clear();
        editor.commit();
    }
}
