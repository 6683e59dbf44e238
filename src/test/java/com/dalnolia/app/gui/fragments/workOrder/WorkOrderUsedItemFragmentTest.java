/*
 * Adds used items to work order 1 by scanning a barcode in the item list, then edits and deletes a
 * stored row. The private add helper drives the whole chain: the add dialog, the item list, the
 * barcode reader, the selection, and the quantity and remark dialog. The test checks each step in
 * the UsedItem table and in the InsertUsedItem and UpdateTable messages the back-office stub
 * receives. Most dialogs are looked up in the block's child manager, but the quantity edit dialog
 * lives in the main fragment's manager.
 */
package com.dalnolia.app.gui.fragments.workOrder;

import android.app.AlertDialog;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.dalnolia.R;
import com.dalnolia.app.gui.barcode.BarcodeController;
import com.dalnolia.app.gui.fragments.ItemListFragment;
import com.dalnolia.app.gui.fragments.workOrder.interfaces.IOnWorkOrderAction.WoStartOptions;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import static org.junit.Assert.*;

/** A used item picked by a scanned barcode, with quantity and remark, is stored and sent; edits and deletes are sent too. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h1280dp-land")
public class WorkOrderUsedItemFragmentTest {
    private OpenWorkOrder w;

    @After
    public void stop() { if (w != null) w.close(); }

    @Test
    public void addByBarcodeEditAndDelete() throws Exception {
        w = OpenWorkOrder.open(1, WoStartOptions.NotWorkOnWorkOrder);
        Fragment block = w.block("Used items");

        // a quantity of zero is refused; 2.5 with a remark is stored and sent
        add(block, "0", "", "");
        // Only the item already on the work order (id 5) is present, so the refused add stored
        // nothing.
        assertEquals("[5]", OpenWorkOrder.rows("SELECT ItemId FROM UsedItem WHERE WorkOrderId = 1").toString());
        add(block, "2", "5", "Replaced");
        // The entered decimals "5" are stored as 50, which is 2.5 written as 2 and 50 hundredths;
        // the row also records the current user (1).
        assertEquals("[3|2|50|Replaced|1]", OpenWorkOrder.rows("SELECT ItemId, Quantity, QuantityDecimals, Remark, UserId FROM UsedItem WHERE ItemId = 3").toString());
        String sent = w.bo.awaitReceived("InsertUsedItem", 10000).body;
        // The sent fields must appear in exactly this order, since the check uses one contiguous
        // substring.
        assertTrue(sent, sent.contains("<WorkOrderId>1</WorkOrderId><ItemId>3</ItemId><Quantity>2</Quantity><QuantityDecimals>50</QuantityDecimals><Remark>Replaced</Remark>"));
        RecyclerView list = block.getView().findViewById(R.id.usedItemList);
        OpenWorkOrder.settle(300);
        // Two laid-out rows: the stored item with id 5 and the one just added.
        assertEquals(2, list.getChildCount());

        // the synced row: quantity changed, then deleted
        w.bo.clearReceived();
        // Rows are tagged with their id as a long, so the tag must be 1L and not the Integer 1.
        list.findViewWithTag(1L).performClick();
        OpenWorkOrder.settle(300);
        // The quantity dialog opens in the main fragment's manager, while the delete confirmation
        // opens in the block's.
        FragmentManager fm = block.getChildFragmentManager(), afm = w.main.getChildFragmentManager();
        ((EditText) OpenWorkOrder.dialog(afm).getView().findViewById(R.id.etQuantity)).setText("4");
        OpenWorkOrder.answer(afm, true);
        // Only the quantity changes; the decimals are left as they were.
        assertEquals("[4]", OpenWorkOrder.rows("SELECT Quantity FROM UsedItem WHERE _id = 1").toString());
        assertTrue(w.bo.awaitReceived("UpdateTable", 10000).body.contains("<Name>Quantity</Name><Value>4</Value>"));
        w.bo.clearReceived();
        // The delete control is found by its string tag inside the row.
        list.findViewWithTag(1L).findViewWithTag("Delete.Delete").performClick();
        OpenWorkOrder.settle(300);
        OpenWorkOrder.answer(fm, true);
        // The row stays in the table with a DeletionDate set, which the query checks by comparing
        // it with '1925'.
        assertEquals("[1]", OpenWorkOrder.rows("SELECT COUNT(*) FROM UsedItem WHERE _id = 1 AND DeletionDate > '1925'").toString());
        assertTrue(w.bo.awaitReceived("UpdateTable", 10000).body.contains("<Name>DeletionDate</Name>"));
    }

    /** Add, scan the item's barcode, accept it, select the row, then enter quantity and remark. */
    private void add(Fragment block, String quantity, String decimals, String remark) throws Exception {
        block.getView().findViewById(R.id.addBar).performClick();
        // Waits for the add dialog; the ItemListFragment inside it is tagged with its full class
        // name.
        OpenWorkOrder.settle(500);
        FragmentManager fm = block.getChildFragmentManager();
        ItemListFragment items = (ItemListFragment) OpenWorkOrder.dialog(fm).getChildFragmentManager().findFragmentByTag(ItemListFragment.class.getName());
        items.getView().findViewById(R.id.scanBarcode).performClick();
        OpenWorkOrder.settle(300);
        // The barcode reader is a DialogFragment in the item list's child manager, and its
        // AlertDialog carries the input field.
        AlertDialog reader = (AlertDialog) ((DialogFragment) items.getChildFragmentManager()
                .findFragmentByTag(BarcodeController.ReaderDialog.class.getName())).getDialog();
        ((EditText) ((ViewGroup) reader.findViewById(android.R.id.custom)).getChildAt(0)).setText("8710000000035");
        reader.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        OpenWorkOrder.settle(300);
        // Confirms the scanned result, which narrows the grid to the matching item.
        OpenWorkOrder.answer(items.getChildFragmentManager(), true);
        RecyclerView found = items.getView().findViewById(R.id.gridList);
        // Exactly one item matches the scanned code.
        assertEquals(1, found.getChildCount());
        // a tap counts once the reloaded list is laid out
        long end = System.currentTimeMillis() + 5000;
        do {
            OpenWorkOrder.settle(200);
            found.getChildAt(0).performClick();
        } while (items.getSelectedRowId() != 3 && System.currentTimeMillis() < end);
        assertEquals(3, items.getSelectedRowId());
        // Accepting the picked item opens the details dialog in the same manager.
        OpenWorkOrder.answer(fm, true);
        View details = OpenWorkOrder.dialog(fm).getView();
        ((EditText) details.findViewById(R.id.etQuantity)).setText(quantity);
        ((EditText) details.findViewById(R.id.etQuantityDecimals)).setText(decimals);
        ((EditText) details.findViewById(R.id.etRemark)).setText(remark);
        // Saves the details; with quantity "0" this save is refused.
        OpenWorkOrder.answer(fm, true);
    }
}
