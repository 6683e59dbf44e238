/*
 * Hosts WorkOrderSurveyFragment for survey 1 in a bare FragmentActivity, with SurveySetup
 * providing data and the back-office stub. With only the optional remark answered, the status icon
 * has no click listener. Once the mandatory answer is set and the fragment is told the data
 * changed, clicking the icon and confirming sends one AnswerToInformationRequest per result. The
 * last of these is marked IsLastRow 1. The survey is then completed and its result rows are
 * removed. status takes the icon from the first row of the survey grid.
 */
package com.dalnolia.app.gui.fragments.workOrder;

import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.dalnolia.R;
import com.dalnolia.app.dao.RowIdOp;
import com.dalnolia.app.dao.SurveyOp;
import com.dalnolia.app.dao.SurveyResultOp;
import com.dalnolia.app.dao.SurveySetup;
import com.dalnolia.app.gui.dialogs.DialogAlertFragment;
import com.dalnolia.app.gui.fragments.workOrder.interfaces.IOnWorkOrderAction;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import stubs.backoffice.BackOffice;

import static org.junit.Assert.*;

/** A survey whose mandatory questions are answered is sent from its status icon. */
@RunWith(RobolectricTestRunner.class)
public class WorkOrderSurveyFragmentTest {
    /**
     * Back-office stub returned by begin and stopped after the test.
     */
    private BackOffice bo;

    @After
    public void stop() { if (bo != null) bo.stop(); }

    @Test
    public void completedSurveySendsOneAnswerPerResult() throws Exception {
        bo = SurveySetup.begin();
        SurveyResultOp.loadSurveyBodies(1, 1);
        // Index 0 is the mandatory question and index 1 the optional remark, as the test uses
        // them.
        List<RowIdOp.RowData> results = SurveyResultOp.getRowIdList(1);
        // only the optional remark is answered: the mandatory question is left empty
        SurveySetup.choose(results.get(1).getRowId(), 0, "All fine");
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        WorkOrderSurveyFragment fragment = WorkOrderSurveyFragment.newInstance(1, null);
        // commitNow attaches the fragment at once, so its views exist before the wait.
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        SurveySetup.settle(200);
        // Without a listener the icon cannot send a survey whose mandatory question is empty.
        assertFalse(status(host).hasOnClickListeners());

        SurveySetup.choose(results.get(0).getRowId(), 0, null);
        // The answer was written outside the fragment, so it is told the data changed before the
        // icon is checked again.
        fragment.notifyChild(IOnWorkOrderAction.WoActionType.NotifyDataChanged, null);
        SurveySetup.settle(200);
        status(host).performClick();
        SurveySetup.settle(200);
        DialogAlertFragment confirm = (DialogAlertFragment) fragment.getChildFragmentManager().findFragmentByTag(DialogAlertFragment.class.getName());
        confirm.getDialogPositiveButton().performClick();
        assertNotNull(bo.awaitReceived("AnswerToInformationRequest", 20000));
        // The first message is awaited above; this waits up to 50 settles of 100 for the second.
        for (int i = 0; i < 50 && bo.getReceived("AnswerToInformationRequest").size() < 2; i++) SurveySetup.settle(100);
        List<BackOffice.Received> sent = bo.getReceived("AnswerToInformationRequest");
        assertEquals(2, sent.size());
        String all = sent.get(0).body + sent.get(1).body;
        assertTrue(all.contains("Q1Y") && all.contains("All fine"));
        // The first message carries IsLastRow 0 and the second 1, so only the final answer closes
        // the send.
        assertTrue(sent.get(0).body.contains("<IsLastRow>0</IsLastRow>") && sent.get(1).body.contains("<IsLastRow>1</IsLastRow>"));
        assertTrue(SurveyOp.getRow(1).getIsCompleted());
        // After sending, no result rows remain for survey 1.
        assertTrue(SurveyResultOp.getRowIdList(1).isEmpty());
    }

    /**
     * The first child of the view tagged Status.Status in the grid's first row.
     */
    static View status(FragmentActivity host) {
        RecyclerView grid = host.findViewById(R.id.surveyList);
        return ((android.view.ViewGroup) grid.getChildAt(0).findViewWithTag("Status.Status")).getChildAt(0);
    }
}
