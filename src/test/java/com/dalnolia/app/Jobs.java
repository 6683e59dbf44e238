package com.dalnolia.app;

import android.os.Looper;

import com.dalnolia.BehindLicense;
import com.dalnolia.app.common.CacheStore;
import com.dalnolia.app.common.ConfigFileUtils;

import stubs.backoffice.BackOffice;

import java.time.Duration;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Test support of the start-up jobs: the config file where the app reads it, and idling while async work runs. */
public final class Jobs {
    private Jobs() { }

    /**
     * BehindLicense.begin, then the config file written where ConfigFileUtils reads it: under
     * Robolectric the public "Simon" folder is not below getExternalStorageDirectory().
     */
    public static BackOffice begin() throws Exception {
        BackOffice bo = BehindLicense.begin();
        bo.writeConfigFile(ConfigFileUtils.getConfigFolder().getParentFile());
        CacheStore.remove("ConfigFileUtils.configLoaded");
        return bo;
    }

    public static void settle(long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        do {
            // Posts with a delay are due only once the looper's clock moves on.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
        } while (System.currentTimeMillis() < end);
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
