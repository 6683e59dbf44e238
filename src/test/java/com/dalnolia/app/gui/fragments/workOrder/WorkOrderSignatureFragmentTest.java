/*
 * One test checks the finish button's guards on the summary of a work order stopped as finished.
 * With signing chosen but nothing drawn, finishing shows the signed warning and stays on the
 * summary. After switching to no signature, it also stays until the name of the person refusing
 * and a reason are filled. Then it sends the reason in a PlanningResult and the name as an
 * UpdateTable. No signature and no CustomerSignsWorkOrder result are sent.
 */
package com.dalnolia.app.gui.fragments.workOrder;

import android.widget.EditText;

import com.dalnolia.R;
import com.dalnolia.app.gui.dialogs.DialogAlertFragment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.*;

/** The customer refuses to sign and a remark says why; without either, finishing is refused. */
@RunWith(RobolectricTestRunner.class)
public class WorkOrderSignatureFragmentTest {
    private WorkOrderAtHand w;

    @After
    public void stop() { if (w != null) w.stop(); }

    @Test
    public void refusalNeedsARemark() throws Exception {
        w = WorkOrderAtHand.begin();
        // Surveys are answered so mandatory surveys do not block the stop as finished.
        WorkOrderAtHand.answerSurveys(1, 2);
        WorkOrderAtHand.stop(w.open(1), R.id.rbFinish);
        WorkOrderMainFragment summary = w.main();
        WorkOrderSignatureFragment signature = WorkOrderAtHand.block(summary, R.string.App_WorkOrderSideBar_Signature);
        WorkOrderFinishFragment finish = WorkOrderAtHand.block(summary, R.string.App_WorkOrderSideBar_FinishWorkOrder);

        // "signs" is chosen but nothing drawn: a warning, and nothing is reported
        WorkOrderAtHand.click(finish.getView().findViewById(R.id.btnFinish));
        DialogAlertFragment warning = WorkOrderAtHand.dialog(summary.getChildFragmentManager(), DialogAlertFragment.class.getName());
        // The message is compared with the string resource, so the check holds in any app
        // language.
        assertEquals(summary.getString(R.string.App_WorkOrderFragment_FinishSignatureWarningMessageSigned), warning.getDialogMessage().getText().toString());
        WorkOrderAtHand.click(warning.getDialogPositiveButton());
        assertSame(summary, w.main());

        WorkOrderAtHand.click(signature.getView().findViewById(R.id.rbNoSign));
        WorkOrderAtHand.click(finish.getView().findViewById(R.id.btnFinish));
        // Refusal without name or reason: the summary must still be the main screen.
        assertSame(summary, w.main());
        ((EditText) signature.getView().findViewById(R.id.etNameOfNotSigner)).setText("Jan Smit");
        ((EditText) signature.getView().findViewById(R.id.etReasonNoSignature)).setText("Left before the end");
        WorkOrderAtHand.click(finish.getView().findViewById(R.id.btnFinish));

        // The reason follows the fixed prefix CustomerDidNotWantToSignWithReason in the planning
        // result.
        assertNotNull(w.sent("PlanningResult", "CustomerDidNotWantToSignWithReason: Left before the end"));
        // The name of the person refusing is written to the SignedBy field of the work order.
        assertNotNull(w.sent("UpdateTable", "<Name>SignedBy</Name><Value>Jan Smit</Value>"));
        assertTrue(w.bo.getReceived("SignatureClient").isEmpty());
        assertFalse(w.bo.getReceived("PlanningResult").toString().contains("CustomerSignsWorkOrder"));
    }
}
