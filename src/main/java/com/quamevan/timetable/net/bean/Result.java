/*
 * The server's reply: status 1 on success with data, 0 on failure with msg saying why.
 */
package com.quamevan.timetable.net.bean;

public class Result<T> {
    private int status;
    private String msg;
    private T data;

    public int getStatus() {
        return status;
    }

    public String getMsg() {
        return msg;
    }

    public T getData() {
        return data;
    }
}
