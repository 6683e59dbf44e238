/*
 * Survey rules are checked against a stubbed back office. SurveySetup.begin syncs the survey rows
 * and logs a user in, and SurveySetup.choose stores an answer the way the screens do. After each
 * answer, the tests read the result rows and the mandatory check again. Each test starts its own
 * back office, and stop shuts it down after the test.
 */
package com.dalnolia.app.dao;

import com.dalnolia.app.AppPreferences;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import stubs.backoffice.BackOffice;

import static org.junit.Assert.*;

/** The rules under jobs 29 and 30: follow-up questions, the mandatory check and completing a survey. */
@RunWith(RobolectricTestRunner.class)
public class SurveyOpTest {
    /**
     * This is null when begin failed before returning, which is why stop checks it before
     * stopping.
     */
    private BackOffice bo;

    @After
    public void stop() { if (bo != null) bo.stop(); }

    @Test
    public void followUpComesAndGoesWithTheAnswer() throws Exception {
        bo = SurveySetup.begin();
        // Before its bodies are loaded, survey 2 does not pass the mandatory check.
        assertFalse(SurveyResultOp.areMandatoryQuestionsAnswered(2));
        assertTrue(SurveyResultOp.loadSurveyBodies(2, 2));
        List<RowIdOp.RowData> rows = SurveyResultOp.getRowIdList(2);
        assertEquals(2, rows.size());
        // The first row's id is kept because that question is answered again after the row list
        // has changed.
        long q3 = rows.get(0).getRowId();
        // Option 1 with a text adds a follow-up row, so the list grows from 2 to 3 rows, and the
        // new row is left unanswered.
        SurveySetup.choose(q3, 1, "Slow");
        rows = SurveyResultOp.getRowIdList(2);
        assertEquals(3, rows.size());
        assertFalse(SurveyResultOp.areMandatoryQuestionsAnswered(2));
        SurveySetup.choose(rows.get(1).getRowId(), 0, "Be faster");
        assertTrue(SurveyResultOp.areMandatoryQuestionsAnswered(2));
        // Going back to option 0 without text removes the follow-up row again, and the check
        // passes without it.
        SurveySetup.choose(q3, 0, null);
        assertEquals(2, SurveyResultOp.getRowIdList(2).size());
        assertTrue(SurveyResultOp.areMandatoryQuestionsAnswered(2));
    }

    @Test
    public void completionNeedsAUserAndHappensOnce() throws Exception {
        bo = SurveySetup.begin();
        SurveyResultOp.loadSurveyBodies(1, 1);
        SurveySetup.choose(SurveyResultOp.getRowIdList(1).get(0).getRowId(), 0, null);
        // User id 0 means no one is logged in: completion is refused, and the survey keeps its two
        // result rows.
        AppPreferences.setLoggedInUserId(0);
        assertFalse(SurveyOp.performCompleteSurvey(1, null));
        assertFalse(SurveyOp.getRow(1).getIsCompleted());
        assertEquals(2, SurveyResultOp.getRowIdList(1).size());
        AppPreferences.setLoggedInUserId(2);
        assertTrue(SurveyOp.performCompleteSurvey(1, null));
        assertEquals(2, SurveyOp.getRow(1).getCompletionUserId());
        assertTrue(SurveyResultOp.getRowIdList(1).isEmpty());
        // Completing the same survey a second time fails, and so does completing the unknown
        // survey 99.
        assertFalse(SurveyOp.performCompleteSurvey(1, null));
        assertFalse(SurveyOp.performCompleteSurvey(99, null));
    }
}
