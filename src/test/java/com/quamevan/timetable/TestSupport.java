/*
 * Shared by the tests: starts the stand-in server once and points the app at it, waits for the
 * app's RxJava work to come back to the main looper, or holds that work back until a test lets it
 * run.
 */
package com.quamevan.timetable;

import android.os.Looper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.TestScheduler;

import stub.server.StubServer;

import static org.robolectric.Shadows.shadowOf;

public final class TestSupport {
    private static StubServer server;
    private static final List<Throwable> crashes = new ArrayList<>();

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

    /**
     * Holds the app's background RxJava work (io, computation and new threads) until release runs
     * it; RxJavaPlugins.reset() ends the hold. An exception that a callback throws, which would end
     * the app, is kept for release to report.
     */
    public static TestScheduler holdBackground() {
        TestScheduler held = new TestScheduler();
        crashes.clear();
        RxJavaPlugins.setErrorHandler(crashes::add);
        RxJavaPlugins.setIoSchedulerHandler(scheduler -> held);
        RxJavaPlugins.setComputationSchedulerHandler(scheduler -> held);
        RxJavaPlugins.setNewThreadSchedulerHandler(scheduler -> held);
        return held;
    }

    /** Runs the held work, its delays included, then what it handed to the main looper. */
    public static void release(TestScheduler held) {
        held.advanceTimeBy(5, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
        if (!crashes.isEmpty()) throw new AssertionError("the app crashed", crashes.get(0));
    }
}
