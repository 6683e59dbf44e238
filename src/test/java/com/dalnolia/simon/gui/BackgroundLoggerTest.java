/*
 * Checks the logger that runs in the background. It is started before the rolled files log.txt.1
 * to .3 exist, so it must pick up files that show up later. The test then waits until the back
 * office stub has LogInformation commands and all three files are gone. It also checks that the
 * file with content is sent as a whole LogEntry and that the empty one sends nothing.
 */
package com.dalnolia.simon.gui;

import com.dalnolia.app.Jobs;
import com.dalnolia.app.common.ConfigFileUtils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

import stubs.backoffice.BackOffice;

import static org.junit.Assert.*;

/** The logger started at launch sends each rolled-over log file as a LogInformation command. */
@RunWith(RobolectricTestRunner.class)
public class BackgroundLoggerTest {
    private BackOffice bo;

    @After
    public void stop() { BackgroundLogger.stop(); bo.stop(); }

    @Test
    public void rolledLogFilesReachTheBackOffice() throws Exception {
        bo = Jobs.begin();
        File logs = new File(ConfigFileUtils.getConfigFolder(), "Logs");
        logs.mkdirs();
        // Started before any file is written, so the wait below only passes if the logger notices
        // new files on its own.
        BackgroundLogger.initBackgroundLogger();
        File first = new File(logs, "log.txt.1"), second = new File(logs, "log.txt.2"), empty = new File(logs, "log.txt.3");
        Files.write(first.toPath(), "<LogDate>d1</LogDate><LogLevel>ERROR</LogLevel><LogDescription>first entry</LogDescription><LogStackTrace>\n  at a.b\n".getBytes());
        Files.write(second.toPath(), "<LogDate>d2</LogDate><LogLevel>WARN</LogLevel><LogDescription>second entry</LogDescription><LogStackTrace>\n".getBytes());
        // An empty file is dropped without a message.
        empty.createNewFile();
        // Waits for two messages and for all three files to be deleted, up to 30000 ms, so that
        // the count below is final.
        Jobs.until(30000, () -> bo.getReceived("LogInformation").size() >= 2 && !first.exists() && !second.exists() && !empty.exists());
        String sent = bo.getReceived("LogInformation").toString();
        // The entry is closed off with its end tags, and the newlines around "  at a.b" are
        // dropped from the stack trace.
        assertTrue(sent.contains("<LogEntry><LogDate>d1</LogDate><LogLevel>ERROR</LogLevel><LogDescription>first entry</LogDescription><LogStackTrace>  at a.b</LogStackTrace></LogEntry>"));
        assertTrue(sent.contains("second entry"));
        // Exactly two: the empty log.txt.3 is deleted without a message.
        assertEquals(2, bo.getReceived("LogInformation").size());
    }
}
