/*
 * Tests the outbox sender, which posts queued MASend rows to the back-office stub. Each queue call
 * stores a message, and each send starts the task and then waits 3 seconds. Sent rows are marked
 * sent; a message the stub refuses keeps its response text, stays unsent, and holds back every
 * message queued after it. A later send tries the refused message again.
 */
package com.dalnolia.app.tasks;

import com.dalnolia.app.dao.DateOp;
import com.dalnolia.app.dao.MaSendOp;
import com.dalnolia.app.dao.SurveySetup;
import com.dalnolia.app.messages.MASendDAO;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;
import java.util.Date;

import stubs.backoffice.BackOffice;

import static org.junit.Assert.*;

/** The outbox sender posts queued messages in order, marks them sent, and keeps a refused one (and what follows) for later. */
@RunWith(RobolectricTestRunner.class)
public class MASendAsyncTaskTest {
    private BackOffice bo;

    @After
    public void stop() { if (bo != null) bo.stop(); }

    private long queue(String message) {
        assertTrue(MaSendOp.insertMASendRow(message, new Date()));
        // Returns the id of the first row of the display list, which the test uses as the row just
        // queued.
        return MaSendOp.getRowIdListForDisplay(true).get(0).getRowId();
    }

    private void send() throws Exception {
        MASendAsyncTask.startMASendAsyncTask();
        // The task runs in the background, so a fixed 3-second wait lets it finish.
        SurveySetup.settle(3000);
    }

    @Test
    public void sendsQueueAndKeepsRefusedMessage() throws Exception {
        bo = SurveySetup.begin();
        // A first send clears what setup queued, so the counts below cover only this test's
        // messages.
        send();
        bo.clearReceived();
        String now = DateOp.toXmlString(new Date());
        long travel = queue(MASendDAO.composePlanningResultInformationXMLMessage(now, "StartTravel", 1, 0, 1, ""));
        long arrived = queue(MASendDAO.composePlanningResultInformationXMLMessage(now, "ArrivedLocation", 2, 0, 2, ""));
        send();
        assertEquals(2, bo.getReceived("PlanningResult").size());
        assertTrue(MaSendOp.getRow(travel).isSent() && MaSendOp.getRow(arrived).isSent());
        assertEquals(0, MaSendOp.countUnsentRows());

        // The table content is unclosed XML, which the back office refuses.
        long broken = queue(MASendDAO.composeUpdateTableMessage(now, Collections.singletonList("<Planning><Row>"), null));
        long after = queue(MASendDAO.composePlanningResultInformationXMLMessage(now, "WorkOnWorkOrder", 1, 0, 1, ""));
        send();
        assertEquals(1, bo.getReceived("UpdateTable").size());
        // The refusal text is kept on the row as its response.
        assertTrue(MaSendOp.getRow(broken).getWcfResponse(), MaSendOp.getRow(broken).getWcfResponse().contains("not valid XML"));
        assertFalse(MaSendOp.getRow(broken).isSent());
        // Still 2 PlanningResult messages: the message queued after the refused one was not
        // posted.
        assertEquals("stops at the refused message", 2, bo.getReceived("PlanningResult").size());
        // Both the refused message and the one after it remain unsent.
        assertEquals(2, MaSendOp.countUnsentRows());
        send();
        assertEquals("tried again", 2, bo.getReceived("UpdateTable").size());
        // A second refusal still holds back the later message.
        assertFalse(MaSendOp.getRow(after).isSent());
    }
}
