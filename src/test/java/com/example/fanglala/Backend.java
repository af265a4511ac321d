package com.example.fanglala;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.function.BooleanSupplier;

import backend.StubServer;

/**
 * Test helper: the one backend stand-in of the test run, with the app pointed at it, and a wait
 * that runs the main looper while the network answers.
 */
public final class Backend {
    private static StubServer server;

    private Backend() {
    }

    /**
     * Synchronized so that concurrent first calls start only one server. A failure to start is
     * rethrown unchecked.
     */
    public static synchronized StubServer server() {
        if (server == null) {
            try {
                server = new StubServer().start();
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
            // The app is pointed at the server through this property, set once when the server
            // starts.
            System.setProperty("fanglala.api", server.apiUrl());
        }
        return server;
    }

    /** Runs the main looper until the condition holds; fails after ten seconds. */
    public static void waitFor(String what, BooleanSupplier condition) {
        // Ten-second deadline. The looper is idled before each check, so pending main-thread work
        // runs even when the condition already holds.
        long end = System.currentTimeMillis() + 10_000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            try {
                // The 20 ms pause lets the server thread answer between idles.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
