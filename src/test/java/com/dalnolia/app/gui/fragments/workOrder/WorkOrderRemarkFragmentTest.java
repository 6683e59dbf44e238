/*
 * One test drives the Remarks block. Each of four passes clicks the add bar and answers the dialog
 * with a text, and the empty text adds no row. It then edits the first row and deletes the second.
 * It sends the first through its status icon and checks the PlanningResult. Finally it stops the
 * work order as not finished and waits until the remark still listed is sent too. texts settles,
 * then joins each laid-out row's Remark-tagged text into a bracketed list.
 */
package com.dalnolia.app.gui.fragments.workOrder;

import android.support.v4.app.FragmentManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.dalnolia.R;
import com.dalnolia.app.gui.fragments.workOrder.interfaces.IOnWorkOrderAction.WoStartOptions;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import static org.junit.Assert.*;

/** Remarks are added (an empty one is not), edited, deleted, sent one by one, and the rest on leaving. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h1280dp-land")
public class WorkOrderRemarkFragmentTest {
    private OpenWorkOrder w;

    @After
    public void stop() { if (w != null) w.close(); }

    @Test
    public void addEditDeleteAndSend() throws Exception {
        w = OpenWorkOrder.open(1, WoStartOptions.NotWorkOnWorkOrder);
        View block = w.block("Remarks").getView();
        RecyclerView list = block.findViewById(R.id.remarkList);
        FragmentManager fm = w.activity.getSupportFragmentManager();
        // The second input is empty, so three rows are expected from four passes.
        for (String text : new String[] { "Seal leaking", "", "Old note", "Check pump" }) {
            block.findViewById(R.id.addBar).performClick();
            OpenWorkOrder.settle(300);
            OpenWorkOrder.answer(fm, true, text);
        }
        assertEquals("[Seal leaking, Old note, Check pump]", texts(list));

        // Clicking a row opens its edit dialog, and the answered text replaces the remark.
        list.getChildAt(0).performClick();
        OpenWorkOrder.settle(300);
        OpenWorkOrder.answer(fm, true, "Seal leaking at door");
        // Row 1 is the old note; its delete control, tagged Delete.Delete, asks for confirmation.
        list.getChildAt(1).findViewWithTag("Delete.Delete").performClick();
        OpenWorkOrder.settle(300);
        OpenWorkOrder.answer(fm, true);
        assertEquals("[Seal leaking at door, Check pump]", texts(list));

        w.bo.clearReceived();
        // Sending is confirmed in the Remarks block's own child manager, unlike add and edit, and
        // the sent remark leaves the list.
        list.getChildAt(0).findViewWithTag("Status").performClick();
        OpenWorkOrder.answer(w.block("Remarks").getChildFragmentManager(), true);
        assertEquals("[Check pump]", texts(list));
        // awaitReceived waits up to 10000 ms for the message and its body is checked below.
        String sent = w.bo.awaitReceived("PlanningResult", 10000).body;
        // The message names work order 1, planning 1 and the AddedRemark action.
        assertTrue(sent, sent.contains("<WorkOrderId>1</WorkOrderId><PlanningId>1</PlanningId><Action>AddedRemark</Action>"));
        assertTrue(sent, sent.contains("Seal leaking at door"));

        // leaving through Stop (not finished) sends the remarks still listed
        w.sideBar().findViewWithTag("Stop").performClick();
        OpenWorkOrder.settle(300);
        FragmentManager sfm = w.sideBarFragment().getChildFragmentManager();
        OpenWorkOrder.dialog(sfm).getView().findViewById(R.id.rbNotFinish).performClick();
        OpenWorkOrder.answer(sfm, true);
        // Polls for up to ten seconds until a PlanningResult carries the remaining remark; the
        // assertions after the loop report a timeout.
        long end = System.currentTimeMillis() + 10000;
        while (!w.received("PlanningResult").toString().contains("Check pump") && System.currentTimeMillis() < end) OpenWorkOrder.settle(200);
        // The remark sent on leaving carries an ActionStart right after its action.
        assertTrue(w.received("PlanningResult").toString().contains("<Action>AddedRemark</Action><ActionStart>"));
        assertTrue(w.received("PlanningResult").toString().contains("Check pump"));
    }

    /**
     * Settles first so edits and deletions reach the list; a list with no rows gives "[]".
     */
    private static String texts(RecyclerView list) throws Exception {
        OpenWorkOrder.settle(300);
        StringBuilder b = new StringBuilder("[");
        for (int i = 0; i < list.getChildCount(); i++)
            b.append(i == 0 ? "" : ", ").append(((TextView) list.getChildAt(i).findViewWithTag("Remark")).getText());
        return b.append("]").toString();
    }
}
