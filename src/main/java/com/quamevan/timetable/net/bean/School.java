/*
 * A school the server can import from. type 0: its system is read with account, password and
 * captcha (ImportFragment); 1: its web page (url) is opened and its HTML sent to the server
 * (WebViewFragment), info tells the user how, and frame, when set, is the script expression
 * that yields the HTML of the frame holding the timetable; -1: not supported yet. Passed between
 * fragments as a Parcelable.
 */
package com.quamevan.timetable.net.bean;

import android.os.Parcel;
import android.os.Parcelable;

public class School implements Parcelable {
    private String name;
    private String url;
    private String code;
    private int type;
    private String info;
    private String frame;

    private School(Parcel in) {
        name = in.readString();
        url = in.readString();
        code = in.readString();
        type = in.readInt();
        info = in.readString();
        frame = in.readString();
    }

    public String getName() {
        return name;
    }

    public String getUrl() {
        return url;
    }

    public String getCode() {
        return code;
    }

    public int getType() {
        return type;
    }

    public String getInfo() {
        return info;
    }

    public String getFrame() {
        return frame;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeString(url);
        dest.writeString(code);
        dest.writeInt(type);
        dest.writeString(info);
        dest.writeString(frame);
    }

    public static final Creator<School> CREATOR = new Creator<School>() {
        @Override
        public School createFromParcel(Parcel in) {
            return new School(in);
        }

        @Override
        public School[] newArray(int size) {
            return new School[size];
        }
    };
}
