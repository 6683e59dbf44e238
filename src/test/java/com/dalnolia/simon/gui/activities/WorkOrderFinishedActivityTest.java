/*
 * Exercises WorkOrderFinishedActivity for two plannings against the back office stub. The e-mail
 * dialog is given a malformed address and then a valid one; only the valid one may be shown, and
 * it is sent in a single table update. The first user then declines the signature with a reason,
 * which returns to the calendar and sends that reason. Next, a second user's customer signs in
 * WorkOrderSignatureActivity, whose pad gets one stroke before it is saved.
 */
package com.dalnolia.simon.gui.activities;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.dalnolia.R;
import com.dalnolia.app.AppPreferences;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import stubs.backoffice.BackOffice;

import static com.dalnolia.simon.gui.activities.OldInterface.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The e-mail edited (a wrong one refused), then finished without a signature and with one. */
@RunWith(RobolectricTestRunner.class)
public class WorkOrderFinishedActivityTest {
    private BackOffice bo;

    @After
    public void stop() { if (bo != null) bo.stop(); }

    @Test
    public void emailReasonAndSignature() throws Exception {
        bo = begin(1);
        WorkOrderFinishedActivity a = open(WorkOrderFinishedActivity.class, "PlanningId", 1L);
        // The first address has nothing after its at sign; the checks after the loop prove it was
        // neither shown nor sent.
        for (String email : new String[] { "smit@", "info@smit.example" }) {
            a.findViewById(R.id.editEmail).performClick();
            ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.email)).setText(email);
            press(YES);
        }
        assertEquals("info@smit.example", ((TextView) a.findViewById(R.id.emailValue)).getText().toString());
        assertTrue(bo.awaitReceived("UpdateTable", 10000).body.contains("info@smit.example"));
        // A single UpdateTable message shows that the refused address was never sent.
        assertEquals(1, bo.getReceived("UpdateTable").size());

        // the customer does not sign: a reason
        a.findViewById(R.id.btnApprove).performClick();
        // NO to the signing question leads to a dialog that asks for a reason instead.
        press(NO);
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.reasonValue)).setText("Customer left early");
        press(YES);
        assertEquals(PlanningCalendarActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        settle(2000);
        // The sent result must carry the reason after its fixed prefix.
        assertTrue(bo.getReceived("PlanningResult").toString().contains("CustomerDidNotWantToSignWithReason: Customer left early"));

        // Bram's customer signs
        bo.clearReceived();
        // The logged-in user is switched to 2 before planning 3 is opened.
        AppPreferences.setLoggedInUserId(2);
        WorkOrderFinishedActivity b = open(WorkOrderFinishedActivity.class, "PlanningId", 3L);
        b.findViewById(R.id.btnApprove).performClick();
        press(YES);
        press(YES); // the warning about rows not sent yet
        // open() first drops any start recorded by the approve step, then builds the signature
        // screen by hand.
        WorkOrderSignatureActivity s = open(WorkOrderSignatureActivity.class, "PlanningId", 3L);
        View pad = ((ViewGroup) s.findViewById(R.id.signatureLayoutAll)).getChildAt(0);
        long t = SystemClock.uptimeMillis();
        // One stroke from (20,20) to (120,60) over 100 ms.
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 20, 20, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 120, 60, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 120, 60, 0));
        pad.draw(new Canvas(Bitmap.createBitmap(480, 400, Bitmap.Config.ARGB_8888))); // the screen draws it
        // The save button must be enabled once the stroke has been drawn.
        assertTrue(s.findViewById(R.id.saveSignature).isEnabled());
        s.findViewById(R.id.saveSignature).performClick();
        press(YES);
        // After the signature arrives, the 1 s idle lets both signing statuses reach
        // PlanningResult.
        assertNotNull(bo.awaitReceived("SignatureClient", 10000));
        settle(1000);
        String results = bo.getReceived("PlanningResult").toString();
        assertTrue(results, results.contains("CustomerSignsWorkOrder") && results.contains("CustomerHasSignedTheWorkOrder"));
    }
}
