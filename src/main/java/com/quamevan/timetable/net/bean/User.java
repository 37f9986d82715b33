/*
 * The account the server returns on login.
 */
package com.quamevan.timetable.net.bean;

public class User {
    /**
     * Gson fills these by their field names, so the reply's JSON keys must be exactly email,
     * password and user_name.
     */
    private String email;
    private String password;
    private String user_name;

    public String getEmail() {
        return email;
    }

    public String getPassword() {
        return password;
    }

    public String getUser_name() {
        return user_name;
    }
}
