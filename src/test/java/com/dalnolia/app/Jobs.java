package com.dalnolia.app;

import com.dalnolia.AppStart;
import com.dalnolia.BehindLicense;

import stubs.backoffice.BackOffice;

import java.util.concurrent.Callable;

import static org.junit.Assert.assertTrue;

/** Test support of the start-up jobs: behind the license check, and idling while async work runs. */
public final class Jobs {
    private Jobs() { }

    /** BehindLicense.begin (it writes the config file where ConfigFileUtils reads it). */
    public static BackOffice begin() throws Exception {
        return BehindLicense.begin();
    }

    public static void settle(long millis) throws InterruptedException {
        AppStart.settle(millis);
    }

    /** Settles until the condition holds; fails after the given time. */
    public static void until(long millis, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            settle(100);
        }
    }
}
