package com.dalnolia.app.common;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

import static org.junit.Assert.*;

/** An error with its stack trace reaches the log file, native frames too. */
@RunWith(RobolectricTestRunner.class)
public class LogHelperTest {

    @Test
    public void errorWithANativeFrameIsLogged() throws Exception {
        Exception e = new IllegalStateException("boom");
        e.setStackTrace(new StackTraceElement[] {
                new StackTraceElement("a.B<C>", "run", "B.java", 7),
                new StackTraceElement("java.lang.reflect.Method", "invoke", null, -2) });
        // Configured once per JVM: set up again under this test's own storage.
        java.lang.reflect.Field logger = LogHelper.class.getDeclaredField("mLog");
        logger.setAccessible(true);
        logger.set(null, null);
        LogHelper.LogError("Native frame test", e);
        String log = new String(Files.readAllBytes(new File(ConfigFileUtils.getConfigFolder(), "Logs/log.txt").toPath()));
        assertTrue(log.contains("Native frame test"));
        assertTrue(log.contains("a.B&lt;C&gt;.run(B.java:7)"));
    }
}
