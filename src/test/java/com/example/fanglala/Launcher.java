package com.example.fanglala;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

/**
 * The start command (`mvn -q test-compile exec:java`): runs StartApp, which plays the host's part
 * under Robolectric.
 */
public class Launcher {
    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(StartApp.class);
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        // Exit code 1 on any failed test lets the start command itself report the run as failed.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }
}
