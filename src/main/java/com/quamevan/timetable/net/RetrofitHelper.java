/*
 * Builds the Retrofit client for the app's server. The base URL is read from the Java system
 * property "timetable.server" on every call, defaulting to the server's own address; calls return
 * RxJava 2 Observables and JSON bodies are read with Gson.
 */
package com.quamevan.timetable.net;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

public class RetrofitHelper {

    /** The one place that names the server; UpdateDialog and ImportFragment use it too. */
    public static String baseUrl() {
        return System.getProperty("timetable.server", "http://203.0.113.10/timetable/");
    }

    public Retrofit getInstance() {
        return new Retrofit.Builder()
                .baseUrl(baseUrl())
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .addConverterFactory(GsonConverterFactory.create())
                .build();
    }
}
