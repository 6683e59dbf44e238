/*
 * Tracks a time limit for a named action: construction starts the clock and setIsFinished marks
 * completion. getIsFinished returns true, with a logged warning, once the action is marked done or
 * the timeout has passed.
 */
package com.dalnolia.app.dao;

import com.dalnolia.app.common.LogHelper;

import java.util.concurrent.TimeUnit;

public class CountdownWatch {
    /**
     * The default applies unless the two-argument constructor gets a positive timeout.
     */
    private long mTimeoutInMilliseconds = 30000; // Give the action 30 seconds to complete unless defined differently
    private long mStartMilliseconds = 0;
    private boolean mActionIsFinished = false;
    private String mActionName = "COUNTDOWN";

    public CountdownWatch(String actionName)
    {
        if (actionName != null) {
            mActionName = actionName;
        }
        mStartMilliseconds = System.currentTimeMillis();
    }

    public String getActionName() {
        return mActionName;
    }

    /**
     * Delegates first, so the clock starts before the timeout is set; e.g. 45 seconds becomes
     * 45000 ms.
     */
    public CountdownWatch(String actionName, long timeoutInSeconds)
    {
        this(actionName);
        if (timeoutInSeconds > 0) {
            mTimeoutInMilliseconds = TimeUnit.MILLISECONDS.convert(timeoutInSeconds, TimeUnit.SECONDS);
        }
    }

    public boolean getIsFinished()
    {
        if (mActionIsFinished) {
            LogHelper.LogWarn(String.format("%s finished.", mActionName));
            return true;
        }

        long now = System.currentTimeMillis();
        // Math.abs makes a backwards clock change count as elapsed time.
        long timeDifference = Math.abs(now - mStartMilliseconds);
        if (timeDifference > mTimeoutInMilliseconds) {
            LogHelper.LogWarn(String.format("%s countdown expired.", mActionName));
            return true;
        }

        return false;
    }

    public void setIsFinished() {
        this.mActionIsFinished = true;
    }
}
