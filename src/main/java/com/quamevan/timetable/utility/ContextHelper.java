/*
 * Holds the application Context that App.onCreate hands over, so static helpers, adapters and the
 * widget services can resolve colours and drawables, look up resource ids by name and read the
 * installed version code without a Context of their own. getContext stays null until setContext
 * has run.
 */
package com.quamevan.timetable.utility;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.support.annotation.ColorRes;
import android.support.annotation.DrawableRes;
import android.support.v4.content.ContextCompat;

public class ContextHelper {
    @SuppressLint("StaticFieldLeak")
    private static Context context;

    public static void setContext(Context context) {
        ContextHelper.context = context;
    }

    public static Context getContext() {
        return context;
    }

    /**
     * Returns the resolved ARGB value, not the resource id.
     */
    public static int getColor(@ColorRes int id) {
        return ContextCompat.getColor(context, id);
    }

    public static Drawable getDrawable(@DrawableRes int id) {
        return ContextCompat.getDrawable(context, id);
    }

    /**
     * Drawable resource id for a name such as "bg_color3_2"; 0 when there is no such drawable.
     */
    public static int getDrawable(String name) {
        return getIdentifier(name, "drawable");
    }

    /**
     * View id resource for a name such as "week_date_1"; 0 when there is no such id.
     */
    public static int getId(String name) {
        return getIdentifier(name, "id");
    }

    /**
     * Layout resource id for a name such as "widget_box_2"; 0 when there is no such layout.
     */
    public static int getLayout(String name) {
        return getIdentifier(name, "layout");
    }

    /**
     * versionCode of the installed package, or 0 if the package manager does not know it.
     */
    @SuppressWarnings("deprecation")
    public static int getVersionCode() {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }

    private static int getIdentifier(String name, String type) {
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }
}
