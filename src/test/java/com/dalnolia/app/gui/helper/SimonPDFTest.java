/*
 * Uses the side bar's PDF action on work order 2. The first press has the back-office stub serve
 * the PDF, which is written to the config folder and offered through an ACTION_VIEW intent of type
 * application/pdf. After the stub stops, a second press shows the failure dialog in the side bar's
 * child manager and starts no activity. Both waits poll the Robolectric main looper in steps of
 * 100 ms.
 */
package com.dalnolia.app.gui.helper;

import android.content.Intent;
import android.os.Environment;

import com.dalnolia.R;
import com.dalnolia.app.common.ConfigFileUtils;
import com.dalnolia.app.gui.dialogs.DialogAlertFragment;
import com.dalnolia.app.gui.fragments.workOrder.WorkOrderAtHand;
import com.dalnolia.app.gui.fragments.workOrder.WorkOrderMainFragment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.file.Files;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The side bar's PDF action fetches the work order's PDF from the back office and offers it to a viewer. */
@RunWith(RobolectricTestRunner.class)
public class SimonPDFTest {
    private WorkOrderAtHand w;

    @After
    public void stop() { if (w != null) w.stop(); }


    @Test
    public void pdfSavedAndOfferedThenAFailureShowsItsDialog() throws Exception {
        w = WorkOrderAtHand.begin();
        WorkOrderMainFragment wo = w.open(2);
        // one external storage, as on a device (Robolectric splits it in two)
        ShadowEnvironment.setExternalStorageDirectory(Environment.getExternalStoragePublicDirectory("Simon").getParentFile().toPath());
        WorkOrderAtHand.click(WorkOrderAtHand.sideBarItem(wo, R.string.App_WorkOrderSideBar_PDF));
        Intent view = null;
        // Polls up to 100 times at 100 ms each, about 10 seconds, for the started viewer activity.
        for (int i = 0; i < 100 && view == null; i++) {
            WorkOrderAtHand.settle(100);
            view = shadowOf(w.activity).getNextStartedActivity();
        }
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("application/pdf", view.getType());
        // The request reached the back office's PDF path for this work order.
        assertFalse(w.bo.getReceived("/workorder/2/pdf").isEmpty());
        // Decoding as ISO-8859-1 maps every byte to one character, so the binary file can be
        // searched as text.
        String pdf = new String(Files.readAllBytes(new File(ConfigFileUtils.getConfigFolder(), "TmpDigitalPresentation.pdf").toPath()), "ISO-8859-1");
        // The file must start with the PDF signature and contain the expected text.
        assertTrue(pdf.startsWith("%PDF") && pdf.contains("WO-2002"));

        // the back office can no longer be reached
        w.bo.stop();
        // The failure dialog belongs to the side bar fragment's child manager, not the work
        // order's.
        android.support.v4.app.Fragment side = wo.getChildFragmentManager().findFragmentById(R.id.fragment_work_order_side_bar);
        WorkOrderAtHand.click(WorkOrderAtHand.sideBarItem(wo, R.string.App_WorkOrderSideBar_PDF));
        DialogAlertFragment failed = null;
        // The same 10-second poll, this time for the failure dialog.
        for (int i = 0; i < 100 && failed == null; i++) {
            WorkOrderAtHand.settle(100);
            failed = WorkOrderAtHand.dialog(side.getChildFragmentManager(), DialogAlertFragment.class.getName());
        }
        assertEquals(wo.getString(R.string.App_WorkOrderFragment_PDFLoadFailedDialogTitle), failed.getDialogTitle().getText().toString());
        // The earlier viewer intent was already taken off the queue, so any intent here would come
        // from the failed fetch.
        assertNull(shadowOf(w.activity).getNextStartedActivity());
    }
}
