/*
 * A request body that carries the account (user name and password) with its data, sent as JSON.
 */
package com.quamevan.timetable.net.bean;

public class Request<T> {
    private String username;
    private String password;
    private T data;

    public Request(String username, String password, T data) {
        this.username = username;
        this.password = password;
        this.data = data;
    }
}
