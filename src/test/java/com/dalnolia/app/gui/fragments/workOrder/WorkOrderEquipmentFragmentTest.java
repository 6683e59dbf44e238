/*
 * One test walks the blocks of work order 1. It flattens the Address and Information blocks to
 * their texts and checks that the equipment list shows two rows. It then opens each row's details
 * dialog to read the extended-storage columns. Finally it stops the work order as not finished and
 * reads the financial summary on the end page. ownColumns clicks a row, checks the serial number
 * in the dialog, collects the own-columns texts and closes the dialog, and texts gathers the texts
 * of a view tree depth first.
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

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.*;

/** Address, work-order information and equipment blocks; equipment details with extended storage; financial summary. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h1280dp-land")
public class WorkOrderEquipmentFragmentTest {
    private OpenWorkOrder w;

    @After
    public void stop() { if (w != null) w.close(); }

    @Test
    public void blocksShowTheSyncedWorkOrder() throws Exception {
        w = OpenWorkOrder.open(1, WoStartOptions.NotWorkOnWorkOrder);
        String address = texts(w.block("Address").getView()).toString();
        // The address is checked as one joined string, so how the texts are split over views does
        // not matter.
        assertTrue(address, address.contains("Bakkerij Smit shop") && address.contains("3511 AB") && address.contains("Utrecht") && address.contains("C-1001"));
        List<String> info = texts(w.block("Information").getView());
        // List contains needs whole matches, so each value here must be the entire text of one
        // view.
        assertTrue(info.toString(), info.contains("WO-2001") && info.contains("PO-77") && info.contains("Annual maintenance of oven and proofer"));

        RecyclerView list = w.block("Equipment").getView().findViewById(R.id.equipmentList);
        // getChildCount counts only laid-out rows, so this relies on the large landscape screen
        // fitting both.
        assertEquals(2, list.getChildCount());
        // the oven has values in the extended storage (a text and a number), the proofer none
        assertEquals("[Filter size, 40 x 60 cm, Filters, 12]", ownColumns(list.findViewWithTag(1L), "SN-4711"));
        assertEquals("[]", ownColumns(list.findViewWithTag(2L), "SN-4712"));

        // the end page (Stop, not finished) adds the financial summary: one cleaning agent at 8.90
        w.sideBar().findViewWithTag("Stop").performClick();
        OpenWorkOrder.settle(300);
        FragmentManager fm = w.sideBarFragment().getChildFragmentManager();
        OpenWorkOrder.dialog(fm).getView().findViewById(R.id.rbNotFinish).performClick();
        OpenWorkOrder.answer(fm, true);
        OpenWorkOrder.settle(1500);
        // Stopping puts a new fragment under the main tag, so the field is reassigned to it before
        // the financial summary is looked up.
        w.main = (WorkOrderMainFragment) w.activity.getSupportFragmentManager().findFragmentByTag("MainActivity_MAIN_TAG");
        View summary = w.block("Financial summary").getView();
        // The used-items line and the grand total both equal the single item's price, so no other
        // cost enters the total.
        assertEquals("8.90", ((TextView) summary.findViewById(R.id.tvTotalUsedItem)).getText().toString());
        assertEquals("8.90", ((TextView) summary.findViewById(R.id.tvFinancialGrandTotalValue)).getText().toString());
    }

    /**
     * Opens a row's details, checks its serial number and returns the extended-storage texts as a
     * list string.
     */
    private String ownColumns(View row, String serial) throws Exception {
        row.performClick();
        OpenWorkOrder.settle(500);
        View details = OpenWorkOrder.dialog(w.main.getChildFragmentManager()).getView();
        assertEquals(serial, ((TextView) details.findViewById(R.id.tvSerialNumber)).getText().toString());
        View own = details.findViewById(R.id.ownColumnsContainer);
        // A hidden container gives "[]", the same string as an empty list, so callers compare both
        // cases alike.
        String result = own.getVisibility() == View.VISIBLE ? texts(own).toString() : "[]";
        // The dialog is closed with a negative answer so the next row's lookup finds its own
        // dialog.
        OpenWorkOrder.answer(w.main.getChildFragmentManager(), false);
        return result;
    }

    /**
     * Depth first: a TextView or any subclass adds its text and is not descended into, a group
     * adds its children in order, and other views add nothing. A group holding a TextView "A" and
     * a group with "B" yields [A, B].
     */
    private static List<String> texts(View v) {
        List<String> l = new ArrayList<>();
        if (v instanceof TextView) l.add(((TextView) v).getText().toString());
        else if (v instanceof android.view.ViewGroup)
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) l.addAll(texts(((android.view.ViewGroup) v).getChildAt(i)));
        return l;
    }
}
