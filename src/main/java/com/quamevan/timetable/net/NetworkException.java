/*
 * A failure the server reported (status 0); its message is the server's text, which
 * Utils.showNetworkError shows as it is.
 */
package com.quamevan.timetable.net;

public class NetworkException extends RuntimeException {

    public NetworkException(String message) {
        super(message);
    }
}
