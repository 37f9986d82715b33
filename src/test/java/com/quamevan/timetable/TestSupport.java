/*
 * Shared by the tests: starts the stand-in server once and points the app at it, and waits for
 * the app's RxJava work to come back to the main looper.
 */
package com.quamevan.timetable;

import android.os.Looper;

import java.time.Duration;
import java.util.concurrent.Callable;

import stub.server.StubServer;

import static org.robolectric.Shadows.shadowOf;

public final class TestSupport {
    private static StubServer server;

    private TestSupport() {
    }

    public static StubServer server() throws Exception {
        if (server == null) {
            server = new StubServer(0);
            server.start();
        }
        System.setProperty("timetable.server", server.baseUrl());
        return server;
    }

    /** Runs the main looper (its clock too) until the condition holds, for 20 s at most. */
    public static void waitUntil(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting");
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
        }
    }
}
