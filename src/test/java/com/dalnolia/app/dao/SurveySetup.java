package com.dalnolia.app.dao;

import android.os.Looper;

import com.dalnolia.BehindLicense;
import com.dalnolia.app.AppPreferences;
import com.dalnolia.app.common.CacheStore;
import com.dalnolia.app.tasks.SyncDataTask;

import stubs.backoffice.BackOffice;

import static org.robolectric.Shadows.shadowOf;

/** Survey tests begin behind the license, with the back office's rows synced and Anna logged in. */
public final class SurveySetup {
    private SurveySetup() { }

    public static BackOffice begin() throws Exception {
        BackOffice bo = BehindLicense.begin();
        BehindLicense.startUp();
        SyncDataTask.executeTask();
        long end = System.currentTimeMillis() + 60000;
        do {
            settle(100);
        } while (CacheStore.getWeak(SyncDataTask.class.getName(), null) != null && System.currentTimeMillis() < end);
        AppPreferences.setLoggedInUserId(1);
        return bo;
    }

    /** Lets posted work of the main looper run. */
    public static void settle(long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        do {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
            Thread.sleep(20);
        } while (System.currentTimeMillis() < end);
    }

    /** Stores the chosen possible answer (with its text, if any) as the survey screens do. */
    public static void choose(long resultId, int answer, String text) {
        SurveyResultOp.RowData row = SurveyResultOp.getRow(resultId);
        InfoReqOp.AnswerData option = row.getOriginalInfoReqData().getPossibleAnswers().get(answer);
        InfoReqOp.AnswerUserData given = new InfoReqOp.AnswerUserData();
        given.setOriginalText(option.getText());
        given.setOriginalExtKey(option.getExtKey());
        if (text != null) given.setUserData(new String[] { text });
        InfoReqOp.AnswerGiven answerGiven = new InfoReqOp.AnswerGiven(1);
        answerGiven.putAnswer(0, given);
        row.setInformationProvided(answerGiven.toXmlString(row.getOriginalInfoReqData().getQType()));
        if (!row.saveData(true)) throw new AssertionError("not saved");
    }
}
